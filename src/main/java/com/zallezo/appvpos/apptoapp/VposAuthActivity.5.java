package com.zallezo.appvpos.apptoapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import com.zallezo.appvpos.common.BarcodeManager;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.common.UtilManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.dialog.PaymentProcessDialog;
import com.zallezo.appvpos.dialog.SelectCatSimplePayTypeDialog;
import com.zallezo.appvpos.dialog.VposBarcodeScanDialog;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.json.JSONObject;

public class VposAuthActivity extends AppCompatActivity {

    private Constants.HardwareType hardwareTypeEnum;

    private String paymentType = "";
    private String tranType = "1";
    private String installPeriod = "00";
    private String transCode = "";
    private String totalAmountString = "";
    private String byTID = "";
    private String byBUSI = "";

    private String simplePayBarcodeData = "";

    private PaymentProcessDialog paymentProcessDialog;

    private DeviceManager deviceManager = null;

    /**
     * Starts a simple-pay read. The zero-pay cancel flag is reset to "N" first so that a value
     * left by an earlier transaction does not carry into this one.
     */
    private void goBarcodeReading() {
        SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "barcode_zero_pay_cancel_yn", "N");
        Constants.ScannerType barcodeReadDevice = Constants.ScannerType.getByCode(SharedPrefManager.getInstance(this).GetString("ConfigInfo", "barcode_type", ""));

        // Amount passed to the scan dialog is byAmt plus byTaxAmt. If either extra is missing or
        // not numeric, it stays 0, because a failed tax parse skips the addition. Example: byAmt
        // "10000" and byTaxAmt "1000" give 11000.
        long byAmt = 0;
        try {
            long byTaxAmt = Long.parseLong(getIntent().getStringExtra("byTaxAmt"));          //부가세
            byAmt = Long.parseLong(getIntent().getStringExtra("byAmt")) + byTaxAmt;         //과세
        } catch(Exception e){}

        // "10" is requested for approval (tranType "1") and "11" for any other tranType.
        String requestMpmCode = "";
        if (tranType.equals("1")) {
            requestMpmCode = "10";
        } else {
            requestMpmCode = "11";
        }

