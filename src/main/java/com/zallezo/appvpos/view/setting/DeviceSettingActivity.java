/*
 * Lets the user pick and test a hardware setup: a mode of "normal", "kiosk" or "cat", then either
 * a card reader chain (connection type, reader type, detail type, confirmed serial, Bluetooth
 * check interval, sign pad) or a cat terminal at an IP and port, plus a printer and a barcode
 * source. Each choice is a String code picked from a list of {code, name} JSONObjects. The
 * init*Array methods rebuild those lists and reset the dependent choice to a default, so earlier
 * picks cascade into later ones. loadConfig seeds state from preferences, the test buttons call
 * reader managers, CatTerminalManager or an external app, and saveData validates and persists.
 */
package com.zallezo.appvpos.view.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.common.UtilManager;
import com.zallezo.appvpos.device.C1itReaderManager;
import com.zallezo.appvpos.device.CatTerminalManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.device.ZoaReaderManager;
import com.zallezo.appvpos.device.ble.C1itSdkManager;
import com.zallezo.appvpos.device.ble.ZoaSdkManager;
import com.zallezo.appvpos.device.paxreader.BleClientChannel;
import com.zallezo.appvpos.dialog.CommonDialog;
import com.zallezo.appvpos.dialog.RequestProcessDialog;
import com.zallezo.appvpos.dialog.SignDialog;
import com.zallezo.appvpos.listener.CatEventListener;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;
import com.zallezo.appvpos.listener.SignEventListener;
import com.zallezo.appvpos.printerformat.KovanPrintDefine;
import com.zallezo.appvpos.printerformat.KovanPrintUtils;
import com.zallezo.appvpos.service.BluetoothService;
import com.telreno.zoablesdk.Utils.ByteArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds every pending choice in fields until saveData, which is the only place that writes to
 * preferences; the test buttons work on the in-memory values.
 */
public class DeviceSettingActivity extends BaseActivity {

    private ImageView hardwareNormalImageView = null;
    private ImageView hardwareKioskImageView = null;
    private TextView selectedReaderTextView = null;
    private TextView readerConnectTypeTextView = null;
    private TextView readerTypeTextView = null;
    private LinearLayout readerDetailTypeLayout = null;
    private TextView readerDetailTypeTextView = null;
    private LinearLayout readerBleTryTimeLayout = null;
    private TextView readerBleTryTimeTextView = null;
    private TextView signPadTypeTextView = null;
    private TextView printerTypeTextView = null;
    private TextView barcodeTypeTextView = null;
    private ImageView hardwareCatImageView = null;
    private EditText catIPEditText = null;
    private EditText catPortEditText = null;
    private TextView catTypeTextView = null;
    private LinearLayout readerSettingLayout = null;
    private LinearLayout catSettingLayout = null;

    private LinearLayout signPadSettingLayout = null;

    /**
     * Option lists for the pickers. Each entry is a JSONObject with a "code", which the matching
     * String field stores, and a "name", which dialogs and labels show. The connect-type, try-time
     * and cat lists are filled once in loadConfig. The others are cleared and refilled by their
     * init*Array method whenever an earlier choice changes.
     */
    private List<JSONObject> readerConnectTypeArray = new ArrayList<JSONObject>();
    private List<JSONObject> readerTypeArray = new ArrayList<JSONObject>();
    private List<JSONObject> readerDetailTypeArray = new ArrayList<JSONObject>();
    private List<JSONObject> readerBleTryTimeArray = new ArrayList<JSONObject>();

    private List<JSONObject> signPadTypeArray = new ArrayList<JSONObject>();
    private List<JSONObject> printerTypeArray = new ArrayList<JSONObject>();
    private List<JSONObject> barcodeTypeArray = new ArrayList<JSONObject>();
    private List<JSONObject> catTypeArray = new ArrayList<JSONObject>();

    /**
     * Hardware mode: "normal", "kiosk" or "cat". Only "cat" changes behaviour in the handlers and
     * init methods. loadConfig shows the cat layout for any stored value other than "normal" or
     * "kiosk".
     */
    private String hardwareType = "normal";
    
    /**
     * Reader identity as returned by ReaderSelectActivity. An empty readerSerialNumber means no
     * reader has been confirmed, which blocks saving and blocks the in-reader print and multipad
     * sign tests. A change of connection, reader or detail type to a different code clears all
     * three.
     */
    private String readerSerialName = "";
    private String readerSerialNumber = "";
    /**
     * Shown in the "(SN : ...)" label, while the name and number are the pair passed to
     * DeviceManager.ConnectDevice.
     */
    private String readerSettingSerialNumber = "";

    private String readerConnectType = "";      // 리더기 연결방식
    private String readerType = "";             // 리더기 구분
    private String readerDetailType = "";       // 리더기 상세구분
    private String readerBleTryTime = "";       // 리더기 블루투스 체크간격
    private String signPadType = "";
    private String printerType = "";
    private String barcodeType = "";

    /**
     * Cat terminal address as last verified or loaded from preferences. saveData writes these, not
     * the edit texts, and only a successful info check updates them.
     */
    private String catType = "";
    private String catIp = "";
    private String catPort = "";

    /**
     * Store details reported by the cat terminal's info check. mTid stays null until a check
     * succeeds in this activity instance, and saveData writes the seven values to "StoreInfo" only
     * when it is non-null.
     */
    private String mTid;
    private String mBusinessNum;
    private String mStoreContact;
    private String mStoreName;
    private String mStoreAddress;
    private String mOwnerName;
    private String mStoreCenterContact;

    /**
     * True once the cat terminal has answered the info check, or at load time when IP, port and
     * type were all saved. The cat confirm button sets it false before each check, so a failed or
     * still pending check blocks printer and barcode picks and blocks saving in cat mode.
     */
    private boolean connectedCat = false;

    /**
     * Progress dialog for an in-reader receipt print. It is shown after a successful connect, and
     * either reader callback dismisses and nulls it.
     */
    private RequestProcessDialog requestProcessDialog = null;

    /**
     * Reader manager for the latest in-reader print test. It is replaced on every test and
     * released in onDestroy.
     */
    private DeviceManager deviceManager = null;

    /**
     * Assigned in onCreate rather than at declaration, which still registers it before the
     * activity starts, as registerForActivityResult requires.
     */
    private ActivityResultLauncher<Intent> readerConfirmLauncher;

    /**
     * Receives the result of the external print activity started by the thermal-printer test. A
     * result code of 1 means success. Otherwise a failure toast carries rtn_ServerMsg1 from the
     * rtn_Response JSON when rtn_byActive echoes "OutSideFIXBillPrinter". Nothing appears when the
     * data carries another rtn_byActive, and a plain failure toast appears when no data came back.
     */
    private ActivityResultLauncher<Intent> printLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    int resultCode = result.getResultCode();

