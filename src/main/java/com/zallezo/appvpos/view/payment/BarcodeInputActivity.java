/*
 * Collects a barcode or QR value for a payment and returns it to the calling activity as a
 * RESULT_OK intent whose "SCAN_RESULT" extra holds the value. The "barcode_type" setting chooses
 * the input source. For INNER_READER, a reader device manager built from the "reader_type" and
 * "reader_detail_type" settings is connected in onResume, and its OnReadData callback returns the
 * bytes it reads. For other types, a camera preview driven by the zxing CaptureManager is shown
 * when a camera exists, with its lifecycle calls forwarded from this activity. Typed entry, the
 * MPM marker and the back paths are also offered.
 */
package com.zallezo.appvpos.view.payment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.device.paxreader.PaxReaderManager;
import com.zallezo.appvpos.device.usbreader.MultiPadReaderManager;
import com.zallezo.appvpos.device.usbreader.NormalReaderManager;
import com.zallezo.appvpos.dialog.CommonDialog;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Every exit sets the result before finish() and then suppresses the transition animation, so the
 * caller sees the result without a screen animation.
 */
public class BarcodeInputActivity extends BaseActivity {
    /**
     * Created only on the camera path in onCreate, so every lifecycle forward null-checks it
     * before use.
     */
    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;
    private EditText barcodeEditText;
    private View barcodeBackBgView;
    private Button mpmButton;

