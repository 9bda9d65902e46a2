package com.zallezo.appvpos.view.payment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.dialog.CommonDialog;
import com.zallezo.appvpos.dialog.MpmDialog;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.json.JSONObject;

public class PaymentActivity extends BaseActivity {
    private String tranType = "1";
    private String paymentType = "creditCard";
    private EditText orgTranDateEditText;
    private EditText orgApprovalNoEditText;
    private EditText amountEditText;
    private EditText vatAmountEditText;
    private EditText serviceAmountEditText;
    private EditText taxFreeAmountEditText;
    private String installPeriod = "00";
    private boolean modifyYn = true;
    private String vatUseYn = "1";
    private String amountInnerVatYn = "1";
    private String vatValue = "10";
    private String transCode = "";
    private boolean mpmRequestYn = false;
    private Constants.HardwareType hardwareTypeEnum;

    private DeviceManager deviceManager = null;

    /**
     * Handler is bound to the thread that creates the activity, so the state-check runnable runs
     * there.
     */
    private final Handler handler = new Handler();
    // Periodically re-queries the MPM transaction state
    private final Runnable mpmStateCheckRunnable = () -> requestMpmProcess("G2", getRequestMpmType());

    private void paymentCashSaveProcess() {
        long amount = 0, taxFreeAmount = 0, serviceAmount = 0;
        long vatAmount = 0, totalAmount = 0;

        // Every amount field falls back to 0 when it is empty or not a whole number, so the
        // request is still built and sent.
        try {
            amount = Long.parseLong(amountEditText.getText().toString());
        } catch (Exception ignored) {
        }
        try {
            taxFreeAmount = Long.parseLong(taxFreeAmountEditText.getText().toString());
        } catch (Exception ignored) {
        }
        try {
            serviceAmount = Long.parseLong(serviceAmountEditText.getText().toString());
        } catch (Exception ignored) {
        }
        try {
            vatAmount = Long.parseLong(vatAmountEditText.getText().toString());
        } catch (Exception ignored) {
        }
        if (vatUseYn.equals("1")) {
            if (amountInnerVatYn.equals("1") && amount > 0)
                vatAmount = amount - Math.round(amount / (1 + Float.parseFloat(vatValue) / 100f));
        }

        // The total always includes tax-free and service amounts. VAT is added only when it is
        // used and not already inside the amount. With VAT inside, 11000 + 0 + 0 stays 11000.
        totalAmount = amount + taxFreeAmount + serviceAmount;
        if (vatUseYn.equals("1")) {
            if (!amountInnerVatYn.equals("1")) {
                totalAmount += vatAmount;
            }
        }
        // The transaction code depends only on whether tranType is "1" or anything else.
        transCode = tranType.equals("1") ? "41" : "42";
        JSONObject requestInfo = new JSONObject();

        if (hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
            try {
                requestInfo.put("paymentType", paymentType);
                requestInfo.put("tranType", tranType);
                requestInfo.put("TranCode", transCode);
                requestInfo.put("Halbu", installPeriod);
                // The CAT terminal gets the net supply amount, with VAT, service and tax-free
                // parts removed. For 11000 with 1000 VAT and no extras, that is 10000, sent
                // zero-padded to nine digits as "000010000".
                requestInfo.put("Amount", String.format("%09d", totalAmount - vatAmount - serviceAmount - taxFreeAmount));
                requestInfo.put("Tax", String.format("%09d", vatAmount));
                // Original date and approval number are sent only when tranType is not "1". For
                // "1" they are blank, whatever the fields hold.
                requestInfo.put("OrgTranDate", tranType.equals("1") ? "" : orgTranDateEditText.getText().toString());
                requestInfo.put("OrgApprovalNum", tranType.equals("1") ? "" : orgApprovalNoEditText.getText().toString());
                requestInfo.put("IdentificationNum", "");
                requestInfo.put("TaxSetting", "NYN");
                requestInfo.put("ServiceFee", String.format("%09d", serviceAmount));
                requestInfo.put("NonTax", String.format("%09d", taxFreeAmount));
                requestInfo.put("ReceiptYN", "N");
                requestInfo.put("SignDataYN", "Y");
                requestInfo.put("TotalAmount", totalAmount);
            } catch (Exception ignored) {
            }
        } else {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sfDateTime = new SimpleDateFormat("yyyyMMddHHmmss");
            Date now = Calendar.getInstance().getTime();
            try {
                requestInfo.put("paymentType", paymentType);
                requestInfo.put("tranType", tranType);

                requestInfo.put("tid", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
                requestInfo.put("businessNumber", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", ""));
                requestInfo.put("transCode", transCode);
                requestInfo.put("amount", amount);

                // Here orgAmount keeps the tax-free part, unlike the CAT "Amount" field, which
                // also subtracts it.
                requestInfo.put("orgAmount", totalAmount - vatAmount - serviceAmount);
                requestInfo.put("vatAmount", vatAmount);
                requestInfo.put("serviceAmount", serviceAmount);
                // Unlike the other amounts, the tax-free amount is sent as an eight-digit
                // zero-padded string.
                requestInfo.put("taxFreeAmount", String.format("%08d", taxFreeAmount));
                requestInfo.put("totalAmount", totalAmount);
                requestInfo.put("orgApprovalNo", tranType.equals("1") ? "" : orgApprovalNoEditText.getText().toString());
                requestInfo.put("orgTranDate", tranType.equals("1") ? "" : orgTranDateEditText.getText().toString());
                requestInfo.put("installPeriod", installPeriod);
                // Characters 8 to 14 of the yyyyMMddHHmmss stamp give HHmmss, so the serial is the
                // six-digit time of day from the same instant as requestDateTime.
                requestInfo.put("tranSerial", sfDateTime.format(now).substring(8, 14));
                requestInfo.put("seumGbun", "  ");
                requestInfo.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));

                requestInfo.put("requestDateTime", sfDateTime.format(now));
            } catch (Exception ignored) {
            }
        }
        Intent cashSaveIntent = new Intent(this, PaymentCashSaveActivity.class);
        cashSaveIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // An extra of "" means modifiable and "N" means not. The cash-save screen gets the request
        // as a JSON string and returns its result through cashSaveLauncher.
        cashSaveIntent.putExtra("modifyYn", modifyYn ? "" : "N");
        cashSaveIntent.putExtra("requestData", requestInfo.toString());
        cashSaveLauncher.launch(cashSaveIntent);
    }

//// MPM QR, 바코드 처리 시작 /////////////////////////////////////////////////////////////////////

