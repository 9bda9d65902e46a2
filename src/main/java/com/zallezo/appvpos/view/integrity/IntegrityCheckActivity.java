/*
 * Runs an integrity check on the card reader as soon as the screen opens, and reports the outcome
 * to whoever started it. A DeviceManager subclass is chosen from the stored reader type and detail
 * type. For the Bluetooth reader types, the background service is started before connecting. The
 * outcome is written to the "reader_integrity_result" preference as "O" or "X" and returned as
 * RESULT_OK or RESULT_CANCELED. On success, the "byTran" extra is sent back unchanged. A progress
 * dialog covers the time between connecting and the reader's callback, and onDestroy releases the
 * manager.
 */
package com.zallezo.appvpos.view.integrity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.ProgressView;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.common.UtilManager;
import com.zallezo.appvpos.device.C1itReaderManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.device.ZoaReaderManager;
import com.zallezo.appvpos.device.paxreader.PaxBleReaderManager;
import com.zallezo.appvpos.device.paxreader.PaxReaderManager;
import com.zallezo.appvpos.device.usbreader.MultiPadReaderManager;
import com.zallezo.appvpos.device.usbreader.NormalReaderManager;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;
import com.zallezo.appvpos.service.BluetoothService;

import org.json.JSONObject;

public class IntegrityCheckActivity extends AppCompatActivity {

    /**
     * Set only inside readerIntegrityCheck. The listener callbacks and onDestroy read it to
     * disconnect and release the reader.
     */
    private DeviceManager deviceManager = null; // IC리더기 객체
    private ProgressView loadProgressView;

