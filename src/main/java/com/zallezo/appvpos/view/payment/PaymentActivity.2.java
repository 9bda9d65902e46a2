package com.zallezo.appvpos.view.payment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * Payment entry screen: collects the amount, its tax-free, service and VAT parts, the installment
 * period, and the approve/cancel choice, then hands off to card reader or CAT device setup based
 * on the saved hardware type.
 */
public class PaymentActivity extends BaseActivity {

    private Constants.HardwareType hardwareTypeEnum;
    private String hardwareType;

    /**
     * Codes for overSimplePayType, tranType and installPeriod must match a "code" entry in their
     * option lists. Otherwise no item is pre-checked in the picker.
     */
    private String overSimplePayType = "1";
    private LinearLayout overseasSimplePayLayout;
    private TextView overseasSimplePayTypeTextView;
    private TextView paymentTypeTitleTextView;

    private String tranType = "1";
    private TextView tranTypeTextView;

    private TextView amountInputMessageTextView;
    private EditText amountEditText;

    private LinearLayout installmentLayout;
    private TextView installPeriodTextView;

    private LinearLayout taxFreeLayout;
    private EditText taxFreeAmountEditText;
    private LinearLayout serviceLayout;
    private EditText serviceAmountEditText;
    private LinearLayout vatLayout;
    private EditText vatAmountEditText;
    private TextView totalAmountTextView;

    private LinearLayout orgTranLayout;
    private EditText orgTranDateEditText;
    private TextView orgTranDateInputMessageTextView;
    private EditText orgApprovalNoEditText;
    private TextView orgApprovalNoInputMessageTextView;

    private String installPeriod = "00";
    /**
     * When false, every picker below ignores taps, so the shown values cannot be changed.
     */
    private boolean modifyYn = true;
    /**
     * Separately locks only the approve/cancel picker. The other pickers still follow modifyYn.
     */
    private boolean tranTypeSelectYn = true;
    /**
     * "1" means the amount already includes VAT. In that case VAT edits do not change the total.
     */
    private String amountInnerVatYn = "1";

