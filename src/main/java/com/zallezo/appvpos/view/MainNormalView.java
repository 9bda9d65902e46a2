/*
 * Builds the normal-mode main screen. It inflates a layout, wires a click listener to each payment
 * tile and to the setting and power buttons, and fills a status line with reader or terminal
 * details. Every payment tile first calls checkDeviceSetting, which shows an error dialog and
 * blocks the action when terminal or reader setup, or the store download, is missing. A tile that
 * passes opens PaymentActivity with a paymentType extra, or the cancel-selection screen. The
 * hardware type read at the end of the constructor decides both the status text and which payments
 * are allowed; the listeners read it only when clicked, after construction has finished.
 */
package com.zallezo.appvpos.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.dialog.CommonDialog;
import com.zallezo.appvpos.dialog.SelectSimplePayDialog;
import com.zallezo.appvpos.view.payment.PaymentActivity;
import com.zallezo.appvpos.view.setting.AdminLoginActivity;

/**
 * 일반 결제 모드 메인 화면 뷰
 * 단말기 상태 표시 및 결제 기능 버튼을 관리합니다.
 * 하드웨어 유형(CAT/일반) 에 따라 다른 UI를 표시합니다.
 */

public class MainNormalView extends RelativeLayout {
    private String hardwareType;                      // 하드웨어 타입 문자열
    private Constants.HardwareType hardwareTypeEnum;  // 하드웨어 타입 열거형