    /**
     * Stays null when the configured reader type or detail type has no manager here, which
     * requestBarcodeReader reports as an unsupported reader.
     */
    private DeviceManager deviceManager = null;
    /**
     * True until a barcode request has been sent to a connected reader. It is never set back, so
     * onResume starts the reader at most once per activity instance; a failed connection leaves it
     * true so the next resume retries.
     */
    private boolean readerRequestYn = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_input_activity);

        mpmButton = (Button) findViewById(R.id.mpmButton);
        mpmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogManager.LogWrite(BarcodeInputActivity.this,"BarcodeInputActivity","가맹점 QR/바코드 생성 클릭");

                // The scanner type is read again from preferences on each click rather than
                // cached, so it reflects the current setting.
                Constants.ScannerType barcodeType = Constants.ScannerType.getByCode(SharedPrefManager.getInstance(BarcodeInputActivity.this).GetString("ConfigInfo","barcode_type",""));
                // Cancels any outstanding reader request before leaving, so the device is not left
                // waiting for a scan nobody will receive.
                if( barcodeType.equals(Constants.ScannerType.INNER_READER) && deviceManager != null ){
                    deviceManager.RequestCancel();
                }

                // The action string matches the zxing scan intent, and the caller reads the value
                // from the "SCAN_RESULT" extra in the same way for every source.
                Intent returnIntent = new Intent("com.google.zxing.client.android.SCAN");
                // A fixed marker instead of a scanned code, telling the caller to start the
                // merchant-presented QR flow.
                returnIntent.putExtra("SCAN_RESULT", "RequestMPM");
                setResult(RESULT_OK, returnIntent);
                finish();
                overridePendingTransition(0, 0);
            }
        });

        findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogManager.LogWrite(BarcodeInputActivity.this,"BarcodeInputActivity","뒤로가기 버튼 클릭");

                Constants.ScannerType barcodeType = Constants.ScannerType.getByCode(SharedPrefManager.getInstance(BarcodeInputActivity.this).GetString("ConfigInfo","barcode_type",""));
                if( barcodeType.equals(Constants.ScannerType.INNER_READER) && deviceManager != null ){
                    deviceManager.RequestCancel();
                }

                finish();
                overridePendingTransition(0, 0);
            }
        });

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogManager.LogWrite(BarcodeInputActivity.this,"BarcodeInputActivity","뒤로가기 버튼 클릭");

                Constants.ScannerType barcodeType = Constants.ScannerType.getByCode(SharedPrefManager.getInstance(BarcodeInputActivity.this).GetString("ConfigInfo","barcode_type",""));
                if( barcodeType.equals(Constants.ScannerType.INNER_READER) && deviceManager != null ){
                    deviceManager.RequestCancel();
                }

                finish();
                overridePendingTransition(0, 0);
            }
        });

        findViewById(R.id.paymentButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only a stored value of exactly "Y" counts; a missing key defaults to "N".
                boolean zeroPayCancelYn = SharedPrefManager.getInstance(BarcodeInputActivity.this).GetString("LastAuthInfo","barcode_zero_pay_cancel_yn","N").equals("Y");

                // An empty entry is rejected unless the zero-pay cancel flag is set. For example,
                // with the flag "Y" and an empty field, the caller receives "" as SCAN_RESULT.
                if( !zeroPayCancelYn && barcodeEditText.getText().toString().length() == 0 ) {
                    new CommonDialog(BarcodeInputActivity.this, "바코드 번호를 입력해주세요.", "error", "확인", null).show();
                    return;
                }

                Intent returnIntent = new Intent("com.google.zxing.client.android.SCAN");
                // The typed text is returned as entered, with no format check here.
                returnIntent.putExtra("SCAN_RESULT", barcodeEditText.getText().toString());
                setResult(RESULT_OK, returnIntent);
                finish();
                overridePendingTransition(0, 0);
            }
        });

        barcodeBackBgView = (View) findViewById(R.id.barcodeBackBgView);
        barcodeScannerView = (DecoratedBarcodeView) findViewById(R.id.barcodeScannerView);
        barcodeEditText = (EditText) findViewById(R.id.barcodeEditText);

        // An unknown or missing code goes through ScannerType.getByCode, so the branch taken
        // depends on what that lookup returns for "".
        Constants.ScannerType barcodeType = Constants.ScannerType.getByCode(SharedPrefManager.getInstance(this).GetString("ConfigInfo","barcode_type",""));
        if( barcodeType.equals(Constants.ScannerType.INNER_READER) ){
            barcodeBackBgView.setVisibility(View.VISIBLE);
            barcodeScannerView.setVisibility(View.GONE);
        }
        else if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            // Any exception while listing cameras leaves the count at 0, which falls through to
            // the static background instead of the scanner view.
            int numberOfCameras = 0;
            try {
                CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
                numberOfCameras = manager.getCameraIdList().length;
            } catch (Exception e) {
            }

            if (numberOfCameras > 0) {
                barcodeBackBgView.setVisibility(View.GONE);
                barcodeScannerView.setVisibility(View.VISIBLE);

                // initializeFromIntent must run before decode so the scan options carried by the
                // launching intent and any saved state apply to the decode that follows.
                capture = new CaptureManager(this, barcodeScannerView);
                capture.initializeFromIntent(getIntent(), savedInstanceState);
                capture.setShowMissingCameraPermissionDialog(true);
                capture.decode();
            } else {
                barcodeBackBgView.setVisibility(View.VISIBLE);
                barcodeScannerView.setVisibility(View.GONE);
            }
        } else {
            barcodeBackBgView.setVisibility(View.VISIBLE);
            barcodeScannerView.setVisibility(View.GONE);
        }

        // Runs for every scanner type. The manager may therefore exist in camera mode too, but
        // onResume only sends it a request when the type is INNER_READER.
        initReaderDevice();
    }


    private void initReaderDevice(){
        String readerType = SharedPrefManager.getInstance(this).GetString("ConfigInfo","reader_type","");
        String readerDetailType = SharedPrefManager.getInstance(this).GetString("ConfigInfo","reader_detail_type","");
        Constants.ReaderType deviceCode = Constants.ReaderType.getByCode(readerType);
        Constants.ReaderDetailType detailType = Constants.ReaderDetailType.getByCode(readerDetailType);

        // Cleared first so that any unmatched combination below leaves it null rather than keeping
        // an earlier instance.
        deviceManager = null;

        // KOVAN needs a matching detail type; any other detail value leaves the manager null.
        if( deviceCode.equals(Constants.ReaderType.KOVAN) ){
            if( detailType.equals(Constants.ReaderDetailType.NOMAL_READER) ){
                deviceManager = new NormalReaderManager(this);
            }
            else if( detailType.equals(Constants.ReaderDetailType.MULTI_PAD) ){
                deviceManager = new MultiPadReaderManager(this);
            }
        }
        else if( deviceCode.equals(Constants.ReaderType.PAX) ){
            deviceManager = new PaxReaderManager(this);
        }
        else if( deviceCode.equals(Constants.ReaderType.C1IT)){
        }
        else if( deviceCode.equals(Constants.ReaderType.TELRENO) ){
        }
        else if( deviceCode.equals(Constants.ReaderType.PAX_BLE) ){

        }

        if( deviceManager != null ) {
            // Of the listener callbacks, only OnError and OnReadData act; the rest are required by
            // the interface and do nothing here.
            deviceManager.SetReaderRequestEventListener(new ReaderRequestEventListener() {
                @Override
                public void OnIntegrityResult(boolean isError) {

                }

                @Override
                public void OnStatusCheck(boolean result, String device_model) {

                }

                @Override
                public void OnKeyDownloadResult(boolean result, String device_model) {

                }

                @Override
                public void OnStoreInfoDownloadResult(boolean result, String device_model) {

                }

                @Override
                public void OnError(String errorCode, String errorMessage) {
                    // The pending request is cancelled on every error, but a "device_timeout"
                    // error closes without a dialog, so the user can still type or leave.
                    deviceManager.RequestCancel();
                    if( !errorCode.equals("device_timeout") ){
                        new CommonDialog(BarcodeInputActivity.this, errorMessage, "error", "확인", null).show();
                    }
                }

                @Override
                public void OnReceivePinLive(String pin) {
                }

                @Override
                public void OnReceivePinComplete(String pin) {

                }

                @Override
                public void OnApprovalSearchResult(String approvalDate) {

                }

                @Override
                public void OnApprovalResult(JSONObject transResult, ApprovalResult approvalResult) {

                }

                @Override
                public void OnReceiveSignRealtimeData(int totalRealtimeBytes, int totalFragmentCount) {

                }

                @Override
                public void OnReceiveSignComplete() {

                }

                @Override
                public void OnReadData(byte[] rcvData) {
                    // The device is disconnected before the result is returned, so the reader
                    // connection is not left open after this activity finishes.
                    deviceManager.DisconnectDevice();

                    Intent returnIntent = new Intent("com.google.zxing.client.android.SCAN");
                    // The raw bytes are turned into text with the platform default charset.
                    returnIntent.putExtra("SCAN_RESULT", new String(rcvData));
                    setResult(RESULT_OK, returnIntent);
                    finish();
                    overridePendingTransition(0, 0);
                }

                @Override
                public void onReceiveSelectAppeal(String cardNum, String svcCode) {

                }

                @Override
                public void onReceiveNeedPinBlock(String pinBlock) {

                }

                @Override
                public void OnMpmResult(JSONObject transResult, ApprovalResult approvalResult) {

                }
            });
        }
    }

    private void requestBarcodeReader(){
        // Reached when no manager matched the configured reader type or detail type; the dialog
        // points the user to the device settings.
        if( deviceManager == null ){
            new CommonDialog(this, "미구현 리더기입니다.\n환경설정 > 장치설정 메뉴에서 리더기를 변경해주세요.", "error", "확인", null).show();
            return;
        }

        String serialName = SharedPrefManager.getInstance(BarcodeInputActivity.this).GetString("ConfigInfo","reader_serial_name","");
        String serialNumber = SharedPrefManager.getInstance(BarcodeInputActivity.this).GetString("ConfigInfo","reader_serial_number","");
        // The serial name and number come from stored configuration, and both default to empty
        // strings when unset.
        boolean ret = deviceManager.ConnectDevice(serialName,serialNumber);

        if( ret ){
            JSONObject reqData = new JSONObject();
            try{
                // requestDateTime is a 14-digit local timestamp in yyyyMMddHHmmss form.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date = Calendar.getInstance().getTime();

                // Both values come from this activity's launching intent: transCode may be null
                // when the caller did not supply it, totalAmount is the caller's long.
                reqData.put("transCode", getIntent().getStringExtra("transCode"));
                // Falls back to 0 when the caller supplied no amount.
                reqData.put("totalAmount", getIntent().getLongExtra("totalAmount", 0));
                reqData.put("requestDateTime", format.format(date));
            }
            catch (Exception e){}

            // Cleared before the request is sent so a later onResume, such as after a dialog or
            // permission prompt, does not issue a second request.
            readerRequestYn = false;
            deviceManager.BarcodeRequest(reqData);
        }
        else{
            // The flag stays true on this path, so resuming the activity tries to connect again.
            new CommonDialog(BarcodeInputActivity.this, "리더기 연결에 실패하였습니다.\n리더기 연결을 확인해주세요.", "error", "확인", null).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (capture != null) {
            capture.onResume();
        }

        // The reader is started from onResume, not onCreate, so the request is also attempted when
        // the activity comes back to the foreground while no request has been sent yet.
        Constants.ScannerType barcodeType = Constants.ScannerType.getByCode(SharedPrefManager.getInstance(this).GetString("ConfigInfo","barcode_type",""));
        if( barcodeType.equals(Constants.ScannerType.INNER_READER) ){
            if( readerRequestYn ) {
                requestBarcodeReader();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (capture != null) {
            capture.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // The camera capture is torn down first, then the reader is released and its listener
        // cleared, so no callback can reach a finishing activity.
        if (capture != null) {
            capture.onDestroy();
        }

        if( deviceManager != null ) {
            deviceManager.release();
            deviceManager.SetReaderRequestEventListener(null);
            deviceManager = null;
        }

        // super.onDestroy runs last, after both the camera capture and the reader have been
        // released.
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (capture != null) {
            // Lets the CaptureManager store its own state in the bundle that onCreate later passes
            // to initializeFromIntent.
            capture.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (capture != null) {
            // Forwards the camera permission result so CaptureManager can start the preview or
            // show its missing-permission dialog.
            capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // Does not call super; it cancels the reader the same way as the back buttons and finishes
        // without setting a result.
        Constants.ScannerType barcodeType = Constants.ScannerType.getByCode(SharedPrefManager.getInstance(BarcodeInputActivity.this).GetString("ConfigInfo","barcode_type",""));
        if( barcodeType.equals(Constants.ScannerType.INNER_READER) && deviceManager != null ){
            deviceManager.RequestCancel();
        }

        finish();
        overridePendingTransition(0, 0);
    }
}
