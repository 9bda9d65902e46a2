/*
 * Shows three yes/no radio pairs for the customer, store and card receipt options and keeps each
 * choice as a "1" or "0" string. onCreate binds the image views, wires every layout and button,
 * then calls loadConfig to read the saved values from the ConfigInfo preferences and paint the
 * radios. Tapping a layout only changes the field and its radio pair. saveData writes all three
 * fields back and shows a dialog whose button closes the screen. Every exit path finishes with
 * overridePendingTransition(0, 0), so no closing animation plays.
 */
package com.zallezo.appvpos.view.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.dialog.CommonDialog;

public class ReceiptPrintSettingActivity extends BaseActivity
{
    /**
     * Each Yes/No pair mirrors one of the fields below. Exactly one image of a pair shows
     * radio_on, and the Yes image is on when the field is "1".
     */
    private ImageView customerYesImageView, customerNoImageView, storeYesImageView, storeNoImageView, cardYesImageView, cardNoImageView;

    /**
     * These initial values are replaced by loadConfig before the user can interact. The stored
     * defaults differ: the card option defaults to "0" there.
     */
    private String customerYn = "1";
    private String storeYn = "1";
    private String cardYn = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.receipt_print_setting_activity);

        customerYesImageView = findViewById(R.id.customerYesImageView);
        customerNoImageView = findViewById(R.id.customerNoImageView);

        storeYesImageView = findViewById(R.id.storeYesImageView);
        storeNoImageView = findViewById(R.id.storeNoImageView);

        cardYesImageView = findViewById(R.id.cardYesImageView);
        cardNoImageView = findViewById(R.id.cardNoImageView);

        findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
                // Passing 0 for both animations suppresses the default activity exit transition.
                // The same pairing is repeated on every close path.
                overridePendingTransition(0, 0);
            }
        });

        findViewById(R.id.customerYesLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the in-memory field changes here. Nothing is persisted until the save
                // button runs saveData.
                customerYn = "1";
                customerYesImageView.setBackgroundResource(R.drawable.radio_on);
                customerNoImageView.setBackgroundResource(R.drawable.radio_off);
            }
        });

        findViewById(R.id.customerNoLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                customerYn = "0";
                customerYesImageView.setBackgroundResource(R.drawable.radio_off);
                customerNoImageView.setBackgroundResource(R.drawable.radio_on);
            }
        });

        findViewById(R.id.storeYesLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                storeYn = "1";
                storeYesImageView.setBackgroundResource(R.drawable.radio_on);
                storeNoImageView.setBackgroundResource(R.drawable.radio_off);
            }
        });

        findViewById(R.id.storeNoLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                storeYn = "0";
                storeYesImageView.setBackgroundResource(R.drawable.radio_off);
                storeNoImageView.setBackgroundResource(R.drawable.radio_on);
            }
        });

        findViewById(R.id.cardYesLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cardYn = "1";
                cardYesImageView.setBackgroundResource(R.drawable.radio_on);
                cardNoImageView.setBackgroundResource(R.drawable.radio_off);
            }
        });

        findViewById(R.id.cardNoLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cardYn = "0";
                cardYesImageView.setBackgroundResource(R.drawable.radio_off);
                cardNoImageView.setBackgroundResource(R.drawable.radio_on);
            }
        });

        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveData();
            }
        });

        // Must run after the findViewById calls above, because it sets backgrounds on the image
        // views, which would still be null before binding.
        loadConfig();
    }

    private void loadConfig()
    {
        // A missing key falls back to the default given here. So a fresh install shows customer
        // Yes, store Yes and card No.
        customerYn = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "receipt_customer_yn", "1");
        storeYn = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "receipt_store_yn", "1");
        cardYn = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "receipt_card_yn", "0");

        // Only the exact string "1" selects Yes. Any other stored value, including an empty
        // string, paints the No radio.
        if(customerYn.equals("1"))
        {
            customerYesImageView.setBackgroundResource(R.drawable.radio_on);
            customerNoImageView.setBackgroundResource(R.drawable.radio_off);
        }
        else
        {
            customerYesImageView.setBackgroundResource(R.drawable.radio_off);
            customerNoImageView.setBackgroundResource(R.drawable.radio_on);
        }

        if(storeYn.equals("1"))
        {
            storeYesImageView.setBackgroundResource(R.drawable.radio_on);
            storeNoImageView.setBackgroundResource(R.drawable.radio_off);
        }
        else
        {
            storeYesImageView.setBackgroundResource(R.drawable.radio_off);
            storeNoImageView.setBackgroundResource(R.drawable.radio_on);
        }

        if(cardYn.equals("1"))
        {
            cardYesImageView.setBackgroundResource(R.drawable.radio_on);
            cardNoImageView.setBackgroundResource(R.drawable.radio_off);
        }
        else
        {
            cardYesImageView.setBackgroundResource(R.drawable.radio_off);
            cardNoImageView.setBackgroundResource(R.drawable.radio_on);
        }
    }

    private void saveData()
    {
        // All three keys are written on every save, even ones the user did not touch, with
        // whatever the fields currently hold.
        SharedPrefManager.getInstance(this).SetString("ConfigInfo", "receipt_customer_yn", customerYn);
        SharedPrefManager.getInstance(this).SetString("ConfigInfo", "receipt_store_yn", storeYn);
        SharedPrefManager.getInstance(this).SetString("ConfigInfo", "receipt_card_yn", cardYn);

        // The preferences are already written before the dialog appears. The activity closes only
        // when the dialog's button is tapped.
        CommonDialog commonDialog = new CommonDialog(this, "영수증 출력 설정을 저장하였습니다.", "", "확인", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
                overridePendingTransition(0, 0);
            }
        });

        commonDialog.show();
    }

    @Override
    public void onBackPressed()
    {
        finish();
        overridePendingTransition(0, 0);
    }
}
