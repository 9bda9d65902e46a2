package com.zallezo.appvpos.device.usbreader.usbmodule;

import android.util.Base64;

import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.LogcatManager;
import java.util.Arrays;

public class EncMSRManager {
    private boolean isDongleType;
    public byte[] packet = new byte[2048];
    private int packetLen = 0;

    public byte[] MAKE_ISPEC_USE_BYTEBUFFER_Cash(String terminalId, String tranType, String amount, String orgApprovalNo, String orgApprovalDate, String cashReceiptType, String businessNo, String oitrValue, String tax, String serviceCharge, String tfValue, String entryMode, String keyInData, String mobileFlag, String uniqueData, byte[] readerData, String geCode) {
        byte[] fallbackReason = {48, 48};
        Arrays.fill(new byte[1024], (byte) 32);
        byte[] maskedCardNo = new byte[20];
        byte[] transactionCount = new byte[4];
        byte[] encDataLength = new byte[4];
        byte[] encCardNo = new byte[512];
        byte[] readerName = new byte[16];
        byte[] readerVersion = new byte[16];
        byte[] readerSerial = new byte[10];
        LogcatManager.ShowLogcat(3, "리더기 응답 전문 길이 : " + readerData.length);
        byte[] body = new byte[readerData.length];
        String tranCode;
        int encLength;
        if (keyInData.length() > 0) {
            if (tranType.equals("41")) {
                tranCode = "D1";
            } else {
                tranCode = "D2";
            }
            encLength = 0;
        } else {
            if (tranType.equals("41")) {
                tranCode = "41";
            } else {
                tranCode = "42";
            }
            // Strip the reader response header
            if (this.isDongleType) {
                int src = 9;
                int dst = 0;
                while (src < readerData.length) {
                    body[dst] = readerData[src];
                    src++;
                    dst++;
                }
            } else {
                int src = 8;
                int dst = 0;
                while (src < readerData.length) {
                    body[dst] = readerData[src];
                    src++;
                    dst++;
                }
            }
            byte[] cardType = new byte[2];
            System.arraycopy(body, 0, cardType, 0, 1);
            LogcatManager.ShowLogcat(3, "MSR/IC 구분   : " + ((int) cardType[0]));
            int offset;
            if (cardType[0] == 50) {
                System.arraycopy(body, 12, fallbackReason, 0, 2);
                LogcatManager.ShowLogcat(3, "FB사유 코드   : " + FTDriverUtil.byteArrayToHexString(fallbackReason));
                offset = 14;
            } else {
                offset = 12;
            }
            Arrays.fill(maskedCardNo, (byte) 32);
            System.arraycopy(body, offset, maskedCardNo, 0, 20);
            LogcatManager.ShowLogcat(3, "마스킹 카드번호   : " + FTDriverUtil.byteArrayToHexString(maskedCardNo));
            System.arraycopy(body, offset + 25, transactionCount, 0, 4);
            LogcatManager.ShowLogcat(3, "Transaction Count : " + FTDriverUtil.byteArrayToHexString(transactionCount));
            System.arraycopy(body, offset + 29, encDataLength, 0, 4);
            int encOffset = offset + 33;
            LogcatManager.ShowLogcat(3, "암호화 데이터길이 : " + FTDriverUtil.byteArrayToHexString(encDataLength));
            // Lengths are sent as ASCII digits
            encLength = ((encDataLength[0] & 255) - 48) * 1000 + ((encDataLength[1] & 255) - 48) * 100 + ((encDataLength[2] & 255) - 48) * 10 + ((encDataLength[3] & 255) - 48);
            LogcatManager.ShowLogcat(3, "암호화 데이터길이2 : " + Integer.toString(encLength));
            System.arraycopy(body, encOffset, encCardNo, 0, encLength);
            LogcatManager.ShowLogcat(3, "암호화된 카드번호1 : [" + Integer.toString(encLength) + "]" + FTDriverUtil.byteArrayToHexString(encCardNo));
            int pinOffset = encOffset + encLength;
            LogcatManager.ShowLogcat(3, "암호화된 카드번호2 : [" + Integer.toString(encLength) + "]" + FTDriverUtil.byteArrayToHexString(encCardNo));
            byte[] pinIndex = new byte[2];
            System.arraycopy(body, pinOffset, pinIndex, 0, 2);
            int pinDataOffset = pinOffset + 2;
            int pinLength = ((pinIndex[0] & 255) - 48) * 10 + ((pinIndex[1] & 255) - 48);
            byte[] pinData = new byte[32];
            if (pinLength > 0) {
                System.arraycopy(body, pinDataOffset, pinData, 0, pinLength);
            }
            int pos = pinDataOffset + pinLength;
            LogcatManager.ShowLogcat(3, "비밀번호 INDEX   : " + FTDriverUtil.byteArrayToHexString(pinIndex));
            LogcatManager.ShowLogcat(3, "비밀번호 DATA    : " + FTDriverUtil.byteArrayToHexString(pinData));
            if (cardType[0] == 49) {
                byte[] emvFlag = new byte[2];
                byte[] emvLengthBytes = new byte[4];
                System.arraycopy(body, pos, emvFlag, 0, 1);
                LogcatManager.ShowLogcat(3, "EMV FLAG         : " + ((int) emvFlag[0]));
                System.arraycopy(body, pos + 1, emvLengthBytes, 0, 4);
                pos += 5;
                LogcatManager.ShowLogcat(3, "EMV 데이터길이  : " + FTDriverUtil.byteArrayToHexString(emvLengthBytes));
                int emvLength = ((emvLengthBytes[0] & 255) - 48) * 1000 + ((emvLengthBytes[1] & 255) - 48) * 100 + ((emvLengthBytes[2] & 255) - 48) * 10 + ((emvLengthBytes[3] & 255) - 48);
                byte[] emvData = new byte[emvLength];
                System.arraycopy(body, pos, emvData, 0, emvLength);
                pos += emvLength;
                LogcatManager.ShowLogcat(3, "EMV 데이터[" + Integer.toString(emvLength) + "] : " + FTDriverUtil.byteArrayToHexString(emvData));
            }
            System.arraycopy(body, pos, readerName, 0, 16);
            LogcatManager.ShowLogcat(3, "리더기 이름      : " + FTDriverUtil.byteArrayToHexString(readerName));
            System.arraycopy(body, pos + 16, readerVersion, 0, 16);
            pos += 32;
            LogcatManager.ShowLogcat(3, "리더기 버전      : " + FTDriverUtil.byteArrayToHexString(readerVersion));
            System.arraycopy(body, pos, readerSerial, 0, 10);
            LogcatManager.ShowLogcat(3, "리더기 시리얼    : " + FTDriverUtil.byteArrayToHexString(readerSerial));
            if (cardType[0] == 50) {
                byte reasonHigh = fallbackReason[0];
                byte reasonLow = fallbackReason[1];
            }
        }
        this.packet[0] = 2;
        this.packet[1] = 73;
        if (tranCode.equals("41") || tranCode.equals("42")) {
            this.packet[2] = 83;
        } else {
            this.packet[2] = 75;
        }
        System.arraycopy("0000".getBytes(), 0, this.packet, 3, 4);
        if (tranCode.equals("41") || tranCode.equals("42")) {
            System.arraycopy("DK1".getBytes(), 0, this.packet, 7, 3);
        } else {
            System.arraycopy("POS".getBytes(), 0, this.packet, 7, 3);
        }
        System.arraycopy(tranCode.getBytes(), 0, this.packet, 10, 2);
        this.packet[12] = 28;
        System.arraycopy(terminalId.getBytes(), 0, this.packet, 13, 10);
        this.packet[23] = 28;
        int index;
        if (tranCode.equals("D1") || tranCode.equals("D2")) {
            LogcatManager.ShowLogcat(3, "Track2    : 생략");
            int length = keyInData.toString().length();
            String.format("%02d", Integer.valueOf(length));
            System.arraycopy(keyInData.getBytes(), 0, this.packet, 24, length);
            index = 24 + length;
        } else {
            this.packet[24] = 69;
            System.arraycopy(maskedCardNo, 0, this.packet, 25, 20);
            System.arraycopy(transactionCount, 0, this.packet, 45, 4);
            System.arraycopy(encDataLength, 0, this.packet, 49, 4);
            System.arraycopy(encCardNo, 0, this.packet, 53, encLength);
            index = 53 + encLength;
        }
        this.packet[index] = 28;
        System.arraycopy(cashReceiptType.getBytes(), 0, this.packet, index + 1, 2);
        index += 3;
        this.packet[index++] = 28;
        System.arraycopy(amount.getBytes(), 0, this.packet, index, amount.length());
        index += amount.length();
        this.packet[index++] = 28;
        System.arraycopy(tax.getBytes(), 0, this.packet, index, tax.length());
        index += tax.length();
        this.packet[index++] = 28;
        System.arraycopy(serviceCharge.getBytes(), 0, this.packet, index, serviceCharge.length());
        index += serviceCharge.length();
        this.packet[index++] = 28;
        if (tranCode.equals("D2") || tranCode.equals("42")) {
            System.arraycopy(orgApprovalNo.getBytes(), 0, this.packet, index, orgApprovalNo.length());
            index += orgApprovalNo.length();
            LogcatManager.ShowLogcat(3, "원거래 승인번호      : " + orgApprovalNo);
        }
        this.packet[index++] = 28;
        if (tranCode.equals("D2") || tranCode.equals("42")) {
            System.arraycopy(orgApprovalDate.getBytes(), 0, this.packet, index, orgApprovalDate.length());
            index += orgApprovalDate.length();
            LogcatManager.ShowLogcat(3, "원거래 승인일자      : " + orgApprovalDate);
        }
        this.packet[index++] = 28;
        this.packet[index++] = 28;
        this.packet[index++] = 28;
        if (entryMode.equals("S2") || entryMode.equals("Z2")) {
            this.packet[index] = 70;
        } else if (entryMode.equals("S3")) {
            this.packet[index] = 69;
        } else {
            this.packet[index] = 71;
        }
        index++;
        this.packet[index] = 28;
        this.packet[index + 1] = 28;
        this.packet[index + 2] = 28;
        this.packet[index + 3] = 28;
        this.packet[index + 4] = 28;
        this.packet[index + 5] = 28;
        System.arraycopy("OITR".getBytes(), 0, this.packet, index + 6, 4);
        System.arraycopy(oitrValue.getBytes(), 0, this.packet, index + 10, 6);
        this.packet[index + 16] = 28;
        this.packet[index + 17] = 28;
        if (geCode.length() == 2 && geCode.equals("GE")) {
            System.arraycopy(geCode.getBytes(), 0, this.packet, index + 18, 2);
        }
        this.packet[index + 18] = 28;
        this.packet[index + 19] = 28;
        this.packet[index + 20] = 28;
        this.packet[index + 21] = 28;
        this.packet[index + 22] = 28;
        this.packet[index + 23] = 28;
        System.arraycopy("A".getBytes(), 0, this.packet, index + 24, 1);
        this.packet[index + 25] = 28;
        this.packet[index + 26] = 28;
        this.packet[index + 27] = 28;
        this.packet[index + 28] = 28;
        // Number of option fields that follow
        int optionCount = mobileFlag.equals("Y") ? 1 : 0;
        if (uniqueData.length() > 0) {
            optionCount++;
        }
        System.arraycopy(String.format("%02d", Integer.valueOf(optionCount + 6)).getBytes(), 0, this.packet, index + 29, 2);
        this.packet[index + 31] = 28;
        System.arraycopy("CT02".getBytes(), 0, this.packet, index + 32, 4);
        this.packet[index + 36] = 28;
        System.arraycopy("TF".getBytes(), 0, this.packet, index + 37, 2);
        index += 39;
        System.arraycopy(tfValue.getBytes(), 0, this.packet, index, tfValue.length());
        index += tfValue.length();
        this.packet[index] = 28;
        System.arraycopy("SN00".getBytes(), 0, this.packet, index + 1, 4);
        System.arraycopy(readerSerial, 0, this.packet, index + 5, 10);
        this.packet[index + 15] = 28;
        System.arraycopy("BN".getBytes(), 0, this.packet, index + 16, 2);
        index += 18;
        if (businessNo.length() > 0) {
            System.arraycopy(businessNo.getBytes(), 0, this.packet, index, 10);
            index += 10;
        }
        this.packet[index] = 28;
        System.arraycopy("KSC".getBytes(), 0, this.packet, index + 1, 3);
        this.packet[index + 4] = 28;
        index += 5;
        System.arraycopy("TA".getBytes(), 0, this.packet, index, "TA".length());
        index += "TA".length();
        if (readerName[0] != 0 && readerVersion[0] != 0) {
            System.arraycopy(readerName, 0, this.packet, index, 12);
            System.arraycopy(readerVersion, 0, this.packet, index + 12, 4);
        } else {
            System.arraycopy("################".getBytes(), 0, this.packet, index, 16);
        }
        index += 16;
        String appName = Constants.AppName;
        System.arraycopy(appName.getBytes(), 0, this.packet, index, appName.length());
        index += appName.length();
        this.packet[index++] = 28;
        if (mobileFlag.equals("Y")) {
            System.arraycopy("MB00".getBytes(), 0, this.packet, index, 4);
            this.packet[index + 4] = 28;
            index += 5;
        }
        if (uniqueData.length() > 0) {
            System.arraycopy("UNQ".getBytes(), 0, this.packet, index, 3);
            index += 3;
            byte[] decoded = Base64.decode(uniqueData, 2);
            System.arraycopy(decoded, 0, this.packet, index, decoded.length);
            this.packet[index + decoded.length] = 28;
            index = index + decoded.length + 1;
        }
        this.packet[index] = 3;
        int lrcIndex = index + 1;
        int totalLength = index + 2;
        System.arraycopy(String.format("%04d", Integer.valueOf(totalLength)).getBytes(), 0, this.packet, 3, 4);
        byte lrc = (byte) LRC(this.packet, lrcIndex);
        this.packet[lrcIndex] = lrc;
        this.packetLen = totalLength;
        byte[] result = new byte[totalLength];
        System.arraycopy(this.packet, 0, result, 0, totalLength);
        FTDriverUtil.Dmemset(body);
        FTDriverUtil.Dmemset(maskedCardNo);
        FTDriverUtil.Dmemset(this.packet);
        return result;
    }
}
