/*
 * Shows the stored store, device and app details for a card reader and lets the user run three
 * reader tasks: store-info download, key download and user registration. Each button checks saved
 * preferences and the two 10-character input fields, then either shows an error dialog or starts
 * its task. Both downloads replace the shared deviceManager with a manager picked by the saved
 * reader type, attach a listener, connect, and send a JSON request with the TID and business
 * number. The result arrives later through the listener, which hides the progress view,
 * disconnects and reports the outcome. Leaving the screen goes back to the settings main screen
 * when no store TID has been saved.
 */
package com.zallezo.appvpos.view.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.C1itReaderManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.device.ZoaReaderManager;
import com.zallezo.appvpos.device.paxreader.PaxBleReaderManager;
import com.zallezo.appvpos.device.paxreader.PaxReaderManager;
import com.zallezo.appvpos.device.usbreader.MultiPadReaderManager;
import com.zallezo.appvpos.device.usbreader.NormalReaderManager;
import com.zallezo.appvpos.dialog.CommonDialog;
import com.zallezo.appvpos.dialog.RegistUser;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;

import org.json.JSONObject;

/**
 * Screen where a terminal is set up against a store; it reads and writes the "StoreInfo" and
 * "ConfigInfo" preference groups through SharedPrefManager.
 */
public class ReaderInfoActivity extends BaseActivity {
    /**
     * Reader manager for the request in progress; null before the first download, after onDestroy,
     * or when the saved reader type has no manager. Each download releases the previous instance
     * before making a new one, and the listener callbacks read this field, so they act on whatever
     * manager it currently holds.
     */
    private DeviceManager deviceManager = null;

    /**
     * Prefilled from "StoreInfo" in loadInfo; each button checks only that the text is exactly 10
     * characters long, not what the characters are.
     */
    private EditText tidEditText;
    private EditText businessNumberEditText;

    private TextView deviceSerialNumberTextView;
    private TextView appVersionTextView;
    private TextView appNameTextView;
    /**
     * Shows a label built from the saved device name and version (see the derivation in loadInfo).
     */
    private TextView deviceCertificationNumberTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those calls return null.
        setContentView(R.layout.reader_info_activity);


        tidEditText = findViewById(R.id.tidEditText);
        businessNumberEditText = findViewById(R.id.businessNumberEditText);

        deviceSerialNumberTextView = findViewById(R.id.deviceSerialNumberTextView);
        appVersionTextView = findViewById(R.id.appVersionTextView);
        appNameTextView = findViewById(R.id.appNameTextView);
        deviceCertificationNumberTextView = findViewById(R.id.deviceCertificationNumberTextView);

        findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no store TID saved, SettingMainActivity is brought forward: CLEAR_TOP with
                // SINGLE_TOP reuses a running instance and drops the activities above it. In every
                // case this screen then finishes with no exit animation. onBackPressed repeats
                // this logic, so any change must be made in both places.
                if(SharedPrefManager.getInstance(ReaderInfoActivity.this).GetString("StoreInfo","store_tid","").length() == 0){
                    Intent intent = new Intent(ReaderInfoActivity.this, SettingMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }

                finish();
                overridePendingTransition(0, 0);
            }
        });

        findViewById(R.id.storeInfoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //연결된 리더기 확인
                if(SharedPrefManager.getInstance(ReaderInfoActivity.this).GetString("ConfigInfo","reader_serial_number","").length() == 0){
                    new CommonDialog( ReaderInfoActivity.this,"환경설정 > 장치설정 메뉴에서 리더기를 설정해주세요.","error","확인",null).show();
                    return;
                }

                //사용자 인증 확인
                if(SharedPrefManager.getInstance(ReaderInfoActivity.this).GetString("StoreInfo","user_androidid","").length() == 0){
                    new CommonDialog(ReaderInfoActivity.this,"사용자 인증을 먼저 진행해주세요.","error","확인",null).show();
                    return;
                }

                // A length check only: "12345" fails, and any 10 characters, including letters or
                // spaces, pass.
                if(tidEditText.getText().toString().length() != 10){
                    new CommonDialog( ReaderInfoActivity.this,"TID(단말기번호) 10자리를 입력해주세요.","error","확인",null).show();
                    return;
                }

                if(businessNumberEditText.getText().toString().length() != 10){
                    new CommonDialog( ReaderInfoActivity.this,"사업자 번호 10자리를 입력해주세요.","error","확인",null).show();
                    return;
                }

                // A start line is written to the app log before the task begins, so each
                // download's entries can be told apart in the log.
                AppLogManager.LogStartLineWrite(ReaderInfoActivity.this);
                AppLogManager.LogWrite(ReaderInfoActivity.this,"ReaderInfoActivity", "가맹점 다운로드 버튼 클릭 - 가맹점 다운로드 시작");
                
                storeInfoDownload();
            }
        });

        findViewById(R.id.keyDownButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //연결된 리더기 확인
                if(SharedPrefManager.getInstance(ReaderInfoActivity.this).GetString("ConfigInfo","reader_serial_number","").length() == 0){
                    new CommonDialog(ReaderInfoActivity.this,"환경설정 > 장치설정 메뉴에서 리더기를 설정해주세요.","error","확인",null).show();
                    return;
                }

                //사용자 인증 확인
                if(SharedPrefManager.getInstance(ReaderInfoActivity.this).GetString("StoreInfo","user_androidid","").length() == 0){
                    new CommonDialog(ReaderInfoActivity.this,"사용자 인증을 먼저 진행해주세요.","error","확인",null).show();
                    return;
                }

                //가맹점 정보 다운로드 확인
                if(SharedPrefManager.getInstance(ReaderInfoActivity.this).GetString("StoreInfo","store_tid","").length() == 0){
                    new CommonDialog(ReaderInfoActivity.this,"가맹점 다운로드를 먼저 진행해주세요.","error","확인",null).show();
                    return;
                }

                if(tidEditText.getText().toString().length() != 10){
                    new CommonDialog( ReaderInfoActivity.this,"TID(단말기번호) 10자리를 입력해주세요.","error","확인",null).show();
                    return;
                }

                if(businessNumberEditText.getText().toString().length() != 10){
                    new CommonDialog(ReaderInfoActivity.this,"사업자 번호 10자리를 입력해주세요.","error","확인",null).show();
                    return;
                }

                AppLogManager.LogStartLineWrite(ReaderInfoActivity.this);
                AppLogManager.LogWrite(ReaderInfoActivity.this,"ReaderInfoActivity", "KEY 다운로드 버튼 클릭 - 리더기 KEY 다운로드 시작");
                
                keyDownload();
            }
        });

        findViewById(R.id.RegistButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //연결된 리더기 확인
                if(SharedPrefManager.getInstance(ReaderInfoActivity.this).GetString("ConfigInfo","reader_serial_number","").length() == 0){
                    new CommonDialog(ReaderInfoActivity.this,"환경설정 > 장치설정 메뉴에서 리더기를 설정해주세요.","error","확인",null).show();
                    return;
                }

                if(tidEditText.getText().toString().length() != 10){
                    new CommonDialog(ReaderInfoActivity.this,"TID(단말기번호) 10자리를 입력해주세요.","error","확인",null).show();
                    return;
                }

                if(businessNumberEditText.getText().toString().length() != 10){
                    new CommonDialog( ReaderInfoActivity.this,"사업자 번호 10자리를 입력해주세요.","error","확인",null).show();
                    return;
                }

                AppLogManager.LogStartLineWrite(ReaderInfoActivity.this);
                AppLogManager.LogWrite(ReaderInfoActivity.this,"ReaderInfoActivity", "사용자인증 버튼 클릭 - 사용자 인증 시작");

                registUser();
            }
        });

        // Runs after every view reference is bound, since loadInfo writes into all of them.
        loadInfo();
    }




    /**
     * Copies saved values into the views; any key not yet stored shows as an empty string.
     */
    private void loadInfo(){
        tidEditText.setText(SharedPrefManager.getInstance(this).GetString("StoreInfo","store_tid",""));
        businessNumberEditText.setText(SharedPrefManager.getInstance(this).GetString("StoreInfo","store_business_number",""));

        deviceSerialNumberTextView.setText(SharedPrefManager.getInstance(this).GetString("ConfigInfo","device_serial_number",""));

        // The version name comes from the package manager; if the lookup throws, the exception is
        // ignored and the view keeps its layout text.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionTextView.setText(pi.versionName);
        }catch (Exception e){

        }

        appNameTextView.setText(Constants.AppName);


        String deviceName = SharedPrefManager.getInstance(this).GetString("ConfigInfo","device_name","");
        String deviceVersion = SharedPrefManager.getInstance(this).GetString("ConfigInfo","device_version","");

        Constants.ReaderType readerType = Constants.ReaderType.getByCode(SharedPrefManager.getInstance(this).GetString("ConfigInfo","reader_type",""));
            if(readerType.equals(Constants.ReaderType.TELRENO) ){
                if (deviceName.length() > 16) {
                    deviceName = deviceName.substring(0, 16);
                }
            }else {
                if (deviceName.length() > 12) {
                    deviceName = deviceName.substring(0, 12);
                }
                deviceName += (deviceVersion.length() > 4 ? deviceVersion.substring(0, 4) : deviceVersion);
            }

        deviceCertificationNumberTextView.setText(deviceName);

    }

    /**
     * Builds a reader manager for the saved type, connects with the saved serial name and number,
     * and sends the store-info request. The outcome is handled asynchronously in
     * OnStoreInfoDownloadResult or OnError.
     */
    private void storeInfoDownload(){
        final String readerType = SharedPrefManager.getInstance(this).GetString("ConfigInfo","reader_type","");
        final String readerDetailType = SharedPrefManager.getInstance(this).GetString("ConfigInfo","reader_detail_type","");

        final Constants.ReaderType deviceType = Constants.ReaderType.getByCode(readerType);
        final Constants.ReaderDetailType deviceDetailType = Constants.ReaderDetailType.getByCode(readerDetailType);

        String readerSerialName = SharedPrefManager.getInstance(this).GetString("ConfigInfo","reader_serial_name","");
        String readerSerialNumber = SharedPrefManager.getInstance(this).GetString("ConfigInfo","reader_serial_number","");

        // The listener is detached before release so late callbacks from the old manager cannot
        // reach this screen. Any exception during release is printed and ignored, and the field is
        // still cleared.
        if(deviceManager != null) {
            try {
                deviceManager.SetReaderRequestEventListener(null);
                deviceManager.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            deviceManager = null;
        }

        // The first branch also depends on the detail type. With a detail type other than the two
        // checked, deviceManager stays null and the "unimplemented reader" dialog below is shown,
        // as it is for any reader type not listed.
        if(deviceType.equals(Constants.ReaderType.KOVAN)){
            if(deviceDetailType.equals(Constants.ReaderDetailType.NOMAL_READER)){
                deviceManager = new NormalReaderManager(ReaderInfoActivity.this);
            }else if(deviceDetailType.equals(Constants.ReaderDetailType.MULTI_PAD)){
                deviceManager = new MultiPadReaderManager(ReaderInfoActivity.this);
            }
        }else if(deviceType.equals(Constants.ReaderType.PAX)){
            deviceManager = new PaxReaderManager(this);
        }
        else if(deviceType.equals(Constants.ReaderType.C1IT)){
            deviceManager = new C1itReaderManager(this);
        }
        else if(deviceType.equals(Constants.ReaderType.TELRENO)){
            deviceManager = new ZoaReaderManager(this);
        }else if(deviceType.equals(Constants.ReaderType.PAX_BLE)){
            deviceManager = new PaxBleReaderManager(this);
        }

        if(deviceManager != null){
            // Only OnError and OnStoreInfoDownloadResult act here; every other callback of the
            // interface is left empty for this task.
            deviceManager.SetReaderRequestEventListener(new ReaderRequestEventListener() {
                @Override
                public void OnReadData(byte[] data) {
                }

                @Override
                public void OnError(String errorCode, String message) {
                    // On a reader error, the progress view is hidden, the connection is closed and
                    // the error message is appended to the failure dialog.
                    ShowProgress(false);
                    deviceManager.DisconnectDevice();
                    new CommonDialog(ReaderInfoActivity.this,"가맹점 다운로드에 실패하였습니다.\n" + message,"error","확인",null).show();
                }

                @Override
                public void OnStatusCheck(boolean isSuccess, String message) {
                }

                @Override
                public void OnKeyDownloadResult(boolean isSuccess, String message) {

                }

                @Override
                public void OnStoreInfoDownloadResult(boolean isSuccess, String message) {
                    // Progress is hidden and the reader disconnected before the branch, so both
                    // happen on success and on failure.
                    ShowProgress(false);

                    deviceManager.DisconnectDevice();
                    if(isSuccess){
                        // After a successful download the serial number and label are read again
                        // from "ConfigInfo", so values stored during the download appear without
                        // reopening the screen.
                        deviceSerialNumberTextView.setText(SharedPrefManager.getInstance(ReaderInfoActivity.this).GetString("ConfigInfo","device_serial_number",""));

                        String deviceName = SharedPrefManager.getInstance(ReaderInfoActivity.this).GetString("ConfigInfo","device_name","");
                        String deviceVersion = SharedPrefManager.getInstance(ReaderInfoActivity.this).GetString("ConfigInfo","device_version","");

                        Constants.ReaderType readerType = Constants.ReaderType.getByCode(SharedPrefManager.getInstance(ReaderInfoActivity.this).GetString("ConfigInfo","reader_type",""));

                        // Same derivation as in loadInfo, so a change to one copy must be matched
                        // in the other or the label will differ after a download.
                        if(readerType.equals(Constants.ReaderType.TELRENO) ){
                            if (deviceName.length() > 16) {
                                deviceName = deviceName.substring(0, 16);
                            }
                        }else {
                            if (deviceName.length() > 12) {
                                deviceName = deviceName.substring(0, 12);
                            }
                            deviceName += (deviceVersion.length() > 4 ? deviceVersion.substring(0, 4) : deviceVersion);
                        }

                        deviceCertificationNumberTextView.setText(deviceName);
                        new CommonDialog(ReaderInfoActivity.this,"가맹점 다운로드를 완료하였습니다.","","확인",null).show();
                    }else {
                        new CommonDialog(ReaderInfoActivity.this,"가맹점 다운로드에 실패하였습니다.\n" + message,"error","확인",null).show();
                    }

                }

                @Override
                public void OnApprovalSearchResult(String jsonString) {
                }

                @Override
                public void OnApprovalResult(JSONObject requestData, ApprovalResult approvalResult) {


                }

                @Override
                public void OnMpmResult(JSONObject requestData, ApprovalResult approvalResult) {
                }

                @Override
                public void OnReceivePinLive(String str) {
                }

                @Override
                public void OnReceivePinComplete(String pin) {
                }

                @Override
                public void OnReceiveSignRealtimeData(int x, int y) {
                }

                @Override
                public void OnReceiveSignComplete() {
                }

                @Override
                public void OnIntegrityResult(boolean isSuccess) {

                }

                @Override
                public void onReceiveNeedPinBlock(String s) {

                }

                @Override
                public void onReceiveSelectAppeal(String s, String s1) {

                }
            });

            // ConnectDevice returns whether the connection succeeded. Only on true does the
            // progress view appear and the request go out; on false a connection-failure dialog is
            // shown.
            if(deviceManager.ConnectDevice(readerSerialName,readerSerialNumber)) {
                ShowProgress(true);

                // The request carries "tid" and "businessNumber" as the raw field text; these are
                // the keys the manager's StoreInfoDownload receives.
                JSONObject data = new JSONObject();
                try {
                    data.put("tid",tidEditText.getText().toString());
                    data.put("businessNumber",businessNumberEditText.getText().toString());
                }catch (Exception e){

                }
                //서브몰정보 클리어
                initSubMallInfo();

                // The submall values are cleared before the request is sent, so they stay empty
                // even if the download then fails.
                deviceManager.StoreInfoDownload(data);
            }else {
                new CommonDialog( ReaderInfoActivity.this,"리더기 연결에 실패하였습니다.\n리더기 연결을 확인해주세요.","error","확인",null).show();
            }
        }else {
            //미구현 리더기
            new CommonDialog( ReaderInfoActivity.this,"미구현 리더기입니다.\n환경설정 > 장치설정 메뉴에서 리더기를 변경해주세요.","error","확인",null).show();
        }
    }

    /**
     * Sets each of the six submall keys in "StoreInfo" to an empty string.
     */
    private void initSubMallInfo(){
        SharedPrefManager.getInstance(ReaderInfoActivity.this).SetString("StoreInfo","submall_store_business_number","");
        SharedPrefManager.getInstance(ReaderInfoActivity.this).SetString("StoreInfo","submall_store_name","");
        SharedPrefManager.getInstance(ReaderInfoActivity.this).SetString("StoreInfo","submall_store_boss_name","");
        SharedPrefManager.getInstance(ReaderInfoActivity.this).SetString("StoreInfo","submall_store_address","");
        SharedPrefManager.getInstance(ReaderInfoActivity.this).SetString("StoreInfo","submall_detail_store_address","");
        SharedPrefManager.getInstance(ReaderInfoActivity.this).SetString("StoreInfo","submall_store_tel_number","");
    }

    /**
     * Follows the same steps as storeInfoDownload: release the old manager, choose a new one by
     * reader type, connect, and send the same TID and business-number JSON. The difference is that
     * the listener acts on OnKeyDownloadResult and nothing is cleared first.
     */
    private void keyDownload(){
        final String readerType = SharedPrefManager.getInstance(this).GetString("ConfigInfo","reader_type","");
        final String readerDetailType = SharedPrefManager.getInstance(this).GetString("ConfigInfo","reader_detail_type","");

        final Constants.ReaderType deviceType = Constants.ReaderType.getByCode(readerType);
        final Constants.ReaderDetailType deviceDetailType = Constants.ReaderDetailType.getByCode(readerDetailType);

        String readerSerialName = SharedPrefManager.getInstance(this).GetString("ConfigInfo","reader_serial_name","");
        String readerSerialNumber = SharedPrefManager.getInstance(this).GetString("ConfigInfo","reader_serial_number","");

        // Detaching the listener first keeps callbacks from the old manager from hiding the
        // progress view or showing a dialog for this new request.
        if(deviceManager != null) {
            try {
                deviceManager.SetReaderRequestEventListener(null);
                deviceManager.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            deviceManager = null;
        }

        if(deviceType.equals(Constants.ReaderType.KOVAN)){
            if(deviceDetailType.equals(Constants.ReaderDetailType.NOMAL_READER)){
                deviceManager = new NormalReaderManager(ReaderInfoActivity.this);
            }else if(deviceDetailType.equals(Constants.ReaderDetailType.MULTI_PAD)){
                deviceManager = new MultiPadReaderManager(ReaderInfoActivity.this);
            }
        }else if(deviceType.equals(Constants.ReaderType.PAX) ){
            deviceManager = new PaxReaderManager(this);
        }else if(deviceType.equals(Constants.ReaderType.C1IT)){
            deviceManager = new C1itReaderManager(this);
        }
        else if(deviceType.equals(Constants.ReaderType.TELRENO)){
            deviceManager = new ZoaReaderManager(this);
        }else if(deviceType.equals(Constants.ReaderType.PAX_BLE)){
            deviceManager = new PaxBleReaderManager(this);
        }

        if(deviceManager != null){
            // Only OnError and OnKeyDownloadResult act here; the store-info callback is left empty
            // for this task.
            deviceManager.SetReaderRequestEventListener(new ReaderRequestEventListener() {
                @Override
                public void OnReadData(byte[] data) {
                }

                @Override
                public void OnError(String errorCode, String message) {
                    // The reader is disconnected before the progress view is hidden, and the
                    // failure dialog includes the reader's message.
                    deviceManager.DisconnectDevice();
                    ShowProgress(false);

                    new CommonDialog(ReaderInfoActivity.this,"리더기 KEY 다운로드에 실패하였습니다.\n" + message,"error","확인",null).show();
                }

                @Override
                public void OnStatusCheck(boolean isSuccess, String message) {
                }

                @Override
                public void OnKeyDownloadResult(boolean isSuccess, String message) {
                    // The reader is disconnected and progress hidden for both outcomes; then a
                    // success dialog, or a failure dialog with the message, is shown.
                    deviceManager.DisconnectDevice();
                    ShowProgress(false);

                    if(isSuccess){
                        new CommonDialog(ReaderInfoActivity.this,"리더기 KEY 다운로드를 완료하였습니다.","","확인",null).show();
                    }else {
                        new CommonDialog(ReaderInfoActivity.this,"리더기 KEY 다운로드에 실패하였습니다.\n" + message,"error","확인",null).show();
                    }
                }

                @Override
                public void OnStoreInfoDownloadResult(boolean isSuccess, String message) {

                }

                @Override
                public void OnApprovalSearchResult(String jsonString) {
                }

                @Override
                public void OnApprovalResult(JSONObject requestData, ApprovalResult approvalResult) {


                }

                @Override
                public void OnMpmResult(JSONObject requestData, ApprovalResult approvalResult) {
                }

                @Override
                public void OnReceivePinLive(String str) {
                }

                @Override
                public void OnReceivePinComplete(String pin) {
                }

                @Override
                public void OnReceiveSignRealtimeData(int x, int y) {
                }

                @Override
                public void OnReceiveSignComplete() {
                }

                @Override
                public void OnIntegrityResult(boolean isSuccess) {

                }

                @Override
                public void onReceiveNeedPinBlock(String s) {

                }

                @Override
                public void onReceiveSelectAppeal(String s, String s1) {

                }
            });

            if(deviceManager.ConnectDevice(readerSerialName,readerSerialNumber)) {
                ShowProgress(true);

                JSONObject data = new JSONObject();
                try {
                    data.put("tid",tidEditText.getText().toString());
                    data.put("businessNumber",businessNumberEditText.getText().toString());
                }catch (Exception e){

                }
                // Sent only after ConnectDevice has returned true and the progress view is
                // showing.
                deviceManager.KeyDownload(data);
            }
        }else {
            //미구현 리더기
            new CommonDialog( ReaderInfoActivity.this,"미구현 리더기입니다.\n환경설정 > 장치설정 메뉴에서 리더기를 변경해주세요.","error","확인",null).show();
        }
    }



    /**
     * Opens the RegistUser dialog prefilled with the current TID field. When the dialog reports a
     * request, only userAndroidID is saved to "StoreInfo" under "user_androidid", which is the
     * value the store and key download buttons check. The other values passed to onRequest are not
     * stored here.
     */
    private void registUser(){                                  //사용자 인증 다이얼로그 표시
        RegistUser dialog = new RegistUser(this,tidEditText.getText().toString(),new RegistUser.OnRequestListener() {
            @Override
            public void onRequest(String tid, String businessNumber, String storeName, String userAndroidID) {
                SharedPrefManager.getInstance(ReaderInfoActivity.this).SetString("StoreInfo","user_androidid",userAndroidID);
            }
        });
        dialog.show();
    }

    /**
     * Mirrors the back-layout handler; super is not called, because finish() closes the screen
     * itself.
     */
    @Override
    public void onBackPressed() {
        if(SharedPrefManager.getInstance(this).GetString("StoreInfo","store_tid","").length() == 0){
            Intent intent = new Intent(this, SettingMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

        finish();
        overridePendingTransition(0,0);
    }

    @Override
    public void onDestroy() {
        // The manager is released before super.onDestroy with its listener detached, so no
        // callback can touch this screen's views after it is destroyed.
        if(deviceManager != null) {
            deviceManager.SetReaderRequestEventListener(null);
            deviceManager.release();
            deviceManager = null;
        }
        super.onDestroy();
    }
}
