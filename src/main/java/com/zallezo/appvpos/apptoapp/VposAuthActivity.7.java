package com.zallezo.appvpos.apptoapp;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.common.UtilManager;
import com.zallezo.appvpos.device.CatTerminalManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.dialog.CommonDialog;
import com.zallezo.appvpos.dialog.MpmDialog;
import com.zallezo.appvpos.dialog.PaymentProcessDialog;
import com.zallezo.appvpos.dialog.VposAuthCashSaveDialog;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.json.JSONObject;

public class VposAuthActivity extends AppCompatActivity {

    private PaymentProcessDialog paymentProcessDialog;
    private String paymentType = "";
    private String tranType = "1";  //1승인, 2취소
    private String installPeriod = "00";
    private String transCode = "";
    private String totalAmountString = "";
    private String byTID = "";
    private String byBUSI = "";
    private DeviceManager deviceManager = null;
    private Constants.HardwareType hardwareTypeEnum;
    private CatTerminalManager catTerminalManager;

    private MpmDialog mpmDialog;
    private boolean mpmRequestYn = false;
    private final Handler handler = new Handler();

    private String mpmTranNumber = "";
    private final Runnable mpmStateCheckRunnable = () -> {
        String requestMpmType = getRequestMpmType();
        requestMpmProcess("G2", requestMpmType);
    };

    private void mpmQrCreateProcess(String inputMpmCode) {
        if(inputMpmCode.equals("")){
            returnFailResult("9999", "MPM QR/바코드 결제를 지원하지 않는 거래입니다.");
            return;
        }

        if(inputMpmCode.equals("T") && tranType.equals("2")){
            String msg = "PromptPay 거래는 결제취소를 지원하지 않습니다.";
            CommonDialog tempPopup = new CommonDialog(VposAuthActivity.this, msg, "error", "확인", null);
            tempPopup.show();
            return;
        }

        mpmRequestYn = true;
        if(tranType.equals("2")){
            transCode = "G3";
        }else{
            transCode = "G0";
        }

        String byAmt = "";
        long longAmt = 0L;
        String byTaxAmt = "";
        long longTaxAmt = 0L;
        String bySfeeAmt = "";
        long longSfeeAmt = 0L;
        String byFreeAmt = "";
        long longFreeAmt = 0L;
        long totalAmount = 0L;

        try {
           byFreeAmt = getIntent().getStringExtra("byFreeAmt");
           longFreeAmt = Long.parseLong(byFreeAmt);
        }catch (Exception err) {}

        try {
            bySfeeAmt = getIntent().getStringExtra("bySfeeAmt");
            longSfeeAmt = Long.parseLong(bySfeeAmt);
        }catch (Exception err) {}

        try {
            byTaxAmt = getIntent().getStringExtra("byTaxAmt");
            longTaxAmt = Long.parseLong(byTaxAmt);
        }catch (Exception err) {}

        try {
            byAmt = getIntent().getStringExtra("byAmt");
            // Tax and service fee are added onto byAmt, so longAmt is the gross total; e.g. byAmt
            // 10000, byTaxAmt 1000, bySfeeAmt 500 gives 11500. If byAmt is missing or not a
            // number, totalAmount stays 0 while tax and fee may already be parsed.
            longAmt = Long.parseLong(byAmt) + longTaxAmt + longSfeeAmt; //전체금액 = 승인금액 + 부가세 + 봉사료
            totalAmount = longAmt;
        }catch (Exception err) {
            totalAmount = 0L;
        }

        // The amount sent excludes service fee and tax-free amount; with the example above and
        // byFreeAmt 2000 it is 11500 - 500 - 2000 = 9000. If byAmt failed to parse, this goes
        // negative whenever either deduction is non-zero.
        totalAmount = totalAmount - longSfeeAmt - longFreeAmt;

        //판매요청
        JSONObject data = new JSONObject();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date buyDate = Calendar.getInstance().getTime();
            // Takes the first 10 digits of System.nanoTime() as a request-unique part; nanoTime
            // has no fixed origin, so this is not a clock reading, only a changing number.
            String curTime = String.valueOf(System.nanoTime()).substring(0, 10);
            // inputData is yyMMdd (characters 2..8 of the 14-char timestamp) + the 10 nanoTime
            // digits + "=0120", e.g. "240105" + "1234567890" + "=0120".
            String inputData = sdf.format(buyDate).substring(2, 8) + curTime + "=0120";

            data.put("paymentType", "MPM");
            data.put("tranType", tranType);
            data.put("tid", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
            data.put("businessNumber", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", ""));

            data.put("transCode", transCode);
            data.put("amount", totalAmount);
            // orgAmount undoes the additions made above, so it equals the parsed byAmt whenever
            // byAmt parsed; if parsing failed it is 0 - tax - fee.
            data.put("orgAmount", (longAmt - longTaxAmt - longSfeeAmt)); //공급가액
            data.put("vatAmount", longTaxAmt); //부가세
            data.put("serviceAmount", longSfeeAmt); //봉사료
            // The tax-free amount is sent as an 8-digit zero-padded string, e.g. 2000 becomes
            // "00002000"; the other amounts are sent as numbers.
            data.put("taxFreeAmount", String.format("%08d", longFreeAmt)); //면세금액
            data.put("totalAmount", longAmt); //세후 총금액

            //취소시만 필요
            data.put("orgApprovalNo", "");
            data.put("orgTranDate", "");
            // These two puts overwrite the blank values just set; for an approval (tranType "1")
            // both stay empty, for a cancel they come from the intent and may be null.
            data.put("orgApprovalNo", tranType.equals("1")?"":getIntent().getStringExtra("byOrgAuth"));
            data.put("orgTranDate", tranType.equals("1")?"":getIntent().getStringExtra("byOrgDate"));

            //할부관련 필요한 값
            data.put("installPeriod", installPeriod);

            // Characters 8..14 of yyyyMMddHHmmss are HHmmss, so the serial repeats once per second
            // of the day.
            data.put("tranSerial", sdf.format(buyDate).substring(8, 14)); //시분초
            data.put("seumGbun", "  ");
            data.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));
            data.put("requestDateTime", sdf.format(buyDate)); //년월일시분초
            if(tranType.equals("2")){
                //취소시 거래번호(input data)값은 넣지 않습니다.
                data.put("inputData", "");
            }else{
                data.put("inputData", inputData);
            }

            //MPM QR, CPM 바코드 구분값
            data.put("mpmCode", inputMpmCode);
        } catch (Exception e) {
        }

