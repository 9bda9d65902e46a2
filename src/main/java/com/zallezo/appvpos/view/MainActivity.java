/*
 * Hosts the main screen. On each resume it clears the container and adds either the normal payment
 * view or the CAT mode view, as chosen by the stored main_type, then opens the device settings or
 * reader info screen when setup is incomplete. Shortly after creation it also runs a one-off
 * connect and disconnect on a KOVAN or PAX reader when the stored integrity result is not "O". A
 * back press asks for confirmation before the task is closed.
 */
package com.zallezo.appvpos.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.device.paxreader.PaxReaderManager;
import com.zallezo.appvpos.device.usbreader.MultiPadReaderManager;
import com.zallezo.appvpos.device.usbreader.NormalReaderManager;
import com.zallezo.appvpos.dialog.CommonDialog;
import com.zallezo.appvpos.view.setting.DeviceSettingActivity;
import com.zallezo.appvpos.view.setting.ReaderInfoActivity;

/**
 * 메인 액티비티
 * 리더기 설정을 확인하고 설정된 메인 타입에 따라 메인 화면을 표시합니다.
 * Normal 모드와 CAT 모드 화면을 설정에 따라 동적으로 로드합니다.
 */
public class MainActivity extends BaseActivity {
    private MainCatModeView mainCatModeView;                     // CAT 결제 모드 뷰
    private MainNormalView mainNormalView;                       // 일반 결제 모드 뷰
    private RelativeLayout contentsLayout;                       // 메인 뷰 컨테이너


    /**
     * 액티비티 생성 시 호출
     * @param savedInstanceState 액티비티의 이전 상태
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        contentsLayout = findViewById(R.id.contentsLayout);

        // The probe is deferred by 100 ms on the main thread so that it runs after onCreate
        // returns rather than inside it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkUsbPermission();
            }
        }, 100);
    }

    /**
     * USB 권한 확인 및 처리
     */
    private void checkUsbPermission() {
        // The default "X" means an unset result also triggers the probe; only a stored "O" skips
        // it.
        String result = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_integrity_result", "X");
        if(result.equals("O") == false) {
            String deviceName = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_name", "");
            String serialNum = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_number", "");
            String readerType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_type", "");
            Constants.ReaderType type = Constants.ReaderType.getByCode(readerType);
            if(type.equals(Constants.ReaderType.KOVAN) || type.equals(Constants.ReaderType.PAX)) {
                // An empty serial means no reader has been chosen yet, so there is nothing to
                // connect to.
                if (serialNum.length() > 0) {
                    String detailStr = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_detail_type", "");
                    Constants.ReaderDetailType detailType = Constants.ReaderDetailType.getByCode(detailStr);

                    DeviceManager deviceManager = null;

                    // KOVAN picks its manager by detail type; any detail type other than
                    // NOMAL_READER or MULTI_PAD leaves deviceManager null, and nothing is tried.
                    if (type.equals(Constants.ReaderType.KOVAN)) {
                        if (detailType.equals(Constants.ReaderDetailType.NOMAL_READER)) {
                            deviceManager = new NormalReaderManager(this);
                        } else if (detailType.equals(Constants.ReaderDetailType.MULTI_PAD)) {
                            deviceManager = new MultiPadReaderManager(this);
                        }
                    } else if (type.equals(Constants.ReaderType.PAX)) {
                        deviceManager = new PaxReaderManager(this);
                    }

                    if (deviceManager != null) {
                        // A connection that succeeds is closed at once, which makes this a short
                        // probe; a failed connect leaves nothing open to close.
                        if (deviceManager.ConnectDevice(deviceName, serialNum)) {
                            deviceManager.DisconnectDevice();
                        }
                    }
                }
            }
        }
    }

    /**
     * 액티비티 재개 시 호출
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The view is rebuilt on every resume, so a main_type or reader status change made in a
        // settings screen shows up on return.
        contentsLayout.removeAllViews();
        mainNormalView = null;
        mainCatModeView = null;

        String mainType = SharedPrefManager.getInstance(this).GetString("ConfigInfo","main_type","normal");
        // Only the exact value "normal", which is also the default, picks the normal view; any
        // other stored value shows the CAT mode view.
        if(mainType.equals("normal")){
            mainNormalView = new MainNormalView(this);
            contentsLayout.addView(mainNormalView);
        }else{
            mainCatModeView = new MainCatModeView(this);
            contentsLayout.addView(mainCatModeView);
        }

        String hardwareTypeStr = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "hard_ware_type", "normal");
        Constants.HardwareType hardwareType  = Constants.HardwareType.getByCode(hardwareTypeStr);

        if (hardwareType.equals(Constants.HardwareType.CAT)) {
            String url = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "cat_ip", "");
            String port = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "cat_port", "");
            // For CAT hardware, a missing IP or port reopens the device settings screen on every
            // resume until both values are stored.
            if (url.length() == 0 || port.length() == 0) {
                Intent intent = new Intent(this, DeviceSettingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        } else {
            String check = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "config_check", "Y");
            // config_check works as a one-time flag: it defaults to "Y" and is set to "N" before
            // any redirect, so the setup screens below open at most once, even if the user comes
            // back without finishing.
            if (check.equals("Y")) {
                SharedPrefManager.getInstance(MainActivity.this).SetString("ConfigInfo", "config_check", "N");

                // The stored reader serial number is read into deviceName. An empty value leads to
                // device settings; otherwise a missing store_tid leads to the reader info screen.
                String deviceName = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_number", "");
                if(deviceName.length() == 0) {
                    Intent intent = new Intent(this, DeviceSettingActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }else{
                    String storeTid = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", "");
                    if (storeTid.length() == 0) {
                        Intent intent = new Intent(this, ReaderInfoActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * 백 버튼 눌렀을때
     */
    @Override
    public void onBackPressed() {
        new CommonDialog(this, "앱을 종료하시겠습니까?", "앱 종료", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                destoryApp();
            }
        }, "취소", null).show();
    }

    /**
     * 앱 종료
     */
    private void destoryApp() {
        // 앱 종료
        moveTaskToBack(true); // task를 백그라운드로
        // Finishing the activity and removing its task also takes the app off the recent-tasks
        // list, unlike the power button in MainNormalView, which only calls finish.
        finishAndRemoveTask(); //앱 종료
    }
}
