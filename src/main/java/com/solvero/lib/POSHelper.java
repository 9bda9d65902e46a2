/*
 * Static helpers for byte and text conversion: an XOR checksum, hex and binary string renderings,
 * big-endian integer packing, ASCII digit parsing, sub-array copying and byte-pattern search. The
 * only shared state is the read-only hex digit table, which several renderers use to turn nibbles
 * into uppercase characters. The hex renderers differ in separator, prefix and case, so callers
 * pick one by the output format they need.
 */
package com.solvero.lib;

public class POSHelper {
    /**
     * XORs every byte except index 0, so the first byte is left out of the checksum. Empty or
     * one-byte arrays give 0. Example: {0x02,0x31,0x03} gives 0x31^0x03 = 0x32.
     */
    public static byte makeLRC(byte[] data) {
        byte result = 0x00;

        for (int i = 1; i < data.length; i++) {
            result = (byte) (result ^ data[i]);
        }

        return result;
    }

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();





    public static String bytesToHex(byte[] bytes) {
        String hex = "";
        for (int j = 0; j < bytes.length; j++) {
            byte value = bytes[j];
            // Masking with 0xFF before the shift stops a negative byte from sign-extending. For
            // 0xA5, the high nibble 0xA gives 'A' and the low nibble 5 gives '5'.
            char digits[] = new char[]{hexArray[(value & 0xFF) >>> 4], hexArray[value & 0x0F]};
            // Each byte becomes "0xA5, ", and the separator also follows the last byte.
            hex += "0x" + new String(digits) + ", ";
        }
        return hex;
    }


    public static String KIS_bytesToHex(byte[] bytes) {
        String hex = "";
        for (int j = 0; j < bytes.length; j++) {
            byte value = bytes[j];
            char digits[] = new char[]{hexArray[(value & 0xFF) >>> 4], hexArray[value & 0x0F]};
            // Each byte becomes "0xA5 ", separated by a single space.
            hex += "0x" + new String(digits) + " ";
        }
        return hex;
    }


    public static String toHexString(byte[] ba) {
        StringBuffer str = new StringBuffer();
        for (int i = 0; i < ba.length; i++)
            str.append(Integer.toHexString((ba[i] & 0xFF) + 256).substring(1));
        return str.toString();
    }

    public static String byteArrayToHex(byte[] ba) {
        StringBuilder sb = new StringBuilder();
        for(byte b: ba)
            sb.append(String.format("%02x ", b&0xff));

        return sb.toString();

    }


    public static String byteArrayToBinaryString(byte[] ba) {

        StringBuilder str = new StringBuilder();

        for(int i = 0; i < ba.length; ++i) {
            str.append(byteToBinaryString(ba[i]));
        }

        return str.toString();

    }


    public static String byteToBinaryString(byte n) {

        StringBuilder sb = new StringBuilder("00000000");

        for(int bit = 0; bit < 8; ++bit) {

            // Bit 0 maps to the last character, so 5 gives "00000101".
            if((n >> bit & 1) > 0) {
                sb.setCharAt(7 -  bit, '1');
            }

        }

        return sb.toString();
    }


    public static byte[] binaryStringToByteArray(String s) {
        // Integer division drops any characters past the last full group of 8.
        int count = s.length() / 8;
        byte[] b = new byte[count];
        for(int i = 1; i <= count; ++i){
            String t = s.substring((i - 1) * 8, i * 8);
            b[i - 1] = binaryStringToByte(t);
        }
        return b;
    }




    public static byte binaryStringToByte(String s) {
        byte ret = 0, total = 0;

        for (int i = 0; i < 8; ++i) {
            // Character 7-i holds bit i, and any character other than '1' counts as zero.
            ret = (s.charAt(7-i) == '1') ? (byte) (1 << i) : 0;
            total = (byte) (ret | total);
        }

        return total;
    }

    /**
     * Big-endian, most significant byte first: 0x01020304 gives {1,2,3,4}.
     */
    public static final byte[] intToByteArray(int value) {
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }


