/*
 * Answers a calling activity's request for store settings, the last approved transaction or
 * receipt printer devices, returning the answer as result extras and closing at once. onCreate
 * reads the byActive extra, shows a progress dialog labelled for that request, then posts
 * callProcess, which dispatches on the same value. Each handler builds a result Intent, sets
 * result code 1 or 2, then finishes with no transition animation. The printer request goes to a
 * further app through callLauncher; its callback and the launch-failure path both end in
 * getVposDeviceList.
 */
package com.zallezo.appvpos.apptoapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.dialog.RequestProcessDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class VposInfoActivity extends AppCompatActivity {

    /**
     * Held so onDestroy can dismiss it; assigned in onCreate.
     */
    private RequestProcessDialog dialog;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(dialog != null){
            if(dialog.isShowing()){
                dialog.dismiss();
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_activity);

        Intent intent = getIntent();
        // Defaults to empty, which falls to the default branch of both switches: a generic label
        // here and an unsupported-request error in callProcess.
        String byActive = "";
        if(intent != null){
            String intentByActiveVal = intent.getStringExtra("byActive");
            if(intentByActiveVal != null){
                byActive = intentByActiveVal;
            }
        }

        String processText = "";
        // The labels name the request in Korean: store info, recent transactions or receipt
        // devices; any other value gets a generic processing label.
        switch (byActive){
            case "OutSideinfodn":
                processText = "가맹점 정보 조회중입니다.";
                break;
            case "OutSideLastAuthInfo":
                processText = "최근 거래내역 정보 조회중입니다.";
                break;
            case "OutSideSerchPrinter":
                processText = "영수증 장비 정보 조회중입니다.";
                break;
            default:
                processText = "처리중입니다.";
                break;
        }
        dialog = new RequestProcessDialog(this, processText);
        dialog.show();

        // A copy is needed because the anonymous Runnable can only capture effectively final
        // locals, and byActive is reassigned above.
        String finalByActive = byActive;
        // Posting with a 10 ms delay lets onCreate return first, so the dialog is shown before the
        // main thread builds the result.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                callProcess(finalByActive);
            }
        }, 10L);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs the handler matching byActive; every path sets a result and finishes the activity.
     */
    private void callProcess(String byActive){
        switch (byActive){
            case "OutSideinfodn":
                getStoreInfo();
                break;
            case "OutSideLastAuthInfo":
                getLastAuthInfo();
                break;
            case "OutSideSerchPrinter":
                getReceiptDeviceInfo();
                break;
            default:
                // Unknown requests return code 2 with error code 9999 and echo the received
                // byActive, so the caller can tell which request failed.
                Intent intent = new Intent();
                intent.putExtra("rtn_LEDCode", "9999");
                intent.putExtra("rtn_ServerMsg1", "지원하지 않는 요청정보입니다.");
                intent.putExtra("rtn_byActive", byActive);
                setResult(2, intent);
                VposInfoActivity.this.finish();
                VposInfoActivity.this.overridePendingTransition(0, 0);
                break;
        }
    }

    /**
     * Returns the stored store profile when a business number is set, or error 4009 otherwise;
     * both cases use result code 1, so only rtn_LEDCode tells them apart.
     */
    private void getStoreInfo(){
        Intent intent = new Intent();
        String storeBusinessNumber = SharedPrefManager.getInstance(VposInfoActivity.this).GetString("StoreInfo", "store_business_number", "");

        // An empty business number, including one never saved, counts as missing.
        if(storeBusinessNumber.length() == 0){
            intent.putExtra("rtn_LEDCode", "4009");
            intent.putExtra("rtn_ServerMsg1", "사업자번호 없음, VPOS앱 설정에서 사업자번호를 입력하세요.");
            intent.putExtra("rtn_byActive", "OutSideinfodn");
        }else{
            intent.putExtra("rtn_Busi", storeBusinessNumber);
            intent.putExtra("rtn_TID", SharedPrefManager.getInstance(VposInfoActivity.this).GetString("StoreInfo", "store_tid", ""));
            intent.putExtra("rtn_StoreName", SharedPrefManager.getInstance(VposInfoActivity.this).GetString("StoreInfo", "store_name", ""));
            intent.putExtra("rtn_StoreBossName", SharedPrefManager.getInstance(VposInfoActivity.this).GetString("StoreInfo", "store_boss_name", ""));
            // The same stored address is returned under two keys, rtn_StoreAdress and
            // rtn_StoreAddress.
            intent.putExtra("rtn_StoreAdress", SharedPrefManager.getInstance(VposInfoActivity.this).GetString("StoreInfo", "store_address", ""));
            intent.putExtra("rtn_StoreAddress", SharedPrefManager.getInstance(VposInfoActivity.this).GetString("StoreInfo", "store_address", ""));
            intent.putExtra("rtn_StoreTelNumber", SharedPrefManager.getInstance(VposInfoActivity.this).GetString("StoreInfo", "store_tel_number", ""));
            intent.putExtra("rtn_CenterTelNumber", SharedPrefManager.getInstance(VposInfoActivity.this).GetString("StoreInfo", "store_center_tel_number", ""));
            intent.putExtra("rtn_byActive", "OutSideinfodn");

            // Maps the stored connection setting: usb to USB, bluetooth to BT, and any other or
            // missing value to an empty string.
            String readerConnectTypeCode = SharedPrefManager.getInstance(VposInfoActivity.this).GetString("ConfigInfo", "reader_connect_type", "");
            String readerConnectType = "";
            if(readerConnectTypeCode.equals("usb")){
                readerConnectType = "USB";
            }else if(readerConnectTypeCode.equals("bluetooth")){
                readerConnectType = "BT";
            }
            intent.putExtra("rtn_readerConnType", readerConnectType);

            intent.putExtra("rtn_LEDCode", "0000");
            intent.putExtra("rtn_ServerMsg1", "정상");
            // Defaults to N when the multi-use flag was never saved; the sub-mall fields default
            // to empty strings.
            intent.putExtra("rtn_Multi_YN", SharedPrefManager.getInstance(VposInfoActivity.this).GetString("StoreInfo", "store_multi_use", "N"));
            intent.putExtra("rtn_SubMall_Busi", SharedPrefManager.getInstance(VposInfoActivity.this).GetString("StoreInfo", "submall_store_business_number", ""));
            intent.putExtra("rtn_SubMall_StoreName", SharedPrefManager.getInstance(VposInfoActivity.this).GetString("StoreInfo", "submall_store_name", ""));
            intent.putExtra("rtn_SubMall_StoreBossName", SharedPrefManager.getInstance(VposInfoActivity.this).GetString("StoreInfo", "submall_store_boss_name", ""));
            intent.putExtra("rtn_SubMall_StoreAddress", SharedPrefManager.getInstance(VposInfoActivity.this).GetString("StoreInfo", "submall_store_address", ""));
            intent.putExtra("rtn_SubMall_DetailAddress", SharedPrefManager.getInstance(VposInfoActivity.this).GetString("StoreInfo", "submall_detail_store_address", ""));
            intent.putExtra("rtn_SubMall_StoreTellNumber", SharedPrefManager.getInstance(VposInfoActivity.this).GetString("StoreInfo", "submall_store_tel_number", ""));
        }
        setResult(1, intent);
        VposInfoActivity.this.finish();
        VposInfoActivity.this.overridePendingTransition(0, 0);
    }

    /**
     * Replays the last approval saved as a JSON string; a missing entry, unparsable JSON or a
     * missing rtn_IssuerCode or rtn_PurchaseCode all end in the catch with result code 2.
     */
    private void getLastAuthInfo(){
        String lastAuthInfo = SharedPrefManager.getInstance(VposInfoActivity.this).GetString("LastAuthInfo", "last_auth_info_build", null);

        Intent intent = new Intent();
        try{
            if(lastAuthInfo != null){
                JSONObject buildInfo = new JSONObject(lastAuthInfo);

                // Most fields use optString and become empty when absent; only the issuer and
                // purchase codes use getString and throw when absent.
                intent.putExtra("rtn_Authno", buildInfo.optString("rtn_Authno"));
                intent.putExtra("rtn_Tran", buildInfo.optString("rtn_Tran"));
                intent.putExtra("rtn_TranSerial", buildInfo.optString("rtn_TranSerial"));
                intent.putExtra("rtn_LEDCode", buildInfo.optString("rtn_LEDCode"));
                intent.putExtra("rtn_AmountNum", buildInfo.optString("rtn_AmountNum"));
                intent.putExtra("rtn_TaxNum", buildInfo.optString("rtn_TaxNum"));
                intent.putExtra("rtn_IssuerCode", buildInfo.getString("rtn_IssuerCode"));
                intent.putExtra("rtn_IssuerName", buildInfo.optString("rtn_IssuerName"));
                intent.putExtra("rtn_PurchaseCode", buildInfo.getString("rtn_PurchaseCode"));
                intent.putExtra("rtn_PurchaseName", buildInfo.optString("rtn_PurchaseName"));
                intent.putExtra("rtn_CardBinNum", buildInfo.optString("rtn_CardBinNum"));
                intent.putExtra("rtn_TranDate", buildInfo.optString("rtn_TranDate"));
                intent.putExtra("rtn_TranTime", buildInfo.optString("rtn_TranTime"));
                intent.putExtra("rtn_MbrCode", buildInfo.optString("rtn_MbrCode"));
                intent.putExtra("rtn_TranType", buildInfo.optString("rtn_TranType"));
                intent.putExtra("rtn_InstallPeriod", buildInfo.optString("rtn_InstallPeriod"));
                intent.putExtra("rtn_byActive", "OutSideLastAuthInfo");

                // The success code is set only after every field is read; if a read throws part
                // way, the intent keeps the fields already added, its rtn_LEDCode is overwritten
                // with 9999, and code 2 is returned.
                setResult(1, intent);
            }else{
                // Sends the no-entry case into the same error path as a parse failure.
                throw new Exception();
            }
        }catch (Exception e){
            intent.putExtra("rtn_LEDCode", "9999");
            intent.putExtra("rtn_ServerMsg1", "지원하지 않는 요청정보입니다.");
            intent.putExtra("rtn_byActive", "OutSideLastAuthInfo");

            setResult(2, intent);
        }

        VposInfoActivity.this.finish();
        VposInfoActivity.this.overridePendingTransition(0, 0);
    }

    /**
     * Asks an external app, reached through a custom URI scheme, for its printer list; if the
     * launch throws, for instance when no app handles the URI, the answer is built locally with an
     * empty list and no external result.
     */
    private void getReceiptDeviceInfo(){
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("devicecontrol_app://deviceprintactivity"));
            intent.putExtra("byActive", "OutSideSerchPrinter");
            callLauncher.launch(intent);
        }catch (Exception e){
            getVposDeviceList(false, new JSONArray(), "");
        }
    }

    /**
     * Builds the printer-list answer. C1IT or TELRENO readers, or CAT hardware, always succeed,
     * with one built-in printer entry added to whatever resultList holds. Otherwise a received
     * external response is passed on unchanged; without one, an error with an empty list is
     * returned.
     */
    private void getVposDeviceList(boolean resulted, JSONArray resultList, String outSideResultMsg){
        String storeBusinessNumber = SharedPrefManager.getInstance(VposInfoActivity.this).GetString("ConfigInfo", "reader_type", "");
        // Hardware type defaults to normal when the setting is unset.
        String hardWareTypeCode = SharedPrefManager.getInstance(VposInfoActivity.this).GetString("ConfigInfo", "hard_ware_type", "normal");

        Constants.ReaderType readerType = Constants.ReaderType.getByCode(storeBusinessNumber);
        Constants.HardwareType hardwareType = Constants.HardwareType.getByCode(hardWareTypeCode);

        String byActive = "";

        // The echoed byActive comes from the intent that launched this activity, not from the
        // external app's reply.
        Intent getIntent = getIntent();

        if(getIntent != null && getIntent.getStringExtra("byActive") != null){
            byActive = getIntent.getStringExtra("byActive");
        }

        Intent intent = new Intent();
        intent.putExtra("rtn_byActive", byActive);

        String printerType = SharedPrefManager.getInstance(VposInfoActivity.this).GetString("ConfigInfo", "printer_type", "");
        Constants.PrinterType printInfoType = Constants.PrinterType.getByCode(printerType);

        // In this branch any external response text is dropped; only its device list, when passed
        // in, is kept and extended.
        if(readerType.equals(Constants.ReaderType.C1IT) || readerType.equals(Constants.ReaderType.TELRENO) || hardwareType.equals(Constants.HardwareType.CAT)){
            try {
                JSONObject tempJson = new JSONObject();
                // Index 99 marks the entry added here; bill printing is 1 only for the
                // INNER_READER and CAT_PRINTER printer types.
                tempJson.put("rtn_PrintDeviceIndex", "99");
                tempJson.put("rtn_PrintPossibleBill", printInfoType.equals(Constants.PrinterType.INNER_READER) || printInfoType.equals(Constants.PrinterType.CAT_PRINTER) ? "1" : "0");
                tempJson.put("rtn_PrintPossibleKitchen", "0");
                tempJson.put("rtn_PrintSizeWidth", printerType.equals("3") ? "48" : "42"); /* 프린터 타입이 3일경우 48 아닐경우 42 */

                // Printer type 3 gives LAN; every other value, including unset, gives BLUETOOTH.
                String printProtocol = "LAN";
                if(printerType.equals("3")){
                    printProtocol = "LAN";
                }else{
                    printProtocol = "BLUETOOTH";
                }

                tempJson.put("rtn_PrintTypeProtocol", printProtocol);
                // Appends to the caller's array, so an external list of two devices becomes three.
                resultList.put(tempJson);

            } catch (Exception e) {
            }

            JSONObject jsonObject = new JSONObject();
            try{
                jsonObject.put("rtn_LEDCode" , "0000");
                jsonObject.put("rtn_ServerMsg1" , "정상");
                // The count is zero-padded to two digits, so three entries give 03.
                jsonObject.put("rtn_PrintDeviceCount", String.format("%02d", resultList.length()));
                jsonObject.put("rtn_PrintDeviceList", resultList);
            } catch (Exception e) {
            }
            // The whole answer travels as one JSON string under rtn_Response.
            intent.putExtra("rtn_Response", jsonObject.toString());
            setResult(1, intent);
        }else if(resulted){
            // Passes the external app's response string through unchanged, with code 1.
            intent.putExtra("rtn_Response", outSideResultMsg);
            setResult(1, intent);
        }else {
            // Reached when the external app could not be started or sent no matching reply;
            // returns 9999 with count 00 and result code 2.
            JSONObject jsonObject = new JSONObject();
            try{
                jsonObject.put("rtn_LEDCode" , "9999");
                jsonObject.put("rtn_ServerMsg1" , "조회오류");
                jsonObject.put("rtn_PrintDeviceCount", "00");
                jsonObject.put("rtn_PrintDeviceList", resultList);
            } catch (Exception e) {
            }
            intent.putExtra("rtn_Response", jsonObject.toString());
            setResult(2, intent);
        }
        VposInfoActivity.this.finish();
        VposInfoActivity.this.overridePendingTransition(0, 0);
    }

    /**
     * Registered in a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. Both branches of the callback treat the reply the same
     * way, whatever the result code.
     */
    private ActivityResultLauncher<Intent> callLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if(result.getResultCode() == 1){
                Intent receiptIntent = result.getData();
                JSONArray resultList = null;
                if(receiptIntent != null){
                    String byActiveVal = receiptIntent.getStringExtra("rtn_byActive");
                    String outSideResult = "";
                    // A reply is used only when it echoes OutSideSerchPrinter; any other reply
                    // leads to the error answer.
                    if("OutSideSerchPrinter".equals(byActiveVal)) {
                        outSideResult = receiptIntent.getStringExtra("rtn_Response");
                        try{
                            JSONObject buildInfo = new JSONObject(outSideResult);
                            // An unparsable response, or one without rtn_PrintDeviceList, leaves
                            // resultList null; it is replaced by an empty array, and the raw
                            // response is still passed on as resulted.
                            resultList = buildInfo.optJSONArray("rtn_PrintDeviceList");
                        }catch (Exception e){
                        }
                        if(resultList == null) resultList = new JSONArray();
                        getVposDeviceList(true, resultList , outSideResult);
                    }else{
                        getVposDeviceList(false, new JSONArray(), "");
                    }
                }else{
                    getVposDeviceList(false, new JSONArray(), "");
                }
            }else{
                // Codes other than 1, including a cancelled launch, go through the same steps as
                // code 1.
                Intent receiptIntent = result.getData();
                if(receiptIntent != null){
                    JSONArray resultList = null;
                    String byActiveVal = receiptIntent.getStringExtra("rtn_byActive");
                    String outSideResult = "";

                    if("OutSideSerchPrinter".equals(byActiveVal)){
                        outSideResult = receiptIntent.getStringExtra("rtn_Response");
                        try{
                            JSONObject buildInfo = new JSONObject(outSideResult);
                            resultList = buildInfo.optJSONArray("rtn_PrintDeviceList");
                        }catch (Exception e){
                        }
                        if(resultList == null) resultList = new JSONArray();
                        getVposDeviceList(true,  resultList , outSideResult);
                    }else{
                        getVposDeviceList(false, new JSONArray(), "");
                    }
                }else{
                    getVposDeviceList(false, new JSONArray(), "");
                }
            }
        }
    });
}
