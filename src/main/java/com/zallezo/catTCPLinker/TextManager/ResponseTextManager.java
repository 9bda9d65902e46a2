/*
 * Parses a framed terminal response into a positional string array and maps it onto named JSON
 * keys, either for a transaction result or for an info result. Each setter replaces the JSON
 * object and stores ErrorCode as a string. It parses the bytes only when errorCode is 0, so for
 * any other code the object holds ErrorCode alone. byteParsing fills slots by position and the key
 * arrays name those slots in the same order, so a new message field needs a key at the matching
 * index and a larger field count.
 */
package com.zallezo.catTCPLinker.TextManager;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseTextManager {

    private JSONObject jsonObject;
    private String ledCode;
    private String signData;

    /**
     * Must equal the length of TRAN_JSON_KEYS; makeTranJson reads index 53 as the sign data.
     */
    private final int TRAN_FIELD_COUNT = 54;

    private final int INFO_FIELD_COUNT = 11;

    private final String[] TRAN_JSON_KEYS = {
            "TextLen",
            "LedCode",
            "Amount",
            "Tax",
            "ApprovalNum",
            "StoreNum",
            "IssuerFiCode",
            "IssuerName",
            "PurchaseFiCode",
            "PurchaseName",
            "SUFLen",
            "SpecFormat",
            "Wcc",
            "UniqueNum",
            "Tid",
            "CardNum",
            "Halbu",
            "Msg1",
            "Msg2",
            "ApprovalDate",
            "ReceiptNum",
            "AtCode",
            "ReceiptOutput",
            "PointCardIssuerName",
            "PointCardIssuerCode",
            "CustomerName",
            "AvailablePoint",
            "UsePoint",
            "AccumulatedPoint",
            "OutputMsg1",
            "OutputMsg2",
            "OutputMsg3",
            "PointApprovalNum",
            "PhoneNum",
            "ServiceAmount",
            "Discount1",
            "DiscountAmount1",
            "Discount2",
            "DiscountAmount2",
            "Discount3",
            "DiscountAmount3",
            "AffiliateCount",
            "Affiliate1",
            "Affiliate2",
            "Affiliate3",
            "Affiliate4",
            "Affiliate5",
            "Affiliate6",
            "Affiliate7",
            "Affiliate8",
            "Affiliate9",
            "Affiliate10",
            "SignLen",
            "SignData"
    };

    private final String[] INFO_JSON_KEYS = {
            "TextLen",
            "LedCode",
            "UniqueNum",
            "Tid",
            "BusinessNum",                // 0~4
            "StoreContact",
            "ApprovalCenter",
            "Agency",
            "StoreName",
            "StoreAddress",               // 5~9
            "OwnerName"                   // 10
    };

    public void setInfoResponseText(int errorCode, byte[] info) {
        jsonObject = new JSONObject();

        String[] infoString = new String[INFO_FIELD_COUNT];

        try {
            jsonObject.put("ErrorCode", String.valueOf(errorCode));
            if (errorCode == 0) {
                byteParsing(infoString, info);
                makeInfoJson(infoString);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Slots that byteParsing never reached stay null and are written as empty strings.
     */
    public void makeInfoJson(String[] pureText) {

        for (int i = 0; i < INFO_JSON_KEYS.length ; i++) {
            try {
                jsonObject.put(INFO_JSON_KEYS[i], pureText[i] != null ? pureText[i] : "");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }


    public void setTranResponseText(int errorCode, byte[] tranResult) {
        jsonObject = new JSONObject();
        String[] pureTranText = new String[TRAN_FIELD_COUNT];

        try {

            jsonObject.put("ErrorCode", String.valueOf(errorCode));
            if (errorCode == 0) {
                byteParsing(pureTranText, tranResult);

                makeTranJson(pureTranText);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private void makeTranJson(String[] tranText) {
        // ledCode and signData change only on a successful parse. After a nonzero errorCode they
        // keep the values from the previous call.
        ledCode = tranText[1];
        signData = tranText[53];

        for (int i = 0; i < TRAN_JSON_KEYS.length; i++) {
            try {
                // CardNum is replaced by whatever TextUtil.maskNum returns for it before being
                // stored.
                if (TRAN_JSON_KEYS[i].equals("CardNum")) {
                    tranText[i] = TextUtil.maskNum(tranText[i]);

                } else if (TRAN_JSON_KEYS[i].equals("ApprovalDate")) {
                    // ApprovalDate is cut to its first 12 chars; a shorter or missing field is
                    // left as it is.
                    if (tranText[i] != null && tranText[i].length() > 12) {
                        tranText[i] = tranText[i].substring(0,12);
                    }
                }

                jsonObject.put(TRAN_JSON_KEYS[i], tranText[i] != null ? tranText[i] : "");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void byteParsing(String[] data, byte[] bytes) {
        // A message that does not start with 0x02 is ignored and every slot stays null. Otherwise
        // at least 6 bytes are needed: bytes 1-4 are the length text and byte 5 is the
        // one-character code.
        if (bytes[0] == 0x02) {
            data[0] = new String(bytes, 1, 4);
            data[1] = new String(bytes, 5, 1);

            // Scanning starts after the code byte. Bytes other than 0x1E or 0x1C are skipped until
            // a separator opens the next field.
            int index = 6;
            int i = 2;
            // a field is only consumed when a separator is found
            while (i < data.length && index < bytes.length) {

                byte currentByte = bytes[index];
                if (currentByte == 0x1E || currentByte == 0x1C) {
                    index++;

                    int start = index;
                    int end = start;
                    // A field ends at the next 0x1E, 0x1C or 0x03, or at the end of the array.
                    while (end < bytes.length) {
                        if (bytes[end] == 0x1E || bytes[end] == 0x1C || bytes[end] == 0x03) {
                            break;
                        }
                        end++;
                    }

                    if (end > start) {
                        try {
                            // Field text is decoded as EUC-KR, while slots 0 and 1 use the
                            // platform default charset.
                            data[i] = new String(bytes, start, end - start, "EUC-KR");
                        } catch (UnsupportedEncodingException e) {
                            data[i] = "";
                        }
                    } else {
                        data[i] = "";
                    }

                    i++;
                    // index stops on the closing byte, so a separator there opens the next field,
                    // while 0x03 is skipped like any other byte. Example: 1C 'x' 'y' 1E 1E 03
                    // yields xy followed by two empty fields.
                    index = end;
                } else {
                    index++;
                }

            }
        }
    }

    public String getLedCode() {
        return ledCode;
    }
    public String getSignData() {
        return signData;
    }
    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
