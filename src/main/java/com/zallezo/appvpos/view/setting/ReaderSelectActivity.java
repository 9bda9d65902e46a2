/*
 * Lets the user pick a card reader of the type given in the intent extras and returns it to the
 * caller. searchReader builds one DeviceManager for that type, releasing any earlier one first,
 * and fills the list from GetDeviceList at once. Managers built with the search listener can push
 * a list later, and that list is moved to the UI thread before it replaces the rows. Tapping a row
 * marks it through select_yn, and confirm returns the marked reader's name and serial. The manager
 * is released when the screen is destroyed.
 */
package com.zallezo.appvpos.view.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.R;
import com.zallezo.appvpos.adapter.ReaderDataAdapter;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.device.C1itReaderManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.device.ZoaReaderManager;
import com.zallezo.appvpos.device.paxreader.PaxBleReaderManager;
import com.zallezo.appvpos.device.paxreader.PaxReaderManager;
import com.zallezo.appvpos.device.usbreader.MultiPadReaderManager;
import com.zallezo.appvpos.device.usbreader.NormalReaderManager;
import com.zallezo.appvpos.dialog.CommonDialog;
import com.zallezo.appvpos.listener.ReaderDeviceSearchEventListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reader search for DeviceSettingActivity: lists the readers of the chosen type (USB list, or a BLE
 * scan whose result comes through ReaderDeviceSearchEventListener) and returns the picked one as
 * serial_name, serial_number and setting_serial_number.
 */
public class ReaderSelectActivity extends BaseActivity {

    private ListView dataListView;
    private ReaderDataAdapter dataListAdapter;
    /**
     * Backing list shared with the adapter. Rows are changed in place and the list is cleared on
     * each new result, so the adapter is notified after every change.
     */
    private final List<JSONObject> readerList = new ArrayList<JSONObject>();
    /**
     * Kept so that it can be released before a new search and when the screen is destroyed.
     */
    private DeviceManager deviceManager = null;

    private String readerType = "";
    private String readerDetailType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reader_select_activity);

        // A missing extra gives null. The comparisons call equals on the constant codes, so null
        // simply matches no type and leads to the error dialog.
        readerType = getIntent().getStringExtra("reader_type");
        readerDetailType = getIntent().getStringExtra("reader_detail_type");

        dataListView = findViewById(R.id.dataListView);
        dataListAdapter = new ReaderDataAdapter(this, readerList);
        dataListView.setAdapter(dataListAdapter);

        dataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Sets the tapped row to true and every other row to false, so confirm finds at
                // most one reader.
                for (int i = 0; i < readerList.size(); i++) {
                    try {
                        // JSONObject.put declares JSONException, which is ignored here.
                        readerList.get(i).put("select_yn", i == position);
                    } catch (Exception e) {

                    }
                }
                dataListAdapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, 0);
            }
        });

        findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchReader();
            }
        });

        findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // optBoolean treats a missing select_yn as false, so a fresh list with no tap
                // reaches the error dialog.
                for (JSONObject reader : readerList) {
                    if (reader.optBoolean("select_yn")) {
                        Intent intent = new Intent();
                        intent.putExtra("serial_name", reader.optString("device_name"));
                        intent.putExtra("serial_number", reader.optString("serial_number"));
                        // The same serial is returned under two keys.
                        intent.putExtra("setting_serial_number", reader.optString("serial_number"));
                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(0, 0);
                        return;
                    }
                }
                // Reached when no row is marked, which includes an empty list.
                new CommonDialog(ReaderSelectActivity.this, "리더기를 선택해주세요.", "error", "확인", null).show();
            }
        });

        // Searches once when the screen opens; the search button repeats the search.
        searchReader();
    }

    /**
     * Builds the manager of the chosen reader type and asks it for its readers. USB managers
     * answer at once; BLE managers answer through the search listener when their scan ends.
     */
    private void searchReader() {
        // Releases the previous manager before a new one is built.
        if (deviceManager != null) {
            deviceManager.release();
            deviceManager = null;
        }

        ReaderDeviceSearchEventListener searchEventListener = new ReaderDeviceSearchEventListener() {
            @Override
            public void OnResult(final JSONArray deviceList) {
                // The callback may arrive off the UI thread, and the adapter's list may only
                // change on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showList(deviceList);
                    }
                });
            }
        };

        // The KOVAN type also needs a matching detail type; any other detail value leaves the
        // manager null.
        if (Constants.ReaderType.KOVAN.getCode().equals(readerType)) {
            if (Constants.ReaderDetailType.MULTI_PAD.getCode().equals(readerDetailType)) {
                deviceManager = new MultiPadReaderManager(this);
            } else if (Constants.ReaderDetailType.NOMAL_READER.getCode().equals(readerDetailType)) {
                deviceManager = new NormalReaderManager(this);
            }
        } else if (Constants.ReaderType.PAX.getCode().equals(readerType)) {
            deviceManager = new PaxReaderManager(this);
        } else if (Constants.ReaderType.C1IT.getCode().equals(readerType)) {
            deviceManager = new C1itReaderManager(this, searchEventListener);
        } else if (Constants.ReaderType.TELRENO.getCode().equals(readerType)) {
            deviceManager = new ZoaReaderManager(this, searchEventListener);
        } else if (Constants.ReaderType.PAX_BLE.getCode().equals(readerType)) {
            deviceManager = new PaxBleReaderManager(this, searchEventListener);
        }

        // An unmatched type shows an error and leaves the current list as it is.
        if (deviceManager == null) {
            new CommonDialog(this, "미구현 리더기입니다.", "error", "확인", null).show();
            return;
        }
        // Shown at once; managers that took the listener can replace this list later through
        // OnResult.
        showList(deviceManager.GetDeviceList());
    }

    private void showList(JSONArray deviceList) {
        // Replacing the rows drops any earlier selection.
        readerList.clear();
        for (int i = 0; i < deviceList.length(); i++) {
            readerList.add(deviceList.optJSONObject(i));
        }
        dataListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Releases the manager when the screen goes away, the same step as before a new search.
        if (deviceManager != null) {
            deviceManager.release();
            deviceManager = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, 0);
    }
}
