// Stand-in for the companion device-control app's print screen (devicecontrol_app://deviceprintactivity)
// and the printers connected to it: takes the print or printer-search intent and gives the result the app returns.
package com.zallezo.standin;

import android.content.Intent;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceControlPrinter {

    /** The device app reports a finished print with result code 1. */
    public static final int RESULT_PRINTED = 1;
    public static final int RESULT_FAILED = 0;

    /** Printer state: without paper every print fails with "용지 없음". */
    public boolean paperOut = false;
    /** The last accepted request (byRequest) and, for OutSideBillPrinter, the decoded bill bytes. */
    public JSONObject lastRequest;
    public byte[] lastBill;

    public int resultCode;
    public Intent resultData;

    private final JSONArray printers = new JSONArray();

    /** Connects a printer to the device app: protocol (LAN, BLUETOOTH, ...), width in characters, what it prints. */
    public void connectPrinter(String protocol, int width, boolean bill, boolean kitchen) {
        try {
            printers.put(new JSONObject().put("rtn_PrintDeviceIndex", String.format("%02d", printers.length()))
                    .put("rtn_PrintPossibleBill", bill ? "1" : "0").put("rtn_PrintPossibleKitchen", kitchen ? "1" : "0")
                    .put("rtn_PrintSizeWidth", String.valueOf(width)).put("rtn_PrintTypeProtocol", protocol));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * byActive "OutSideFIXBillPrinter": byRequest holds byDeviceIndex and the receipt fields (byFIXTran ...);
     * byActive "OutSideBillPrinter": byRequest holds byDeviceIndex and byBill (Base64 printer bytes).
     * The answer carries rtn_byActive and rtn_Response {rtn_Result, rtn_ServerMsg1}.
     * byActive "OutSideSerchPrinter" is answered by search().
     */
    public void handle(Intent request) {
        String byActive = request.getStringExtra("byActive");
        if ("OutSideSerchPrinter".equals(byActive)) {
            search();
            return;
        }
        String failMsg = null;
        JSONObject req = null;
        try {
            req = new JSONObject(request.getStringExtra("byRequest"));
        } catch (Exception e) {
            failMsg = "요청데이터 오류";
        }
        if (req != null) {
            if (!req.has("byDeviceIndex")) failMsg = "요청데이터 오류";
            else if ("OutSideFIXBillPrinter".equals(byActive) && req.optString("byFIXTran", null) == null) failMsg = "요청데이터 오류";
            else if ("OutSideBillPrinter".equals(byActive)) {
                try {
                    lastBill = Base64.decode(req.getString("byBill"), Base64.NO_WRAP);
                } catch (Exception e) {
                    failMsg = "요청데이터 오류";
                }
            } else if (!"OutSideFIXBillPrinter".equals(byActive)) failMsg = "지원하지 않는 요청";
        }
        if (failMsg == null && paperOut) failMsg = "용지 없음";
        if (failMsg == null) lastRequest = req;

        resultCode = failMsg == null ? RESULT_PRINTED : RESULT_FAILED;
        resultData = new Intent();
        resultData.putExtra("rtn_byActive", byActive);
        try {
            resultData.putExtra("rtn_Response", new JSONObject().put("rtn_Result", failMsg == null ? "0000" : "9999")
                    .put("rtn_ServerMsg1", failMsg == null ? "정상출력" : failMsg).toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The printer search: rtn_Response {rtn_LEDCode, rtn_ServerMsg1, rtn_PrintDeviceCount (2 digits),
     * rtn_PrintDeviceList [{rtn_PrintDeviceIndex, rtn_PrintPossibleBill, rtn_PrintPossibleKitchen,
     * rtn_PrintSizeWidth, rtn_PrintTypeProtocol}]}; with no printer connected, "9999" and result code 0.
     */
    private void search() {
        boolean found = printers.length() > 0;
        resultCode = found ? RESULT_PRINTED : RESULT_FAILED;
        try {
            resultData = new Intent().putExtra("rtn_byActive", "OutSideSerchPrinter").putExtra("rtn_Response", new JSONObject()
                    .put("rtn_LEDCode", found ? "0000" : "9999").put("rtn_ServerMsg1", found ? "정상" : "연결된 프린터 없음")
                    .put("rtn_PrintDeviceCount", String.format("%02d", printers.length())).put("rtn_PrintDeviceList", printers).toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
