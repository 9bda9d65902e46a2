package com.zallezo.appvpos.apptoapp;

import android.content.Intent;
import androidx.appcompat.app.AppCompatActivity;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.LogcatManager;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.view.integrity.IntegrityCheckActivity;
import org.json.JSONObject;

public class VposAuthActivity extends AppCompatActivity {

    private Constants.HardwareType hardwareTypeEnum;

    private String paymentType = "";
    private String tranType = "1";
    private String installPeriod = "00";
    private String byTID = "";
    private String byBUSI = "";

    //QR 요청 데이터 여부
    private boolean mpmRequestYn = false;
    //QR 요청 서비스 타입
    private String mpmTranCode = "";

    private void callProcess(String action) {

        // Any action other than "OutSideAppr" is refused with code 9999 before a device is
        // initialised or the intent extras are read.
        if (!action.equals("OutSideAppr"))
            returnFailResult("9999", "지원하지 않는 요청정보입니다.");
        //외부앱 연동경로로 들어온 것임
        else {
            if (hardwareTypeEnum.equals(Constants.HardwareType.CAT))
                initCatDevice();
            else
                initReaderDevice();
            // 기존 로그파일 삭제
            AppLogManager.OldLogFileDelete(this);

            String byTran = getIntent().getStringExtra("byTran");
            String byIdno = getIntent().getStringExtra("byIdno");


            if (byTran.equals("S0") || byTran.equals("S1"))
                paymentType = "creditCard";
            else if (byTran.equals("M0") || (byTran.equals("M1") && !hardwareTypeEnum.equals(Constants.HardwareType.CAT)))
                paymentType = "donationCreditCard";
            else if (byTran.equals("41") || byTran.equals("42"))
                paymentType = "cashSave";
            else if (byTran.equals("Q0") || byTran.equals("Q1")) {
                paymentType = "simplePay";
            }
            else if (byTran.equals("BA") || byTran.equals("BB")) {
                if (!hardwareTypeEnum.equals(Constants.HardwareType.CAT))
                    paymentType = "aliPay";
            } else if (byTran.equals("BC") || byTran.equals("BD")) {
                if (!hardwareTypeEnum.equals(Constants.HardwareType.CAT))
                    paymentType = "weChatPay";
            } else if (byTran.equals("BM")) {
                // On a CAT device, BA/BB, BC/BD and BM leave paymentType empty, so they end in the
                // 9999 "unsupported transaction type" result. M1 on CAT takes the same path.
                if (!hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
                    if (byIdno != null && byIdno.length() > 0) {
                        // Byte layout of byIdno here: characters 0-2 must be "MPM", 3-4 the QR
                        // type ("03" or "04") and 5 the service code kept in mpmTranCode. For
                        // example, "MPM043" gives mpmMaxmePoint with code "3". Any shorter value
                        // that still starts with "MPM" makes substring throw.
                        if (byIdno.substring(0, 3).equals("MPM")) {
                            String mpmType = byIdno.substring(3, 5);
                            mpmTranCode = byIdno.substring(5, 6);
                            mpmRequestYn = true;
                            if (mpmType.equals("03")) {
                                paymentType = "mpmPromptPay";
                            } else if (mpmType.equals("04")) {
                                paymentType = "mpmMaxmePoint";
                            } else {
                                returnFailResult("4009", "요청 데이터 형식이 맞지 않습니다.");
                                return;
                            }
                        } else {
                            returnFailResult("4009", "요청 데이터 형식이 맞지 않습니다.");
                            return;
                        }
                    } else {
                        returnFailResult("4009", "요청 데이터 형식이 맞지 않습니다.");
                        return;
                    }
                }
            }

            //외부앱 연동에서 요청한 거래
            if (paymentType.length() > 0) {
                // A credit card sale on a reader device goes to the integrity check first unless
                // the stored result is exactly "O". The default is "X". This method then returns,
                // and intergityLauncher handles the rest of the request.
                if (paymentType.equals("creditCard") &&
                        !hardwareTypeEnum.equals(Constants.HardwareType.CAT) &&
                        !SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_integrity_result", "X").equals("O")
                ) {
                    LogcatManager.ShowLogcat(3, "[VposAuthActivity] PROPERTY_READER_INTEGRITY_RESULT is fail ");
                    Intent intent = new Intent(this, IntegrityCheckActivity.class);
                    intent.putExtra("byActive", action);
                    intent.putExtra("byTran", byTran);
                    intent.putExtra("paymentType", paymentType);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intergityLauncher.launch(intent);
                    return;
                }

                //거래구분 별로 요청 거래번호 설정
                if (byTran.equals("S0")
                        || byTran.equals("M0")
                        || byTran.equals("41")
                        || byTran.equals("Q0")
                        || byTran.equals("BA")
                        || byTran.equals("BC")) {
                    tranType = "1";
                } else if (byTran.equals("BM")) {
                    // For BM, only a MaxmePoint QR with service code "3" is sent as type 2. All
                    // other MPM requests stay type 1.
                    if (mpmTranCode.equals("3") && paymentType.equals("mpmMaxmePoint")) {
                        tranType = "2";
                    } else {
                        tranType = "1";
                    }
                } else {
                    tranType = "2";
                }

                //위 작업 내역 모두 정상 처리 시
                JSONObject returnValue = new JSONObject();

                //입력 데이터 확인
                if (checkData(returnValue)) {
                    //TID 확인
                    byTID = getIntent().getStringExtra("byTID");
                    // A missing or empty byTID falls back to the stored store_tid. In that case it
                    // always matches the check below.
                    if (byTID == null || byTID.length() == 0)
                        byTID = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", "");
                    // The TID must match the stored one unless store_multi_use is "Y". A mismatch
                    // ends the request with 4003.
                    if (!SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", "").equals("Y")) {
                        //가변TID 인경우 TID 비교 제외
                        if (!byTID.equals(SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""))) {
                            returnFailResult("4003", "TID가 vpos 설정한 TID와 다름");
                            return;
                        }
                    }

                    //BUSI 확인
                    byBUSI = getIntent().getStringExtra("byBUSI");
                    // Both a null byBUSI and a blank one fall back to the stored business number.
                    // The null check comes first so that trim() is never called on null.
                    if (byBUSI == null)
                        byBUSI = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", "");
                    if (byBUSI.trim().length() == 0)
                        byBUSI = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", "");

                    closeProgress();

                    if (paymentType.equals("creditCard")) {
                        paymentCreditCardProcess();
                    } else if (paymentType.equals("donationCreditCard")) {
                        paymentDonationCreditCardProcess();
                    } else if (paymentType.equals("simplePay") || paymentType.equals("aliPay") || paymentType.equals("weChatPay")) {
                        // installPeriod is replaced by the raw extra and may be null if byInstall
                        // is absent.
                        installPeriod = getIntent().getStringExtra("byInstall");
                        String byAppCardNumVal = getIntent().getStringExtra("byAppCardNum");
                        // When the caller already supplies a card or barcode number, scanning is
                        // skipped. Otherwise the barcode reader is opened.
                        if (byAppCardNumVal != null && byAppCardNumVal.length() > 0)
                            barcodeProcess(byAppCardNumVal);
                        else
                            goBarcodeReading();
                    } else if (paymentType.equals("cashSave")) {
                        paymentCashSaveProcess();
                    }
                    //QR 요청
                    else if (paymentType.equals("mpmPromptPay") || paymentType.equals("mpmMaxmePoint")) {
                        mpmQrCreateProcess(getRequestMpmType());
                    }

                } else {
                    // checkData fills error_code and error_message into returnValue when
                    // validation fails. optString yields "" if a key is absent.
                    String errorCode = returnValue.optString("error_code");
                    String errorMessage = returnValue.optString("error_message");
                    returnFailResult(errorCode, errorMessage);
                }

            } else {
                returnFailResult("9999", "지원하지 않는 거래구분입니다.");
            }
        }
    }


}
