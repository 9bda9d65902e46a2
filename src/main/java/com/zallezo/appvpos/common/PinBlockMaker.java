package com.zallezo.appvpos.common;

import android.content.Context;

/**
 * Builds the PIN block of the on-screen PIN pad (ISO 9564 format 0) as a 16-digit hex string:
 * the PIN field ("0", PIN length, PIN digits, padded with F) XOR the PAN field ("0000" and the
 * 12 rightmost card digits before the check digit). Masked digits of the card number count as 0.
 */
public class PinBlockMaker {
    public PinBlockMaker(Context context) {
    }

    public String makePinBlock(String pin, String maskCardNum) {
        // The length is one hex digit: a 4-digit PIN starts "04". More than 14 digits makes the
        // field longer than 16, and only the first 16 characters are used.
        StringBuilder pinField = new StringBuilder("0").append(Integer.toHexString(pin.length()).toUpperCase()).append(pin);
        while (pinField.length() < 16) pinField.append('F');

        StringBuilder pan = new StringBuilder();
        if (maskCardNum != null) {
            for (char c : maskCardNum.toCharArray()) {
                // Other characters, such as spaces or dashes, are dropped.
                if (Character.isDigit(c)) pan.append(c);
                else if (c == '*' || c == '#' || c == 'X' || c == 'x') pan.append('0');
            }
        }
        // The check digit is the last one and is left out.
        String account = pan.length() > 0 ? pan.substring(0, pan.length() - 1) : "";
        while (account.length() < 12) account = "0" + account;
        // Example: card 4111111111111111 without its check digit is 411111111111111. The rightmost
        // 12 digits give field 0000111111111111.
        String panField = "0000" + account.substring(account.length() - 12);

        StringBuilder block = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            int value = Character.digit(pinField.charAt(i), 16) ^ Character.digit(panField.charAt(i), 16);
            block.append(Character.toUpperCase(Character.forDigit(value, 16)));
        }
        return block.toString();
    }
}
