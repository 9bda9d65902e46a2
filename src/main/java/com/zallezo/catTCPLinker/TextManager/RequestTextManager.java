/*
 * Builds the framed messages sent to the terminal: a transaction request assembled from JSON
 * fields, or a fixed-layout info request. Each setter builds the string first and then converts it
 * with the platform default charset. getRequestText and getTran_Code therefore hold meaningful
 * values only after one of the setters has run.
 */
package com.zallezo.catTCPLinker.TextManager;

import org.json.JSONObject;

public class RequestTextManager {

    private String tran_Code;

    private String requestTextString;
    private byte[] requestTextByte;


    public void setTranRequestText(JSONObject json){
        makeTranText(json);
        requestTextByte = requestTextString.getBytes();
    }

    public void setInfoRequestText(){
        makeInfoText();
        requestTextByte = requestTextString.getBytes();
    }

    private void makeTranText(JSONObject jsonobject) {

        // optString yields an empty string for absent keys, so a missing field leaves an empty
        // slot between separators instead of failing.
        tran_Code = jsonobject.optString("TranCode");

        String uniqueNum = TextUtil.tranUniqueNum();
        String tid = jsonobject.optString("IdentificationNum");
        String halbu = jsonobject.optString("Halbu");

        String taxSet = jsonobject.optString("TaxSetting");
        String tax = jsonobject.optString("Tax");
        String serviceFee = jsonobject.optString("ServiceFee");
        String nonTax = jsonobject.optString("NonTax");
        String empity = "";
        String receiptYN = jsonobject.optString("ReceiptYN");
        String signYN = jsonobject.optString("SignDataYN");
        String isTotalTax = jsonobject.optString("TotalAmount");

        String amount = jsonobject.optString("Amount");
        String orgTranDate = jsonobject.optString("OrgTranDate");
        String orgApprovalNum = jsonobject.optString("OrgApprovalNum");


        // Each header field is followed by 0x1C, each data field is led by 0x1E, and the message
        // ends with 0x03.
        String FS = String.valueOf((char) 0x1E);
        String GS = String.valueOf((char) 0x1C);
        String ETX = String.valueOf((char) 0x03);

        //header Merge
        String headerText = tran_Code + GS
                + halbu + GS
                + amount + GS
                + orgTranDate + GS
                + orgApprovalNum + GS;


        //data Merge
        String textMerge = FS
                + uniqueNum + FS
                + tid + FS + taxSet + FS
                + tax + FS + serviceFee + FS
                + nonTax + FS + empity + FS + empity + FS
                + receiptYN + FS
                + signYN + FS + empity + FS
                + empity + FS
                + empity + FS
                + isTotalTax;

        // data length field counts the data plus its own 4 digits
        int allLength = textMerge.length() + 4;

        // Example: a 30-character data block gives allLength 34, written as 0034 between the
        // header and the data.
        String headerMerge = headerText + String.format("%04d",allLength) + textMerge + ETX;

        int tranTextLeangth = headerMerge.length();

        // The total length adds 6 to the length of the header, data and ETX, and is written as
        // four zero-padded digits at the front.
        String TranText = String.format("%04d", tranTextLeangth + 6) + headerMerge;

        // The LRC covers the length prefix through ETX but not the leading 0x02. The 0x02 is added
        // afterwards, together with the LRC character.
        int lrc = TextUtil.getLRC(TranText.getBytes());
        String DLE = String.valueOf((char) 0x02);

        requestTextString = DLE + TranText + (char) lrc;
    }

    private void makeInfoText() {

        tran_Code = "GD";

        // Info requests carry a fixed length field and the fixed code GD. Here too the LRC is
        // taken over everything after the 0x02.
        String textLength = "0104";
        String uniqueNum = TextUtil.tranUniqueNum();
        String empty = TextUtil.filler();
        String GS = String.valueOf((char) 0x1C);
        String ETX = String.valueOf((char) 0x03);

        String requestString = textLength + tran_Code + GS + uniqueNum + GS + empty + GS + ETX;
        String DLE = String.valueOf((char) 0x02);
        requestTextString = DLE + requestString + (char) TextUtil.getLRC(requestString.getBytes());
    }

    public String getTran_Code() {
        return tran_Code;
    }
    public byte[] getRequestText() {
        return requestTextByte;
    }

}