        // The QR dialog is shown only for approvals; a cancel is sent without it. Any earlier
        // dialog is dismissed first so only one is ever open.
        if(tranType.equals("1")){
            if(mpmDialog != null){
                if(mpmDialog.isShowing()) mpmDialog.dismiss();
                mpmDialog = null;
            }

            // Pressing the dialog's button stops the pending status poll before reporting failure
            // 8001; without removing the callback a later G2 poll could still send a request after
            // the user cancelled.
            mpmDialog = new MpmDialog(this, inputMpmCode, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //상태체크 Runnable 제거
                    handler.removeCallbacks(mpmStateCheckRunnable);
                    Log.d("VPOS", "Runnable removeCallbacks : " + mpmStateCheckRunnable);

                    if(mpmDialog != null){
                        if(mpmDialog.isShowing()) mpmDialog.dismiss();
                        mpmDialog = null;
                    }

                    String code = "8001";
                    String msg = "사용자 취소";
                    returnFailResult(code, msg);
                }
            });
            mpmDialog.show();
        }

        // This is reached for both approval and cancel once the early returns are passed; a JSON
        // error above sends a partially filled object.
        deviceManager.SendTransaction(data);
    }


    /**
     * Sends a follow-up MPM request with the given transCode (G2 from mpmStateCheckRunnable) and
     * reuses mpmTranNumber as inputData instead of generating a new number. Amounts are derived
     * exactly as in mpmQrCreateProcess.
     */
    private void requestMpmProcess(String inputTransCode, String inputMpmCode) {
        // The flag is set before the cancel check below, so it stays true even when a cancel is
        // rejected and nothing is sent.
        mpmRequestYn = true;
        transCode = inputTransCode;
        String byAmt = "";
        long longAmt = 0L;
        String byTaxAmt = "";
        long longTaxAmt = 0L;
        String bySfeeAmt = "";
        long longSfeeAmt = 0L;
        String byFreeAmt = "";
        long longFreeAmt = 0L;
        long totalAmount = 0L;

        try {
            byFreeAmt = getIntent().getStringExtra("byFreeAmt");
            longFreeAmt = Long.parseLong(byFreeAmt);
        }catch (Exception err) {}

        try {
            bySfeeAmt = getIntent().getStringExtra("bySfeeAmt");
            longSfeeAmt = Long.parseLong(bySfeeAmt);
        }catch (Exception err) {}

        try {
            byTaxAmt = getIntent().getStringExtra("byTaxAmt");
            longTaxAmt = Long.parseLong(byTaxAmt);
        }catch (Exception err) {}

        try {
            byAmt = getIntent().getStringExtra("byAmt");
            longAmt = Long.parseLong(byAmt) + longTaxAmt + longSfeeAmt; //전체금액 = 승인금액 + 부가세 + 봉사료
            totalAmount = longAmt;
        }catch (Exception err) {
            totalAmount = 0L;
        }

        totalAmount = totalAmount - longSfeeAmt - longFreeAmt;

        // Cancels are refused here after the amounts are parsed, so nothing is sent for tranType
        // "2".
        if(tranType.equals("2")){
            String msg = "MPM QR 거래는 결제취소를 지원하지 않습니다.";
            CommonDialog tempPopup = new CommonDialog(VposAuthActivity.this, msg, "error", "확인", null);
            tempPopup.show();
            return;
        }

        //판매요청
        JSONObject data = new JSONObject();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date buyDate = Calendar.getInstance().getTime();

            data.put("paymentType", "MPM");
            data.put("tranType", tranType);
            data.put("tid", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
            data.put("businessNumber", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", ""));

            data.put("transCode", transCode);
            data.put("amount", totalAmount);
            data.put("orgAmount", (longAmt - longTaxAmt - longSfeeAmt)); //공급가액
            data.put("vatAmount", longTaxAmt); //부가세
            data.put("serviceAmount", longSfeeAmt); //봉사료
            // Zero-padded to 8 digits, as in mpmQrCreateProcess.
            data.put("taxFreeAmount", String.format("%08d", longFreeAmt));
            data.put("totalAmount", longAmt); //세후 총금액

            data.put("orgApprovalNo", "");
            data.put("orgTranDate", "");

            //할부관련 필요한 값
            data.put("installPeriod", installPeriod);

            data.put("tranSerial", sdf.format(buyDate).substring(8, 14)); //시분초
            data.put("seumGbun", "  ");
            data.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));
            data.put("requestDateTime", sdf.format(buyDate)); //년월일시분초
            data.put("inputData", mpmTranNumber);
            Log.d("VPOS", "mpmTranNumber : " + mpmTranNumber);

            //MPM QR, CPM 바코드 구분값
            data.put("mpmCode", inputMpmCode);
        } catch (Exception e) {
        }

        deviceManager.SendTransaction(data);
    }

    /**
     * Maps paymentType to the MPM code sent as mpmCode: mpmPromptPay gives "T", mpmalipayplus
     * gives "Z", mpmMaxmePoint gives "X". Any other paymentType gives "", which mpmQrCreateProcess
     * rejects with 9999. Matching is exact and case-sensitive.
     */
    private String getRequestMpmType() {
        String paymentSubType = "";
        if(paymentType.equals("mpmPromptPay") ||
                paymentType.equals("mpmalipayplus") || paymentType.equals("mpmMaxmePoint")){
            if(paymentType.equals("mpmPromptPay")){
                paymentSubType = "prompt";
            }else if(paymentType.equals("mpmalipayplus")){
                paymentSubType = "ali";
            }else if(paymentType.equals("mpmMaxmePoint")){
                paymentSubType = "maxme";
            }
        }

        String mpmCode;
        switch (paymentSubType){
            case "prompt": //PromptPay
                mpmCode = "T";
                break;
            case "ali": //AlipayPlus
                mpmCode = "Z";
                break;
            case "maxme": //MaxmePoint
                mpmCode = "X";
                break;
            default:
                mpmCode = "";
                break;
        }
        return mpmCode;
    }

    /**
     * Cash receipt flow. The CAT terminal path builds a CAT-format request and may instead print
     * without a payment or open the cash-save dialog. The other path sends through the reader. The
     * outcome depends on whether an identification number is present and on the byInstall code.
     */
    private void paymentCashSaveProcess() {
        String byAmt = "";
        long longAmt = 0L;
        String byTaxAmt = "";
        long longTaxAmt = 0L;
        String bySfeeAmt = "";
        long longSfeeAmt = 0L;
        String byFreeAmt = "";
        long longFreeAmt = 0L;
        long totalAmount = 0L;
        try {
            byFreeAmt = getIntent().getStringExtra("byFreeAmt");
            longFreeAmt = Long.parseLong(byFreeAmt);
        }catch (Exception err) {}

        try {
            bySfeeAmt = getIntent().getStringExtra("bySfeeAmt");
            longSfeeAmt = Long.parseLong(bySfeeAmt);
        }catch (Exception err) {}

        try {
            byTaxAmt = getIntent().getStringExtra("byTaxAmt");
            longTaxAmt = Long.parseLong(byTaxAmt);
        }catch (Exception err) {}

        try {
            byAmt = getIntent().getStringExtra("byAmt");
            longAmt = Long.parseLong(byAmt) + longTaxAmt + longSfeeAmt; //전체금액 = 승인금액 + 부가세 + 봉사료
            totalAmount = longAmt;
        }catch (Exception err) {
            totalAmount = 0L;
        }
        totalAmount = totalAmount - longSfeeAmt - longFreeAmt;

        // "41" is used for approval and "42" for every other tranType.
        if(tranType.equals("1")){
            transCode = "41";
        }else{
            transCode = "42";
        }

        // byInstall is not only an installment count here: codes 02/12/22/32 and 03/13 also change
        // the flow below. A missing value is treated as "00".
        String installmentPeriod = getIntent().getStringExtra("byInstall");
        if(installmentPeriod == null){
            installmentPeriod = "00";
        }

        installPeriod = installmentPeriod;
        // The displayed amount is the gross longAmt including tax and fee, not the totalAmount
        // that is sent.
        totalAmountString = UtilManager.ConvertCurrencyFormat(String.valueOf(longAmt) );

        JSONObject data = new JSONObject();
        String transCashNum = getIntent().getStringExtra("byIdno");
        if(hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {

            try {
                data.put("paymentType", paymentType);
                data.put("tranType", tranType);
                data.put("TranCode", transCode);
                // Amount is the supply value net of tax, fee and tax-free, zero-padded to 9
                // digits; e.g. 11500 - 1000 - 500 - 2000 = 8000 becomes "000008000".
                data.put("Amount", String.format("%09d", (longAmt - longTaxAmt - longSfeeAmt - longFreeAmt)));
                data.put("Tax", String.format("%09d", longTaxAmt)); //세금
                data.put("OrgTranDate", tranType.equals("1")?"":getIntent().getStringExtra("byOrgDate")); //원거래일자
                data.put("OrgApprovalNum", tranType.equals("1")?"":getIntent().getStringExtra("byOrgAuth")); //원거래승인번호
                data.put("TaxSetting", "NYN");
                data.put("ServiceFee", String.format("%09d", longSfeeAmt));
                data.put("NonTax", String.format("%09d", longFreeAmt));    //면세가액
                data.put("ReceiptYN", "N");
                data.put("SignDataYN", "Y");

                data.put("TotalAmount", longAmt);

                //현금영수증 번호
                if(transCashNum == null) transCashNum = "";

                // For codes 02/12/22/32 an empty identification number is replaced by the fixed
                // "0100001234", so these codes always take the send path below. The trailing 2 is
                // then dropped to 0 in Halbu, e.g. "12" is sent as "10".
                if(installmentPeriod.equals("02") || installmentPeriod.equals("12") ||
                        installmentPeriod.equals("22") || installmentPeriod.equals("32") ){
                    if(transCashNum.length() == 0){
                        transCashNum = "0100001234";
                    }
                    switch (installmentPeriod){
                        case "02":
                            installPeriod = "00";
                            break;
                        case "12":
                            installPeriod = "10";
                            break;
                        case "22":
                            installPeriod = "20";
                            break;
                        case "32":
                            installPeriod = "30";
                            break;
                    }
                }
                data.put("Halbu", installPeriod); //할부개월
                data.put("IdentificationNum", transCashNum); //현금영수증번호
            }catch (Exception e) {
            }

            //CAT 현금영수증 번호 확인 후
            if(transCashNum.length() > 0){
                catTerminalManager.sendTransactionCat(data);
            } else {
                // Codes 03/13 print a receipt with result "0000" and no transaction sent. byAmt
                // and byTaxAmt are parsed again without a guard here, so a missing or non-numeric
                // value throws.
                if(installmentPeriod.equals("03") || installmentPeriod.equals("13")){
                    //실제 결제는 미진행 되며, 출력만 처리
                    SimpleDateFormat buySdf = new SimpleDateFormat("yyMMddHHmmss");
                    Date buyDate = Calendar.getInstance().getTime();
                    String resultCode = "0000";
                    String resultAmount = String.format("%09d", Long.parseLong(getIntent().getStringExtra("byAmt")));
                    String printTax = String.format("%09d", Long.parseLong(getIntent().getStringExtra("byTaxAmt")));
                    // The 9-digit amount printed is the raw byAmt, not the gross or net figure
                    // computed above.
                    printProcess(data, resultCode, "", "", buySdf.format(buyDate), resultAmount, printTax, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
                } else {
                    //CashSave 창 열기
                    VposAuthCashSaveDialog cashsave = new VposAuthCashSaveDialog(VposAuthActivity.this, data, new VposAuthCashSaveDialog.CashSaveListener() {
                        @Override
                        public void onResult(Intent data) {
                            if(data != null){
                                String resultCode = data.getStringExtra("result");
                                String resultMessage = data.getStringExtra("serverMsg");

                                // resultCode comes straight from the dialog's intent; a missing
                                // "result" extra makes equals throw.
                                if(resultCode.equals("0000")){
                                    JSONObject jsonData = null;
                                    try {
                                        // If requestData is missing or not valid JSON, jsonData
                                        // stays null and is still passed to printProcess.
                                        jsonData = new JSONObject(data.getStringExtra("requestData"));
                                    } catch (Exception e) {}

                                    String resultCard = data.getStringExtra("cardBinNum");
                                    String resultMpmCode = data.getStringExtra("creditMbrCode");
                                    String resultDate = data.getStringExtra("respServerTime");
                                    String resultAmount = data.getStringExtra("amountNum");
                                    String taxNum = data.getStringExtra("taxNum");
                                    String printApprovalNum = data.getStringExtra("approvalNo");
                                    String issuerCode = data.getStringExtra("issuerCode");
                                    String printIssuerName = data.getStringExtra("issuerName");
                                    String purchaseCode = data.getStringExtra("purchaseCode");
                                    String purchaseName = data.getStringExtra("purchaseName");
                                    String printResultMsg = resultMessage;
                                    String printMsg = data.getStringExtra("printMsg");
                                    String printVanNo = data.getStringExtra("vanUniqueTranNum");
                                    String printGaPoint = data.getStringExtra("gaPoint");
                                    String printBalPoint = data.getStringExtra("balPoint");
                                    String printNuPoint = data.getStringExtra("nuPoint");
                                    String receiptNumber = data.getStringExtra("receiptNo");
                                    String dccFlag = data.getStringExtra("dccFlag");
                                    String wccCode = data.getStringExtra("wcc");

                                    // The dialog result carries no original-transaction id,
                                    // approval number or key, so these are passed as empty
                                    // strings.
                                    String orgTranId = "";
                                    String orgApprovalNo = "";
                                    String byWkey = "";

                                    printProcess(jsonData, resultCode, resultCard, resultMpmCode, resultDate, resultAmount, taxNum, printApprovalNum, issuerCode, printIssuerName, purchaseCode, purchaseName, printResultMsg, printMsg, printVanNo, printGaPoint, printBalPoint, printNuPoint, receiptNumber, dccFlag, wccCode, orgTranId, orgApprovalNo, byWkey);
                                }else{
                                    returnFailResult(resultCode, resultMessage);
                                }
                            }
                        }

                        @Override
                        public void onClickBackButton() {
                            String failCode = "9999";
                            String failMessage = "식별번호 입력 오류";
                            returnFailResult(failCode, failMessage);
                        }
                    });
                    cashsave.show();
                }
            }
        }else{

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                Date buyDate = Calendar.getInstance().getTime();

                // Outside the CAT path, tid and business number come from the byTID/byBUSI fields
                // rather than from StoreInfo preferences, and tranSerial/seumGbun come from the
                // intent.
                data.put("outSideApprYn", "Y"); //외부거래여부
                data.put("paymentType", paymentType);
                data.put("tranType", tranType);
                data.put("tid", byTID);
                data.put("businessNumber", byBUSI);
                data.put("transCode", transCode);
                data.put("amount", totalAmount);
                data.put("orgAmount", (longAmt - longTaxAmt - longSfeeAmt)); //공급가액
                data.put("vatAmount", longTaxAmt); //부가세
                data.put("serviceAmount", longSfeeAmt); //봉사료
                data.put("taxFreeAmount", String.format("%08d", longFreeAmt));    //면세가액
                data.put("totalAmount", longAmt); //세후 총금액
                data.put("orgApprovalNo", tranType.equals("1")?"":getIntent().getStringExtra("byOrgAuth"));
                data.put("orgTranDate", tranType.equals("1")?"":getIntent().getStringExtra("byOrgDate"));
                // installPeriod is sent unchanged here; unlike the CAT path, codes 02/12/22/32 are
                // not reduced to 00/10/20/30.
                data.put("installPeriod", installPeriod); //할부개월
                data.put("tranSerial", getIntent().getStringExtra("byTranSerial"));
                data.put("seumGbun", getIntent().getStringExtra("bySeumGbun"));
                data.put("multiUse", SharedPrefManager.getInstance(VposAuthActivity.this).GetString("StoreInfo", "store_multi_use", ""));
                data.put("requestDateTime", sdf.format(buyDate));

                data.put("offPgToggle", getIntent().getStringExtra("byOffPgToggle"));
                if(transCashNum == null) transCashNum = "";
                // Same fixed identification number as in the CAT path, so these codes also always
                // take the send path.
                if(installmentPeriod.equals("02") || installmentPeriod.equals("12") ||
                        installmentPeriod.equals("22") || installmentPeriod.equals("32") ){
                    if(transCashNum.length() == 0){
                        transCashNum = "0100001234";
                    }
                }
                data.put("inputData", transCashNum);
            }catch (Exception err) {
            }

            // transCashNum could still be null here only if the put calls threw before the
            // normalisation above.
            if(transCashNum.length() > 0)
            {
                String readerSerialName = SharedPrefManager.getInstance(VposAuthActivity.this).GetString("ConfigInfo", "reader_serial_name", "");
                String readerSerialNumber = SharedPrefManager.getInstance(VposAuthActivity.this).GetString("ConfigInfo", "reader_serial_number", "");
                // The reader is connected on every send; the progress dialog and request go out
                // only if the connection succeeds, otherwise failure 9999 is returned.
                boolean isReaderConnect = deviceManager.ConnectDevice(readerSerialName, readerSerialNumber); //리더기 연결 성공여부에 따라 다른 처리

                if(isReaderConnect) {
                    // Any earlier progress dialog is dismissed so only one is shown; its button
                    // asks the device to cancel rather than returning a result directly.
                    if(paymentProcessDialog != null){
                        if(paymentProcessDialog.isShowing()) paymentProcessDialog.dismiss();
                        paymentProcessDialog = null;
                    }
                    paymentProcessDialog = new PaymentProcessDialog(VposAuthActivity.this, "거래 준비중입니다.", totalAmountString + "원", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deviceManager.RequestCancel();
                        }
                    });
                    paymentProcessDialog.show();

                    deviceManager.SendTransaction(data);
                } else {
                    returnFailResult("9999", "리더기 연결에 실패하였습니다.\n리더기 연결을 확인해주세요.");
                }
            } else
            {
                // Print-only path for 03/13, as in the CAT branch, with the same unguarded parsing
                // of byAmt and byTaxAmt.
                if(installmentPeriod.equals("03") || installmentPeriod.equals("13")){
                    //실제 결제는 미진행 되며, 출력만 처리
                    SimpleDateFormat buySdf = new SimpleDateFormat("yyMMddHHmmss");
                    Date buyDate = Calendar.getInstance().getTime();
                    String resultCode = "0000";
                    String resultAmount = String.format("%09d", Long.parseLong(getIntent().getStringExtra("byAmt")));
                    String printTax = String.format("%09d", Long.parseLong(getIntent().getStringExtra("byTaxAmt")));
                    printProcess(data, resultCode, "", "", buySdf.format(buyDate), resultAmount, printTax, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
                } else
                {
                    //CashSave 창 열기
                    VposAuthCashSaveDialog cashsave = new VposAuthCashSaveDialog(VposAuthActivity.this, data, new VposAuthCashSaveDialog.CashSaveListener() {
                        @Override
                        public void onResult(Intent data) {
                            if(data != null){
                                String resultCode = data.getStringExtra("result");
                                String resultMessage = data.getStringExtra("serverMsg");

                                if(resultCode.equals("0000")){
                                    JSONObject jsonData = null;
                                    try {
                                        jsonData = new JSONObject(data.getStringExtra("requestData"));
                                    } catch (Exception e) {}

                                    String resultCard = data.getStringExtra("cardBinNum");
                                    String resultMpmCode = data.getStringExtra("creditMbrCode");
                                    String resultDate = data.getStringExtra("respServerTime");
                                    String resultAmount = data.getStringExtra("amountNum");
                                    String taxNum = data.getStringExtra("taxNum");
                                    String printApprovalNum = data.getStringExtra("approvalNo");
                                    String issuerCode = data.getStringExtra("issuerCode");
                                    String printIssuerName = data.getStringExtra("issuerName");
                                    String purchaseCode = data.getStringExtra("purchaseCode");
                                    String purchaseName = data.getStringExtra("purchaseName");
                                    String printResultMsg = resultMessage;
                                    String printMsg = data.getStringExtra("printMsg");
                                    String printVanNo = data.getStringExtra("vanUniqueTranNum");
                                    String printGaPoint = data.getStringExtra("gaPoint");
                                    String printBalPoint = data.getStringExtra("balPoint");
                                    String printNuPoint = data.getStringExtra("nuPoint");
                                    String receiptNumber = data.getStringExtra("receiptNo");
                                    String dccFlag = data.getStringExtra("dccFlag");
                                    String wccCode = data.getStringExtra("wcc");

                                    String orgTranId = "";
                                    String orgApprovalNo = "";
                                    String byWkey = "";

                                    printProcess(jsonData, resultCode, resultCard, resultMpmCode, resultDate, resultAmount, taxNum, printApprovalNum, issuerCode, printIssuerName, purchaseCode, purchaseName, printResultMsg, printMsg, printVanNo, printGaPoint, printBalPoint, printNuPoint, receiptNumber, dccFlag, wccCode, orgTranId, orgApprovalNo, byWkey);
                                }else{
                                    returnFailResult(resultCode, resultMessage);
                                }
                            }
                        }

                        @Override
                        public void onClickBackButton() {
                            String failCode = "9999";
                            String failMessage = "식별번호 입력 오류";
                            returnFailResult(failCode, failMessage);
                        }
                    });
                    cashsave.show();
                }
            }
        }
    }

}
