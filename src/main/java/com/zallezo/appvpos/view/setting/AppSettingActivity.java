/*
 * Shows and edits app-wide settings that are read from and written to the "ConfigInfo" group of
 * SharedPrefManager. onCreate binds the views, gives each choice a click handler that updates a
 * string field and its radio images, sets up a snapping seek bar, and then calls loadConfig, which
 * overwrites the fields and redraws every choice from stored values. Until the user presses save,
 * the string fields and initialValue hold the pending choices. saveData checks the two numeric
 * inputs first and writes every key only if both checks pass; back and the back arrow close the
 * screen without saving.
 */
package com.zallezo.appvpos.view.setting;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.dialog.CommonDialog;
import com.zallezo.appvpos.dialog.LogfileDownloadDialog;

public class AppSettingActivity extends BaseActivity {

    /**
     * Each option is shown as a pair (or, for the cancel count, a trio) of image views used as
     * radio buttons, and exactly one of them gets the radio_on background at a time.
     */
    private ImageView vatYesImageView, vatNoImageView;
    private ImageView amountInnerVatYesImageView, amountInnerVatNoImageView;

    private ImageView taxFreeYesImageView, taxFreeNoImageView;
    private ImageView serviceAmountYesImageView, serviceAmountNoImageView;
    private ImageView installmentYesImageView, installmentNoImageView;
    private ImageView maxCountCancelFirstImageView, maxCountCancelSecondImageView, maxCountCancelThirdImageView;
    private ImageView pinAutoYesImageView, pinAutoNoImageView;

    private ImageView fbYesImageView, fbNoImageView;

    private SeekBar discreteSeekBar;
    private TextView seekBarValue;

    /**
     * Reader timeout that saveData stores. It is set from storage in loadConfig and replaced only
     * when a seek bar drag ends, so it holds the snapped progress at that moment.
     */
    private int initialValue;

    private EditText vatValueEditText, installmentAmountEditText;

    /**
     * The Yn fields hold "1" for the yes choice and "0" for no. loadConfig replaces these starting
     * values before the screen is used, so the defaults passed there are the ones that take
     * effect.
     */
    private String vatUseYn = "1";

    private String amountInnerVatYn = "1";

    private String taxFreeYn = "1";
    private String serviceAmountYn = "1";
    private String installmentYn = "1";
    /**
     * Holds "1", "2" or "3" for the first, second or third radio choice, and is stored under the
     * socketMaxCountCancel key.
     */
    private String maxCountCancel = "1";
    private String pinAotoYn = "1";
    private String fbYn = "0";

    /**
     * Seek bar progress is rounded to multiples of this value in onProgressChanged.
     */
    private int step = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, or those lookups would find
        // nothing.
        setContentView(R.layout.app_setting_activity);

        vatYesImageView = findViewById(R.id.vatYesImageView);
        vatNoImageView = findViewById(R.id.vatNoImageView);

        amountInnerVatYesImageView = findViewById(R.id.amountInnerVatYesImageView);
        amountInnerVatNoImageView = findViewById(R.id.amountInnerVatNoImageView);

        vatValueEditText = findViewById(R.id.vatValueEditText);

        taxFreeYesImageView = findViewById(R.id.taxFreeYesImageView);
        taxFreeNoImageView = findViewById(R.id.taxFreeNoImageView);

        serviceAmountYesImageView = findViewById(R.id.serviceAmountYesImageView);
        serviceAmountNoImageView = findViewById(R.id.serviceAmountNoImageView);

        installmentYesImageView = findViewById(R.id.installmentYesImageView);
        installmentNoImageView = findViewById(R.id.installmentNoImageView);

        installmentAmountEditText = findViewById(R.id.installmentAmountEditText);

        maxCountCancelFirstImageView = findViewById(R.id.maxCountCancelFirstImageView);
        maxCountCancelSecondImageView = findViewById(R.id.maxCountCancelSecondImageView);
        maxCountCancelThirdImageView = findViewById(R.id.maxCountCancelThirdImageView);

