/*
 * Displays store details read from the StoreInfo preferences, filling each text view once when the
 * screen is created. A missing key shows as empty text. Both the back layout and the confirm
 * button simply close the screen without a transition animation, as does the back key.
 */
package com.zallezo.appvpos.view.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.SharedPrefManager;

public class StoreInfoActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.store_info_activity);

        findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
                overridePendingTransition(0, 0);
            }
        });

        findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
                overridePendingTransition(0, 0);
            }
        });

        // Runs after setContentView, so the findViewById lookups inside can resolve the text
        // views.
        loadInfo();
    }

    private void loadInfo()
    {
        ((TextView)findViewById(R.id.storeNameTextView)).setText(SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_name", ""));

        TextView businessTextView = findViewById(R.id.businessNumberTextView);
        String businessNumber = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", "");

        // Values longer than five characters are split 3-2-rest, e.g. "1234567890" becomes
        // "123-45-67890". Five characters or fewer, including the empty default, are shown exactly
        // as stored.
        if(businessNumber.length() > 5)
            businessNumber = businessNumber.substring(0, 3) + "-" + businessNumber.substring(3, 5) + "-" + businessNumber.substring(5);

        businessTextView.setText(businessNumber);
        ((TextView)findViewById(R.id.tidTextView)).setText(SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
        ((TextView)findViewById(R.id.storeBossNameTextView)).setText(SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_boss_name", ""));
        ((TextView)findViewById(R.id.multiUseTextView)).setText(SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));
        ((TextView)findViewById(R.id.storeTelNumberTextView)).setText(SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tel_number", ""));
        ((TextView)findViewById(R.id.storeAddressTextView)).setText(SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_address", ""));
    }

    @Override
    public void onBackPressed()
    {
        finish();
        overridePendingTransition(0, 0);
    }
}