                    if(resultCode == 1){
                        Toast.makeText(DeviceSettingActivity.this, "영수증출력 성공", Toast.LENGTH_SHORT).show();
                    }else{
                        Intent resultIntent = result.getData();

                        if (resultIntent != null) {
                            String active = resultIntent.getStringExtra("rtn_byActive");
                            if ("OutSideFIXBillPrinter".equals(active)) {
                                String rtnResult = resultIntent.getStringExtra("rtn_Response"); //프린트 호출 결과값
                                String resultMsg = "";
                                // A missing or non-JSON rtn_Response throws here and is swallowed,
                                // leaving resultMsg empty, so the toast shows only the failure
                                // text.
                                try {
                                    resultMsg = new JSONObject(rtnResult).optString("rtn_ServerMsg1");
                                } catch (Exception e) {

                                }
                                Toast.makeText(DeviceSettingActivity.this, "영수증출력 실패."+resultMsg, Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(DeviceSettingActivity.this, "영수증출력 실패", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

    /**
     * Receives the external sign activity's result. Result code 1 counts as success and shows
     * nothing. Any other code shows an error dialog. Its text is rtn_ServerMsg1 when rtn_byActive
     * is "DeviceCtrSign", or a generic sign-error message otherwise, including when no data came
     * back.
     */
    private ActivityResultLauncher<Intent> signPadLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    int resultCode = result.getResultCode();

                    if(resultCode != 1) {
                        Intent resultIntent = result.getData();

                        if (resultIntent != null) {
                            String active = resultIntent.getStringExtra("rtn_byActive");
                            // Normalised to "" so that the equals call below cannot throw when the
                            // extra is absent.
                            if (active == null) {
                                active = "";
                            }

                            if (active.equals("DeviceCtrSign")) {
                                String rtnResult = resultIntent.getStringExtra("rtn_Response");
                                String resultMsg = "";
                                // Parsing failures are swallowed here, so the error dialog may
                                // show an empty message.
                                try {
                                    resultMsg = new JSONObject(rtnResult).optString("rtn_ServerMsg1");
                                } catch (Exception e) {

                                }
                                new CommonDialog(DeviceSettingActivity.this, resultMsg, "error", "확인", null).show();
                            } else {
                                new CommonDialog(DeviceSettingActivity.this, "서명오류", "error", "확인", null).show();
                            }
                        } else {
                            new CommonDialog(DeviceSettingActivity.this, "서명오류", "error", "확인", null).show();
                        }
                    }
                }
            });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_setting_activity);

        hardwareNormalImageView = findViewById(R.id.hardwareNormalImageView);
        hardwareKioskImageView = findViewById(R.id.hardwareKioskImageView);
        selectedReaderTextView = findViewById(R.id.selectedReaderTextView);
        readerConnectTypeTextView = findViewById(R.id.readerConnectTypeTextView);
        readerTypeTextView = findViewById(R.id.readerTypeTextView);
        readerDetailTypeLayout = findViewById(R.id.readerDetailTypeLayout);
        readerDetailTypeTextView = findViewById(R.id.readerDetailTypeTextView);
        readerBleTryTimeLayout =findViewById(R.id.readerBleTryTimeLayout);
        readerBleTryTimeTextView = findViewById(R.id.readerBleTryTimeTextView);
        signPadTypeTextView = findViewById(R.id.signPadTypeTextView);
        printerTypeTextView = findViewById(R.id.printerTypeTextView);
        barcodeTypeTextView = findViewById(R.id.barcodeTypeTextView);
        hardwareCatImageView = findViewById(R.id.hardwareCatImageView);
        catIPEditText = findViewById(R.id.catIPEditText);
        catPortEditText = findViewById(R.id.catPortEditText);
        catTypeTextView = findViewById(R.id.catTypeTextView);
        readerSettingLayout = findViewById(R.id.readerSettingLayout);
        catSettingLayout = findViewById(R.id.catSettingLayout);

        signPadSettingLayout = findViewById(R.id.signPadSettingLayout);

        // Back button, mirroring onBackPressed. It checks the serial number saved in preferences,
        // not the in-memory one. A reader confirmed but not yet saved therefore still sends the
        // user to SettingMainActivity, reusing an existing instance through CLEAR_TOP and
        // SINGLE_TOP.
        findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SharedPrefManager.getInstance(DeviceSettingActivity.this).GetString("ConfigInfo", "reader_serial_number", "").length() == 0) {
                    Intent intent = new Intent(DeviceSettingActivity.this, SettingMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }

                finish();
                overridePendingTransition(0, 0);
            }
        });

        // Each hardware radio sets hardwareType, flips the three radio images and swaps the reader
        // and cat sections. Reader fields and the sign pad list are left untouched. Only the
        // printer and barcode lists are rebuilt, because their options depend on whether the mode
        // is cat.
        findViewById(R.id.hardwareNormalLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hardwareType = "normal";
                hardwareNormalImageView.setBackgroundResource(R.drawable.radio_on);
                hardwareKioskImageView.setBackgroundResource(R.drawable.radio_off);
                hardwareCatImageView.setBackgroundResource(R.drawable.radio_off);
                readerSettingLayout.setVisibility(View.VISIBLE);
                catSettingLayout.setVisibility(View.GONE);

                signPadSettingLayout.setVisibility(View.VISIBLE);

                initPrinterTypeArray();
                initBarcodeTypeArray();
            }
        });

        findViewById(R.id.hardwareKioskLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hardwareType = "kiosk";
                hardwareNormalImageView.setBackgroundResource(R.drawable.radio_off);
                hardwareKioskImageView.setBackgroundResource(R.drawable.radio_on);
                hardwareCatImageView.setBackgroundResource(R.drawable.radio_off);
                readerSettingLayout.setVisibility(View.VISIBLE);
                catSettingLayout.setVisibility(View.GONE);

                signPadSettingLayout.setVisibility(View.VISIBLE);

                initPrinterTypeArray();
                initBarcodeTypeArray();
            }
        });

        // Cat mode hides the reader and sign pad sections. Rebuilding the lists afterwards
        // preselects terminal code "3" for both printer and barcode.
        findViewById(R.id.hardwareCatLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hardwareType = "cat";
                hardwareNormalImageView.setBackgroundResource(R.drawable.radio_off);
                hardwareKioskImageView.setBackgroundResource(R.drawable.radio_off);
                hardwareCatImageView.setBackgroundResource(R.drawable.radio_on);
                readerSettingLayout.setVisibility(View.GONE);
                catSettingLayout.setVisibility(View.VISIBLE);

                signPadSettingLayout.setVisibility(View.GONE);

                initPrinterTypeArray();
                initBarcodeTypeArray();
            }
        });

        findViewById(R.id.readerConnectTypeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Builds the dialog items from the list and finds the index of the current code.
                // selectNum stays -1 when nothing matches, so no item is shown checked. Every
                // picker below uses the same pattern.
                String[] items = new String[readerConnectTypeArray.size()];
                int selectNum = -1;
                for (int i = 0; i < readerConnectTypeArray.size(); i++) {
                    JSONObject info = readerConnectTypeArray.get(i);
                    items[i] = info.optString("name");
                    if (readerConnectType.equals(info.optString("code"))) {
                        selectNum = i;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSettingActivity.this);
                builder.setTitle("리더기 - 연결방식 선택")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(items, selectNum, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                JSONObject info = readerConnectTypeArray.get(which);

                                // A change to a different code invalidates the confirmed reader,
                                // so serial data and its label are cleared. The first pick, made
                                // while the field is still empty, clears nothing.
                                if (readerConnectType.length() > 0) {
                                    if (!readerConnectType.equals(info.optString("code"))) {
                                        readerSerialName = "";
                                        readerSerialNumber = "";
                                        readerSettingSerialNumber = "";
                                        selectedReaderTextView.setText("");
                                    }
                                }

                                readerConnectType = info.optString("code");
                                readerConnectTypeTextView.setText(getArraySelectedName(readerConnectTypeArray, readerConnectType, "연결방식"));

                                // Always rebuilds the reader-type list, even when the same code
                                // was picked again. That clears readerType and readerDetailType
                                // but keeps the serial data.
                                initReaderTypeArray();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        findViewById(R.id.readerTypeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reader types depend on the connection type, and without one the reader-type list
                // is empty.
                if (readerConnectType.length() == 0) {
                    new CommonDialog(DeviceSettingActivity.this, "리더기 - 연결방식을 먼저 선택해주세요.", "error", "확인", null).show();
                    return;
                }

                String[] items = new String[readerTypeArray.size()];
                int selectNum = -1;
                for (int i = 0; i < readerTypeArray.size(); i++) {
                    JSONObject info = readerTypeArray.get(i);
                    items[i] = info.optString("name");
                    if (readerType.equals(info.optString("code"))) {
                        selectNum = i;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSettingActivity.this);
                builder.setTitle("리더기 - 구분 선택")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(items, selectNum, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                JSONObject info = readerTypeArray.get(which);

                                // Same clearing rule as for connection type: only a change from a
                                // non-empty code to a different one drops the confirmed reader.
                                if (readerType.length() > 0) {
                                    if (!readerType.equals(info.optString("code"))) {
                                        readerSerialName = "";
                                        readerSerialNumber = "";
                                        readerSettingSerialNumber = "";
                                        selectedReaderTextView.setText("");
                                    }
                                }

                                readerType = info.optString("code");
                                readerTypeTextView.setText(getArraySelectedName(readerTypeArray, readerType, "구분"));

                                // The detail list is rebuilt first so that readerDetailType is
                                // reset before the sign pad and barcode lists read it.
                                initReaderDetailTypeArray();
                                // For KOVAN the sign pad and barcode lists are not rebuilt here,
                                // because their options depend on the detail type. The detail
                                // picker rebuilds both once a detail is chosen.
                                if(!readerType.equals(Constants.ReaderType.KOVAN.getCode())) {
                                    initSignPadTypeArray();
                                    initBarcodeTypeArray();
                                }
                                // The printer list depends on reader type for every type, so it is
                                // rebuilt unconditionally, and the previous printer choice is
                                // replaced by the new default.
                                initPrinterTypeArray();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Only visible for KOVAN, where initReaderDetailTypeArray fills two entries.
        readerDetailTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String[] items = new String[readerDetailTypeArray.size()];
                int selectNum = -1;
                for (int i = 0; i < readerDetailTypeArray.size(); i++) {
                    JSONObject info = readerDetailTypeArray.get(i);
                    items[i] = info.optString("name");
                    if (readerDetailType.equals(info.optString("code"))) {
                        selectNum = i;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSettingActivity.this);
                builder.setTitle("리더기 - 상세구분 선택")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(items, selectNum, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                JSONObject info = readerDetailTypeArray.get(which);

                                // Same clearing rule as the other reader pickers: a different code
                                // drops the confirmed serial.
                                if (readerDetailType.length() > 0) {
                                    if (!readerDetailType.equals(info.optString("code"))) {
                                        readerSerialName = "";
                                        readerSerialNumber = "";
                                        readerSettingSerialNumber = "";
                                        selectedReaderTextView.setText("");
                                    }
                                }

                                readerDetailType = info.optString("code");
                                readerDetailTypeTextView.setText(getArraySelectedName(readerDetailTypeArray, readerDetailType, "상세구분"));

                                // The sign pad and barcode lists depend on the KOVAN plus
                                // MULTI_PAD combination, so both are rebuilt and reset to their
                                // defaults. The printer list is not touched.
                                initSignPadTypeArray();
                                initBarcodeTypeArray();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Only visible for a Bluetooth connection. Picking an interval does not touch the
        // confirmed reader or any other list.
        readerBleTryTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String[] items = new String[readerBleTryTimeArray.size()];
                int selectNum = -1;
                for (int i = 0; i < readerBleTryTimeArray.size(); i++) {
                    JSONObject info = readerBleTryTimeArray.get(i);
                    items[i] = info.optString("name");
                    if (readerBleTryTime.equals(info.optString("code"))) {
                        selectNum = i;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSettingActivity.this);
                builder.setTitle("리더기 - 연결체크 시간 선택")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(items, selectNum, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                JSONObject info = readerBleTryTimeArray.get(which);

                                readerBleTryTime = info.optString("code");
                                // Uses "60초" as the label when the code is not in the list.
                                readerBleTryTimeTextView.setText(getArraySelectedName(readerBleTryTimeArray, readerBleTryTime, "60초"));
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Opens ReaderSelectActivity with the reader and detail types. The chosen serial comes
        // back through readerConfirmLauncher.
        findViewById(R.id.readerConfirmButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (readerType.length() == 0) {
                    new CommonDialog(DeviceSettingActivity.this, "리더기 - 구분을 먼저 선택해주세요.", "error", "확인", null).show();
                    return;
                }

                // KOVAN additionally needs a detail type before a reader can be selected, since
                // the detail type is passed along.
                if (readerType.equals(Constants.ReaderType.KOVAN.getCode())) {
                    if (readerDetailType.length() == 0) {
                        new CommonDialog(DeviceSettingActivity.this, "리더기 - 상세구분을 먼저 선택해주세요.", "error", "확인", null).show();
                        return;
                    }
                }

                Intent intent = new Intent(DeviceSettingActivity.this, ReaderSelectActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("reader_type", readerType);
                intent.putExtra("reader_detail_type", readerDetailType);
                readerConfirmLauncher.launch(intent);
            }
        });

        // Picking a terminal model rebuilds the printer and barcode lists, but does not clear
        // connectedCat.
        findViewById(R.id.catTypeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String[] items = new String[catTypeArray.size()];
                int selectNum = -1;
                for (int i = 0; i < catTypeArray.size(); i++) {
                    JSONObject info = catTypeArray.get(i);
                    items[i] = info.optString("name");
                    // The cat codes were stored as ints, but optString turns 7401 into "7401", so
                    // the String comparison still matches.
                    if (catType.equals(info.optString("code"))) {
                        selectNum = i;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSettingActivity.this);
                builder.setTitle("단말기 종류 선택")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(items, selectNum, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                JSONObject info = catTypeArray.get(which);

                                // catType holds the String form of the code, for example "7403"
                                // for the second entry.
                                catType = info.optString("code");
                                catTypeTextView.setText(getArraySelectedName(catTypeArray, catType, "단말기 선택"));

                                initPrinterTypeArray();
                                initBarcodeTypeArray();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Runs on both gaining and losing focus. Whenever the field is empty, it is filled from
        // UtilManager.returnToIp4Adress().
        catIPEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(catIPEditText.getText().length() ==0) {
                    catIPEditText.setText(UtilManager.returnToIp4Adress());
                }
            }
        });

        // Verifies the cat terminal by requesting its info. The outcome arrives through the
        // listener callbacks, not as a return value.
        findViewById(R.id.catConfirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogManager.LogStartLineWrite(DeviceSettingActivity.this);
                AppLogManager.LogWrite(DeviceSettingActivity.this, "DeviceSettingActivity", "장치 설정 - 단말기 연결 확인 누름");

                // Cleared first, so a failed or unanswered check leaves the terminal unverified
                // until OnInfoResult sets it again.
                connectedCat = false;

                if (catType.length() == 0) {
                    new CommonDialog(DeviceSettingActivity.this, "단말기 종류 선택을 먼저 해주세요.", "error", "확인", null).show();
                    return;
                }

                // Both fields must be non-empty before a check is attempted.
                if (catIPEditText.getText().toString().isEmpty() || catPortEditText.getText().toString().isEmpty()) {
                    new CommonDialog(DeviceSettingActivity.this, "IP, PORT를 입력해주세요.", "error", "확인", null).show();
                } else {
                    String ip = catIPEditText.getText().toString();
                    // The port text must parse as an int. A non-numeric value throws
                    // NumberFormatException before any request is made.
                    int port = Integer.parseInt(catPortEditText.getText().toString());

                    CatTerminalManager catTerminalManager = new CatTerminalManager(DeviceSettingActivity.this, ip, port);
                    catTerminalManager.setCatRequestEventListener(new CatEventListener() {
                        @Override
                        public void OnError(String errorCode, String errorMsg) {
                            AppLogManager.LogWrite(DeviceSettingActivity.this, "DeviceSettingActivity", "단말기 확인 실패");
                            new CommonDialog(DeviceSettingActivity.this, "기기확인에 실패하였습니다", "error", "확인", null).show();
                        }

                        @Override
                        public void OnInfoResult(String ip, String tid, String businessNum, String storeContact, String storeName, String storeAddress, String ownerName, String storeCenterContact) {
                            // IP and port are copied from the edit texts as they read when the
                            // answer arrives. catIp and catPort change only here, so saving writes
                            // the last verified address.
                            catIp = catIPEditText.getText().toString();
                            catPort = catPortEditText.getText().toString();
                            connectedCat = true;
                            AppLogManager.LogWrite(DeviceSettingActivity.this, "DeviceSettingActivity", "단말기 IP = ["+catIp+"]");
                            AppLogManager.LogWrite(DeviceSettingActivity.this, "DeviceSettingActivity", "단말기 Port = ["+catPort+"]");
                            AppLogManager.LogWrite(DeviceSettingActivity.this, "DeviceSettingActivity", "단말기 확인 성공");

                            // Held until saveData, which writes them to the store preferences only
                            // in cat mode.
                            mTid = tid;
                            mBusinessNum = businessNum;
                            mStoreContact = storeContact;
                            mStoreName = storeName;
                            mStoreAddress = storeAddress;
                            mOwnerName = ownerName;
                            mStoreCenterContact = storeCenterContact;

                            new CommonDialog(DeviceSettingActivity.this, "기기확인에 성공하였습니다", "", "확인", null).show();
                        }

                        @Override
                        public void OnPrintResult(String errNum) {
                        }

                        @Override
                        public void OnApprovalResult(JSONObject responseData, String resultMsg, String resultCardInfo1, String resultCardInfo2, String resultCardInfo3, String resultCardInfo4, String resultFranchisee, String resultTransactionUnique, String resultMessage1, String resultMessage2, String resultMessage3, String resultPayAmt, String resultServiceAmt, String resultNotTaxAmt, String resultMemberNum, String resultSalesCode, String resultAuthDate, String resultAuthNum, String resultReceiptNum, String resultForeignCard, String resultCashReceiptIssuanceUnique) {
                        }

                        @Override
                        public void OnProgressChanged(String resultMsg) {

                        }
                    });
                    // Sends the info request. OnError or OnInfoResult then reports the outcome
                    // with a dialog.
                    catTerminalManager.getInfoCat();
                }
            }
        });

        // Sign pad picker. The list depends on reader and detail type, so both must be chosen
        // first, the detail type only for KOVAN.
        findViewById(R.id.signPadTypeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (readerType.length() == 0) {
                    new CommonDialog(DeviceSettingActivity.this, "리더기 - 구분을 먼저 선택해주세요.", "error", "확인", null).show();
                    return;
                }

                if (readerType.equals(Constants.ReaderType.KOVAN.getCode())) {
                    if (readerDetailType.length() == 0) {
                        new CommonDialog(DeviceSettingActivity.this, "리더기 - 상세구분을 먼저 선택해주세요.", "error", "확인", null).show();
                        return;
                    }
                }

                String[] items = new String[signPadTypeArray.size()];
                int selectNum = -1;
                for (int i = 0; i < signPadTypeArray.size(); i++) {
                    JSONObject info = signPadTypeArray.get(i);
                    items[i] = info.optString("name");
                    if (signPadType.equals(info.optString("code"))) {
                        selectNum = i;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSettingActivity.this);
                builder.setTitle("서명패드 - 연결방식 선택")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(items, selectNum, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                JSONObject info = signPadTypeArray.get(which);

                                signPadType = info.optString("code");
                                signPadTypeTextView.setText(getArraySelectedName(signPadTypeArray, signPadType, "연결방식"));
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Runs a sign test for the chosen pad type.
        findViewById(R.id.signPadConfirmButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (signPadType.length() == 0) {
                    new CommonDialog(DeviceSettingActivity.this, "서명패드 - 연결방식을 먼저 선택해주세요.", "error", "확인", null).show();
                    return;
                }


                // MULTPAD needs a confirmed reader. NOSIGN has nothing to test, so it stops with a
                // message.
                if (signPadType.equals(Constants.SignPadType.MULTPAD.getCode())) {
                    // 연결확인이 안되었으면 에러
                    if (readerSerialNumber.length() == 0) {
                        new CommonDialog(DeviceSettingActivity.this, "리더기 - 연결확인을 해주세요.", "error", "확인", null).show();
                        return;
                    }
                }else if(signPadType.equals(Constants.SignPadType.NOSIGN.getCode())){
                    new CommonDialog(DeviceSettingActivity.this, "서명패드 연결방식이 무서명으로 설정되어 있습니다.", "error", "확인", null).show();
                    return;
                }

                // DISPLAY and MULTPAD both use the in-app SignDialog with a fixed amount text of
                // "50,000". The listener discards the drawn signature.
                if(signPadType.equals(Constants.SignPadType.DISPLAY.getCode()) || signPadType.equals(Constants.SignPadType.MULTPAD.getCode())) {
                    String padType = "";
                    // padType is "reader" only when the code is "2", and stays empty otherwise.
                    if (signPadType.equals("2")) {
                        padType = "reader";
                    }

                    com.zallezo.appvpos.listener.SignEventListener signEventListener = new com.zallezo.appvpos.listener.SignEventListener() {
                        @Override
                        public void OnResult(boolean success, byte[] image, int signSize) {
                            // ignored
                        }
                    };

                    new SignDialog(DeviceSettingActivity.this, padType, true, "50,000", signEventListener).show();

                }else if(signPadType.equals(Constants.SignPadType.SIGNPAD.getCode())){

                    // SIGNPAD hands off to an external app through a custom URI. The request JSON
                    // holds two display lines, and the outcome returns to signPadLauncher.
                    try {
                        Uri intentUri = Uri.parse("devicecontrol_app://devicesignactivity");
                        Intent intent = new Intent(Intent.ACTION_VIEW, intentUri);
                        intent.putExtra("byActive", "DeviceCtrSign");
                        JSONObject requestObject = new JSONObject();
                        requestObject.put("byCommMsg1", "금액 : 50,000원");
                        requestObject.put("byCommMsg2", "서명하세요");
                        intent.putExtra("byRequest",requestObject.toString());
                        // If no activity handles the URI, or building the request fails, the catch
                        // asks the user to check that the device app is installed.
                        signPadLauncher.launch(intent);
                    }catch(Exception e){
                        new CommonDialog(DeviceSettingActivity.this, "디바이스APP이 설치되었는지 확인해주세요.", "error", "확인", null).show();
                    }
                }
            }
        });

        // The listener sits on the printer text view itself rather than on a surrounding layout.
        // In cat mode the terminal must be verified first; in other modes a reader type is
        // required.
        findViewById(R.id.printerTypeTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(hardwareType.equals("cat")){
                    if(connectedCat == false){
                        new CommonDialog(DeviceSettingActivity.this, "단말기 연결 확인을 먼저 해주세요.", "error", "확인", null).show();
                        return;
                    }
                }else{
                    if (readerType.length() == 0) {
                        new CommonDialog(DeviceSettingActivity.this, "리더기 - 구분을 먼저 선택해주세요.", "error", "확인", null).show();
                        return;
                    }
                }


                String[] items = new String[printerTypeArray.size()];
                int selectNum = -1;
                for (int i = 0; i < printerTypeArray.size(); i++) {
                    JSONObject info = printerTypeArray.get(i);
                    items[i] = info.optString("name");
                    if (printerType.equals(info.optString("code"))) {
                        selectNum = i;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSettingActivity.this);
                builder.setTitle("프린터 - 대상 선택")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(items, selectNum, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                JSONObject info = printerTypeArray.get(which);

                                printerType = info.optString("code");
                                printerTypeTextView.setText(getArraySelectedName(printerTypeArray, printerType, "대상"));
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Printer test. It needs a chosen printer, a verified terminal in cat mode, and a
        // confirmed reader when the in-reader printer is chosen, then hands off to printerConfirm.
        findViewById(R.id.printerConfirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (printerType.length() == 0) {
                    new CommonDialog(DeviceSettingActivity.this, "프린터 - 대상을 먼저 선택해주세요.", "error", "확인", null).show();
                    return;
                }

                if(hardwareType.equals("cat")){
                    if(connectedCat == false){
                        new CommonDialog(DeviceSettingActivity.this, "단말기 연결확인을 먼저 해주세요.", "error", "확인", null).show();
                        return;
                    }
                }else{
                    if (printerType.equals(Constants.PrinterType.INNER_READER.getCode())) {
                        // 연결확인이 안되었으면 에러
                        if (readerSerialNumber.length() == 0) {
                            new CommonDialog(DeviceSettingActivity.this, "리더기 - 연결확인을 해주세요.", "error", "확인", null).show();
                            return;
                        }
                    }
                }

                printerConfirm();
            }
        });

        // Barcode picker, gated like the printer picker. It also needs the KOVAN detail type,
        // because the KOVAN plus MULTI_PAD combination adds the in-reader scanner.
        findViewById(R.id.barcodeTypeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(hardwareType.equals("cat")){
                    if(connectedCat == false){
                        new CommonDialog(DeviceSettingActivity.this, "단말기 연결 확인을 먼저 해주세요.", "error", "확인", null).show();
                        return;
                    }
                }else{
                    if (readerType.length() == 0) {
                        new CommonDialog(DeviceSettingActivity.this, "리더기 - 구분을 먼저 선택해주세요.", "error", "확인", null).show();
                        return;
                    }

                    if (readerType.equals(Constants.ReaderType.KOVAN.getCode())) {
                        if (readerDetailType.length() == 0) {
                            new CommonDialog(DeviceSettingActivity.this, "리더기 - 상세구분을 먼저 선택해주세요.", "error", "확인", null).show();
                            return;
                        }
                    }
                }


                String[] items = new String[barcodeTypeArray.size()];
                int selectNum = -1;
                for (int i = 0; i < barcodeTypeArray.size(); i++) {
                    JSONObject info = barcodeTypeArray.get(i);
                    items[i] = info.optString("name");
                    if (barcodeType.equals(info.optString("code"))) {
                        selectNum = i;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSettingActivity.this);
                builder.setTitle("QR/바코드 - 대상 선택")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(items, selectNum, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                JSONObject info = barcodeTypeArray.get(which);

                                barcodeType = info.optString("code");
                                barcodeTypeTextView.setText(getArraySelectedName(barcodeTypeArray, barcodeType, "연결방식"));
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });


        // Save button. saveData validates first and writes nothing if any check fails.
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveData();
            }
        });

        // ReaderSelectActivity result. Only RESULT_OK with a non-empty serial_number replaces the
        // three serial fields and the label, so cancelling keeps the previous reader.
        readerConfirmLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {

                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        String serialName = data.getStringExtra("serial_name");
                        String serialNumber = data.getStringExtra("serial_number");
                        String resultSettingSerialNumber = data.getStringExtra("setting_serial_number");

                        if (serialNumber != null && serialNumber.length() > 0) {
                            readerSerialName = serialName;
                            readerSerialNumber = serialNumber;
                            readerSettingSerialNumber = resultSettingSerialNumber;
                            selectedReaderTextView.setText("(SN : "+readerSettingSerialNumber+")");
                        }
                    }
                }
            }
        });

        // Runs last, so every view and listener above exists before lists and labels are filled.
        loadConfig();
    }

    /**
     * Seeds lists and selections from preferences. Call order matters because each init*Array
     * resets its own selection. readerType is read only after initReaderTypeArray,
     * readerDetailType only after initReaderDetailTypeArray, and the sign pad, printer and barcode
     * codes only after their init calls, so saved values override the defaults. The fixed lists
     * are appended without clearing, and this method is only called from onCreate.
     */
    private void loadConfig() {

        try {
            JSONObject usbObj = new JSONObject();
            usbObj.put("code", "usb");
            usbObj.put("name", "USB");
            readerConnectTypeArray.add(usbObj);

            JSONObject blueObj = new JSONObject();
            blueObj.put("code", "bluetooth");
            blueObj.put("name", "블루투스");
            readerConnectTypeArray.add(blueObj);
        } catch (Exception e) {

        }


        // Bluetooth check intervals in seconds, with codes "10", "30" and "60".
        try {
            JSONObject time10 = new JSONObject();
            time10.put("code", "10");
            time10.put("name", "10초");
            readerBleTryTimeArray.add(time10);

            JSONObject time30 = new JSONObject();
            time30.put("code", "30");
            time30.put("name", "30초");
            readerBleTryTimeArray.add(time30);

            JSONObject time60 = new JSONObject();
            time60.put("code", "60");
            time60.put("name", "60초");
            readerBleTryTimeArray.add(time60);
        } catch (Exception e) {

        }


        // Cat model codes are put as ints, and optString later reads them back as "7401" and
        // "7403".
        try {
            JSONObject cat1 = new JSONObject();
            cat1.put("code", 7401);
            cat1.put("name", "LC-7401S");
            catTypeArray.add(cat1);

            JSONObject cat2 = new JSONObject();
            cat2.put("code", 7403);
            cat2.put("name", "LC-7403S");
            catTypeArray.add(cat2);
        } catch (Exception e) {

        }


        // Without a saved mode, the screen starts in "normal".
        hardwareType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "hard_ware_type", "normal");

        readerSerialName = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_name", "");
        readerSerialNumber = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_number", "");
        readerSettingSerialNumber = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_setting_serial_number", "");

        readerConnectType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_connect_type", "");
        
        catIp = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "cat_ip", "");
        catPort = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "cat_port", "");
        catType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "cat_type", "");

        // Restores the same radio and section state that the hardware click handlers set. Any mode
        // other than "normal" or "kiosk" lands in the cat branch.
        if (hardwareType.equals("normal")) {
            hardwareNormalImageView.setBackgroundResource(R.drawable.radio_on);
            hardwareKioskImageView.setBackgroundResource(R.drawable.radio_off);
            hardwareCatImageView.setBackgroundResource(R.drawable.radio_off);
            readerSettingLayout.setVisibility(View.VISIBLE);
            catSettingLayout.setVisibility(View.GONE);

            signPadSettingLayout.setVisibility(View.VISIBLE);

        } else if (hardwareType.equals("kiosk")) {
            hardwareNormalImageView.setBackgroundResource(R.drawable.radio_off);
            hardwareKioskImageView.setBackgroundResource(R.drawable.radio_on);
            hardwareCatImageView.setBackgroundResource(R.drawable.radio_off);
            readerSettingLayout.setVisibility(View.VISIBLE);
            catSettingLayout.setVisibility(View.GONE);

            signPadSettingLayout.setVisibility(View.VISIBLE);

        } else {
            hardwareNormalImageView.setBackgroundResource(R.drawable.radio_off);
            hardwareKioskImageView.setBackgroundResource(R.drawable.radio_off);
            hardwareCatImageView.setBackgroundResource(R.drawable.radio_on);
            readerSettingLayout.setVisibility(View.GONE);
            catSettingLayout.setVisibility(View.VISIBLE);

            signPadSettingLayout.setVisibility(View.GONE);
        }

        // The label shows the setting serial number when one is saved, and is cleared otherwise.
        if(readerSettingSerialNumber.length() > 0){
            selectedReaderTextView.setText("(SN : "+ readerSettingSerialNumber +")");
        }else{
            selectedReaderTextView.setText("");
        }


        // Label for the saved connection type, then its reader list. This reset clears readerType,
        // which is why the saved reader type is loaded afterwards.
        readerConnectTypeTextView.setText(getArraySelectedName(readerConnectTypeArray, readerConnectType, "연결방식"));
        initReaderTypeArray();

        catTypeTextView.setText(getArraySelectedName(catTypeArray, catType, "단말기 선택"));
        catIPEditText.setText(catIp);
        catPortEditText.setText(catPort);
        // A complete saved cat address counts as verified, so a previously saved cat setup can be
        // saved again without a new check.
        if (catIp.isEmpty() || catPort.isEmpty() || catType.isEmpty()) {
            connectedCat = false;
        } else {
            connectedCat = true;
        }

        // Loaded after initReaderTypeArray so the reset there does not wipe it. The label resolves
        // against the list just built, which is empty when no connection type was saved.
        readerType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_type", "");
        readerTypeTextView.setText(getArraySelectedName(readerTypeArray, readerType, "구분"));
        initReaderDetailTypeArray();
        // Read after initReaderDetailTypeArray for the same reason.
        readerDetailType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_detail_type", "");
        readerDetailTypeTextView.setText(getArraySelectedName(readerDetailTypeArray, readerDetailType, "상세구분"));
        // These three rebuilds set defaults from the reader choice, and the saved codes loaded
        // below replace them.
        initSignPadTypeArray();
        initPrinterTypeArray();
        initBarcodeTypeArray();

        // Defaults to "60" when nothing is saved, which matches the last interval entry.
        readerBleTryTime = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_bluetooth_try_time", "60");
        readerBleTryTimeTextView.setText(getArraySelectedName(readerBleTryTimeArray, readerBleTryTime, "60초"));

        // A saved code that is not in the rebuilt list keeps the field value but shows the default
        // label.
        signPadType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "sign_pad_type", "");
        signPadTypeTextView.setText(getArraySelectedName(signPadTypeArray, signPadType, "연결방식"));
        printerType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "printer_type", "");
        printerTypeTextView.setText(getArraySelectedName(printerTypeArray, printerType, "대상"));
        barcodeType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "barcode_type", "");
        barcodeTypeTextView.setText(getArraySelectedName(barcodeTypeArray, barcodeType, "연결방식"));

        // 장치설정 들어오면 연결해지
        if(readerType.equals(Constants.ReaderType.C1IT.getCode())){
            // Uses the saved reader type just loaded. C1IT and TELRENO disconnect only when their
            // SDK reports a connection, while PAX_BLE disconnects unconditionally.
            if(C1itSdkManager.getInstance(getApplicationContext()).IsReaderConnectedYn){
                C1itSdkManager.getInstance(getApplicationContext()).DisconnectDevice();
            }
        }else if(readerType.equals(Constants.ReaderType.TELRENO.getCode())){
            if(ZoaSdkManager.getInstance(getApplicationContext()).IsReaderConnectedYn){
                ZoaSdkManager.getInstance(getApplicationContext()).DisconnectDevice();
            }
        }else if(readerType.equals(Constants.ReaderType.PAX_BLE.getCode())){
            BleClientChannel.getInstance(getApplicationContext()).disconnect();
        }

        // Stops the Bluetooth reader service while this screen is open, and onDestroy starts it
        // again for Bluetooth readers. Errors here are ignored.
        try{
            if(UtilManager.isServiceRunning(getApplicationContext())){
                Intent intent = new Intent(getApplicationContext(), BluetoothService.class);
                stopService(intent);
            }
        }catch(Exception e){

        }
    }

    /**
     * Linear search for the first entry whose "code" equals targetCode, returning its "name". An
     * empty list or no match returns defaultName. For example, with the interval list and
     * targetCode "30" it returns "30초", while "45" returns the given default.
     */
    private String getArraySelectedName(List<JSONObject> targetArray, String targetCode, String defaultName) {
        for (int i = 0; i < targetArray.size(); i++) {
            JSONObject info = targetArray.get(i);
            if (info.optString("code").equals(targetCode)) {
                return info.optString("name");
            }
        }
        return defaultName;
    }



    /**
     * Resets readerType and rebuilds its list from readerConnectType. "usb" gives codes "1" and
     * "2" and hides the interval row. "bluetooth" gives "3", "4" and "5" and shows it. An empty or
     * unknown connection type leaves the list empty and the row as it was. The detail selection is
     * always cleared and hidden, because it belonged to the old reader type.
     */
    private void initReaderTypeArray() {
        readerType = "";
        readerTypeArray.clear();
        readerTypeTextView.setText("구분");

        if (readerConnectType.equals("usb")) {
            try {
                JSONObject cocoObj = new JSONObject();
                cocoObj.put("code", "1");
                cocoObj.put("name", "한빛향");
                readerTypeArray.add(cocoObj);

                JSONObject kovanObj = new JSONObject();
                kovanObj.put("code", "2");
                kovanObj.put("name", "광우");
                readerTypeArray.add(kovanObj);
            } catch (Exception e) {

            }

            readerBleTryTimeLayout.setVisibility(View.GONE);

        } else if (readerConnectType.equals("bluetooth")) {
            try {
                JSONObject cocoObj = new JSONObject();
                cocoObj.put("code", "3");
                cocoObj.put("name", "시원");
                readerTypeArray.add(cocoObj);

                JSONObject kovanObj = new JSONObject();
                kovanObj.put("code", "4");
                kovanObj.put("name", "조아");
                readerTypeArray.add(kovanObj);

                JSONObject paxbleObj = new JSONObject();
                paxbleObj.put("code", "5");
                paxbleObj.put("name", "광우");
                readerTypeArray.add(paxbleObj);

            } catch (Exception e) {

            }

            readerBleTryTimeLayout.setVisibility(View.VISIBLE);
        }

        readerDetailType = "";
        readerDetailTypeArray.clear();
        readerDetailTypeTextView.setText("상세구분");
        readerDetailTypeLayout.setVisibility(View.GONE);
    }


    /**
     * Clears the detail choice and hides its row. Only KOVAN shows it again, with the two entries
     * NOMAL_READER and MULTI_PAD.
     */
    private void initReaderDetailTypeArray() {
        readerDetailType = "";
        readerDetailTypeArray.clear();
        readerDetailTypeTextView.setText("상세구분");
        readerDetailTypeLayout.setVisibility(View.GONE);

        if (readerType.equals(Constants.ReaderType.KOVAN.getCode())) {
            readerDetailTypeLayout.setVisibility(View.VISIBLE);

            try {
                JSONObject nomalObj = new JSONObject();
                nomalObj.put("code", Constants.ReaderDetailType.NOMAL_READER.getCode());
                nomalObj.put("name", Constants.ReaderDetailType.NOMAL_READER.getDisplayName());
                readerDetailTypeArray.add(nomalObj);

                JSONObject multipadObj = new JSONObject();
                multipadObj.put("code", Constants.ReaderDetailType.MULTI_PAD.getCode());
                multipadObj.put("name", Constants.ReaderDetailType.MULTI_PAD.getDisplayName());
                readerDetailTypeArray.add(multipadObj);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Rebuilds the sign pad list and preselects a default. DISPLAY is always first, and NOSIGN and
     * SIGNPAD are always last. MULTPAD is inserted second and preselected for KOVAN with MULTI_PAD
     * or for PAX, giving four entries; otherwise DISPLAY is preselected among three.
     */
    private void initSignPadTypeArray() {
        signPadType = "";
        signPadTypeArray.clear();
        signPadTypeTextView.setText("연결방식");

        try {
            JSONObject signdisplay = new JSONObject();
            signdisplay.put("code", Constants.SignPadType.DISPLAY.getCode());
            signdisplay.put("name", Constants.SignPadType.DISPLAY.getDisplayName());
            signPadTypeArray.add(signdisplay);

            // This check also reads the detail type, which is why the reader-type handler defers
            // this rebuild for KOVAN until a detail is chosen.
            if(readerType.equals(Constants.ReaderType.KOVAN.getCode()) && readerDetailType.equals(Constants.ReaderDetailType.MULTI_PAD.getCode())){
                JSONObject padObj = new JSONObject();
                padObj.put("code", Constants.SignPadType.MULTPAD.getCode());
                padObj.put("name", Constants.SignPadType.MULTPAD.getDisplayName());
                signPadTypeArray.add(padObj);

                signPadType = Constants.SignPadType.MULTPAD.getCode();
                signPadTypeTextView.setText(Constants.SignPadType.MULTPAD.getDisplayName());
            }else if(readerType.equals(Constants.ReaderType.PAX.getCode())){
                JSONObject padObj = new JSONObject();
                padObj.put("code", Constants.SignPadType.MULTPAD.getCode());
                padObj.put("name", Constants.SignPadType.MULTPAD.getDisplayName());
                signPadTypeArray.add(padObj);
                
                signPadType = Constants.SignPadType.MULTPAD.getCode();
                signPadTypeTextView.setText(Constants.SignPadType.MULTPAD.getDisplayName());
            }else {
                signPadType = Constants.SignPadType.DISPLAY.getCode();
                signPadTypeTextView.setText(Constants.SignPadType.DISPLAY.getDisplayName());
            }

            JSONObject nosign = new JSONObject();
            nosign.put("code", Constants.SignPadType.NOSIGN.getCode());
            nosign.put("name", Constants.SignPadType.NOSIGN.getDisplayName());
            signPadTypeArray.add(nosign);

            JSONObject signpadObj = new JSONObject();
            signpadObj.put("code", Constants.SignPadType.SIGNPAD.getCode());
            signpadObj.put("name", Constants.SignPadType.SIGNPAD.getDisplayName());
            signPadTypeArray.add(signpadObj);
        } catch (Exception e) {

        }
    }

    /**
     * Rebuilds the printer list and preselects a default. The thermal entry appended at the end is
     * present in every mode.
     */
    private void initPrinterTypeArray() {
        printerType = "";
        printerTypeArray.clear();
        printerTypeTextView.setText("대상");

        try {
            // Cat mode offers code "3", preselected, followed by the thermal entry, so two entries
            // in all.
            if(hardwareType.equals("cat")){

                JSONObject cat = new JSONObject();
                cat.put("code", "3");
                cat.put("name", "단말기");
                printerTypeArray.add(cat);
                printerType = "3";
                printerTypeTextView.setText("단말기");

            } else {
                // Only C1IT and TELRENO get the in-reader printer option, and it is preselected.
                // For every other reader the thermal printer is the default. The thermal printer
                // entry is always added last.
                if (readerType.equals(Constants.ReaderType.C1IT.getCode()) || readerType.equals(Constants.ReaderType.TELRENO.getCode())){
                    JSONObject InnerReaderObj = new JSONObject();
                    InnerReaderObj.put("code", Constants.PrinterType.INNER_READER.getCode());
                    InnerReaderObj.put("name", Constants.PrinterType.INNER_READER.getDisplayName());
                    printerTypeArray.add(InnerReaderObj);

                    printerType = Constants.PrinterType.INNER_READER.getCode();
                    printerTypeTextView.setText(Constants.PrinterType.INNER_READER.getDisplayName());
                }else{
                    printerType = Constants.PrinterType.THERMAL_PRINTER.getCode();
                    printerTypeTextView.setText(Constants.PrinterType.THERMAL_PRINTER.getDisplayName());
                }
            }

            JSONObject ExternalObj = new JSONObject();
            ExternalObj.put("code", Constants.PrinterType.THERMAL_PRINTER.getCode());
            ExternalObj.put("name", Constants.PrinterType.THERMAL_PRINTER.getDisplayName());
            printerTypeArray.add(ExternalObj);

        } catch (Exception e) {

        }
    }

    /**
     * Rebuilds the barcode list with the same pattern: an optional first entry that is
     * preselected, then DEVICE_SELF always last. Cat mode adds "3", and KOVAN with MULTI_PAD or
     * PAX adds INNER_READER. Any other case has DEVICE_SELF alone, preselected.
     */
    private void initBarcodeTypeArray() {
        barcodeType = "";
        barcodeTypeArray.clear();
        barcodeTypeTextView.setText("연결방식");

        try {
            // Cat mode is tested first, so in cat mode the reader fields have no effect on the
            // list.
            if(hardwareType.equals("cat")){
                JSONObject cat = new JSONObject();
                cat.put("code", "3");
                cat.put("name", "단말기");
                barcodeTypeArray.add(cat);
                barcodeType = "3";
                barcodeTypeTextView.setText("단말기");

            } else if(readerType.equals(Constants.ReaderType.KOVAN.getCode()) && readerDetailType.equals(Constants.ReaderDetailType.MULTI_PAD.getCode())) {
                JSONObject InnerReaderObj = new JSONObject();
                InnerReaderObj.put("code", Constants.ScannerType.INNER_READER.getCode());
                InnerReaderObj.put("name", Constants.ScannerType.INNER_READER.getDisplayName());
                barcodeTypeArray.add(InnerReaderObj);

                barcodeType = Constants.ScannerType.INNER_READER.getCode();
                barcodeTypeTextView.setText(Constants.ScannerType.INNER_READER.getDisplayName());
            } else if(readerType.equals(Constants.ReaderType.PAX.getCode())) {
                JSONObject InnerReaderObj = new JSONObject();
                InnerReaderObj.put("code", Constants.ScannerType.INNER_READER.getCode());
                InnerReaderObj.put("name", Constants.ScannerType.INNER_READER.getDisplayName());
                barcodeTypeArray.add(InnerReaderObj);

                barcodeType = Constants.ScannerType.INNER_READER.getCode();
                barcodeTypeTextView.setText(Constants.ScannerType.INNER_READER.getDisplayName());
            } else {
                barcodeType = Constants.ScannerType.DEVICE_SELF.getCode();
                barcodeTypeTextView.setText(Constants.ScannerType.DEVICE_SELF.getDisplayName());
            }

            JSONObject ExternalObj = new JSONObject();
            ExternalObj.put("code", Constants.ScannerType.DEVICE_SELF.getCode());
            ExternalObj.put("name", Constants.ScannerType.DEVICE_SELF.getDisplayName());
            barcodeTypeArray.add(ExternalObj);

        } catch (Exception e) {

        }
    }

    /**
     * Prints a test receipt on the chosen printer. INNER_READER goes through a reader manager,
     * THERMAL_PRINTER through the external print app, and "3" through the cat terminal. Any other
     * value does nothing.
     */
    private void printerConfirm() {
        if (printerType.equals(Constants.PrinterType.INNER_READER.getCode())) {

            // Receipt bytes are built before connecting, so they are ready for ReceiptPrint once
            // the link is up.
            final byte[] OTPData = KovanPrintUtils.PrintReceipt(42,KovanPrintUtils.PrintTextDocument());

            // Cleared so that a reader type without a manager falls through to the unsupported
            // message instead of reusing the previous test's manager.
            deviceManager = null;

            // C1IT gets C1itReaderManager and TELRENO gets ZoaReaderManager. Both connect with
            // readerSerialName and readerSerialNumber.
            if (readerType.equals(Constants.ReaderType.C1IT.getCode())) {
                deviceManager = new C1itReaderManager(this);
            } else if (readerType.equals(Constants.ReaderType.TELRENO.getCode())) {
                deviceManager = new ZoaReaderManager(this);
            }

            if (deviceManager != null) {
                deviceManager.SetReaderRequestEventListener(new ReaderRequestEventListener() {
                    @Override
                    public void OnError(String errorNum, String errorMsg) {
                        // On error the pending request is cancelled and the progress dialog closed
                        // before the failure toast.
                        deviceManager.RequestCancel();
                        if (requestProcessDialog != null) {
                            requestProcessDialog.dismiss();
                            requestProcessDialog = null;
                        }

                        Toast.makeText(DeviceSettingActivity.this, "영수증출력 실패." + errorMsg, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void OnReadData(byte[] readDatas) {
                        // The manager and the SDK singleton are both disconnected once the reply
                        // arrives, so the reader is not left connected after the test.
                        deviceManager.DisconnectDevice();
                        if (readerType.equals(Constants.ReaderType.C1IT.getCode())) {
                            C1itSdkManager.getInstance(getApplicationContext()).DisconnectDevice();
                        } else if (readerType.equals(Constants.ReaderType.TELRENO.getCode())) {
                            ZoaSdkManager.getInstance(getApplicationContext()).DisconnectDevice();
                        }

                        boolean printerOpenCheck = false;
                        String rtnMsg = "";
                        if (readerType.equals(Constants.ReaderType.TELRENO.getCode())) {
                            ByteArray stateByte = new ByteArray(readDatas);
                            // The printer state is read from the TELRENO reply with
                            // indexRangeData(4, 5). "P0" to "P3" are failures with the reasons
                            // shown, and any other value counts as success.
                            String stateBitString = new String(stateByte.indexRangeData(4, 5));
                            switch (stateBitString) {
                                case "P0":
                                    rtnMsg = "용지 없음";
                                    printerOpenCheck = false;
                                    break;
                                case "P1":
                                    rtnMsg = "커버 열림";
                                    printerOpenCheck = false;
                                    break;
                                case "P2":
                                    rtnMsg = "예열 불량";
                                    printerOpenCheck = false;
                                    break;
                                case "P3":
                                    rtnMsg = "전원 부족";
                                    printerOpenCheck = false;
                                    break;
                                default:
                                    printerOpenCheck = true;
                                    break;
                            }
                        } else {
                            // Replies from any reader other than TELRENO leave printerOpenCheck
                            // false, so the toast below reports failure for them.
                            printerOpenCheck = false;
                        }

                        // The dialog is dismissed only after the reply is decoded. Nulling the
                        // field lets a later test create a fresh one.
                        if (requestProcessDialog != null) {
                            requestProcessDialog.dismiss();
                            requestProcessDialog = null;
                        }
                        if (printerOpenCheck) {
                            Toast.makeText(DeviceSettingActivity.this, "영수증출력 성공", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(DeviceSettingActivity.this, "영수증출력 실패." + rtnMsg, Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void OnMpmResult(JSONObject mpmResponseData, ApprovalResult approvalResult) {
                    }

                    @Override
                    public void OnApprovalResult(JSONObject applyResponseData, ApprovalResult approvalResult) {
                    }

                    @Override
                    public void OnApprovalSearchResult(String transactionUnique) {
                    }



                    @Override
                    public void onReceiveSelectAppeal(String type, String signdata) {

                    }

                    @Override
                    public void onReceiveNeedPinBlock(String requestTransactionUnique) {
                    }

                    @Override
                    public void OnStatusCheck(boolean result, String errorMsg) {

                    }

                    @Override
                    public void OnReceiveSignComplete() {
                    }

                    @Override
                    public void OnReceiveSignRealtimeData(int x, int y) {
                    }

                    @Override
                    public void OnKeyDownloadResult(boolean result, String resultMsg) {
                    }

                    @Override
                    public void OnIntegrityResult(boolean result) {
                    }

                    @Override
                    public void OnReceivePinComplete(String pin) {

                    }

                    @Override
                    public void OnReceivePinLive(String live) {

                    }

                    @Override
                    public void OnStoreInfoDownloadResult(boolean result, String resultMsg) {

                    }
                });

                // ConnectDevice returns its result directly. The progress dialog and print request
                // follow only on success, and the reply arrives through OnReadData or OnError.
                boolean connectResult = deviceManager.ConnectDevice(readerSerialName, readerSerialNumber);

                if(connectResult){
                    requestProcessDialog = new RequestProcessDialog(DeviceSettingActivity.this, "영수증 출력중입니다.");
                    requestProcessDialog.show();
                    deviceManager.ReceiptPrint(OTPData);
                } else {
                    new CommonDialog(DeviceSettingActivity.this, "리더기 연결에 실패하였습니다.", "error", "확인", null).show();
                }

            } else {
                // Only C1IT and TELRENO get a manager, so every other reader type ends here.
                new CommonDialog(DeviceSettingActivity.this, "영수증 출력을 지원하지 않는 리더기입니다.", "error", "확인", null).show();
            }

        } else if (printerType.equals(Constants.PrinterType.THERMAL_PRINTER.getCode())) {

                // Fixed sample receipt data for the external print app, not the store's real
                // details.
                JSONObject requestObject = new JSONObject();
                try {
                    requestObject.put("byFIXTran", KovanPrintDefine.AUTH_TYPE.CANCEL_CREDIT.getCode());
                    requestObject.put("byFIXTID", "1234567890");
                    requestObject.put("byFIXBizNum", "1234512345");
                    requestObject.put("byFIXBizName", "한빛 단말기 검증용 가맹점");
                    requestObject.put("byFIXOwnerName", "한빛");
                    requestObject.put("byFIXBizTel", "070-1234-5678");
                    requestObject.put("byFIXBizAddr", "서울시 예시구 샘플로 1길 1");
                    requestObject.put("byFIXCreditMbrCode", "123456789012");
                    requestObject.put("byFIXPurchaseName", "신한카드");
                    requestObject.put("byFIXIssuerName", "신한신용카드");
                    requestObject.put("byFIXInstall", "00");
                    requestObject.put("byFIXCardBinNum", "123456**********");
                    requestObject.put("byFIXSevDate", "220501");
                    requestObject.put("byFIXSevTime", "171717");
                    requestObject.put("byFIXOrgDate", "220430");
                    requestObject.put("byFIXAuthno", "123456789012");
                    requestObject.put("byFIXReceiptNum", "12");
                    requestObject.put("byFIXAmountNum", "90909091");
                    requestObject.put("byFIXTaxNum", "9090909");
                    requestObject.put("byFIXServiceAmt", "1000000");
                    requestObject.put("byFIXNOtaxAmt", "");
                    requestObject.put("byFIXServerMsg1", "프린트메시지1");
                    requestObject.put("byFIXServerMsg2", "프린트메시지2");
                    requestObject.put("byFIXServerMsg3", "프린트메시지3");
                    requestObject.put("byCustomerYn", "1");
                    requestObject.put("byStoreYn", "0");
                    requestObject.put("byCardYn", "0");

                } catch (JSONException e) {
                    // A JSONException here is rethrown as unchecked.
                    throw new RuntimeException(e);
                }

                try{
                    Uri intentUri = Uri.parse("devicecontrol_app://deviceprintactivity");
                    Intent intent = new Intent(Intent.ACTION_VIEW, intentUri);
                    intent.putExtra("byActive", "OutSideFIXBillPrinter");

                    // Added inside this try, so a failure here, or no handler for the URI, shows
                    // the install message. The outcome arrives at printLauncher.
                    requestObject.put("byDeviceIndex", "81");
                    intent.putExtra("byRequest",requestObject.toString());
                    printLauncher.launch(intent);
                }catch(Exception e) {
                    new CommonDialog(DeviceSettingActivity.this, "영수증 출력 실패\n디바이스APP이 설치되었는지 확인해주세요.", "error", "확인", null).show();
                }

        } else if (printerType.equals("3")) {

            final byte[] OTPData = KovanPrintUtils.PrintReceipt(48,KovanPrintUtils.PrintTextDocument());

            // Only the port is checked before it is parsed, and it must parse as an int.
            if (catPortEditText.getText().toString().isEmpty()) {
                new CommonDialog(DeviceSettingActivity.this, "IP, PORT를 입력해주세요.", "error", "확인", null).show();
                return;
            }

            // The terminal address comes from the edit texts as they read now, not from catIp and
            // catPort.
            CatTerminalManager catTerminalManager = new CatTerminalManager(this, catIPEditText.getText().toString(), Integer.parseInt(catPortEditText.getText().toString()));
            catTerminalManager.setCatRequestEventListener(new CatEventListener() {
                @Override
                public void OnError(String errorNum, String errorMsg) {
                }

                @Override
                public void OnInfoResult(String ip, String tid, String businessNum, String storeContact, String storeName, String storeAddress, String ownerName, String storeCenterContact) {
                }

                @Override
                public void OnPrintResult(String errNum) {
                    // "0" counts as success, and any other code is appended to the failure toast.
                    if (errNum.equals("0")) {
                        Toast.makeText(DeviceSettingActivity.this, "영수증출력 성공", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(DeviceSettingActivity.this, "영수증출력 실패." + errNum, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void OnApprovalResult(JSONObject responseData, String resultMsg, String resultCardInfo1, String resultCardInfo2, String resultCardInfo3, String resultCardInfo4, String resultFranchisee, String resultTransactionUnique, String resultMessage1, String resultMessage2, String resultMessage3, String resultPayAmt, String resultServiceAmt, String resultNotTaxAmt, String resultMemberNum, String resultSalesCode, String resultAuthDate, String resultAuthNum, String resultReceiptNum, String resultForeignCard, String resultCashReceiptIssuanceUnique) {
                }

                @Override
                public void OnProgressChanged(String resultMsg) {

                }
            });
            // Only OnPrintResult shows anything for this request.
            catTerminalManager.printCat(OTPData);
        }

    }

    /**
     * Checks run in order and stop at the first failure with a dialog. Cat mode needs a terminal
     * type and a verified terminal. Other modes need a connection type, a reader type, a detail
     * type for KOVAN, a confirmed serial and a sign pad type. Printer and barcode are required in
     * every mode.
     */
    private boolean checkSaveData() {

        if(hardwareType.equals("cat")){
            if (catType.length() == 0) {
                new CommonDialog(DeviceSettingActivity.this, "단말기 종류 선택을 해주세요.", "error", "확인", null).show();
                return false;
            }

            if (connectedCat == false) {
                new CommonDialog(DeviceSettingActivity.this, "단말기 - 연결확인을 해주세요.", "error", "확인", null).show();
                return false;
            }

        }else{
            if (readerConnectType.length() == 0) {
                new CommonDialog(DeviceSettingActivity.this, "리더기 - 연결방식을 선택해주세요.", "error", "확인", null).show();
                return false;
            }

            if (readerType.length() == 0) {
                new CommonDialog(DeviceSettingActivity.this, "리더기 - 구분을 선택해주세요.", "error", "확인", null).show();
                return false;
            }

            if (readerType.equals(Constants.ReaderType.KOVAN.getCode())) {
                if (readerDetailType.length() == 0) {
                    new CommonDialog(DeviceSettingActivity.this, "리더기 - 상세구분을 선택해주세요.", "error", "확인", null).show();
                    return false;
                }
            }

            if (readerSerialNumber.length() == 0) {
                new CommonDialog(DeviceSettingActivity.this, "리더기 - 연결확인을 해주세요.", "error", "확인", null).show();
                return false;
            }

            if (signPadType.length() == 0) {
                new CommonDialog(DeviceSettingActivity.this, "서명패드 - 연결방식을 선택해주세요.", "error", "확인", null).show();
                return false;
            }
        }

        if (printerType.length() == 0) {
            new CommonDialog(DeviceSettingActivity.this, "프린터 - 대상을 선택해주세요.", "error", "확인", null).show();
            return false;
        }

        if (barcodeType.length() == 0) {
            new CommonDialog(DeviceSettingActivity.this, "QR/바코드 - 연결방식을 선택해주세요.", "error", "확인", null).show();
            return false;
        }

        return true;
    }

    /**
     * Writes the settings after validation. The stored hard_ware_type is compared with the new
     * mode before it is overwritten at the end, so switching modes clears the keys of the mode
     * being left.
     */
    private void saveData() {

        if(!checkSaveData()){
            return;
        }

        if(hardwareType.equals("cat")){
            // Leaving a reader mode for cat clears every reader key and the sub-mall store fields.
            if(!SharedPrefManager.getInstance(this).GetString("ConfigInfo", "hard_ware_type", "normal").equals("cat")) {
                SharedPrefManager.getInstance(this).SetString("ConfigInfo", "reader_connect_type", "");
                SharedPrefManager.getInstance(this).SetString("ConfigInfo", "reader_type", "");
                SharedPrefManager.getInstance(this).SetString("ConfigInfo", "reader_detail_type", "");
                SharedPrefManager.getInstance(this).SetString("ConfigInfo", "reader_serial_name", "");
                SharedPrefManager.getInstance(this).SetString("ConfigInfo", "reader_serial_number", "");
                SharedPrefManager.getInstance(this).SetString("ConfigInfo", "reader_setting_serial_number", "");
                SharedPrefManager.getInstance(this).SetString("ConfigInfo", "reader_bluetooth_try_time", "");

                SharedPrefManager.getInstance(this).SetString("StoreInfo", "store_multi_use", "");
                SharedPrefManager.getInstance(this).SetString("StoreInfo", "submall_store_name", "");
                SharedPrefManager.getInstance(this).SetString("StoreInfo", "submall_store_business_number", "");
                SharedPrefManager.getInstance(this).SetString("StoreInfo", "submall_store_boss_name", "");
                SharedPrefManager.getInstance(this).SetString("StoreInfo", "submall_store_tel_number", "");
                SharedPrefManager.getInstance(this).SetString("StoreInfo", "submall_store_address", "");
                SharedPrefManager.getInstance(this).SetString("StoreInfo", "submall_detail_store_address", "");
            }

            // Writes the last verified address, not the current edit-text contents.
            SharedPrefManager.getInstance(this).SetString("ConfigInfo", "cat_ip", catIp);
            SharedPrefManager.getInstance(this).SetString("ConfigInfo", "cat_port", catPort);
            SharedPrefManager.getInstance(this).SetString("ConfigInfo", "cat_type", catType);

            // Store fields are written only after a successful info check in this instance. A cat
            // setup saved again without a check keeps the stored store info.
            if (mTid != null) {
                SharedPrefManager.getInstance(this).SetString("StoreInfo", "store_tid", mTid);
                SharedPrefManager.getInstance(this).SetString("StoreInfo", "store_business_number", mBusinessNum);
                SharedPrefManager.getInstance(this).SetString("StoreInfo", "store_tel_number", mStoreContact);
                SharedPrefManager.getInstance(this).SetString("StoreInfo", "store_name", mStoreName);
                SharedPrefManager.getInstance(this).SetString("StoreInfo", "store_address", mStoreAddress);
                SharedPrefManager.getInstance(this).SetString("StoreInfo", "store_boss_name", mOwnerName);
                SharedPrefManager.getInstance(this).SetString("StoreInfo", "store_center_tel_number", mStoreCenterContact);
            }

            // show() does not block, so the common keys at the end are written before the user
            // taps. The tap opens StoreInfoActivity and closes this screen.
            new CommonDialog(DeviceSettingActivity.this, "장치설정을 저장하였습니다.", "", "확인", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DeviceSettingActivity.this, StoreInfoActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                }
            }).show();

        } else {
            // Leaving cat mode clears the terminal's store info and address, which leaves
            // store_tid empty for the dialog below.
            if(SharedPrefManager.getInstance(this).GetString("ConfigInfo", "hard_ware_type", "normal").equals("cat")){
                SharedPrefManager.getInstance(this).SetString("StoreInfo", "store_tid", "");
                SharedPrefManager.getInstance(this).SetString("StoreInfo", "store_business_number", "");
                SharedPrefManager.getInstance(this).SetString("StoreInfo", "store_tel_number", "");
                SharedPrefManager.getInstance(this).SetString("StoreInfo", "store_name", "");
                SharedPrefManager.getInstance(this).SetString("StoreInfo", "store_address", "");
                SharedPrefManager.getInstance(this).SetString("StoreInfo", "store_boss_name", "");
                SharedPrefManager.getInstance(this).SetString("StoreInfo", "store_center_tel_number", "");

                SharedPrefManager.getInstance(this).SetString("ConfigInfo", "cat_ip", "");
                SharedPrefManager.getInstance(this).SetString("ConfigInfo", "cat_port", "");
                SharedPrefManager.getInstance(this).SetString("ConfigInfo", "cat_type", "");
            }


            SharedPrefManager.getInstance(this).SetString("ConfigInfo", "reader_connect_type", readerConnectType);
            SharedPrefManager.getInstance(this).SetString("ConfigInfo", "reader_type", readerType);

            // The detail type is stored only for KOVAN and cleared for every other reader type.
            if (readerType.equals(Constants.ReaderType.KOVAN.getCode())) {
                SharedPrefManager.getInstance(this).SetString("ConfigInfo", "reader_detail_type", readerDetailType);
            }else{
                SharedPrefManager.getInstance(this).SetString("ConfigInfo", "reader_detail_type", "");
            }

            SharedPrefManager.getInstance(this).SetString("ConfigInfo", "reader_serial_name", readerSerialName);
            SharedPrefManager.getInstance(this).SetString("ConfigInfo", "reader_serial_number", readerSerialNumber);
            SharedPrefManager.getInstance(this).SetString("ConfigInfo", "reader_setting_serial_number", readerSettingSerialNumber);

            // Saved even for USB, where the row is hidden and the value is the loaded one, "60" by
            // default.
            SharedPrefManager.getInstance(this).SetString("ConfigInfo", "reader_bluetooth_try_time", readerBleTryTime);
            SharedPrefManager.getInstance(this).SetString("ConfigInfo", "sign_pad_type", signPadType);

            new CommonDialog(DeviceSettingActivity.this, "장치설정을 저장하였습니다.", "", "확인", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens ReaderInfoActivity when no store_tid is stored, for example right
                    // after switching from cat mode, since that path cleared it. Otherwise the
                    // screen just closes.
                    if (SharedPrefManager.getInstance(DeviceSettingActivity.this).GetString("StoreInfo", "store_tid", "").length() == 0) {
                        Intent intent = new Intent(DeviceSettingActivity.this, ReaderInfoActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                    finish();
                    overridePendingTransition(0, 0);
                }
            }).show();
        }

        // Common to both modes and written last. Writing hard_ware_type before the stored-mode
        // checks above would make them compare the new mode with itself and skip the clearing.
        SharedPrefManager.getInstance(this).SetString("ConfigInfo", "hard_ware_type", hardwareType);
        SharedPrefManager.getInstance(this).SetString("ConfigInfo", "printer_type", printerType);
        SharedPrefManager.getInstance(this).SetString("ConfigInfo", "barcode_type", barcodeType);
    }


    @Override
    protected void onDestroy() {
        // Releases the manager from the last print test and detaches its listener before dropping
        // the reference.
        if (deviceManager != null) {
            deviceManager.release();
            deviceManager.SetReaderRequestEventListener(null);
            deviceManager = null;
        }

        String readerTypeStr = "";

        // Uses saved preferences rather than the fields, so unsaved changes made on this screen do
        // not affect whether the service starts.
        if (SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_number", "").length() != 0) {
            readerTypeStr = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_type", "");

            // 장치설정 종료시 블루투스 리더기 연결 서비스 시작
            if (readerTypeStr.equals(Constants.ReaderType.C1IT.getCode()) || readerTypeStr.equals(Constants.ReaderType.TELRENO.getCode()) || readerTypeStr.equals(Constants.ReaderType.PAX_BLE.getCode())) {
                // Restarts the service that loadConfig stopped, only for C1IT, TELRENO and PAX_BLE
                // readers.
                Intent intent = new Intent(getApplicationContext(), BluetoothService.class);
                startService(intent);
            }
        }
        super.onDestroy();
    }

    /**
     * Same navigation as the header back button: SettingMainActivity is opened only when no reader
     * serial has been saved.
     */
    @Override
    public void onBackPressed() {
        if (SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_number", "").length() == 0) {
            Intent intent = new Intent(this, SettingMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

        finish();
        overridePendingTransition(0, 0);
    }

}
