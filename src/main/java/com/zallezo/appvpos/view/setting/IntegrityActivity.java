/*
 * Runs the reader integrity check from the settings screen and shows the stored history of
 * integrity results. On start it fills the list from UtilManager.GetIntegrityList. The check
 * button first requires a saved reader serial number; readerIntegrity then picks a DeviceManager
 * subclass from the saved reader type, attaches a listener, connects and calls CheckIntegrity. The
 * listener's OnIntegrityResult or OnError hides the progress, disconnects, records "O" or "X" in
 * ConfigInfo plus a success or fail entry, and reloads the list. The deviceManager field is the
 * one reader connection this screen holds; it is replaced on each check and released in onDestroy.
 */
package com.zallezo.appvpos.view.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.R;
import com.zallezo.appvpos.adapter.IntegrityDataAdapter;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.common.UtilManager;
import com.zallezo.appvpos.device.C1itReaderManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.device.ZoaReaderManager;
import com.zallezo.appvpos.device.paxreader.PaxBleReaderManager;
import com.zallezo.appvpos.device.paxreader.PaxReaderManager;
import com.zallezo.appvpos.device.usbreader.MultiPadReaderManager;
import com.zallezo.appvpos.device.usbreader.NormalReaderManager;
import com.zallezo.appvpos.dialog.CommonDialog;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrityActivity extends BaseActivity {

    private ListView dataListView;
    /**
     * Null when no check has been started; otherwise it is the manager built by the latest
     * readerIntegrity call, which both listener callbacks and onDestroy use.
     */
    private DeviceManager deviceManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.integrity_activity);
        dataListView = (ListView)findViewById(R.id.dataListView);
        findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(0,0);
            }
        });
        findViewById(R.id.readerIntegrityButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogManager.LogStartLineWrite(IntegrityActivity.this);
                AppLogManager.LogWrite(IntegrityActivity.this,"IntegrityActivity","무결성 점검 버튼 클릭 - 수동 무결성 점검 시작");
                // An empty serial number means no reader has been configured, so the user is sent
                // to device settings instead of a connection being attempted.
                String readerSerialNumber = SharedPrefManager.getInstance(IntegrityActivity.this).GetString("ConfigInfo","reader_serial_number","");
                if(readerSerialNumber.length() == 0) {
                    CommonDialog cd = new CommonDialog(IntegrityActivity.this,"환경설정 > 장치설정 메뉴에서 리더기를 설정해주세요.","error","확인",null);
                    cd.show();
                } else {
                    readerIntegrity();
                }
            }
        });
        findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(0,0);
            }
        });
        getIntegrityList();
    }

    /**
     * Builds a new adapter on every call, so calling this after a result is saved is what makes
     * the new entry appear in the list.
     */
    private void getIntegrityList() {
        JSONArray integrityList = UtilManager.GetIntegrityList(IntegrityActivity.this);
        IntegrityDataAdapter dataListAdapter = new IntegrityDataAdapter(IntegrityActivity.this,integrityList);
        dataListView.setAdapter(dataListAdapter);
    }

    private void readerIntegrity() {
        // Type, detail type, name and serial are all read from ConfigInfo again on every check, so
        // a reader changed in device settings is picked up without reopening this screen.
        String readerType = SharedPrefManager.getInstance(this).GetString("ConfigInfo","reader_type","");
        String readerDetailType = SharedPrefManager.getInstance(this).GetString("ConfigInfo","reader_detail_type","");
        Constants.ReaderType readerTypeEnum = Constants.ReaderType.getByCode(readerType);
        Constants.ReaderDetailType readerDetailTypeEnum = Constants.ReaderDetailType.getByCode(readerDetailType);
        String readerSerialName = SharedPrefManager.getInstance(this).GetString("ConfigInfo","reader_serial_name","");
        String readerSerialNumber = SharedPrefManager.getInstance(this).GetString("ConfigInfo","reader_serial_number","");

        // A previous check's manager is detached from its listener before release and then
        // dropped, so at most one manager stays alive and an old listener cannot report into this
        // run.
        if(deviceManager != null) {
            try {
                deviceManager.SetReaderRequestEventListener(null);
                deviceManager.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            deviceManager = null;
        }
        // Detail type matters only for KOVAN. For example, KOVAN with a detail type that is
        // neither NOMAL_READER nor MULTI_PAD leaves deviceManager null and falls through to the
        // unsupported-reader dialog, as does any reader type not listed here.
        if (readerTypeEnum.equals(Constants.ReaderType.KOVAN)) {// 코밴 리더기 관련
            if (readerDetailTypeEnum.equals(Constants.ReaderDetailType.NOMAL_READER)) {// 일반 리더기
                deviceManager = new NormalReaderManager(IntegrityActivity.this);
            } else if (readerDetailTypeEnum.equals(Constants.ReaderDetailType.MULTI_PAD)) {// 멀티패드
                deviceManager = new MultiPadReaderManager(IntegrityActivity.this);
            }
        } else if (readerTypeEnum.equals(Constants.ReaderType.PAX)) {// 팍스 리더기 관련
            deviceManager = new PaxReaderManager(IntegrityActivity.this);
        }else if(readerTypeEnum.equals(Constants.ReaderType.C1IT)) {// 씨원잇 리더기
            deviceManager = new C1itReaderManager(IntegrityActivity.this);
        }else if(readerTypeEnum.equals(Constants.ReaderType.TELRENO)) {
            deviceManager = new ZoaReaderManager(IntegrityActivity.this);
        }else if(readerTypeEnum.equals(Constants.ReaderType.PAX_BLE)) {// PAX BLE 리더기
            deviceManager = new PaxBleReaderManager(IntegrityActivity.this);
        }
        if(deviceManager != null) {
            // The listener is set before ConnectDevice and CheckIntegrity so the integrity outcome
            // can be delivered to it; only OnIntegrityResult and OnError act, and every other
            // callback is left empty.
            deviceManager.SetReaderRequestEventListener(new ReaderRequestEventListener() {
                @Override
                public void OnKeyDownloadResult(boolean success, String errorMsg) {}
                @Override
                public void OnApprovalResult(JSONObject resultData, ApprovalResult resultItem) {}

                @Override
                public void OnMpmResult(JSONObject resultParam,ApprovalResult resultItem) {
                }

                @Override
                public void onReceiveNeedPinBlock(String needPinBlock) { }
                @Override
                public void onReceiveSelectAppeal(String code, String message) { }
                @Override
                public void OnStatusCheck(boolean success, String message) {}
                @Override
                public void OnReceivePinComplete(String pinBlock) {}
                @Override
                public void OnReceivePinLive(String pinBlock) {}
                @Override
                public void OnReceiveSignComplete() {}
                @Override
                public void OnReceiveSignRealtimeData(int x, int y) {}
                @Override
                public void OnStoreInfoDownloadResult(boolean success, String message) { }
                @Override
                public void OnApprovalSearchResult(String searchData) {}
                @Override
                public void OnReadData(byte[] data) {}

                // Success stores "O" and a success record; failure stores "X" and a fail record,
                // then shows a short failure toast. Both paths hide the progress and disconnect
                // first.
                @Override
                public void OnIntegrityResult(boolean success) {
                    ShowProgress(false);
                    deviceManager.DisconnectDevice();
                    if(success) {
                        SharedPrefManager.getInstance(IntegrityActivity.this).SetString("ConfigInfo","reader_integrity_result","O");
                        UtilManager.SaveIntegrityResult(IntegrityActivity.this,"reader","success");
                        getIntegrityList();
                    }else {
                        SharedPrefManager.getInstance(IntegrityActivity.this).SetString("ConfigInfo","reader_integrity_result","X");
                        UtilManager.SaveIntegrityResult(IntegrityActivity.this,"reader","fail");
                        getIntegrityList();
                        Toast.makeText(IntegrityActivity.this,"리더기 무결성 점검에 실패하였습니다.",Toast.LENGTH_SHORT).show();
                    }
                }

                // Any reader error is treated as a failed check, with the same stored values, list
                // refresh and toast as an unsuccessful OnIntegrityResult.
                @Override
                public void OnError(String code,String message) {
                    ShowProgress(false);
                    deviceManager.DisconnectDevice();
                    SharedPrefManager.getInstance(IntegrityActivity.this).SetString("ConfigInfo","reader_integrity_result","X");
                    UtilManager.SaveIntegrityResult(IntegrityActivity.this,"reader","fail");
                    getIntegrityList();
                    Toast.makeText(IntegrityActivity.this,"리더기 무결성 점검에 실패하였습니다.",Toast.LENGTH_SHORT).show();
                }
            });
            // Progress is shown only once the connection succeeds; a failed connection shows a
            // dialog and never starts the check, so no progress indicator is left on screen.
            if(deviceManager.ConnectDevice(readerSerialName,readerSerialNumber)) {
                ShowProgress(true);
                deviceManager.CheckIntegrity();
            }else {
                CommonDialog cd = new CommonDialog(IntegrityActivity.this,"리더기 연결에 실패하였습니다.\n리더기 연결을 확인해주세요.","error","확인",null);
                cd.show();
            }
        } else {
            CommonDialog cd = new CommonDialog(IntegrityActivity.this,"미구현 리더기입니다.\n환경설정 > 장치설정 메뉴에서 리더기를 변경해주세요.","error","확인",null);
            cd.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the listener before release keeps callbacks from reaching this activity after
        // it is destroyed.
        if(deviceManager != null) {
            deviceManager.SetReaderRequestEventListener(null);
            deviceManager.release();
            deviceManager = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Closes without a transition animation, the same way the back and confirm buttons do.
        finish();
        overridePendingTransition(0,0);
    }
}
