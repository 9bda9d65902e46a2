package com.zallezo.appvpos.common;

import android.content.Context;
import android.util.Log;

/**
 * Holds code translation for approval processing; the only member shown is a lookup from a numeric
 * issuer purchase code to a two-character code.
 */
public class ApprovalManager {
    private Context mContext;

    // Maps a numeric issuer purchase code to the issuer code used for purchase; unknown codes give two spaces.
    private String changeCodeOfIssuerPurchase(String s)
    {
        String sRet = "  ";
        // Integer.parseInt accepts surrounding zeros and a sign, so "007" and "7" both map to
        // "AR"; null, empty, spaced or non-numeric input throws NumberFormatException before
        // anything is logged, so callers must trim and validate first.
        int code = Integer.parseInt(s);
        // The raw input is logged before the lookup and the result after it, so each call writes a
        // pair of entries to both the app log and logcat.
        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "ChangeCodeOfIssuerPurchase ["+s+"]");
        LogcatManager.ShowLogcat(Log.DEBUG, "ChangeCodeOfIssuerPurchase ["+s+"]");
        // Several groups share one result, so the mapping is many-to-one and cannot be reversed:
        // "AT" comes from 88, 21, 26 and 28, "AG" from 4, 6, 19, 29, 78 and 79, "AP" from 45, 46
        // and 85 to 87, "AH" from 3 and 43, "AC" from 5, 25, 33 and 80 to 82.
        switch (code)
        {
            // Every branch assigns exactly two characters, so the result always has length two and
            // can fill a fixed-width field without padding.
            case 1:
            {
                sRet = "AA";
            }
            break;

            case 2:
            {
                sRet = "AN";
            }
            break;

            case 3:
            {
                sRet = "AH";
            }
            break;

            case 4:
            case 6:
            case 19:
            case 29:
            {
                sRet = "AG";
            }
            break;

            case 7:
            case 9:
            {
                sRet = "AR";
            }
            break;

            // Case order has no effect on the result; a value may appear in only one case label,
            // so adding a code that already exists elsewhere fails to compile rather than silently
            // overriding.
            case 88:
            {
                sRet = "AT";
            }
            break;

            case 8:
            {
                sRet = "AQ";
            }
            break;

            case 10:
            case 11:
            case 16:
            {
                sRet = "AI";
            }
            break;

            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
            {
                sRet = "AZ";
            }
            break;

            case 20:
            case 22:
            case 24:
            case 83:
            case 84:
            {
                sRet = "AV";
            }
            break;

            case 21:
            case 26:
            case 28:
            {
                sRet = "AT";
            }
            break;

            case 23:
            {
                sRet = "AD";
            }
            break;

            case  27:
            case  53:
            {
                sRet = "BA";
            }
            break;

            case 31:
            {
                sRet = "AJ";
            }
            break;

            case 5:
            case 25:
            case 33:
            case 80:
            case 81:
            case 82:
            {
                sRet = "AC";
            }
            break;

            case 34:
            {
                sRet = "AF";
            }
            break;

            case  35:
            {
                sRet = "AY";
            }
            break;

            case 37:
            {
                sRet = "AX";
            }
            break;

            case 39:
            {
                sRet = "AE";
            }
            break;

            case 32:
            {
                sRet = "AM";
            }
            break;

            case 43:
            {
                sRet = "AH";
            }
            break;

            case 45:
            case 46:
            {
                sRet = "AP";
            }
            break;

            case 47:
            case 48:
            case 49:
            {
                sRet = "AU";
            }
            break;

            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            {
                sRet = "AW";
            }
            break;

            case 78:
            case 79:
            {
                sRet = "AG";
            }
            break;

            case 85:
            case 86:
            case 87:
            {
                sRet = "AP";
            }
            break;

            case 218:
            {
                sRet = "BB";
            }
            break;

            case 230:
            {
                sRet = "AL";
            }
            break;

            case 240:
            {
                sRet = "AO";
            }
            break;

            case 263:
            {
                sRet = "AB";
            }
            break;

            case 278:
            {
                sRet = "AS";
            }
            break;

            case 287:
            {
                sRet = "AK";
            }
            break;

            // From here the results are numeric strings that keep their leading zero, such as 100
            // giving "01" and 300 giving "03"; they must stay strings, since converting to int
            // would drop the zero and break the two-character width.
            case 100:
            {
                sRet = "01";
            }
            break;

            case 200:
            {
                sRet = "02";
            }
            break;

            case 201:
            {
                sRet = "11";
            }
            break;

            case 202:
            {
                sRet = "13";
            }
            break;

            case 203:
            {
                sRet = "15";
            }
            break;

            case 205:
            {
                sRet = "12";
            }
            break;

            case 206:
            {
                sRet = "16";
            }
            break;

            case 207:
            {
                sRet = "39";
            }
            break;

            // 3060 sits among the 3xx codes but is a separate four-digit value; it does not match
            // 306, which maps to "05".
            case 3060:
            {
                sRet = "40";
            }
            break;

            case 300:
            {
                sRet = "03";
            }
            break;

            case 301:
            {
                sRet = "14";
            }
            break;

            case 302:
            {
                sRet = "22";
            }
            break;

            case 303:
            {
                sRet = "23";
            }
            break;

            case 304:
            {
                sRet = "24";
            }
            break;

            case 306:
            case 600:
            {
                sRet = "05";
            }
            break;

            case 310:
            {
                sRet = "29";
            }
            break;

            case 400:
            case 401:
            {
                sRet = "06";
            }
            break;

            case 500:
            {
                sRet = "07";
            }
            break;

            case 5000:
            {
                sRet = "38";
            }
            break;

            case 5100 :
            {
                sRet = "51";
            }
            break;

            case 5200:
            {
                sRet = "52";
            }
            break;

            case 5220:
            {
                sRet = "53";
            }
            break;

            case 5250:
            {
                sRet = "54";
            }
            break;

            case 5350:
            {
                sRet = "61";
            }
            break;

            case 5410 :

            {
                sRet = "62";
            }
            break;

            case 5420 :

            {
                sRet = "60";
            }
            break;

            case 5440 :

            {
                sRet = "63";
            }
            break;

            case 5480 :

            {
                sRet = "64";
            }
            break;

            case 5520 :

            {
                sRet = "57";
            }
            break;

            case 5640 :

            {
                sRet = "55";
            }
            break;

            case 5870 :

            {
                sRet = "41";
            }
            break;

            case 5880 :

            {
                sRet = "65";
            }
            break;

            case 5890 :

            {
                sRet = "58";
            }
            break;


            // 5240 is listed after 5890 yet matches only its own value; position in the switch
            // does not imply a range.
            case 5240 :

            {
                sRet = "59";
            }
            break;

            case 5910 :

            {
                sRet = "56";
            }
            break;

            case 6000:
            {
                sRet = "42";
            }
            break;

            case 6100:
            {
                sRet = "66";
            }
            break;

            case 700:
            {
                sRet = "31";
            }
            break;

            case 800:
            {
                sRet = "08";
            }
            break;

            case 801:
            {
                sRet = "32";
            }
            break;

            case 900:
            case 901:
            {
                sRet = "33";
            }
            break;

            case 1000:
            {
                sRet = "34";
            }
            break;

            case 1100:
            {
                sRet = "35";
            }
            break;

            case 1200:
            {
                sRet = "36";
            }
            break;

            // Any code not listed, including zero and negative numbers, yields two spaces; this
            // repeats the initial value of sRet, so callers can check for two spaces to detect an
            // unmapped code.
            default:
                sRet = "  ";
                break;
        }

        // The logged result for an unmapped code appears as two spaces between the brackets.
        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "ChangeCodeOfIssuerPurchase ["+sRet+"]");
        LogcatManager.ShowLogcat(Log.DEBUG, "ChangeCodeOfIssuerPurchase ["+sRet+"]");


        return sRet;
    }
}
