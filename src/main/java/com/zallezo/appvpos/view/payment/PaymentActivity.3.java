package com.zallezo.appvpos.view.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.common.UtilManager;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class PaymentActivity extends BaseActivity {
    private String paymentType = "creditCard";
    private String overSimplePayType = "1"; // 1 : 위챗페이, 2 : 알리페이
    private String tranType = "1"; // 1 : 승인, 2 : 취소
    private String installPeriod = "00";
    private boolean modifyYn = true;
    private boolean tranTypeSelectYn = true;
    private String vatUseYn = "1";
    private String amountInnerVatYn = "1";
    private String vatValue = "10";
    private String taxFreeYn = "1";
    private String serviceAmountYn = "1";
    private String installmentYn = "1";
    private String installmentAmount = "50000";

    private List<JSONObject> tranTypeArray = new ArrayList<JSONObject>();
    private List<JSONObject> installPeriodArray = new ArrayList<JSONObject>();
    private List<JSONObject> overseasSimplePayArray = new ArrayList<JSONObject>();

    private EditText amountEditText;
    private EditText taxFreeAmountEditText;
    private EditText serviceAmountEditText;
    private EditText vatAmountEditText;
    private TextView totalAmountTextView;
    private TextView tranTypeTextView;
    private EditText orgTranDateEditText;
    private EditText orgApprovalNoEditText;
    private LinearLayout overseasSimplePayLayout;
    private LinearLayout orgTranLayout;
    private LinearLayout vatLayout;
    private LinearLayout taxFreeLayout;
    private LinearLayout serviceLayout;
    private TextView paymentTypeTitleTextView;
    private TextView installPeriodTextView;

    private LinearLayout installmentLayout;

    /**
     * Expects all view fields to be bound before it runs, because it dereferences them without
     * null checks. The order matters: the lists are filled first so that name lookups work, then
     * config is read, then intent extras are applied.
     */
    private void initView(){
        overseasSimplePayArray.clear();
        try {
            JSONObject object;

            object = new JSONObject();
            object.put("code", "1");
            object.put("name", "위챗페이");
            overseasSimplePayArray.add(object);

            object = new JSONObject();
            object.put("code", "2");
            object.put("name", "알리페이");
            overseasSimplePayArray.add(object);

            object = new JSONObject();
            object.put("code", "3");
            object.put("name", "프롬프트페이");
            overseasSimplePayArray.add(object);

            object = new JSONObject();
            object.put("code", "4");
            object.put("name", "Max Me");
            overseasSimplePayArray.add(object);
        } catch (Exception ex) {}

        tranTypeArray.clear();
        try {
            JSONObject object;

            object = new JSONObject();
            object.put("code", "1");
            object.put("name", "승인");
            tranTypeArray.add(object);

            object = new JSONObject();
            object.put("code", "2");
            object.put("name", "취소");
            tranTypeArray.add(object);
        } catch (Exception ex) {}
        tranType = "1";

        installPeriodArray.clear();
        try {
            JSONObject object;

            object = new JSONObject();
            object.put("code", "00");
            object.put("name", "일시불");
            installPeriodArray.add(object);

            object = new JSONObject();
            object.put("code", "03");
            object.put("name", "3개월");
            installPeriodArray.add(object);

            object = new JSONObject();
            object.put("code", "06");
            object.put("name", "6개월");
            installPeriodArray.add(object);

            object = new JSONObject();
            object.put("code", "09");
            object.put("name", "9개월");
            installPeriodArray.add(object);

            object = new JSONObject();
            object.put("code", "12");
            object.put("name", "12개월");
            installPeriodArray.add(object);

            object = new JSONObject();
            object.put("code", "36");
            object.put("name", "36개월");
            installPeriodArray.add(object);

            object = new JSONObject();
            // An empty code marks the manual-entry item. It must not collide with a real period
            // code.
            object.put("code", "");
            object.put("name", "직접입력");
            installPeriodArray.add(object);
        } catch (Exception ex) {}
        installPeriod = "00";

        // Config values override the field defaults on every initView. Note that tax_free_yn and
        // service_amount_yn default to "0" here, not to the field defaults of "1".
        vatUseYn = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "vat_use_yn", "1");
        amountInnerVatYn = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "amount_inner_vat_yn", "1");
        vatValue = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "vat_value", "10");

        taxFreeYn = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "tax_free_yn", "0");
        serviceAmountYn = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "service_amount_yn", "0");

        installmentYn = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "installment_yn", "1");
        installmentAmount = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "installment_amount", "50000");

        overseasSimplePayLayout.setVisibility(View.GONE);

        paymentType = getIntent().getStringExtra("paymentType");
        // A missing or empty extra defaults to creditCard. An unknown value passes the switch
        // untouched and leaves the title text as it was.
        if ((paymentType == null) || (paymentType.length() == 0)) {
            paymentType = "creditCard";
        }
        switch (paymentType) {
            case "simplePay":
                paymentTypeTitleTextView.setText("간편결제");
                break;
            case "aliPay":
                paymentTypeTitleTextView.setText("알리페이 결제");
                // Only aliPay and weChatPay set the overseas pay code. Other types keep the field
                // default "1".
                overSimplePayType = "2";
                break;
            case "cashSave":
                paymentTypeTitleTextView.setText("현금영수증");
                break;
            case "creditCard":
                paymentTypeTitleTextView.setText("카드결제");
                break;
            case "kakaoPay":
                paymentTypeTitleTextView.setText("카카오페이 결제");
                break;
            case "overseasSimplePay":
                paymentTypeTitleTextView.setText("해외 간편결제");
                overseasSimplePayLayout.setVisibility(View.VISIBLE);
                break;
            case "weChatPay":
                paymentTypeTitleTextView.setText("위챗페이 결제");
                overSimplePayType = "1";
                break;
            case "zeroPay":
                paymentTypeTitleTextView.setText("제로페이 결제");
                break;
        }

        // any non-empty "modifyYn" extra locks the input fields
        String modifyYnString = getIntent().getStringExtra("modifyYn");
        // Any non-empty value disables editing, including "1" or "Y". Only a missing or empty
        // extra leaves the fields editable.
        if ((modifyYnString != null) && (modifyYnString.length() > 0)) {
            modifyYn = false;
        }
        else {
            modifyYn = true;
        }

        String tranTypeString = getIntent().getStringExtra("tranType");
        // Only "1" or "2" are accepted, and a valid value also locks the type selection. Anything
        // else falls back to approval with the selection left open.
        if ((tranTypeString != null) && ((tranTypeString.equals("1")) || (tranTypeString.equals("2")))) {
            tranType = tranTypeString;
            tranTypeSelectYn = false;
        }
        else {
            tranType = "1";
            tranTypeSelectYn = true;
        }
        String tranTypeName = getArraySelectedName(tranTypeArray, tranType, "");
        tranTypeTextView.setText(tranTypeName);
        if (tranType.equals("1")) {
            orgTranLayout.setVisibility(View.GONE);
        }
        else {
            orgTranLayout.setVisibility(View.VISIBLE);
        }

        String amountString = getIntent().getStringExtra("amount");
        if ((amountString != null) && (amountString.length() > 0)) {
            amountEditText.setText(amountString);
            // The total is computed here from amount only. The tax-free, service and VAT fields
            // are filled further down, so their extras are not included in this total yet.
            showTotalAmount();
        }
        else {
            amountEditText.setText("");
        }

        // The extra key is spelled "installPeroid". Callers must use that exact spelling or the
        // period falls back to "00".
        String installPeroidString = getIntent().getStringExtra("installPeroid");
        if ((installPeroidString != null) && (installPeroidString.length() > 0)) {
            installPeriod = installPeroidString;
        }
        else {
            installPeriod = "00";
        }
        // The fallback label is the raw code plus "개월". The numeric parse below normalises it,
        // turning "03" into "3개월" and 0 into "일시불". A non-numeric code keeps the raw label.
        String installPeriodName = installPeriod + "개월";
        try {
            int installPeriodInt = Integer.parseInt(installPeriod);
            if (installPeriodInt == 0) {
                installPeriodName = "일시불";
            }
            else {
                installPeriodName = installPeriodInt + "개월";
            }
        } catch (Exception ex) {}
        installPeriodTextView.setText(installPeriodName);
        if (installmentYn.equals("1")) {
            installmentLayout.setVisibility(View.VISIBLE);
        }
        else {
            installmentLayout.setVisibility(View.GONE);
        }
        // Cash receipts and zero-pay never offer installments, even when installment_yn is "1".
        // That is why this runs after the config check.
        if ((paymentType.equals("cashSave")) || (paymentType.equals("zeroPay"))) {
            installmentLayout.setVisibility(View.GONE);
        }

        String taxFreeAmountString = getIntent().getStringExtra("taxFreeAmount");
        if ((taxFreeAmountString != null) && (taxFreeAmountString.length() > 0)) {
            taxFreeAmountEditText.setText(taxFreeAmountString);
        }
        else {
            taxFreeAmountEditText.setText("");
        }
        if (taxFreeYn.equals("1")) {
            taxFreeLayout.setVisibility(View.VISIBLE);
        }
        else {
            taxFreeLayout.setVisibility(View.GONE);
        }

        String serviceAmountString = getIntent().getStringExtra("serviceAmount");
        if ((serviceAmountString != null) && (serviceAmountString.length() > 0)) {
            serviceAmountEditText.setText(serviceAmountString);
        }
        else {
            serviceAmountEditText.setText("");
        }
        if (serviceAmountYn.equals("1")) {
            serviceLayout.setVisibility(View.VISIBLE);
        }
        else {
            serviceLayout.setVisibility(View.GONE);
        }

        String vatAmountString = getIntent().getStringExtra("vatAmount");
        if ((vatAmountString != null) && (vatAmountString.length() > 0)) {
            vatAmountEditText.setText(vatAmountString);
        }
        // This is overridden at the end of initView by the modifyYn branch. The final enabled
        // state is decided there.
        if (amountInnerVatYn.equals("1")) {
            vatAmountEditText.setEnabled(false);
        }
        else {
            vatAmountEditText.setEnabled(true);
        }

        if (vatUseYn.equals("1")) {
            vatLayout.setVisibility(View.VISIBLE);
        }
        else {
            vatLayout.setVisibility(View.GONE);
        }
        // An explicit totalAmount extra replaces the total computed above. It is not checked
        // against the individual amounts.
        String totalAmountString = getIntent().getStringExtra("totalAmount");
        if ((totalAmountString != null) && (totalAmountString.length() > 0)) {
            totalAmountTextView.setText(UtilManager.ConvertCurrencyFormat(totalAmountString));
        }

        String orgTranDateString = getIntent().getStringExtra("orgTranDate");
        if ((orgTranDateString != null) && (orgTranDateString.length() > 0)) {
            orgTranDateEditText.setText(orgTranDateString);
        }
        else {
            orgTranDateEditText.setText("");
        }

        String orgApprovalNoString = getIntent().getStringExtra("orgApprovalNo");
        if ((orgApprovalNoString != null) && (orgApprovalNoString.length() > 0)) {
            orgApprovalNoEditText.setText(orgApprovalNoString);
        }
        else {
            orgApprovalNoEditText.setText("");
        }

        if (modifyYn == false) {
            amountEditText.setEnabled(false);
            taxFreeAmountEditText.setEnabled(false);
            serviceAmountEditText.setEnabled(false);
            vatAmountEditText.setEnabled(false);
            orgTranDateEditText.setEnabled(false);
            orgApprovalNoEditText.setEnabled(false);
        }
        else {
            amountEditText.setEnabled(true);
            taxFreeAmountEditText.setEnabled(true);
            serviceAmountEditText.setEnabled(true);
            // Even when editing is allowed, VAT stays read-only if it is derived from an inclusive
            // amount. Otherwise it would be overwritten on the next recalculation anyway.
            if (amountInnerVatYn.equals("1")) {
                vatAmountEditText.setEnabled(false);
            }
            else {
                vatAmountEditText.setEnabled(true);
            }
            orgTranDateEditText.setEnabled(true);
            orgApprovalNoEditText.setEnabled(true);
        }
    }

    /**
     * Returns the name of the first entry whose "code" equals selectedCode, or defaltName when
     * none matches. An entry without "code" reads as "" and so matches an empty selectedCode.
     */
    private String getArraySelectedName(List<JSONObject> list, String selectedCode, String defaltName) {
        String name = defaltName;
        String code = "";
        for(int i=0; i < list.size(); i++) {
            JSONObject object = list.get(i);
            code = object.optString("code");
            if (code.equals(selectedCode)) {
                name = object.optString("name");
                break;
            }
        }
        return name;
    }

    private void hideKeyboard () {
        InputMethodManager imm= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the amount field's window token. That field must already be bound before this is
        // called.
        imm.hideSoftInputFromWindow(amountEditText.getWindowToken(),0);
    }

    /**
     * Asks for a period of at most two digits and stores it zero-padded, so 3 becomes "03". An
     * empty or unparsable entry leaves the previous period and label unchanged. Entering 0 gives
     * code "00" but the label "0개월" rather than "일시불".
     */
    private void inputInstallPeriod() {
        final EditText editText = new EditText(PaymentActivity.this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        AlertDialog.Builder dialog = new AlertDialog.Builder(PaymentActivity.this);
        dialog.setTitle("할부개월 직접입력");
        dialog.setView(editText);
        dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialoginterface, int i) {
                try {
                    int selectedInt = Integer.parseInt(editText.getText().toString());
                    installPeriod = String.format("%02d", selectedInt);
                    String installPeriodName = selectedInt + "개월";
                    installPeriodTextView.setText(installPeriodName);
                }
                catch (Exception ex) {}
            }
        });
        dialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialoginterface, int i) {
            }
        });
        dialog.show();
    }

    /**
     * Recomputes the total from the four fields. Any empty or non-numeric field counts as 0. With
     * inclusive VAT, this overwrites the VAT field as a side effect.
     */
    private void showTotalAmount() {
        long amountLong = 0;
        try {
            amountLong = Long.parseLong(amountEditText.getText().toString());
        }
        catch (Exception ex) {}
        long taxFreeAmountLong = 0;
        try {
            taxFreeAmountLong = Long.parseLong(taxFreeAmountEditText.getText().toString());
        }
        catch (Exception ex) {}
        long serviceAmountLong = 0;
        try {
            serviceAmountLong = Long.parseLong(serviceAmountEditText.getText().toString());
        }
        catch (Exception ex) {}
        long vatAmountLong = 0;
        try {
            vatAmountLong = Long.parseLong(vatAmountEditText.getText().toString());
        }
        catch (Exception ex) {}
        // amount already includes VAT: extract the VAT part from it
        if (vatUseYn.equals("1") && amountInnerVatYn.equals("1") && (amountLong > 0)) {
            // Inclusive amount splits as amount / (1 + rate), rounded, and VAT is the remainder.
            // Example with vatValue "10": 11000 / 1.1 = 10000, so VAT = 1000. The division is done
            // in float, so very large amounts lose precision before rounding. A vatValue that is
            // not a number throws NumberFormatException here, which is not caught.
            vatAmountLong = amountLong - Math.round(amountLong / (Float.parseFloat(vatValue) / 100 + 1.0f));
            vatAmountEditText.setText(String.valueOf(vatAmountLong));
        }

        // Tax-free and service amounts are always added on top. The amount field counts once
        // whether or not it already contains VAT.
        long totalAmountLong = amountLong + taxFreeAmountLong + serviceAmountLong;
        // VAT is added separately only when it is used and not already inside the amount. A stale
        // or hand-typed VAT value is ignored when the amount is inclusive.
        if (vatUseYn.equals("1") && !amountInnerVatYn.equals("1")) {
            totalAmountLong += vatAmountLong;
        }

        totalAmountTextView.setText(UtilManager.ConvertCurrencyFormat(String.valueOf(totalAmountLong)));
    }

}
