/*
 * Lets the user choose the home screen mode, "cat" or "normal", and save it to ConfigInfo under
 * main_type. The choice lives in the mainType field: loadConfig fills it from preferences and sets
 * the two radio images, each layout tap changes the field and both images together, and only the
 * save button writes it back. Leaving by back therefore discards the selection.
 */
package com.zallezo.appvpos.view.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.dialog.CommonDialog;

public class MainTypeSettingActivity extends BaseActivity {

    /**
     * Holds the pending selection; loadConfig overwrites this default with the stored value, which
     * itself falls back to "normal" when unset.
     */
    private String mainType = "normal";
    private ImageView catModeImageView;
    private ImageView normalModeImageView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_type_setting_activity);
        catModeImageView = (ImageView)findViewById(R.id.catModeImageView);
        normalModeImageView = (ImageView)findViewById(R.id.normalModeImageView);

        findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(0,0);
            }
        });
        findViewById(R.id.catModeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainType = "cat";
                catModeImageView.setBackgroundResource(R.drawable.radio_on);
                normalModeImageView.setBackgroundResource(R.drawable.radio_off);
            }
        });
        findViewById(R.id.normalModeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainType = "normal";
                catModeImageView.setBackgroundResource(R.drawable.radio_off);
                normalModeImageView.setBackgroundResource(R.drawable.radio_on);
            }
        });
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveData();
            }
        });
        loadConfig();
    }

    private void loadConfig() {
        mainType = SharedPrefManager.getInstance(MainTypeSettingActivity.this).GetString("ConfigInfo","main_type","normal");
        // Only the exact string "normal" shows normal mode; any other stored value, including
        // "cat", shows cat mode selected.
        if(mainType.equals("normal")) {
            catModeImageView.setBackgroundResource(R.drawable.radio_off);
            normalModeImageView.setBackgroundResource(R.drawable.radio_on);
        }else {
            catModeImageView.setBackgroundResource(R.drawable.radio_on);
            normalModeImageView.setBackgroundResource(R.drawable.radio_off);
        }
    }

    private void saveData() {
        // Writes the current field value even if it was never changed, and the dialog's button
        // then closes the screen.
        SharedPrefManager.getInstance(MainTypeSettingActivity.this).SetString("ConfigInfo","main_type",mainType);
        CommonDialog cd = new CommonDialog(MainTypeSettingActivity.this,"홈화면 설정을 저장하였습니다.","","확인", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(0,0);
            }
        });
        cd.show();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0,0);
    }
}
