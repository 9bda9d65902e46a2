package com.zallezo.appvpos.view.payment;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.dialog.PaymentProcessDialog;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.json.JSONObject;

/**
 * Screen that builds payment requests for the QR and simple-pay methods and hands them to
 * DeviceManager. Each method below follows the same steps: read amounts, derive VAT and total,
 * fill the JSON, show the progress dialog, send.
 */
public class PaymentActivity extends BaseActivity {

    private EditText amountEditText, taxFreeAmountEditText, serviceAmountEditText, vatAmountEditText, orgApprovalNoEditText, orgTranDateEditText;
    private TextView totalAmountTextView;

    private PaymentProcessDialog paymentProcessDialog;

    /**
     * tranType "1" selects the first transCode of each pair and blanks the original-approval
     * fields. Any other value is treated as the second, cancel-style request. vatValue must parse
     * as a float whenever VAT is inside the amount, or the VAT step throws.
     */
    private String tranType = "1", installPeriod = "00", vatUseYn = "1", amountInnerVatYn = "1", vatValue = "10", transCode = "";

    private DeviceManager deviceManager = null;

    /**
     * Sends a "simplePay" request. inputData is passed through unchanged under the key
     * "inputData".
     */
    private void paymentEmvQrProcess(String inputData){
        long amount = 0, taxFreeAmount = 0, serviceAmount = 0, vatAmount = 0, totalAmount = 0;

        try {
            // Each field is parsed separately. An empty, non-numeric or overflowing entry leaves
            // that amount at 0 instead of stopping the payment.
            amount = Long.parseLong(amountEditText.getText().toString());
        } catch (Exception e) {
        }

        try {
            taxFreeAmount = Long.parseLong(taxFreeAmountEditText.getText().toString());
        } catch (Exception e) {
        }

        try {
            serviceAmount = Long.parseLong(serviceAmountEditText.getText().toString());
        } catch (Exception e) {
        }

        try {
            vatAmount = Long.parseLong(vatAmountEditText.getText().toString());
        } catch (Exception e) {
        }

        // VAT is included in the amount: extract it
        if (vatUseYn.equals("1") && amountInnerVatYn.equals("1") && amount > 0) {
            // amount is a long, but dividing by the float (1 + vatValue / 100) makes this a float
            // division, so the result keeps its fraction until Math.round. For example, amount
            // 11000 with vatValue "10" gives 11000 / 1.1 = 10000 and vatAmount = 1000, while
            // amount 1000 gives 909.09, which rounds to 909 for a vatAmount of 91. The float has
            // limited precision, so very large amounts can round off by a unit.
            vatAmount = (amount - Math.round((amount / (1 + (Float.parseFloat(vatValue) / 100)))));
        }

        totalAmount = amount + taxFreeAmount + serviceAmount;

        // Only VAT that is added on top of the amount raises the total. Inside VAT is already part
        // of amount. With vatUseYn other than "1", any typed VAT is left out of the total but is
        // still sent and still subtracted in orgAmount.
        if (vatUseYn.equals("1") && !amountInnerVatYn.equals("1")) {
            totalAmount += vatAmount;
        }

        // transCode is kept in a field, so it holds the code of the most recent request after this
        // returns.
        transCode = (tranType.equals("1") ? "S0" : "S1");

        JSONObject jsonData = new JSONObject();

        try {
            // SimpleDateFormat uses the device's default locale and time zone, so the serial and
            // request time follow local clock time.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            Date currentTime = Calendar.getInstance().getTime();

            jsonData.put("paymentType", "simplePay");
            jsonData.put("tranType", tranType);
            jsonData.put("tid", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
            jsonData.put("businessNumber", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", ""));
            jsonData.put("transCode", transCode);
            jsonData.put("amount", amount);
            // orgAmount is the total less VAT and service. For example, an inside-VAT amount of
            // 11000 with service 500 and tax-free 0 gives total 11500, VAT 1000 and orgAmount
            // 10000. Tax-free money stays inside orgAmount.
            jsonData.put("orgAmount", (totalAmount - vatAmount - serviceAmount));
            jsonData.put("vatAmount", vatAmount);
            jsonData.put("serviceAmount", serviceAmount);
            // Unlike the other amounts, the tax-free amount goes out as an 8-digit zero-padded
            // string. For example, 500 becomes "00000500".
            jsonData.put("taxFreeAmount", String.format("%08d", taxFreeAmount));
            jsonData.put("totalAmount", totalAmount);
            // The original approval number and date are sent only when tranType is not "1". For
            // tranType "1" they go out as empty strings, whatever the fields hold.
            jsonData.put("orgApprovalNo", tranType.equals("1") ? "" : orgApprovalNoEditText.getText().toString());
            jsonData.put("orgTranDate", tranType.equals("1") ? "" : orgTranDateEditText.getText().toString());
            jsonData.put("installPeriod", installPeriod);
            // Characters 8 to 14 of yyyyMMddHHmmss are HHmmss. For example, 20240101093015 gives
            // "093015". This serial repeats within the same second of another day. The same
            // currentTime feeds requestDateTime, so the two fields always agree.
            jsonData.put("tranSerial", dateFormat.format(currentTime).substring(8, 14));
            jsonData.put("seumGbun", "  ");
            jsonData.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));
            jsonData.put("requestDateTime", dateFormat.format(currentTime));
            jsonData.put("inputData", inputData);
        } catch (Exception e) {
        }


        // Any earlier progress dialog is closed and dropped first, so at most one is tracked and
        // shown by this activity.
        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing())
                paymentProcessDialog.dismiss();

            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(
                PaymentActivity.this,
                "거래 준비중입니다.",
                totalAmountTextView.getText().toString() + "원",
                new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                       // Cancel only asks the device to stop. This listener does not dismiss the
                       // dialog.
                       deviceManager.RequestCancel();
                    }
                }
        );

        // The dialog is shown before the request is sent, so its cancel button can reach
        // RequestCancel while the device works.
        paymentProcessDialog.show();

        deviceManager.SendTransaction(jsonData);
    }

    /**
     * Sends a "zeroPay" request. This matches paymentEmvQrProcess except for paymentType and the
     * Z0/Z1 transCode pair.
     */
    private void paymentZeroPayProcess(String inputData){
        long amount = 0, taxFreeAmount = 0, serviceAmount = 0, vatAmount = 0, totalAmount = 0;

        try {
            amount = Long.parseLong(amountEditText.getText().toString());
        } catch (Exception e) {
        }

        try {
            taxFreeAmount = Long.parseLong(taxFreeAmountEditText.getText().toString());
        } catch (Exception e) {
        }

        try {
            serviceAmount = Long.parseLong(serviceAmountEditText.getText().toString());
        } catch (Exception e) {
        }

        try {
            vatAmount = Long.parseLong(vatAmountEditText.getText().toString());
        } catch (Exception e) {
        }

        // VAT is included in the amount: extract it
        if (vatUseYn.equals("1") && amountInnerVatYn.equals("1") && amount > 0) {
            // This uses the same inside-VAT extraction as paymentEmvQrProcess. For example, 11000
            // at vatValue "10" yields 1000.
            vatAmount = (amount - Math.round((amount / (1 + (Float.parseFloat(vatValue) / 100)))));
        }

        totalAmount = amount + taxFreeAmount + serviceAmount;

        if (vatUseYn.equals("1") && !amountInnerVatYn.equals("1")) {
            totalAmount += vatAmount;
        }

        transCode = (tranType.equals("1") ? "Z0" : "Z1");

        JSONObject jsonData = new JSONObject();

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            Date currentTime = Calendar.getInstance().getTime();

            jsonData.put("paymentType", "zeroPay");
            jsonData.put("tranType", tranType);
            jsonData.put("tid", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
            jsonData.put("businessNumber", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", ""));
            jsonData.put("transCode", transCode);
            jsonData.put("amount", amount);
            // This is the total less VAT and service, with tax-free money kept in.
            jsonData.put("orgAmount", (totalAmount - vatAmount - serviceAmount));
            jsonData.put("vatAmount", vatAmount);
            jsonData.put("serviceAmount", serviceAmount);
            jsonData.put("taxFreeAmount", String.format("%08d", taxFreeAmount));
            jsonData.put("totalAmount", totalAmount);
            jsonData.put("orgApprovalNo", tranType.equals("1") ? "" : orgApprovalNoEditText.getText().toString());
            jsonData.put("orgTranDate", tranType.equals("1") ? "" : orgTranDateEditText.getText().toString());
            jsonData.put("installPeriod", installPeriod);
            // HHmmss is taken from the same instant as requestDateTime.
            jsonData.put("tranSerial", dateFormat.format(currentTime).substring(8, 14));
            jsonData.put("seumGbun", "  ");
            jsonData.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));
            jsonData.put("requestDateTime", dateFormat.format(currentTime));
            jsonData.put("inputData", inputData);
        } catch (Exception e) {
        }


        // The previous dialog is closed before it is replaced, so only one stays on screen.
        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing())
                paymentProcessDialog.dismiss();

            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(
                PaymentActivity.this,
                "거래 준비중입니다.",
                totalAmountTextView.getText().toString() + "원",
                new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        deviceManager.RequestCancel();
                    }
                }
        );

        paymentProcessDialog.show();

        deviceManager.SendTransaction(jsonData);
    }

    /**
     * Sends a "kakaoPay" request with the B0/B1 transCode pair. The rest of the flow matches
     * paymentEmvQrProcess.
     */
    private void paymentKakaoPayProcess(String inputData){
        long amount = 0, taxFreeAmount = 0, serviceAmount = 0, vatAmount = 0, totalAmount = 0;

        try {
            amount = Long.parseLong(amountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            taxFreeAmount = Long.parseLong(taxFreeAmountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            serviceAmount = Long.parseLong(serviceAmountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            vatAmount = Long.parseLong(vatAmountEditText.getText().toString());
        } catch (Exception e) {}

        // VAT is included in the amount: extract it
        if(vatUseYn.equals("1") && amountInnerVatYn.equals("1") && amount > 0){
            // This uses the same inside-VAT extraction as paymentEmvQrProcess. A float division is
            // followed by rounding.
            vatAmount = (amount  - Math.round((amount / (1 + (Float.parseFloat(vatValue) / 100)))));
        }

        totalAmount = amount + taxFreeAmount + serviceAmount;

        if(vatUseYn.equals("1") && !amountInnerVatYn.equals("1")){
            totalAmount += vatAmount;
        }

        transCode = (tranType.equals("1") ? "B0" : "B1");

        JSONObject jsonData = new JSONObject();

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            Date currentTime = Calendar.getInstance().getTime();

            jsonData.put("paymentType","kakaoPay");
            jsonData.put("tranType", tranType);
            jsonData.put("tid", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
            jsonData.put("businessNumber", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", ""));
            jsonData.put("transCode", transCode);
            jsonData.put("amount", amount);
            // This is the total less VAT and service.
            jsonData.put("orgAmount", (totalAmount - vatAmount - serviceAmount));
            jsonData.put("vatAmount", vatAmount);
            jsonData.put("serviceAmount", serviceAmount);
            jsonData.put("taxFreeAmount", String.format("%08d", taxFreeAmount));
            jsonData.put("totalAmount", totalAmount);
            jsonData.put("orgApprovalNo", tranType.equals("1")?"":orgApprovalNoEditText.getText().toString());
            jsonData.put("orgTranDate", tranType.equals("1")?"":orgTranDateEditText.getText().toString());
            jsonData.put("installPeriod", installPeriod);
            jsonData.put("tranSerial", dateFormat.format(currentTime).substring(8, 14));
            jsonData.put("seumGbun", "  ");
            jsonData.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));
            jsonData.put("requestDateTime", dateFormat.format(currentTime));
            jsonData.put("inputData", inputData);
        } catch (Exception e) {}


        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing())
                paymentProcessDialog.dismiss();

            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(
                PaymentActivity.this,
                "거래 준비중입니다.",
                totalAmountTextView.getText().toString() + "원",
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        deviceManager.RequestCancel();
                    }
                }
        );

        paymentProcessDialog.show();

        deviceManager.SendTransaction(jsonData);
    }

    /**
     * Sends a "harexPay" request. Its transCode pair is BC for tranType "1" and 11 otherwise.
     */
    private void paymentHarexPayProcess(String inputData){
        long amount = 0, taxFreeAmount = 0, serviceAmount = 0, vatAmount = 0, totalAmount = 0;

        try {
            amount = Long.parseLong(amountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            taxFreeAmount = Long.parseLong(taxFreeAmountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            serviceAmount = Long.parseLong(serviceAmountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            vatAmount = Long.parseLong(vatAmountEditText.getText().toString());
        } catch (Exception e) {}

        // VAT is included in the amount: extract it
        if(vatUseYn.equals("1") && amountInnerVatYn.equals("1") && amount > 0){
            // This uses the same inside-VAT extraction as paymentEmvQrProcess.
            vatAmount = (amount  - Math.round((amount / (1 + (Float.parseFloat(vatValue) / 100)))));
        }

        totalAmount = amount + taxFreeAmount + serviceAmount;

        if(vatUseYn.equals("1") && !amountInnerVatYn.equals("1")){
            totalAmount += vatAmount;
        }

        // These codes differ in form from the other methods' X0/X1 pairs. They are sent exactly as
        // written.
        transCode = (tranType.equals("1") ? "BC" : "11");

        JSONObject jsonData = new JSONObject();

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            Date currentTime = Calendar.getInstance().getTime();

            jsonData.put("paymentType","harexPay");
            jsonData.put("tranType", tranType);
            jsonData.put("tid", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
            jsonData.put("businessNumber", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", ""));
            jsonData.put("transCode", transCode);
            jsonData.put("amount", amount);
            jsonData.put("orgAmount", (totalAmount - vatAmount - serviceAmount));
            jsonData.put("vatAmount", vatAmount);
            jsonData.put("serviceAmount", serviceAmount);
            jsonData.put("taxFreeAmount", String.format("%08d", taxFreeAmount));
            jsonData.put("totalAmount", totalAmount);
            jsonData.put("orgApprovalNo", tranType.equals("1")?"":orgApprovalNoEditText.getText().toString());
            jsonData.put("orgTranDate", tranType.equals("1")?"":orgTranDateEditText.getText().toString());
            jsonData.put("installPeriod", installPeriod);
            jsonData.put("tranSerial", dateFormat.format(currentTime).substring(8, 14));
            jsonData.put("seumGbun", "  ");
            jsonData.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));
            jsonData.put("requestDateTime", dateFormat.format(currentTime));
            jsonData.put("inputData", inputData);
        } catch (Exception e) {}


        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing())
                paymentProcessDialog.dismiss();

            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(
                PaymentActivity.this,
                "거래 준비중입니다.",
                totalAmountTextView.getText().toString() + "원",
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        deviceManager.RequestCancel();
                    }
                }
        );

        paymentProcessDialog.show();

        deviceManager.SendTransaction(jsonData);
    }

    /**
     * Sends an "aliPay" request with the BA/BB transCode pair.
     */
    private void paymentAliPayProcess(String inputData){
        long amount = 0, taxFreeAmount = 0, serviceAmount = 0, vatAmount = 0, totalAmount = 0;

        try {
            amount = Long.parseLong(amountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            taxFreeAmount = Long.parseLong(taxFreeAmountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            serviceAmount = Long.parseLong(serviceAmountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            vatAmount = Long.parseLong(vatAmountEditText.getText().toString());
        } catch (Exception e) {}

        // VAT is included in the amount: extract it
        if(vatUseYn.equals("1") && amountInnerVatYn.equals("1") && amount > 0){
            vatAmount = (amount  - Math.round((amount / (1 + (Float.parseFloat(vatValue) / 100)))));
        }

        totalAmount = amount + taxFreeAmount + serviceAmount;

        if(vatUseYn.equals("1") && !amountInnerVatYn.equals("1")){
            totalAmount += vatAmount;
        }

        // BA/BB are also used by paymentWeChatPayProcess. Only paymentType tells the two requests
        // apart.
        transCode = (tranType.equals("1") ? "BA" : "BB");

        JSONObject jsonData = new JSONObject();

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            Date currentTime = Calendar.getInstance().getTime();

            jsonData.put("paymentType","aliPay");
            jsonData.put("tranType", tranType);
            jsonData.put("tid", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
            jsonData.put("businessNumber", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", ""));
            jsonData.put("transCode", transCode);
            jsonData.put("amount", amount);
            jsonData.put("orgAmount", (totalAmount - vatAmount - serviceAmount));
            jsonData.put("vatAmount", vatAmount);
            jsonData.put("serviceAmount", serviceAmount);
            jsonData.put("taxFreeAmount", String.format("%08d", taxFreeAmount));
            jsonData.put("totalAmount", totalAmount);
            jsonData.put("orgApprovalNo", tranType.equals("1")?"":orgApprovalNoEditText.getText().toString());
            jsonData.put("orgTranDate", tranType.equals("1")?"":orgTranDateEditText.getText().toString());
            jsonData.put("installPeriod", installPeriod);
            jsonData.put("tranSerial", dateFormat.format(currentTime).substring(8, 14));
            jsonData.put("seumGbun", "  ");
            jsonData.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));
            jsonData.put("requestDateTime", dateFormat.format(currentTime));
            jsonData.put("inputData", inputData);
        } catch (Exception e) {}


        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing())
                paymentProcessDialog.dismiss();

            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(
                PaymentActivity.this,
                "거래 준비중입니다.",
                totalAmountTextView.getText().toString() + "원",
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        deviceManager.RequestCancel();
                    }
                }
        );

        paymentProcessDialog.show();

        deviceManager.SendTransaction(jsonData);
    }

    /**
     * Sends a "weChatPay" request. It shares the BA/BB transCode pair with paymentAliPayProcess,
     * so paymentType is the only field that tells them apart.
     */
    private void paymentWeChatPayProcess(String inputData){
        long amount = 0, taxFreeAmount = 0, serviceAmount = 0, vatAmount = 0, totalAmount = 0;

        try {
            amount = Long.parseLong(amountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            taxFreeAmount = Long.parseLong(taxFreeAmountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            serviceAmount = Long.parseLong(serviceAmountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            vatAmount = Long.parseLong(vatAmountEditText.getText().toString());
        } catch (Exception e) {}

        // VAT is included in the amount: extract it
        if(vatUseYn.equals("1") && amountInnerVatYn.equals("1") && amount > 0){
            // This uses the same inside-VAT extraction as paymentEmvQrProcess. For example, 11000
            // at "10" yields 1000.
            vatAmount = (amount  - Math.round((amount / (1 + (Float.parseFloat(vatValue) / 100)))));
        }

        totalAmount = amount + taxFreeAmount + serviceAmount;

        if(vatUseYn.equals("1") && !amountInnerVatYn.equals("1")){
            totalAmount += vatAmount;
        }

        transCode = (tranType.equals("1") ? "BA" : "BB");

        JSONObject jsonData = new JSONObject();

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            Date currentTime = Calendar.getInstance().getTime();

            // This key is what separates a WeChat request from an Ali request, because their
            // transCodes are identical.
            jsonData.put("paymentType","weChatPay");
            jsonData.put("tranType", tranType);
            jsonData.put("tid", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
            jsonData.put("businessNumber", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", ""));
            jsonData.put("transCode", transCode);
            jsonData.put("amount", amount);
            jsonData.put("orgAmount", (totalAmount - vatAmount - serviceAmount));
            jsonData.put("vatAmount", vatAmount);
            jsonData.put("serviceAmount", serviceAmount);
            jsonData.put("taxFreeAmount", String.format("%08d", taxFreeAmount));
            jsonData.put("totalAmount", totalAmount);
            jsonData.put("orgApprovalNo", tranType.equals("1")?"":orgApprovalNoEditText.getText().toString());
            jsonData.put("orgTranDate", tranType.equals("1")?"":orgTranDateEditText.getText().toString());
            jsonData.put("installPeriod", installPeriod);
            jsonData.put("tranSerial", dateFormat.format(currentTime).substring(8, 14));
            jsonData.put("seumGbun", "  ");
            jsonData.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));
            jsonData.put("requestDateTime", dateFormat.format(currentTime));
            jsonData.put("inputData", inputData);
        } catch (Exception e) {}


        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing())
                paymentProcessDialog.dismiss();

            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(
                PaymentActivity.this,
                "거래 준비중입니다.",
                totalAmountTextView.getText().toString() + "원",
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                       deviceManager.RequestCancel();
                    }
                }
        );

        // The dialog is shown first so the cancel button is available while SendTransaction runs.
        paymentProcessDialog.show();

        deviceManager.SendTransaction(jsonData);
    }
}
