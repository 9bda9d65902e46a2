// Stand-in for the companion device-control app's sign screen (devicecontrol_app://devicesignactivity)
// and the sign pad behind it: takes the started intent (byActive "DeviceCtrSign", "DeviceCtrPassword" or
// "DeviceCtrAccountNumber", byRequest with the byCommMsg1/byCommMsg2... lines shown to the customer) and
// gives the result the app returns.
package com.zallezo.standin;

import android.content.Intent;
import android.util.Base64;

import com.zallezo.bmpComp.kovan_comp;

import org.json.JSONObject;

public class DeviceControlSignPad {

    /** The device app reports a finished signature, PIN or choice with result code 1. */
    public static final int RESULT_SIGNED = 1;
    public static final int RESULT_FAILED = 0;

    /** What the customer draws on the pad: x,y pairs on the 128x64 sign area; none means the customer cancels. */
    public int[] strokes = {10, 20, 60, 40, 110, 30};
    /** The PIN the customer keys in; null means the customer cancels. */
    public String pinDigits = "1234";
    /** The AID the customer picks: its place among the listed ones (byCommMsg2 is 0); -1 cancels. */
    public int aidChoice = 0;
    /** The lines the pad showed for the last request. */
    public String shownMsg1, shownMsg2;

    public int resultCode;
    public Intent resultData;

    /**
     * A PIN goes back as rtn_PinEncpinblock: the ISO 9564 format-0 block (16 hex digits) of the digits and the
     * card number shown (byPinMaskingCard, its masked digits taken as 0), not encrypted. A chosen AID goes back
     * as its text, also in rtn_PinEncpinblock. A cancel carries rtn_ServerMsg1 and result code 0.
     * The signature goes back as the app's sign data: the 128x64 1-bit image (rows bottom up, 16 bytes a
     * row, left pixel in the high bit, ink 0 on white 1) compressed with kovan_comp, Base64 in rtn_Signdata and its length
     * in rtn_Signdatalength of rtn_Response.
     */
    public void handle(Intent request) {
        String byActive = request.getStringExtra("byActive");
        JSONObject response = new JSONObject();
        try {
            JSONObject req = new JSONObject(request.getStringExtra("byRequest"));
            shownMsg1 = req.optString("byCommMsg1");
            shownMsg2 = req.optString("byCommMsg2");
            if ("DeviceCtrPassword".equals(byActive)) {
                if (pinDigits == null) response.put("rtn_ServerMsg1", "비밀번호 입력 취소");
                else response.put("rtn_PinEncpinblock", pinBlock(pinDigits, req.optString("byPinMaskingCard")));
            } else if ("DeviceCtrAccountNumber".equals(byActive)) {
                String aid = aidChoice < 0 ? "" : req.optString("byCommMsg" + (2 + aidChoice));
                if (aid.isEmpty()) response.put("rtn_ServerMsg1", "AID 선택 취소");
                else response.put("rtn_PinEncpinblock", aid);
            } else if (!"DeviceCtrSign".equals(byActive)) {
                response.put("rtn_ServerMsg1", "지원하지 않는 요청");
            } else if (strokes.length < 4) {
                response.put("rtn_ServerMsg1", "서명 취소");
            } else {
                kovan_comp comp = new kovan_comp();
                int length = comp.kovan_compress(draw(strokes));
                response.put("rtn_Signdatalength", length);
                response.put("rtn_Signdata", Base64.encodeToString(comp.rtn_SignByte(), 0, length, Base64.NO_WRAP));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        resultCode = response.has("rtn_Signdata") || response.has("rtn_PinEncpinblock") ? RESULT_SIGNED : RESULT_FAILED;
        resultData = new Intent().putExtra("rtn_byActive", byActive).putExtra("rtn_Response", response.toString());
    }

    // PIN field "0", length, digits, F fill; PAN field 0000 and the 12 digits before the check digit
    private static String pinBlock(String digits, String card) {
        String pan = ("000000000000" + card.replaceAll("[^0-9*]", "").replace('*', '0'));
        pan = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        String pin = String.format("0%X%s", digits.length(), digits) + "F".repeat(14 - digits.length());
        return String.format("%016X", Long.parseUnsignedLong(pin, 16) ^ Long.parseUnsignedLong(pan, 16));
    }

    // The 128x64 1-bit pixel rows (bottom up, 16 bytes a row, left pixel in the high bit): white paper
    // (palette entry 1) with straight black lines (entry 0) between the points; the CAT terminal's pad uses it too
    static byte[] draw(int[] strokes) {
        byte[] image = new byte[64 * 16];
        java.util.Arrays.fill(image, (byte) 0xFF);
        for (int i = 0; i + 3 < strokes.length; i += 2) {
            int steps = Math.max(Math.abs(strokes[i + 2] - strokes[i]), Math.abs(strokes[i + 3] - strokes[i + 1]));
            for (int s = 0; s <= steps; s++) {
                int x = strokes[i] + (strokes[i + 2] - strokes[i]) * s / Math.max(steps, 1);
                int y = strokes[i + 1] + (strokes[i + 3] - strokes[i + 1]) * s / Math.max(steps, 1);
                image[(63 - y) * 16 + x / 8] &= (byte) ~(0x80 >> (x % 8));
            }
        }
        return image;
    }
}