    /**
     * 일반 결제 모드 뷰 생성자
     * @param activity 메인 액티비티
     */
    @SuppressLint("SetTextI18n")
    public MainNormalView(MainActivity activity) {
        super(activity);
        // The inflated layout is added as the only child, so every findViewById below searches
        // inside it.
        addView((RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.main_normal_view, null));

        findViewById(R.id.creditCardLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returning early is enough here because checkDeviceSetting has already shown its
                // error dialog; the same gate guards every payment tile below.
                if (checkDeviceSetting() == false) {
                    return;
                }

                // CAT terminals skip the reader integrity check. With a local reader, only a
                // stored result of "O" opens the credit card payment; the default "X" or any other
                // value shows the integrity error dialog instead.
                if (hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
                    Intent intent = new Intent(activity, PaymentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("paymentType", "creditCard");
                    activity.startActivity(intent);
                } else {
                    String result = SharedPrefManager.getInstance(activity).GetString("ConfigInfo", "reader_integrity_result", "X");
                    if (result.equals("O")) {
                        Intent intent = new Intent(activity, PaymentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("paymentType", "creditCard");
                        activity.startActivity(intent);
                    } else {
                        new CommonDialog(activity, "리더기 무결성 점검에 실패하였습니다.\n환경설정 > 무결성 점검 메뉴에서 무결성을 점검해주세요.", "error", "확인", null).show();
                    }
                }
            }
        });

        findViewById(R.id.simplePayLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkDeviceSetting() == false) {
                    return;
                }

                // The dialog takes two listeners: the first opens a domestic simple payment, the
                // second an overseas one, which CAT hardware refuses with an error dialog.
                new SelectSimplePayDialog(getContext(), new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, PaymentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("paymentType", "simplePay");
                        activity.startActivity(intent);
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
                            new CommonDialog(getContext(), "단말기 연동으로 지원하지 않는 결제입니다.", "error", "확인", null).show();
                        } else {
                            Intent intent = new Intent(activity, PaymentActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.putExtra("paymentType", "overseasSimplePay");
                            activity.startActivity(intent);
                        }
                    }
                }).show();
            }
        });

        findViewById(R.id.zeroPayLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkDeviceSetting() == false) {
                    return;
                }

                // The zero pay, kakao pay and cash save tiles differ only in the paymentType extra
                // that PaymentActivity receives.
                Intent intent = new Intent(activity, PaymentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("paymentType", "zeroPay");
                activity.startActivity(intent);
            }
        });

        findViewById(R.id.kakaoPayLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkDeviceSetting() == false) {
                    return;
                }

                Intent intent = new Intent(activity, PaymentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("paymentType", "kakaoPay");
                activity.startActivity(intent);
            }
        });

        findViewById(R.id.cashSaveLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkDeviceSetting() == false) {
                    return;
                }

                Intent intent = new Intent(activity, PaymentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("paymentType", "cashSave");
                activity.startActivity(intent);
            }
        });

        findViewById(R.id.transactionCancelLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkDeviceSetting() == false) {
                    return;
                }

                // Transaction cancel opens a selection screen instead of PaymentActivity, but it
                // still passes through the same setup gate.
                Intent intent = new Intent(activity, TranCancelSelectActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(intent);
            }
        });

        // The settings button has no setup gate, so the menus named in checkDeviceSetting's
        // dialogs stay reachable through the admin login.
        findViewById(R.id.settingButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, AdminLoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(intent);
            }
        });

        findViewById(R.id.powerButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                new CommonDialog(getContext(), "앱을 종료하시겠습니까?", "앱 종료", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This only finishes the hosting activity; it does not remove the task as
                        // MainActivity's back-press exit does.
                        activity.finish();
                    }
                }, "취소", null).show();
            }

        });

        // The version stays empty if the package lookup throws, and the status text then shows "v"
        // with no number after it.
        String version = "";

        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = pi.versionName;
        }catch (Exception e){

        }

        // Assigned after the listeners are set but before any click can reach them, because clicks
        // are delivered only after the constructor has returned.
        hardwareType = SharedPrefManager.getInstance(activity).GetString("ConfigInfo", "hard_ware_type", "normal");
        hardwareTypeEnum = Constants.HardwareType.getByCode(hardwareType);

        TextView readerStatusTextView = findViewById(R.id.readerStatusTextView);
        if (hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
            String catType = SharedPrefManager.getInstance(activity).GetString("ConfigInfo","cat_type","");

            // With a stored cat_type of "A", the second line reads "LC - AS "; an empty cat_type
            // gives "LC - S ".
            readerStatusTextView.setText(Constants.AppName + " v" + version + "\n" + "LC - "+catType+"S ");
        }else{
            String deviceName = SharedPrefManager.getInstance(activity).GetString("ConfigInfo","device_name","");
            if(deviceName.length() > 12){
                deviceName = deviceName.substring(0,12);
            }

            String deviceVersion = SharedPrefManager.getInstance(activity).GetString("ConfigInfo","device_version","");

            if(deviceVersion.length() > 4){
                deviceVersion = deviceVersion.substring(0,4);
            }

            String readerName = deviceName + deviceVersion;
            // The raw stored value is shown as is, "X" when no integrity result has been stored.
            String readerIntegrityResult = SharedPrefManager.getInstance(activity).GetString("ConfigInfo", "reader_integrity_result", "X");

            readerStatusTextView.setText(readerName + " " + Constants.AppName + " v" + version + "\n" + "리더기무결성 : " + readerIntegrityResult);
        }
    }

    /**
     * 결제 타입에 따른 기기 설정 확인
     * @return 설정 상태 (true: 정상, false: 미설정)
     */
    private boolean checkDeviceSetting() {
        // Checks run in order and stop at the first missing value. CAT hardware needs an IP and a
        // port, then a store_tid; other hardware needs a reader serial number, then a store_tid.
        // Each failure shows its own dialog naming the settings menu to visit and returns false.
        if (hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
            if (SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "cat_ip", "").length() == 0 || SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "cat_port", "").length() == 0) {
                new CommonDialog(getContext(), "환경설정 > 장치설정 메뉴에서 단말기를 설정해주세요.", "error", "확인", null).show();
                return false;
            } else if (SharedPrefManager.getInstance(getContext()).GetString("StoreInfo", "store_tid", "").length() == 0) {
                new CommonDialog(getContext(), "환경설정 > 장치 설정 메뉴에서 연결 확인을 해주세요.", "error", "확인", null).show();
                return false;
            }
        } else{
            if (SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "reader_serial_number", "").length() == 0) {
                new CommonDialog(getContext(), "환경설정 > 장치설정 메뉴에서 리더기를 설정해주세요.", "error", "확인", null).show();
                return false;
            } else if (SharedPrefManager.getInstance(getContext()).GetString("StoreInfo", "store_tid", "").length() == 0) {
                new CommonDialog(getContext(), "환경설정 > 단말기 정보 메뉴에서 가맹점 다운로드를 해주세요.", "error", "확인", null).show();
                return false;
            }
        }
        // Reached only when both required values for the current hardware type are non-empty.
        return true;
    }
}
