/*
 * Settings menu. Each row is wired in a loop to start the screen at the same index of a parallel
 * class array, with no transition animation. The two arrays pair by position, so a new row must be
 * added to both at the same place. Extra entries in MENU_SCREENS are never used, and extra entries
 * in MENU_IDS throw ArrayIndexOutOfBoundsException in the loop.
 */
package com.zallezo.appvpos.view.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.R;

/**
 * Settings menu reached after the admin login. Each row opens one setting screen of this package;
 * the menu stays below it, so the screens come back here when they finish.
 */
public class SettingMainActivity extends BaseActivity {

    // Menu rows and the screens that they open.
    private static final int[] MENU_IDS = {R.id.deviceSettingLayout, R.id.readerInfoLayout, R.id.storeInfoLayout,
            R.id.integrityLayout, R.id.appSettingLayout, R.id.receiptPrintSettingLayout, R.id.mainTypeSettingLayout,
            R.id.logoSettingLayout};
    private static final Class<?>[] MENU_SCREENS = {DeviceSettingActivity.class, ReaderInfoActivity.class,
            StoreInfoActivity.class, IntegrityActivity.class, AppSettingActivity.class, ReceiptPrintSettingActivity.class,
            MainTypeSettingActivity.class, LogoSettingActivity.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_main_activity);

        findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, 0);
            }
        });

        for (int i = 0; i < MENU_IDS.length; i++) {
            // Copied into a final local for each row because the anonymous listener cannot read
            // the changing loop index.
            final Class<?> screen = MENU_SCREENS[i];
            findViewById(MENU_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingMainActivity.this, screen);
                    // The flag and the overridePendingTransition call below both suppress the
                    // animation.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, 0);
    }
}