    /**
     * Extra passed in by the caller, returned only in the RESULT_OK intent so the caller can tell
     * which flow asked for the check.
     */
    private String tran;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The log entry is written before super.onCreate, so it is recorded even if setup below
        // fails.
        AppLogManager.LogWrite(this, this.getClass().getSimpleName(), "무결성 검사 진행");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.integrity_check_view);
        Intent intent = getIntent();
        tran = intent.getStringExtra("byTran");

        // The check starts right away with no user action; the screen finishes itself along every
        // path through readerIntegrityCheck.
        readerIntegrityCheck();
    }

    /**
     * Builds the dialog lazily and skips show() if it is already visible. On close it unloads the
     * dialog and drops the reference, so the next open makes a new ProgressView.
     */
    private void showProgress(boolean isOpen) {
        if(isOpen) {
            if(loadProgressView == null) {
                loadProgressView = new ProgressView(this);
            }
            if(!loadProgressView.isShowing()) {
                loadProgressView.show();
            }
        } else {
            if(loadProgressView != null) {
                if(loadProgressView.isShowing()) {
                    loadProgressView.Unload();
                }
                loadProgressView = null;
            }
        }
    }

    private void readerIntegrityCheck() {
        //리더기 무결성 검사
        String readerSerialName = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_name", "");
        String readerSerialNumber = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_number", "");
        // With no serial number saved, no reader has been set up, so the check fails at once with
        // "X" and RESULT_CANCELED and no device is touched.
        if(readerSerialNumber.length() > 0) {
            String strReaderType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_type", "");
            String strReaderDetailType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_detail_type", "");
            Constants.ReaderType readerType = Constants.ReaderType.getByCode(strReaderType);
            Constants.ReaderDetailType readerDetailType = Constants.ReaderDetailType.getByCode(strReaderDetailType);

            deviceManager = null;
            // Within this reader type, only the normal and multi-pad detail types get a manager;
            // any other detail type leaves deviceManager null and ends in the failure branch
            // below.
            if(readerType.equals(Constants.ReaderType.KOVAN)) {//코밴 리더기
                if(readerDetailType.equals(Constants.ReaderDetailType.NOMAL_READER)) {
                    deviceManager = new NormalReaderManager(this);
                } else if(readerDetailType.equals(Constants.ReaderDetailType.MULTI_PAD)) {
                    deviceManager = new MultiPadReaderManager(this);
                }
            } else if(readerType.equals(Constants.ReaderType.PAX)) {//PAX 리더기
                deviceManager = new PaxReaderManager(this);
            } else if(readerType.equals(Constants.ReaderType.C1IT)) {//C1IT 리더기
                deviceManager = new C1itReaderManager(this);
            } else if(readerType.equals(Constants.ReaderType.TELRENO)) {//ZOA 리더기
                deviceManager = new ZoaReaderManager(this);
            } else if(readerType.equals(Constants.ReaderType.PAX_BLE)) {//PAX BLE 리더기
                deviceManager = new PaxBleReaderManager(this);
            }

            // The three reader types here start the Bluetooth service first, and only when it is
            // not already running, so repeated checks do not start it again.
            if(readerType.equals(Constants.ReaderType.C1IT) || readerType.equals(Constants.ReaderType.TELRENO) || readerType.equals(Constants.ReaderType.PAX_BLE)) {
                if(!UtilManager.isServiceRunning(getApplicationContext())) {
                    startService(new Intent(getApplicationContext(), BluetoothService.class));
                }
            }

            if(deviceManager != null) {
                showProgress(true);

                // The listener is registered before ConnectDevice and CheckIntegrity, so the
                // asynchronous result has somewhere to go.
                deviceManager.SetReaderRequestEventListener(new ReaderRequestEventListener() {

                    @Override
                    public void OnError(String errorCode, String errorMessage) {
                        showProgress(false);
                        deviceManager.DisconnectDevice();
                        SharedPrefManager.getInstance(IntegrityCheckActivity.this).SetString("ConfigInfo", "reader_integrity_result", "X");
                        UtilManager.SaveIntegrityResult(IntegrityCheckActivity.this, "reader", "fail");

                        Intent intent = new Intent();
                        IntegrityCheckActivity.this.setResult(RESULT_CANCELED, intent);
                        finish();
                        overridePendingTransition(0, 0);
                    }

                    @Override
                    public void OnIntegrityResult(boolean isOk) {
                        showProgress(false);
                        deviceManager.DisconnectDevice();

                        if(isOk) {
                            SharedPrefManager.getInstance(IntegrityCheckActivity.this).SetString("ConfigInfo", "reader_integrity_result", "O");
                            UtilManager.SaveIntegrityResult(IntegrityCheckActivity.this, "reader", "success");
                            Intent intent = new Intent();
                            intent.putExtra("byTran", tran);
                            IntegrityCheckActivity.this.setResult(RESULT_OK, intent);
                            finish();
                            overridePendingTransition(0, 0);
                        } else {
                            SharedPrefManager.getInstance(IntegrityCheckActivity.this).SetString("ConfigInfo", "reader_integrity_result", "X");
                            UtilManager.SaveIntegrityResult(IntegrityCheckActivity.this, "reader", "fail");

                            Intent intent = new Intent();
                            IntegrityCheckActivity.this.setResult(RESULT_CANCELED, intent);
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    }

                    // Only OnError and OnIntegrityResult are acted on; this screen never asks for
                    // status, reads, approvals, downloads, PIN or signature, so the remaining
                    // callbacks are left empty.
                    @Override
                    public void OnStatusCheck(boolean isOk, String message) {

                    }

                    @Override
                    public void OnReadData(byte[] data) {

                    }

                    @Override
                    public void OnApprovalResult(JSONObject resultJson, ApprovalResult reqApprovalResult) {

                    }

                    @Override
                    public void OnApprovalSearchResult(String resultJson) {

                    }

                    @Override
                    public void OnKeyDownloadResult(boolean isSuccess, String keyVersion) { }

                    @Override
                    public void OnStoreInfoDownloadResult(boolean isOk, String message) { }

                    @Override
                    public void OnReceivePinComplete(String pinEnc) { }

                    @Override
                    public void OnReceiveSignRealtimeData(int x, int y) { }

                    @Override
                    public void OnReceiveSignComplete() { }

                    @Override
                    public void OnReceivePinLive(String message) { }

                    @Override
                    public void onReceiveNeedPinBlock(String pan) { }

                    @Override
                    public void onReceiveSelectAppeal(String appealType, String memo) { }

                    @Override
                    public void OnMpmResult(JSONObject resultJson, ApprovalResult reqApprovalResult) {

                    }
                });

                // When ConnectDevice returns true, the outcome arrives later through the listener.
                // When it returns false, the failure is handled right here and the progress dialog
                // is closed.
                if(deviceManager.ConnectDevice(readerSerialName, readerSerialNumber)) {
                    deviceManager.CheckIntegrity();
                } else {
                    showProgress(false);
                    SharedPrefManager.getInstance(this).SetString("ConfigInfo", "reader_integrity_result", "X");

                    Intent intent = new Intent();
                    IntegrityCheckActivity.this.setResult(RESULT_CANCELED, intent);
                    finish();
                    overridePendingTransition(0, 0);
                }
            } else {
                // Reached when the stored reader type or detail type maps to no manager; it is
                // treated as a failed check.
                showProgress(false);
                SharedPrefManager.getInstance(this).SetString("ConfigInfo", "reader_integrity_result", "X");

                Intent intent = new Intent();
                IntegrityCheckActivity.this.setResult(RESULT_CANCELED, intent);
                finish();
                overridePendingTransition(0, 0);
            }
        } else {
            showProgress(false);
            SharedPrefManager.getInstance(this).SetString("ConfigInfo", "reader_integrity_result", "X");

            Intent intent = new Intent();
            IntegrityCheckActivity.this.setResult(RESULT_CANCELED, intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Releases the reader and clears the listener before dropping the reference, so the manager no
     * longer holds a callback into this finished activity.
     */
    @Override
    protected void onDestroy() {
        if(deviceManager != null) {
            deviceManager.release();
            deviceManager.SetReaderRequestEventListener(null);
            deviceManager = null;
        }
        super.onDestroy();
    }

    /**
     * Finishes with no transition animation, and no result is set on this path.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, 0);
    }
}