    public static final byte[] intTo2ByteArray(int value) {

        // Keeps only the low 16 bits: 300 gives {0x01,0x2C}.
        return new byte[] { (byte)(value >> 8 & 0xFF), (byte)(value & 0xFF)};

    }


    public static int byte2Int(byte[] arg) {
        // -1 marks a wrong length, since valid results range from 0 to 65535.
        if(arg.length != 2)
            return -1;
        return (((int)(arg[0]&0xFF)<<8)+(int)(arg[1]&0xFF));
    }


    public static int ASCIItoINT(byte[] arr, int size) {
        int ret = 0;
        int tmp = 0;

        // Reads decimal digits from the start and stops at the first non-digit. "12A" yields 12,
        // and a leading non-digit yields 0.
        for(int i = 0; i < size; i++) {

            tmp = arr[i];

            if(tmp >= 0x30 && tmp <= 0x39) {  //(tmp >= '0' && tmp <= '9')
                tmp = tmp - 0x30;
                ret = ret * 10 + tmp;
            } else {
                break;
            }

        }
        return ret;
    }



    public static int getLengthFromHex(String kisRsp) throws NumberFormatException {
        // With input like "0x01 0x02 ...", stripping spaces gives "0x010x02". Characters 2-3 and
        // 6-7 are then the first two bytes' hex digits, which are joined and parsed as decimal, so
        // 0x01 0x02 gives 102.
        String hexStr = kisRsp.replace(" ", "");

        if(hexStr == null || hexStr.length() < 8) {
            return 0;
        }

        return Integer.parseInt(hexStr.substring(2, 4) + hexStr.substring(6, 8));
    }



    public static byte[] getBytesBuffer(byte[] source, int position, int size){
        byte[] result = new byte[size];
        // Throws if position+size runs past the end of source.
        System.arraycopy(source, position, result, 0, size);
        return result;
    }



    /**
     * Knuth-Morris-Pratt search: on a mismatch, j falls back through the failure table instead of
     * rescanning data. Returns the start index of the first match, or -1.
     */
    public static int indexOf(byte[] data, byte[] pattern){
        int[] failure = computeFailure(pattern);
        int j = 0;
        for (int i = 0; i < data.length; i++) {
            while (j > 0 && pattern[j] != data[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == data[i]) { j++; }
            if (j == pattern.length) {
                return i - pattern.length + 1;
            }
        }
        return -1;
    }

    private static int[] computeFailure(byte[] pattern){
        // failure[i] is the length of the longest proper prefix of pattern that is also a suffix
        // of pattern[0..i]. For {1,2,1,2} it is {0,0,1,2}.
        int[] failure = new int[pattern.length];

        int j = 0;
        for (int i = 1; i < pattern.length; i++) {
            while (j > 0 && pattern[j] != pattern[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == pattern[i]) {
                j++;
            }
            failure[i] = j;
        }

        return failure;
    }

    public static String convertStringToHex(String str){
        char[] chars = str.toCharArray();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            // Chars above 0xFF produce more than two digits, so the output is not fixed width.
            hex.append(String.format("%02x", (int) chars[i]));
        }
        return hex.toString();
    }

    public static String convertHexToString(String hex){
        StringBuilder sb = new StringBuilder();
        StringBuilder temp = new StringBuilder();
        // Takes two hex digits per character and ignores an odd trailing digit. temp holds the
        // decimal codes only for the printed line.
        for(int i = 0; i<hex.length()-1; i+=2){
            String output = hex.substring(i,(i+2));
            int decimal = Integer.parseInt(output, 16);
            sb.append((char)decimal);
            temp.append(decimal);
        }
        System.out.println("Decimal : " + temp.toString());
        return sb.toString();
    }


    public static String bytesToASCII(byte[] bytes) {
        String hex = "";
        for (int j = 0; j < bytes.length; j++) {
            byte value = bytes[j];
            char digits[] = new char[]{hexArray[(value & 0xFF) >>> 4], hexArray[value & 0x0F]};
            // Uppercase hex with no separator: {0x0A,0xFF} gives "0AFF".
            hex += new String(digits);
        }
        return hex;
    }
}