        // The configured scanner type picks the path: the inner reader, the device itself (camera
        // scan or manual input), or the CAT terminal's own pay-type selection.
        if (barcodeReadDevice.equals(Constants.ScannerType.INNER_READER)) {
            showBarcodeScanDialog(VposBarcodeScanDialog.WorkMode.READER_SCAN, requestMpmCode, byAmt);
        } else if (barcodeReadDevice.equals(Constants.ScannerType.DEVICE_SELF)) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                // Any failure reading the camera list leaves the count at 0, which falls back to
                // manual INPUT mode instead of SCAN.
                int cameraCount = 0;
                try {
                    CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                    String[] ids = manager.getCameraIdList();
                    cameraCount = ids.length; // 후면/전면 포함
                } catch (Exception e) {
                }
                if (cameraCount > 0) {
                    showBarcodeScanDialog(VposBarcodeScanDialog.WorkMode.SCAN, requestMpmCode, byAmt);
                } else {
                    showBarcodeScanDialog(VposBarcodeScanDialog.WorkMode.INPUT, requestMpmCode, byAmt);
                }
            } else {
                showBarcodeScanDialog(VposBarcodeScanDialog.WorkMode.INPUT, requestMpmCode, byAmt);
            }
        } else {
            // On the CAT path the terminal reads the code itself, so the transaction is sent with
            // empty barcode data after the user picks a type.
            SelectCatSimplePayTypeDialog dlg = new SelectCatSimplePayTypeDialog(this, selectedSimplePayType -> {
                switch (selectedSimplePayType) {
                    case "app":
                        // Each pay type uses a code pair: the first for approval (tranType "1"),
                        // the second for cancel. The same pairs are used in barcodeProcess.
                        transCode = tranType.equals("1") ? "X2" : "X3";
                        break;
                    case "zero":
                        // Zero pay accepts only installPeriod "00", meaning no installments. Any
                        // other value ends the flow with a failure instead of sending.
                        if (!installPeriod.equals("00")) {
                            returnFailResult("9999", "제로페이는 할부거래를 지원하지 않습니다.");
                            return;
                        }
                        transCode = tranType.equals("1") ? "X4" : "X5";
                        break;
                    case "kakao":
                        transCode = tranType.equals("1") ? "X6" : "X7";
                        break;
                }

                catSendTransaction("");
            }, view -> returnFailResult("8001", "거래중 사용자 중단 요청"));
            dlg.show();
        }
    }

    /**
     * 바코드/QR 스캔 다이얼로그 표시 (공통)
     */
    private void showBarcodeScanDialog(VposBarcodeScanDialog.WorkMode workMode, String requestMpmCode, Long byAmt) {
        // All three scan modes share this dialog. A read result goes to barcodeProcess, an MPM
        // request goes to QR creation, and Back ends the transaction as a read failure.
        new VposBarcodeScanDialog(
                this,
                workMode,
                requestMpmCode,
                byAmt,
                new VposBarcodeScanDialog.BarcodeScanListener() {
                    @Override
                    public void onResult(String barcodeData) {
                        barcodeProcess(barcodeData);
                    }
                    @Override
                    public void onRequestMPM() {
                        VposAuthActivity.this.mpmQrCreateProcess(getRequestMpmType());
                    }
                    @Override
                    public void onClickBackButton() {
                        returnFailResult("9999", "QR/바코드 리딩 실패");
                    }
                }
        ).show();
    }

    private void errCodeResult(String errCode, String message) {
        returnFailResult(errCode, message);
    }

    /**
     * 결제진행
     * @param type
     */
    private void intergityLauncherProcess(String type) {
        // S0, 41, Q0 and M0 are treated as approvals (tranType "1"). Every other code is treated
        // as a cancel ("2"), and that value drives every later transCode choice.
        if (type.equals("S0") ||
            type.equals("41") ||
            type.equals("Q0") ||
            type.equals("M0")) {
            tranType = "1";
        } else {
            tranType = "2";
        }
        JSONObject errResult = new JSONObject();
        // If the check fails, errResult carries the error code and message that are returned to
        // the caller.
        if (checkData(errResult)) {
            byTID = getIntent().getStringExtra("byTID");
            // A null or empty byTID falls back to the stored store TID.
            if (byTID == null || byTID.length() == 0) { byTID = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid",""); }

            // A TID different from the stored one is rejected only when the store is not set to
            // multi-use "Y". Multi-use stores accept any TID.
            if (!SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use","").equals("Y") && !byTID.equals(SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid",""))) {
                returnFailResult("4003", "TID가 vpos 설정한 TID와 다름");
                return;
            }

            byBUSI = getIntent().getStringExtra("byBUSI");
            // byBUSI falls back to the stored business number both when it is missing and when it
            // is blank after trimming.
            if (byBUSI == null) { byBUSI = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number",""); }
            if (byBUSI.trim().length() == 0) { byBUSI = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number",""); }

            if (paymentType.equals("creditCard")) {
                paymentCreditCardProcess();
            } else if (paymentType.equals("donationCreditCard")) {
                paymentDonationCreditCardProcess();
            } else if (paymentType.equals("simplePay")) {
                // installPeriod is set here, before barcode handling, because the zero-pay
                // installment check reads it.
                installPeriod = getIntent().getStringExtra("byInstall");
                String byAppCardNum = getIntent().getStringExtra("byAppCardNum");
                // An app card number sent in the request skips scanning and goes straight to
                // barcode handling.
                if (byAppCardNum != null && byAppCardNum.length() >0) {

                    barcodeProcess(byAppCardNum);

                } else {
                    goBarcodeReading();
                }
            } else if (paymentType.equals("cashSave")) {
                paymentCashSaveProcess();
            }
        } else {
            returnFailResult(errResult.optString("error_code"), errResult.optString("error_message"));
        }
    }

    /**
     * Decides the barcode type and sends the payment. For aliPay and weChatPay the type is taken
     * from paymentType and identification is skipped. Every other payment identifies the barcode
     * by its content.
     */
    private void barcodeProcess(String barcodeData) {
        //바코드 타입 분석
        String barcodeType = "";
        boolean isIdentifiedBarcodeType = true;
        if (paymentType.equals("aliPay")) {
            barcodeType = "ali";
        } else if (paymentType.equals("weChatPay")) {
            barcodeType = "weChat";
        } else {
            BarcodeManager.BarcodeType type = BarcodeManager.identifyBarcode(barcodeData);
            if (type == null) {
                isIdentifiedBarcodeType = false;
                System.out.println("알 수 없는 바코드 형식입니다.");
            } else {
                System.out.println("인식된 바코드 종류: " + type.getDescription());
                barcodeType = type.getDescription();
            }
        }

        if (isIdentifiedBarcodeType == false) {
            returnFailResult("9999", "결제 가능한 바코드가 아닙니다.");
            return;
        }

        // The raw barcode is kept so it can be used after this call returns.
        simplePayBarcodeData = barcodeData;

        // A CAT terminal supports only app, zero and kakao. Any other recognised type is refused
        // rather than sent.
        if (hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
            switch (barcodeType) {
                case "app":
                    transCode = tranType.equals("1") ? "X2" : "X3";
                    catSendTransaction(barcodeData);
                    break;
                case "zero":
                    if (!installPeriod.equals("00")) {
                        returnFailResult("9999", "제로페이는 할부거래를 지원하지 않습니다.");
                        return;
                    }
                    transCode = tranType.equals("1") ? "X4" : "X5";
                    catSendTransaction(barcodeData);
                    break;
                case "kakao":
                    transCode = tranType.equals("1") ? "X6" : "X7";
                    catSendTransaction(barcodeData);
                    break;
                default:
                    returnFailResult("9999", "단말기 연동으로 지원하지 않는 결제입니다.");
                    break;
            }
        } else {
            // Without a CAT terminal, each recognised type has its own request builder, sent
            // through deviceManager.
            switch (barcodeType) {
                case "app":
                    paymentAppCardProcess(barcodeData);
                    break;
                case "kakao":
                    paymentKakaoPayProcess(barcodeData);
                    break;
                case "zero":
                    if (!installPeriod.equals("00")) {
                        returnFailResult("9999", "제로페이는 할부거래를 지원하지 않습니다.");
                        return;
                    }
                    paymentZeroPayProcess(barcodeData);
                    break;
                case "ali":
                    paymentAliPayProcess(barcodeData);
                    break;
                case "weChat":
                    paymentWeChatPayProcess(barcodeData);
                    break;
                case "harex":
                    paymentHarexPayProcess(barcodeData);
                    break;
                case "emv_qr":
                    paymentEmvQrProcess(barcodeData);
                    break;
                case "toss":
                    paymentTossPayProcess(barcodeData);
                    break;
                default:
                    returnFailResult("9999", "결제 가능한 바코드가 아닙니다.");
                    break;
            }
        }
    }


    /**
     * Donation credit-card payment. The reader must connect first; otherwise the transaction fails
     * with 4004 and nothing is sent.
     */
    private void paymentDonationCreditCardProcess() {
        String connectedDeviceName = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_name", "");
        String driverName = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_number", "");

        if(deviceManager.ConnectDevice(connectedDeviceName, driverName)) {

            // Each amount defaults to 0 when its extra is missing or not numeric. totalAmount is
            // byAmt plus VAT plus service fee, but stays 0 if byAmt itself does not parse.
            long byTaxAmt = 0;
            long byAmt = 0;
            long bySfeeAmt = 0;
            try { bySfeeAmt = Long.parseLong(getIntent().getStringExtra("bySfeeAmt")); } catch(Exception e){}        //봉사료
            try { byTaxAmt = Long.parseLong(getIntent().getStringExtra("byTaxAmt")); } catch(Exception e){}          //부가세
            try { byAmt = Long.parseLong(getIntent().getStringExtra("byAmt")) + byTaxAmt + bySfeeAmt; } catch(Exception e){}               //과세

            long byFreeAmt = 0;
            try { byFreeAmt = Long.parseLong(getIntent().getStringExtra("byFreeAmt")); } catch(Exception e){}        //면세

            // Example: byAmt 10000, tax 1000, fee 500 and tax-free 2000 give total 11500, amount
            // 9000 and orgAmount 10000. taxFreeAmount is sent zero-padded to 8 digits as
            // "00002000".
            long netAmt = byAmt - bySfeeAmt - byFreeAmt;

            // S0 is used for approval and S1 for cancel.
            transCode = tranType.equals("1") ? "S0" : "S1";
            installPeriod = getIntent().getStringExtra("byInstall");;
            totalAmountString = UtilManager.ConvertCurrencyFormat(String.valueOf(byAmt));

            JSONObject requestData = new JSONObject();
            try {

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                java.util.Date date = Calendar.getInstance().getTime();

                requestData.put("outSideApprYn", "Y");
                requestData.put("paymentType", paymentType);
                requestData.put("tranType", tranType);
                requestData.put("tid", byTID);
                requestData.put("businessNumber", byBUSI);
                requestData.put("transCode", transCode);
                requestData.put("amount", netAmt);
                requestData.put("orgAmount", byAmt - byTaxAmt - bySfeeAmt);
                requestData.put("vatAmount", byTaxAmt);
                requestData.put("serviceAmount", bySfeeAmt);
                requestData.put("taxFreeAmount", String.format("%08d",byFreeAmt));
                requestData.put("totalAmount", byAmt);
                // The original approval number and date are sent only for cancels. Approvals send
                // empty strings.
                requestData.put("orgApprovalNo", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgAuth"));
                requestData.put("orgTranDate", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgDate"));
                requestData.put("installPeriod", installPeriod);

                requestData.put("tranSerial", getIntent().getStringExtra("byTranSerial"));
                requestData.put("seumGbun", getIntent().getStringExtra("bySeumGbun"));

                requestData.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use",""));
                requestData.put("requestDateTime", dateFormat.format(date));

                //오프라인 결제 종류 연동
                requestData.put("offPgToggle", getIntent().getStringExtra("byOffPgToggle"));
                requestData.put("idNo", getIntent().getStringExtra("byIdno"));
            } catch (Exception e) {}


            // Any previous progress dialog is closed before a new one is made, so only one is ever
            // on screen.
            if (paymentProcessDialog != null) {
                if (paymentProcessDialog.isShowing()){
                    paymentProcessDialog.dismiss();
                }
                paymentProcessDialog = null;
            }

            paymentProcessDialog = new PaymentProcessDialog(this, "신용카드를 그림과 같이 IC카드 리더기에 끝까지 꽂아주세요.", totalAmountString + "원",  new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel stops the device work first, then reports a user abort (8001) to the
                    // caller.
                    deviceManager.RequestCancel();
                    returnFailResult("8001", "거래중 사용자 중단 요청");
                }
            });
            paymentProcessDialog.show();

            // The request is sent after the dialog is shown, so the dialog is already visible
            // while the reader works.
            deviceManager.SendTransaction(requestData);

        } else {
            returnFailResult("4004","리더기 연결에 실패하였습니다. 다시 결제 시도해주세요.");
        }
    }


    /**
     * Alipay request. It uses the same amount rules as the donation path and adds the scanned data
     * as inputData. No reader connect is attempted here.
     */
    private void paymentAliPayProcess(String barcodeData) {

        long byTaxAmt = 0;
        long byAmt = 0;
        long bySfeeAmt = 0;
        try { bySfeeAmt = Long.parseLong(getIntent().getStringExtra("bySfeeAmt")); } catch(Exception e){}        //봉사료
        try { byTaxAmt = Long.parseLong(getIntent().getStringExtra("byTaxAmt")); } catch(Exception e){}          //부가세
        try { byAmt = Long.parseLong(getIntent().getStringExtra("byAmt")) + byTaxAmt + bySfeeAmt; } catch(Exception e){}               //과세

        long byFreeAmt = 0;
        try { byFreeAmt = Long.parseLong(getIntent().getStringExtra("byFreeAmt")); } catch(Exception e){}        //면세

        long netAmt = byAmt - bySfeeAmt - byFreeAmt;

        // BA is used for approval and BB for cancel. WeChat Pay uses the same pair.
        transCode = tranType.equals("1") ? "BA" : "BB";
        installPeriod = getIntent().getStringExtra("byInstall");;
        totalAmountString = UtilManager.ConvertCurrencyFormat(String.valueOf(byAmt));

        JSONObject requestData = new JSONObject();
        try {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            java.util.Date date = Calendar.getInstance().getTime();

            requestData.put("outSideApprYn", "Y");
            requestData.put("paymentType", "aliPay");
            requestData.put("tranType", tranType);
            requestData.put("tid", byTID);
            requestData.put("businessNumber", byBUSI);
            requestData.put("transCode", transCode);
            requestData.put("amount", netAmt);
            requestData.put("orgAmount", byAmt - byTaxAmt - bySfeeAmt);
            requestData.put("vatAmount", byTaxAmt);
            requestData.put("serviceAmount", bySfeeAmt);
            requestData.put("taxFreeAmount", String.format("%08d",byFreeAmt));
            requestData.put("totalAmount", byAmt);
            requestData.put("orgApprovalNo", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgAuth"));
            requestData.put("orgTranDate", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgDate"));
            requestData.put("installPeriod", installPeriod);

            requestData.put("tranSerial", getIntent().getStringExtra("byTranSerial"));
            requestData.put("seumGbun", getIntent().getStringExtra("bySeumGbun"));

            requestData.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use",""));

            requestData.put("requestDateTime", dateFormat.format(date));
            requestData.put("inputData", barcodeData);

            requestData.put("offPgToggle", getIntent().getStringExtra("byOffPgToggle"));
        } catch (Exception e) {}


        if (paymentProcessDialog != null) {
            if (paymentProcessDialog.isShowing()){
                paymentProcessDialog.dismiss();
            }
            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(this, "거래 준비중입니다.", totalAmountString + "원",  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceManager.RequestCancel();
                returnFailResult("8001", "거래중 사용자 중단 요청");
            }
        });
        paymentProcessDialog.show();

        deviceManager.SendTransaction(requestData);
    }

    /**
     * WeChat Pay request. It is built the same way as Alipay apart from paymentType.
     */
    private void paymentWeChatPayProcess(String barcodeData) {
        long byTaxAmt = 0;
        long byAmt = 0;
        long bySfeeAmt = 0;
        try { bySfeeAmt = Long.parseLong(getIntent().getStringExtra("bySfeeAmt")); } catch(Exception e){}        //봉사료
        try { byTaxAmt = Long.parseLong(getIntent().getStringExtra("byTaxAmt")); } catch(Exception e){}          //부가세
        try { byAmt = Long.parseLong(getIntent().getStringExtra("byAmt")) + byTaxAmt + bySfeeAmt; } catch(Exception e){}               //과세

        long byFreeAmt = 0;
        try { byFreeAmt = Long.parseLong(getIntent().getStringExtra("byFreeAmt")); } catch(Exception e){}        //면세

        long netAmt = byAmt - bySfeeAmt - byFreeAmt;

        // Shares the BA/BB codes with Alipay. The two are told apart only by the paymentType
        // field.
        transCode = tranType.equals("1") ? "BA" : "BB";
        installPeriod = getIntent().getStringExtra("byInstall");;
        totalAmountString = UtilManager.ConvertCurrencyFormat(String.valueOf(byAmt));

        JSONObject requestData = new JSONObject();
        try {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            java.util.Date date = Calendar.getInstance().getTime();

            requestData.put("outSideApprYn", "Y");
            requestData.put("paymentType", "weChatPay");
            requestData.put("tranType", tranType);
            requestData.put("tid", byTID);
            requestData.put("businessNumber", byBUSI);
            requestData.put("transCode", transCode);
            requestData.put("amount", netAmt);
            requestData.put("orgAmount", byAmt - byTaxAmt - bySfeeAmt);
            requestData.put("vatAmount", byTaxAmt);
            requestData.put("serviceAmount", bySfeeAmt);
            requestData.put("taxFreeAmount", String.format("%08d",byFreeAmt));
            requestData.put("totalAmount", byAmt);
            requestData.put("orgApprovalNo", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgAuth"));
            requestData.put("orgTranDate", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgDate"));
            requestData.put("installPeriod", installPeriod);

            requestData.put("tranSerial", getIntent().getStringExtra("byTranSerial"));
            requestData.put("seumGbun", getIntent().getStringExtra("bySeumGbun"));

            requestData.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use",""));

            requestData.put("requestDateTime", dateFormat.format(date));
            requestData.put("inputData", barcodeData);

            requestData.put("offPgToggle", getIntent().getStringExtra("byOffPgToggle"));
        } catch (Exception e) {}


        if (paymentProcessDialog != null) {
            if (paymentProcessDialog.isShowing()){
                paymentProcessDialog.dismiss();
            }
            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(this, "거래 준비중입니다.", totalAmountString + "원",  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceManager.RequestCancel();
                returnFailResult("8001", "거래중 사용자 중단 요청");
            }
        });
        paymentProcessDialog.show();

        deviceManager.SendTransaction(requestData);
    }

}
