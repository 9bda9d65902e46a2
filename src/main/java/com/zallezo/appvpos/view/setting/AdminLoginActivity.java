/*
 * Guards the settings screen behind an admin password: the login button compares the typed text
 * with the password kept in shared preferences, shows a failure dialog on mismatch, and on match
 * opens the settings screen without animation and closes itself.
 */
package com.zallezo.appvpos.view.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.dialog.AdminLoginFailDialog;

public class AdminLoginActivity extends BaseActivity {

    private EditText passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.admin_login_activity);

        passwordEditText = findViewById(R.id.passwordEditText);

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored silently, with no dialog and no navigation.
                if (passwordEditText.getText().toString().length() == 0){
                    return;
                }

                // The stored password is read on every click, so a newly saved password takes
                // effect at once; comparison is exact and case-sensitive.
                if (!passwordEditText.getText().toString().equals(SharedPrefManager.getInstance(AdminLoginActivity.this).GetString("ConfigInfo", "admin_password", "1234"))){
                    new AdminLoginFailDialog(AdminLoginActivity.this).show();
                } else {
                    Intent intent = new Intent(AdminLoginActivity.this, SettingMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    // Finishing removes this screen, so backing out of settings skips the login
                    // step.
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        // Suppresses the exit animation, matching the animation-free entry into settings.
        overridePendingTransition(0, 0);
    }
}