    private List<JSONObject> tranTypeArray = new ArrayList<>();
    private List<JSONObject> installPeriodArray = new ArrayList<>();
    private List<JSONObject> overseasSimplePayArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_activity);

        overseasSimplePayLayout = findViewById(R.id.overseasSimplePayLayout);
        overseasSimplePayTypeTextView = findViewById(R.id.overseasSimplePayTypeTextView);
        paymentTypeTitleTextView = findViewById(R.id.paymentTypeTitleTextView);
        tranTypeTextView = findViewById(R.id.tranTypeTextView);
        amountInputMessageTextView = findViewById(R.id.amountInputMessageTextView);

        amountEditText = findViewById(R.id.amountEditText);
        amountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks the field's text rather than s. The hint shows whenever the amount is
                // empty and hides as soon as anything is typed.
                if(amountEditText.getText().toString().length() == 0){
                    amountInputMessageTextView.setVisibility(View.VISIBLE);
                }else{
                    amountInputMessageTextView.setVisibility(View.GONE);
                }

                showTotalAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        installmentLayout = findViewById(R.id.installmentLayout);
        installPeriodTextView = findViewById(R.id.installPeriodTextView);

        taxFreeLayout = findViewById(R.id.taxFreeLayout);
        taxFreeAmountEditText = findViewById(R.id.taxFreeAmountEditText);
        taxFreeAmountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showTotalAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        serviceLayout = findViewById(R.id.serviceLayout);
        serviceAmountEditText = findViewById(R.id.serviceAmountEditText);
        serviceAmountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showTotalAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        vatLayout = findViewById(R.id.vatLayout);
        vatAmountEditText = findViewById(R.id.vatAmountEditText);
        vatAmountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With VAT inside the amount, editing VAT does not refresh the total. It refreshes
                // only when VAT is added on top.
                if(!amountInnerVatYn.equals("1")){
                    showTotalAmount();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        totalAmountTextView = findViewById(R.id.totalAmountTextView);

        orgTranLayout = findViewById(R.id.orgTranLayout);

        orgTranDateEditText = findViewById(R.id.orgTranDateEditText);
        orgTranDateEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This listener reads orgTranDateInputMessageTextView, which is assigned only
                // after the listener is registered. No text may be set on orgTranDateEditText
                // before that assignment runs.
                if(orgTranDateEditText.getText().toString().length() == 0){
                    orgTranDateInputMessageTextView.setVisibility(View.VISIBLE);
                }else{
                    orgTranDateInputMessageTextView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        orgTranDateInputMessageTextView = findViewById(R.id.orgTranDateInputMessageTextView);

        orgApprovalNoEditText = findViewById(R.id.orgApprovalNoEditText);
        orgApprovalNoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same ordering rule as the date field: orgApprovalNoInputMessageTextView must be
                // assigned before this field's text changes.
                if(orgApprovalNoEditText.getText().toString().length() == 0){
                    orgApprovalNoInputMessageTextView.setVisibility(View.VISIBLE);
                }else{
                    orgApprovalNoInputMessageTextView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        orgApprovalNoInputMessageTextView = findViewById(R.id.orgApprovalNoInputMessageTextView);
        // Rejects any input that is not made only of ASCII letters and digits
        InputFilter allowedLettersFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Pattern pattern = Pattern.compile("^[a-zA-Z0-9]+$");
                Matcher matcher = pattern.matcher(source);
                if (!matcher.matches()) {
                    // An empty replacement discards the inserted text. Returning null keeps it
                    // unchanged.
                    return "";
                }
                return null;
            }
        };
        // setFilters replaces any filters already on the field, including a length limit from the
        // layout.
        orgApprovalNoEditText.setFilters(new InputFilter[] {allowedLettersFilter});


        findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Zero animation IDs close the screen without a transition.
                overridePendingTransition(0, 0);
            }
        });

        findViewById(R.id.overseasSimplePayTypeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden even when editing is locked, so the tap still dismisses
                // it.
                hideKeyboard();

                if(!modifyYn)
                    return;

                // -1 tells setSingleChoiceItems to show no item checked when the current code is
                // not in the list.
                int selectedIndex = -1;

                String[] dataArray = new String[overseasSimplePayArray.size()];
                for(int i=0; i<overseasSimplePayArray.size(); i++){
                    JSONObject paramJson = overseasSimplePayArray.get(i);
                    dataArray[i] = paramJson.optString("name");

                    if(overSimplePayType.equals(paramJson.optString("code"))){
                        selectedIndex = i;
                    }
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(PaymentActivity.this);
                alert.setTitle("해외 간편결제 종류 선택")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(dataArray, selectedIndex, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int index) {
                                dialog.dismiss();

                                JSONObject paramJson = overseasSimplePayArray.get(index);

                                // The label is looked up again by code rather than taken from
                                // dataArray. With duplicate codes, the first matching entry's name
                                // is shown.
                                overSimplePayType = paramJson.optString("code");
                                overseasSimplePayTypeTextView.setText(getArraySelectedName(overseasSimplePayArray, overSimplePayType, ""));
                            }
                        });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        });

        findViewById(R.id.tranTypeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                // The approve/cancel choice needs both flags. Either one alone blocks the picker.
                if(!modifyYn || !tranTypeSelectYn){
                    return;
                }

                int selectedIndex = -1;

                String[] dataArray = new String[tranTypeArray.size()];
                for(int i=0; i<tranTypeArray.size(); i++){
                    JSONObject paramJson = tranTypeArray.get(i);
                    dataArray[i] = paramJson.optString("name");

                    if(tranType.equals(paramJson.optString("code"))){
                        selectedIndex = i;
                    }
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(PaymentActivity.this);
                alert.setTitle("승인/취소 선택")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(dataArray, selectedIndex, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int index) {
                                dialog.dismiss();

                                JSONObject paramJson = tranTypeArray.get(index);


                                tranType = paramJson.optString("code");
                                tranTypeTextView.setText(getArraySelectedName(tranTypeArray, tranType, ""));

                                // Code "1" needs no original transaction, so its date and approval
                                // number fields are hidden. Any other code shows them.
                                if(tranType.equals("1")){
                                    orgTranLayout.setVisibility(View.GONE);
                                }else{
                                    orgTranLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        });

        findViewById(R.id.installPeriodLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                if(!modifyYn)
                    return;

                int selectedIndex = -1;

                String[] dataArray = new String[installPeriodArray.size()];
                for(int i=0; i<installPeriodArray.size(); i++){
                    JSONObject paramJson = installPeriodArray.get(i);
                    dataArray[i] = paramJson.optString("name");

                    if(installPeriod.equals(paramJson.optString("code"))){
                        selectedIndex = i;
                    }
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(PaymentActivity.this);
                alert.setTitle("할부개월 선택")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(dataArray, selectedIndex, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int index) {
                                dialog.dismiss();

                                JSONObject paramJson = installPeriodArray.get(index);

                                // An entry with an empty code is not a fixed period. It opens
                                // inputInstallPeriod() to type one, and installPeriod stays
                                // unchanged here.
                                if(paramJson.optString("code").length() > 0){
                                    installPeriod = paramJson.optString("code");
                                    installPeriodTextView.setText(getArraySelectedName(installPeriodArray, installPeriod, ""));
                                }else{
                                    inputInstallPeriod();
                                }
                            }
                        });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        });

        findViewById(R.id.paymentButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start-of-transaction log line is written before the keyboard closes and
                // before paymentProcess() runs, so every attempt is logged even if it fails early.
                AppLogManager.LogStartLineWrite(PaymentActivity.this);

                hideKeyboard();

                paymentProcess();
            }
        });

        // initView() runs before the hardware type is read. View setup therefore cannot depend on
        // hardwareTypeEnum.
        initView();

        // If the setting was never saved, this defaults to "normal", which takes the reader branch
        // below.
        hardwareType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "hard_ware_type", "normal");
        hardwareTypeEnum = Constants.HardwareType.getByCode(hardwareType);

        // Only the CAT type uses the CAT device. Every other hardware type, including the default,
        // uses the reader.
        if(hardwareTypeEnum.equals(Constants.HardwareType.CAT)){
            initCatDevice();
        }else{
            initReaderDevice();
        }
    }
}