        pinAutoYesImageView = findViewById(R.id.pinAutoYesImageView);
        pinAutoNoImageView = findViewById(R.id.pinAutoNoImageView);

        fbYesImageView = findViewById(R.id.fbYesImageView);
        fbNoImageView = findViewById(R.id.fbNoImageView);

        discreteSeekBar = findViewById(R.id.seekBar);
        seekBarValue = findViewById(R.id.seekBarValue);

        // The back arrow and onBackPressed both close the screen without saving, so choices made
        // since the last save are lost.
        findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Passing 0 for both animations closes the screen with no transition animation.
                overridePendingTransition(0, 0);
            }
        });

        // Every yes/no handler below follows the same pattern: it sets its field to "1" or "0" and
        // swaps radio_on and radio_off between the two images so the screen matches the field.
        findViewById(R.id.vatYesLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vatUseYn = "1";
                vatYesImageView.setBackgroundResource(R.drawable.radio_on);
                vatNoImageView.setBackgroundResource(R.drawable.radio_off);
            }
        });

        findViewById(R.id.vatNoLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vatUseYn = "0";
                vatYesImageView.setBackgroundResource(R.drawable.radio_off);
                vatNoImageView.setBackgroundResource(R.drawable.radio_on);
            }
        });

        findViewById(R.id.amountInnerVatYesLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amountInnerVatYn = "1";
                amountInnerVatYesImageView.setBackgroundResource(R.drawable.radio_on);
                amountInnerVatNoImageView.setBackgroundResource(R.drawable.radio_off);
            }
        });

        findViewById(R.id.amountInnerVatNoLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amountInnerVatYn = "0";
                amountInnerVatYesImageView.setBackgroundResource(R.drawable.radio_off);
                amountInnerVatNoImageView.setBackgroundResource(R.drawable.radio_on);
            }
        });

        findViewById(R.id.taxFreeYesLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                taxFreeYn = "1";
                taxFreeYesImageView.setBackgroundResource(R.drawable.radio_on);
                taxFreeNoImageView.setBackgroundResource(R.drawable.radio_off);
            }
        });

        findViewById(R.id.taxFreeNoLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                taxFreeYn = "0";
                taxFreeYesImageView.setBackgroundResource(R.drawable.radio_off);
                taxFreeNoImageView.setBackgroundResource(R.drawable.radio_on);
            }
        });

        findViewById(R.id.serviceAmountYesLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceAmountYn = "1";
                serviceAmountYesImageView.setBackgroundResource(R.drawable.radio_on);
                serviceAmountNoImageView.setBackgroundResource(R.drawable.radio_off);
            }
        });

        findViewById(R.id.serviceAmountNoLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceAmountYn = "0";
                serviceAmountYesImageView.setBackgroundResource(R.drawable.radio_off);
                serviceAmountNoImageView.setBackgroundResource(R.drawable.radio_on);
            }
        });

        findViewById(R.id.installmentYesLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installmentYn = "1";
                installmentYesImageView.setBackgroundResource(R.drawable.radio_on);
                installmentNoImageView.setBackgroundResource(R.drawable.radio_off);
            }
        });

        findViewById(R.id.installmentNoLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installmentYn = "0";
                installmentYesImageView.setBackgroundResource(R.drawable.radio_off);
                installmentNoImageView.setBackgroundResource(R.drawable.radio_on);
            }
        });

        // The three cancel-count handlers set the chosen image on and the other two off, and store
        // the choice number as a string.
        findViewById(R.id.maxCountCancelFirstLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maxCountCancel = "1";
                maxCountCancelFirstImageView.setBackgroundResource(R.drawable.radio_on);
                maxCountCancelSecondImageView.setBackgroundResource(R.drawable.radio_off);
                maxCountCancelThirdImageView.setBackgroundResource(R.drawable.radio_off);
            }
        });

        findViewById(R.id.maxCountCancelSecondLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maxCountCancel = "2";
                maxCountCancelFirstImageView.setBackgroundResource(R.drawable.radio_off);
                maxCountCancelSecondImageView.setBackgroundResource(R.drawable.radio_on);
                maxCountCancelThirdImageView.setBackgroundResource(R.drawable.radio_off);
            }
        });

        findViewById(R.id.maxCountCancelThirdLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maxCountCancel = "3";
                maxCountCancelFirstImageView.setBackgroundResource(R.drawable.radio_off);
                maxCountCancelSecondImageView.setBackgroundResource(R.drawable.radio_off);
                maxCountCancelThirdImageView.setBackgroundResource(R.drawable.radio_on);
            }
        });

        findViewById(R.id.logfilelDownloadButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LogfileDownloadDialog(AppSettingActivity.this).show();
            }
        });

        findViewById(R.id.pinAutoYesLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinAotoYn = "1";
                pinAutoYesImageView.setBackgroundResource(R.drawable.radio_on);
                pinAutoNoImageView.setBackgroundResource(R.drawable.radio_off);
            }
        });

        findViewById(R.id.pinAutoNoLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinAotoYn = "0";
                pinAutoYesImageView.setBackgroundResource(R.drawable.radio_off);
                pinAutoNoImageView.setBackgroundResource(R.drawable.radio_on);
            }
        });

        findViewById(R.id.fbYesLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fbYn = "1";
                fbYesImageView.setBackgroundResource(R.drawable.radio_on);
                fbNoImageView.setBackgroundResource(R.drawable.radio_off);
            }
        });

        findViewById(R.id.fbNoLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fbYn = "0";
                fbYesImageView.setBackgroundResource(R.drawable.radio_off);
                fbNoImageView.setBackgroundResource(R.drawable.radio_on);
            }
        });

        // The listener is attached before loadConfig runs, so the setProgress call made while
        // loading also passes through the snapping below.
        discreteSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Snap the progress to the nearest multiple of step
                int realProgress = Math.round((float) progress / step) * step;

                // Setting the progress again from inside the listener starts a nested change with
                // the already snapped value, which snaps to the same number, so the bar settles
                // there.
                discreteSeekBar.setProgress(realProgress);
                seekBarValue.setText("리더기 응답 대기시간: "+realProgress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // By the time touch tracking ends, onProgressChanged has already snapped the bar,
                // so the value read here is a multiple of step.
                initialValue = seekBar.getProgress();
                Log.d("VPOS-D", "Seek Value"+initialValue);
            }
        });

        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveData();
            }
        });

        // Loading runs last so that all views are bound and all listeners are attached before
        // stored values are applied to them.
        loadConfig();
    }

    /**
     * Fills the fields and views from storage, using the given default for any key that is
     * missing. Every yes/no check treats any stored value other than "1" as no.
     */
    private void loadConfig(){
        vatUseYn = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "vat_use_yn", "1");
        amountInnerVatYn = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "amount_inner_vat_yn", "1");
        String vatValue = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "vat_value", "10");
        // The tax-free and service-amount defaults here are "0", so on first launch these options
        // show as no even though their fields start as "1".
        taxFreeYn = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "tax_free_yn", "0");
        serviceAmountYn = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "service_amount_yn", "0");
        installmentYn = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "installment_yn", "1");
        String installmentAmount = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "installment_amount", "50000");
        maxCountCancel = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "socketMaxCountCancel", "1");
        pinAotoYn = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "pin_auto_yn", "0");
        String readerTimeout = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_timeout", "20");

        if (vatUseYn.equals("1")) {
            vatYesImageView.setBackgroundResource(R.drawable.radio_on);
            vatNoImageView.setBackgroundResource(R.drawable.radio_off);
        } else {
            vatYesImageView.setBackgroundResource(R.drawable.radio_off);
            vatNoImageView.setBackgroundResource(R.drawable.radio_on);
        }

        if (amountInnerVatYn.equals("1")) {
            amountInnerVatYesImageView.setBackgroundResource(R.drawable.radio_on);
            amountInnerVatNoImageView.setBackgroundResource(R.drawable.radio_off);
        } else {
            amountInnerVatYesImageView.setBackgroundResource(R.drawable.radio_off);
            amountInnerVatNoImageView.setBackgroundResource(R.drawable.radio_on);
        }

        vatValueEditText.setText(vatValue);

        if (taxFreeYn.equals("1")) {
            taxFreeYesImageView.setBackgroundResource(R.drawable.radio_on);
            taxFreeNoImageView.setBackgroundResource(R.drawable.radio_off);
        } else {
            taxFreeYesImageView.setBackgroundResource(R.drawable.radio_off);
            taxFreeNoImageView.setBackgroundResource(R.drawable.radio_on);
        }

        if (serviceAmountYn.equals("1")) {
            serviceAmountYesImageView.setBackgroundResource(R.drawable.radio_on);
            serviceAmountNoImageView.setBackgroundResource(R.drawable.radio_off);
        } else {
            serviceAmountYesImageView.setBackgroundResource(R.drawable.radio_off);
            serviceAmountNoImageView.setBackgroundResource(R.drawable.radio_on);
        }

        if (installmentYn.equals("1")) {
            installmentYesImageView.setBackgroundResource(R.drawable.radio_on);
            installmentNoImageView.setBackgroundResource(R.drawable.radio_off);
        } else {
            installmentYesImageView.setBackgroundResource(R.drawable.radio_off);
            installmentNoImageView.setBackgroundResource(R.drawable.radio_on);
        }

        installmentAmountEditText.setText(installmentAmount);

        // Any stored value other than "3" or "2", including an unexpected one, selects the first
        // choice.
        if (maxCountCancel.equals("3")) {
            maxCountCancelFirstImageView.setBackgroundResource(R.drawable.radio_off);
            maxCountCancelSecondImageView.setBackgroundResource(R.drawable.radio_off);
            maxCountCancelThirdImageView.setBackgroundResource(R.drawable.radio_on);
        } else if (maxCountCancel.equals("2")) {
            maxCountCancelFirstImageView.setBackgroundResource(R.drawable.radio_off);
            maxCountCancelSecondImageView.setBackgroundResource(R.drawable.radio_on);
            maxCountCancelThirdImageView.setBackgroundResource(R.drawable.radio_off);
        } else {
            maxCountCancelFirstImageView.setBackgroundResource(R.drawable.radio_on);
            maxCountCancelSecondImageView.setBackgroundResource(R.drawable.radio_off);
            maxCountCancelThirdImageView.setBackgroundResource(R.drawable.radio_off);
        }

        if (pinAotoYn.equals("1")) {
            pinAutoYesImageView.setBackgroundResource(R.drawable.radio_on);
            pinAutoNoImageView.setBackgroundResource(R.drawable.radio_off);
        } else {
            pinAutoYesImageView.setBackgroundResource(R.drawable.radio_off);
            pinAutoNoImageView.setBackgroundResource(R.drawable.radio_on);
        }

        // fb_yn is read here, apart from the other keys, but from the same SharedPrefManager
        // instance and group.
        fbYn = SharedPrefManager.getInstance(AppSettingActivity.this).GetString("ConfigInfo", "fb_yn", "0");
        if (fbYn.equals("1")) {
            fbYesImageView.setBackgroundResource(R.drawable.radio_on);
            fbNoImageView.setBackgroundResource(R.drawable.radio_off);
        } else {
            fbYesImageView.setBackgroundResource(R.drawable.radio_off);
            fbNoImageView.setBackgroundResource(R.drawable.radio_on);
        }

        // parseInt throws NumberFormatException if the stored timeout is not an integer string,
        // and nothing here catches it. If the loaded value is not a multiple of step, for example
        // 25, the listener snaps the bar to 30, but the next line sets the label back to 25 and
        // initialValue stays 25 until the bar is dragged.
        initialValue = Integer.parseInt(readerTimeout);
        discreteSeekBar.setProgress(initialValue);
        seekBarValue.setText("리더기 응답 대기시간: "+initialValue);
    }

    /**
     * Checks the two number fields first. On either failure it shows an error dialog and returns
     * before any key is written, so a save either writes every key or writes none.
     */
    private void saveData(){
        // The tax rate is checked only while VAT use is yes. If VAT use is no, whatever text is in
        // the field is saved unchecked.
        if (vatUseYn.equals("1")){
            int vatValue = -1;
            try {
                // Empty or non-numeric text makes parseInt throw, and the catch maps that to -1,
                // so it fails the range check below.
                vatValue = Integer.parseInt(vatValueEditText.getText().toString());
            } catch (Exception e){
                vatValue = -1;
            }

            // Accepts 0 to 100 inclusive: "10" passes, while "101" and "abc" (mapped to -1) are
            // rejected.
            if (vatValue < 0 || vatValue > 100){
                new CommonDialog(AppSettingActivity.this, "세금요율을 0~100 사이의 숫자로 정확히 입력해주세요.", "error", "확인", null).show();
                return;
            }
        }

        // The installment minimum is checked only while installment is yes.
        if (installmentYn.equals("1")){
            int installmentAmount = -1;
            try {
                installmentAmount = Integer.parseInt(installmentAmountEditText.getText().toString());
            } catch (Exception e){
                installmentAmount = -1;
            }

            // Only -1 counts as invalid: unparsable text, or a typed "-1". Any other integer that
            // parses is accepted.
            if (installmentAmount == -1){
                new CommonDialog(AppSettingActivity.this, "할부 최소금액을 숫자로 정확히 입력해주세요.", "error", "확인", null).show();
                return;
            }
        }

        SharedPrefManager.getInstance(this).SetString("ConfigInfo", "vat_use_yn", vatUseYn);
        SharedPrefManager.getInstance(this).SetString("ConfigInfo", "amount_inner_vat_yn", amountInnerVatYn);
        // The raw text from the edit field is stored, not the parsed number.
        SharedPrefManager.getInstance(this).SetString("ConfigInfo", "vat_value", vatValueEditText.getText().toString());
        SharedPrefManager.getInstance(this).SetString("ConfigInfo", "tax_free_yn", taxFreeYn);
        SharedPrefManager.getInstance(this).SetString("ConfigInfo", "service_amount_yn", serviceAmountYn);
        SharedPrefManager.getInstance(this).SetString("ConfigInfo", "installment_yn", installmentYn);
        SharedPrefManager.getInstance(this).SetString("ConfigInfo", "installment_amount", installmentAmountEditText.getText().toString());
        SharedPrefManager.getInstance(this).SetString("ConfigInfo", "socketMaxCountCancel", maxCountCancel);
        SharedPrefManager.getInstance(this).SetString("ConfigInfo", "pin_auto_yn", pinAotoYn);
        SharedPrefManager.getInstance(this).SetString("ConfigInfo", "fb_yn", fbYn);
        // The timeout is taken from initialValue and not read from the seek bar, so it reflects
        // the last completed drag or the loaded value.
        SharedPrefManager.getInstance(this).SetString("ConfigInfo", "reader_timeout", String.valueOf(initialValue));

        // The screen stays open until the confirm button of the success dialog is pressed; that
        // handler then closes it without animation.
        new CommonDialog(AppSettingActivity.this, "APP 기능 설정을 저장하였습니다.", "", "확인", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, 0);
            }
        }).show();
    }

    /**
     * This overrides the default back behaviour without calling super, and closes the screen with
     * no transition animation and without saving.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, 0);
    }
}