    private MpmDialog mpmDialog;

    private String mpmTranNumber = "";

    /**
     * Builds and sends an MPM QR/barcode request. It rejects an empty mpmCode, and it rejects
     * cancellation when the code is "T", before any state changes.
     */
    private void mpmQrCreateProcess(String mpmCode) {
        if (mpmCode.equals("")) {
            new CommonDialog(this, "MPM QR/바코드 결제를 지원하지 않는 거래입니다.", "error", "확인", null).show();
            return;
        }
        if (mpmCode.equals("T") && tranType.equals("2")) {
            new CommonDialog(this, "PromptPay 거래는 결제취소를 지원하지 않습니다.", "error", "확인", null).show();
            return;
        }

        mpmRequestYn = true;
        // This is set before the amounts are read, so it holds even if JSON building fails later.
        transCode = tranType.equals("1") ? "G0" : "G3";

        long amount = 0, taxFreeAmount = 0, serviceAmount = 0;
        long vatAmount = 0, totalAmount = 0;

        try {
            amount = Long.parseLong(amountEditText.getText().toString());
        } catch (Exception ignored) {
        }
        try {
            taxFreeAmount = Long.parseLong(taxFreeAmountEditText.getText().toString());
        } catch (Exception ignored) {
        }
        try {
            serviceAmount = Long.parseLong(serviceAmountEditText.getText().toString());
        } catch (Exception ignored) {
        }
        try {
            vatAmount = Long.parseLong(vatAmountEditText.getText().toString());
        } catch (Exception ignored) {
        }

        if (vatUseYn.equals("1")) {
            if (amountInnerVatYn.equals("1") && amount > 0)
                vatAmount = amount - Math.round(amount / (1 + Float.parseFloat(vatValue) / 100f));
        }

        totalAmount = amount + taxFreeAmount + serviceAmount;
        if (vatUseYn.equals("1")) {
            if (!amountInnerVatYn.equals("1")) {
                totalAmount += vatAmount;
            }
        }

        JSONObject requestInfo = new JSONObject();
        try {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sfDateTime = new SimpleDateFormat("yyyyMMddHHmmss");
            Date now = Calendar.getInstance().getTime();
            String timeStamp = String.valueOf(System.nanoTime());
            timeStamp = timeStamp.substring(0, 10);
            // inputData is yyMMdd (characters 2 to 8 of the stamp), then the first ten digits of
            // System.nanoTime(), then the fixed suffix "=0120".
            String inputData = sfDateTime.format(now).substring(2, 8) + timeStamp + "=0120";
            requestInfo.put("paymentType", "MPM");
            requestInfo.put("tranType", tranType);

            requestInfo.put("tid", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
            requestInfo.put("businessNumber", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", ""));
            requestInfo.put("transCode", transCode);
            requestInfo.put("amount", amount);

            requestInfo.put("orgAmount", totalAmount - vatAmount - serviceAmount);
            requestInfo.put("vatAmount", vatAmount);
            requestInfo.put("serviceAmount", serviceAmount);
            requestInfo.put("taxFreeAmount", String.format("%08d", taxFreeAmount));
            requestInfo.put("totalAmount", totalAmount);
            requestInfo.put("orgApprovalNo", tranType.equals("1") ? "" : orgApprovalNoEditText.getText().toString());
            requestInfo.put("orgTranDate", tranType.equals("1") ? "" : orgTranDateEditText.getText().toString());
            requestInfo.put("installPeriod", installPeriod);
            requestInfo.put("tranSerial", sfDateTime.format(now).substring(8, 14));
            requestInfo.put("seumGbun", "  ");
            requestInfo.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));

            requestInfo.put("requestDateTime", sfDateTime.format(now));
            requestInfo.put("inputData", inputData);
            requestInfo.put("mpmCode", mpmCode);
        } catch (Exception ignored) {
        }

        // The waiting dialog is shown only for tranType "1". Any earlier dialog is dismissed and
        // dropped first, so only one stays on screen.
        if( tranType.equals("1")){
            if(mpmDialog != null) {
                if(mpmDialog.isShowing()) {
                    mpmDialog.dismiss();
                }
                mpmDialog = null;
            }
            mpmDialog = new MpmDialog(this, mpmCode, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pressing the dialog button stops the pending state-check poll before closing
                    // the dialog, so no further "G2" query runs after the user stops the
                    // transaction.
                    handler.removeCallbacks(mpmStateCheckRunnable);
                    Log.d("VPOS", "Runnable removeCallbacks : " + mpmStateCheckRunnable);
                    if(mpmDialog != null) {
                        if(mpmDialog.isShowing()) {
                            mpmDialog.dismiss();
                        }
                        mpmDialog = null;
                    }
                    CommonDialog commonDialog = new CommonDialog(PaymentActivity.this, "거래 중단 ", "error", "확인", null);
                    commonDialog.show();
                }
            });
            mpmDialog.show();
        }
        // The request is sent even if building the JSON threw part-way, in which case it carries
        // only the fields put before the failure.
        deviceManager.SendTransaction(requestInfo);
    }

    /**
     * Sends a follow-up MPM request with the given transaction code. The periodic state check
     * calls it with "G2". mpmTranNumber is sent as inputData.
     */
    private void requestMpmProcess(String transType, String mpmCode) {
        mpmRequestYn = true;
        transCode = transType;
        long amount = 0, taxFreeAmount = 0, serviceAmount = 0;
        long vatAmount = 0, totalAmount = 0;

        try {
            amount = Long.parseLong(amountEditText.getText().toString());
        } catch (Exception ignored) {
        }
        try {
            taxFreeAmount = Long.parseLong(taxFreeAmountEditText.getText().toString());
        } catch (Exception ignored) {
        }
        try {
            serviceAmount = Long.parseLong(serviceAmountEditText.getText().toString());
        } catch (Exception ignored) {
        }
        try {
            vatAmount = Long.parseLong(vatAmountEditText.getText().toString());
        } catch (Exception ignored) {
        }

        if (vatUseYn.equals("1")) {
            if (amountInnerVatYn.equals("1") && amount > 0)
                vatAmount = amount - Math.round(amount / (1 + Float.parseFloat(vatValue) / 100f));
        }
        totalAmount = amount + taxFreeAmount + serviceAmount;
        if (vatUseYn.equals("1")) {
            if (!amountInnerVatYn.equals("1")) {
                totalAmount += vatAmount;
            }
        }

        // Cancellation is rejected only after the amounts are computed. No request is sent in that
        // case, but mpmRequestYn and transCode are already changed.
        if (tranType.equals("2")) {
            new CommonDialog(this, "MPM QR 거래는 결제취소를 지원하지 않습니다.", "error", "확인", null).show();
            return;
        }

        JSONObject requestInfo = new JSONObject();
        try {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sfDateTime = new SimpleDateFormat("yyyyMMddHHmmss");
            Date now = Calendar.getInstance().getTime();
            requestInfo.put("paymentType", "MPM");
            requestInfo.put("tranType", tranType);

            requestInfo.put("tid", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
            requestInfo.put("businessNumber", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", ""));
            requestInfo.put("transCode", transCode);
            requestInfo.put("amount", amount);

            requestInfo.put("orgAmount", totalAmount - vatAmount - serviceAmount);
            requestInfo.put("vatAmount", vatAmount);
            requestInfo.put("serviceAmount", serviceAmount);
            requestInfo.put("taxFreeAmount", String.format("%08d", taxFreeAmount));
            requestInfo.put("totalAmount", totalAmount);
            // Original approval number and date are always blank here, since only tranType "1"
            // reaches this point.
            requestInfo.put("orgApprovalNo", "");
            requestInfo.put("orgTranDate", "");
            requestInfo.put("installPeriod", installPeriod);
            requestInfo.put("tranSerial", sfDateTime.format(now).substring(8, 14));
            requestInfo.put("seumGbun", "  ");
            requestInfo.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));

            requestInfo.put("requestDateTime", sfDateTime.format(now));
            requestInfo.put("inputData", mpmTranNumber);
            Log.d("VPOS", "mpmTranNumber : " + mpmTranNumber);

            requestInfo.put("mpmCode", mpmCode);
        } catch (Exception ignored) {
        }
        deviceManager.SendTransaction(requestInfo);
    }
}
