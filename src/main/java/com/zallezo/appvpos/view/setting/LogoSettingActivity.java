/*
 * Lets the user pick a splash logo and a top logo from the device's image content and stores each
 * as a PNG file under a path built from the cache directory path. loadLogo shows any saved file,
 * or the default placeholder when none exists. Tapping an area records which logo is targeted in
 * selectType and opens a chooser through imageSelectLauncher, whose callback places the picked
 * image in the matching view and sets that logo's change flag. saveLogo writes only the flagged
 * images, encoding whatever bitmap each view currently shows.
 */
package com.zallezo.appvpos.view.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.R;
import com.zallezo.appvpos.dialog.CommonDialog;

import java.io.File;
import java.io.FileOutputStream;

public class LogoSettingActivity extends BaseActivity {

    /**
     * Set only after an image was placed in the splash view; saveLogo skips the splash file while
     * this is false.
     */
    private boolean changeIntroLogoYn = false;
    private boolean changeTopLogoYn = false;

    private ImageView introLogoDefaultImageView;
    private ImageView introLogoImageView;

    private ImageView logoDefaultImageView;
    private ImageView logoImageView;
    /**
     * Written just before the chooser is launched and read in the result callback; any value other
     * than "intro" routes the picked image to the top logo.
     */
    private String selectType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logo_setting_activity);
        introLogoDefaultImageView = (ImageView)findViewById(R.id.introLogoDefaultImageView);
        introLogoImageView = (ImageView)findViewById(R.id.introLogoImageView);
        logoDefaultImageView = (ImageView)findViewById(R.id.logoDefaultImageView);
        logoImageView = (ImageView)findViewById(R.id.logoImageView);

        findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(0,0);
            }
        });
        findViewById(R.id.intorLogoLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectType = "intro";
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                imageSelectLauncher.launch(Intent.createChooser(intent, "스플래시 로고 이미지 선택"));
            }
        });
        findViewById(R.id.logoLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectType = "logo";
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                imageSelectLauncher.launch(Intent.createChooser(intent, "로고 이미지 선택"));
            }
        });
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveLogo();
            }
        });
        loadLogo();
    }

    private void loadLogo() {
        // The same string expression is used in saveLogo, so the two must change together or saved
        // logos will not be found on load.
        String introLogoPath = getCacheDir().getPath()+"intro_logo.png";
        if(new File(introLogoPath).exists()) {
            try {
                Drawable d = Drawable.createFromPath(introLogoPath);
                introLogoImageView.setImageDrawable(d);
                introLogoDefaultImageView.setVisibility(View.GONE);
            } catch (Exception e) {
                introLogoImageView.setImageResource(0);
                introLogoDefaultImageView.setVisibility(View.VISIBLE);
            }
        }else {
            introLogoImageView.setImageResource(0);
            introLogoDefaultImageView.setVisibility(View.VISIBLE);
        }

        String topLogoPath = getCacheDir().getPath()+"top_logo.png";
        if(new File(topLogoPath).exists()) {
            try {
                Drawable d = Drawable.createFromPath(topLogoPath);
                logoImageView.setImageDrawable(d);
                logoDefaultImageView.setVisibility(View.GONE);
            } catch (Exception e) {
                logoImageView.setImageResource(0);
                logoDefaultImageView.setVisibility(View.VISIBLE);
            }
        }else {
            logoImageView.setImageResource(0);
            logoDefaultImageView.setVisibility(View.VISIBLE);
        }
    }

    private void saveLogo() {
        // With neither flag set, nothing is written and the user is told there is no changed
        // image.
        if(!changeIntroLogoYn && !changeTopLogoYn) {
            CommonDialog cd = new CommonDialog(LogoSettingActivity.this,"변경된 로고이미지가 없습니다.","error","확인",null);
            cd.show();
        }else {
            if(changeIntroLogoYn) {
                try {
                    // The view's drawable is re-encoded rather than the picked file being copied;
                    // if the view holds no drawable or a non-bitmap drawable, the cast or
                    // getBitmap throws and the catch shows the failure dialog.
                    BitmapDrawable bd = (BitmapDrawable)introLogoImageView.getDrawable();
                    if(bd.getBitmap() != null) {
                        Bitmap introLogoBitmap = bd.getBitmap();
                        File introCF = new File(getCacheDir().getPath()+"intro_logo.png");
                        if(introCF.exists()) {
                            // Deleting and then recreating the file means the stream always writes
                            // into an empty file.
                            introCF.delete();// 기존 이미지 삭제 후 새로 이미지 덮어씌움
                        }
                        introCF.createNewFile();

                        FileOutputStream introFos = new FileOutputStream(introCF);
                        // PNG is lossless, so the quality value 100 has no effect on the output.
                        introLogoBitmap.compress(Bitmap.CompressFormat.PNG,100,introFos);
                        introFos.close();
                    }
                } catch (Exception e) {
                    CommonDialog cd = new CommonDialog(LogoSettingActivity.this,"스플래시 이미지 저장에 실패하였습니다.","error","확인",null);
                    cd.show();
                    // Returning here means a failed splash save also skips the top logo save and
                    // the completion dialog.
                    return;
                }

            }
            if(changeTopLogoYn) {
                try {
                    BitmapDrawable bd = (BitmapDrawable)logoImageView.getDrawable();
                    if(bd.getBitmap() != null) {
                        Bitmap topLogoBitmap = bd.getBitmap();
                        File topCF = new File(getCacheDir().getPath()+"top_logo.png");
                        if(topCF.exists()) {
                            topCF.delete();// 기존 이미지 삭제 후 새로 이미지 덮어씌움
                        }
                        topCF.createNewFile();

                        FileOutputStream topFos = new FileOutputStream(topCF);
                        topLogoBitmap.compress(Bitmap.CompressFormat.PNG,100,topFos);
                        topFos.close();
                    }
                } catch (Exception e) {
                    CommonDialog cd = new CommonDialog(LogoSettingActivity.this,"로고 이미지 저장에 실패하였습니다.","error","확인",null);
                    cd.show();
                    return;
                }
            }
            // Reached only when every flagged image was written; confirming the dialog finishes
            // the screen.
            CommonDialog cd = new CommonDialog(LogoSettingActivity.this, "로고 이미지 저장을 완료하였습니다.", "error", "확인", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    overridePendingTransition(0, 0);
                }
            });
            cd.show();
        }
    }

    /**
     * Registered as a field initializer so registration happens during construction, before the
     * activity starts, as the activity result API requires.
     */
    private final ActivityResultLauncher<Intent> imageSelectLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A cancelled chooser or an empty result changes nothing, so the change flags
                    // keep their previous values.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent resultIntent = result.getData();
                        if (resultIntent != null) {
                            Uri imageUri = resultIntent.getData();
                            try {
                                // The change flag is set only after setImageURI returns without an
                                // exception, so a failed import leaves saveLogo's handling of that
                                // logo unchanged.
                                if(selectType.equals("intro")) {
                                    introLogoImageView.setImageURI(imageUri);
                                    introLogoDefaultImageView.setVisibility(View.GONE);
                                    changeIntroLogoYn = true;
                                }else {
                                    logoImageView.setImageURI(imageUri);
                                    logoDefaultImageView.setVisibility(View.GONE);
                                    changeTopLogoYn = true;
                                }
                            } catch (Exception e) {
                                CommonDialog cd = new CommonDialog(LogoSettingActivity.this,"이미지 가져오기에 실패하였습니다.","error","확인",null);
                                cd.show();
                            }
                        }
                    }
                }
            });

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0,0);
    }
}
