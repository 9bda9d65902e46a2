// Stand-in for the companion device-control app's print screen (devicecontrol_app://deviceprintactivity)
// and the thermal printer behind it: takes the print request intent and gives the result the app returns.
package com.zallezo.standin;

import android.content.Intent;
import android.util.Base64;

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

    /**
     * byActive "OutSideFIXBillPrinter": byRequest holds byDeviceIndex and the receipt fields (byFIXTran ...);
     * byActive "OutSideBillPrinter": byRequest holds byDeviceIndex and byBill (Base64 printer bytes).
     * The answer carries rtn_byActive and rtn_Response {rtn_Result, rtn_ServerMsg1}.
     */
    public void handle(Intent request) {
        String byActive = request.getStringExtra("byActive");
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
}
