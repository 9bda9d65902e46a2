/*
 * Downloads a firmware file from a TCP server using a framed command protocol, and hands the
 * received data chunks to a listener. socketDataTransfer connects on a background thread and reads
 * one message per read call. A three-byte 0x05 request is answered with a Config packet; every
 * other message goes to setfirmwareData, which picks the step from the command name that
 * Search_cmd extracts. The steps run Config reply (pick a file name), then FileSize request, then
 * HTMS request, then HTMS data chunks (each acknowledged and stored), then Complete, which ends
 * the loop. Outgoing packets are built by cmdPacket_server and written by sendData on short-lived
 * threads through the static socket fields, which clearfirmset resets between runs.
 */
package com.solvero.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

public class Firmware {

    public static final byte[] CMD_CONFIG 		    = new byte[]{0x43,0x6F,0x6E,0x66,0x69,0x67};		// Config - 펌웨어파일
    public static final byte[] CMD_FILESIZE 		= new byte[]{0x46,0x69,0x6C,0x65,0x53,0x69,0x7A,0x65};		    // FileSize - 사이즈
    public static final byte[] CMD_HTMS = new byte[]{0x48,0x54,0x4D,0x53};						//HTMS
    public static final byte[] CMD_Complete = new byte[]{0x43,0x6F,0x6D,0x70,0x6C,0x65,0x74,0x65};  //Complete
    Context mContext;
    byte[] read;
    C1itSdkLinstener.FirmDownListener firmDownLsr;

    /**
     * The server host and port come from the "ConfigInfo" preferences, with built-in defaults. A
     * stored port that is not a decimal number makes Integer.parseInt throw, so the constructor
     * fails.
     */
    public Firmware(Context kContext, String vanname,String model,C1itSdkLinstener.FirmDownListener kfirmDownLsr) {
        this.mContext = kContext;
        this.firmDownLsr = kfirmDownLsr;
        this.model = model.getBytes();
        this.vanname = vanname;

        // 펌웨어 서버 주소는 설정값에서 읽는다 (기본값은 원래 주소)
        SharedPreferences pref = kContext.getSharedPreferences("ConfigInfo", Context.MODE_PRIVATE);
        this.ip = pref.getString("firmware_ip", "203.0.113.74");
        this.port = Integer.parseInt(pref.getString("firmware_port", "8892"));
    }

    /**
     * These three streams are static, so every instance shares them. The reader thread sets them,
     * and each sendData thread reads or clears them.
     */
    public static Socket mSocket = null;
    public static InputStream inputStream = null;
    public static OutputStream outputStream = null;
    public final String ip;
    public final int port;
    /**
     * serverflag keeps the receive loop running until a Complete message clears it.
     */
    public Boolean serverflag = true , IsHtms = false;

    private Handler mHandler;
    String FILESIZE = "";
    public byte[] receiveData;    // 수신한 데이터를 담는 배열
    public byte[] SendToFilesize; //입력받은 데이터 파라미터 배열저장
    public byte[] SendToComplete; //입력받은 데이터 파라미터 배열저장
    public static final int CMD_FirmWareDown = 5555;
    private static final double dataCountAbout = 350.0;
    /**
     * Holds the chosen file name's bytes from the Config step. It is reused as the payload of both
     * the FileSize and the HTMS requests.
     */
    byte[] senddata;
    int size;
    int mTotalreceivesize;
    public String vanname = "";
    byte[] model = null;
    public double checksize;
    /**
     * This is the sum of whole HTMS message lengths, headers included, not just the firmware
     * bytes.
     */
    double TotalFileSize;
    private boolean isConfigFile;
    public static final byte[] ACK_DATA = new byte[]{0x6, 0x6, 0x6};
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    ArrayList<byte[]> DataArrays;

    public byte[] getFileSize() {
        return SendToFilesize;
    }


    public byte[] getComplete() {
        return SendToComplete;
    }

    public double getTotalFileSize() {
        return TotalFileSize;
    }




    /**
     * Resets the shared socket fields and per-transfer state so that a new socketDataTransfer run
     * starts from an empty buffer list and a raised serverflag.
     */
    public  void clearfirmset(){
        mSocket = null;
        inputStream = null;
        outputStream = null;

        receiveData = null; // 수신한 데이터를 담는 배열
        senddata = null;
        serverflag = true;
        IsHtms = false;
        FILESIZE = "";
        TotalFileSize = 0d;
        size = 0;
        mTotalreceivesize = 0;

        SendToComplete = null;
        SendToFilesize = null;
        DataArrays = null;
        check = 0;
    }

    /**
     * Connect and each read time out after 10000 ms. A read timeout throws an IOException, which
     * ends the loop. The finally block always passes DataArrays to the listener, whether the run
     * ended by Complete, end of stream, or an exception, so the listener may receive a partial
     * list.
     */
    public void socketDataTransfer(Context context) {
        DataArrays = new ArrayList<byte[]>();
        SocketAddress socketAddress = new InetSocketAddress(ip, port);
        Thread mythd = new Thread() {
            @Override
            public void run() {
                try {
                    mSocket = new Socket();
                    mSocket.setSoTimeout(10000);
                    mSocket.connect(socketAddress, 10000);
                    inputStream = mSocket.getInputStream();
                    if (mSocket.isConnected() == false) {
                        Toast.makeText(context, "서버연결이 실패하였습니다.", Toast.LENGTH_SHORT).show();
                    }
                    while (serverflag && (mSocket.isConnected() || inputStream != null)) {

                        // Each read is handled as one whole message of at most 1041 bytes.
                        byte buf[] = new byte[1041];
                        size = inputStream.read(buf);
                        // nothing read or end of stream
                        if (size <= 0) {
                            Log.d("DEV", "//전문이 잘못들어갔다");
                            return;
                        }
                        Log.d("서버 수신 데이터 = ", "|" + buf.length + "|" + bytesToHex(buf));
                        mTotalreceivesize = mTotalreceivesize + size;
                        Log.d("DEV", "//" + mTotalreceivesize);
                        receiveData = new byte[size];
                        System.arraycopy(buf, 0, receiveData, 0, size);

                        // server request (ENQ x3): answer with the config command
                        if (Arrays.equals(receiveData, (new byte[]{0x05, 0x05, 0x05}))) {
                            byte[] sendData = cmdPacket_server(CMD_CONFIG, vanname.getBytes(), model, "0000".getBytes(), "0000000000".getBytes(), null);
                            sendData(sendData);
                        }
                        else
                            setfirmwareData();
                    }

                    if (inputStream != null) {
                        inputStream.close();
                    }

                } catch (IOException e) {
                    Log.d("Dev_Exception", ":1 " + e.toString());
                } finally {
                    firmDownLsr.onResultlistener(DataArrays);
                    Log.d("Dev_Fianlly", "Finish");

                }
            }
        }; //Thread
        mythd.start();
    }

    /**
     * Dispatches on the name returned by Search_cmd. An unrecognised command yields "", so nothing
     * is sent.
     */
    private void setfirmwareData(){
        String temp = Search_cmd(receiveData);
        int allSize = byteSize(receiveData);

        if(temp != null && temp !="") {
            switch (temp) {
                case "Config": {
                    // The last listed file name becomes the target. Its text is turned into hex
                    // digits and back into bytes through BigInteger, which yields the name's
                    // character codes as bytes for the FileSize request.
                    String str = FileList(receiveData, allSize).trim();
                    if(!str.isEmpty()) {
                        String hex = stringToHex(str);
                        BigInteger value = new BigInteger(hex, 16);
                        senddata = value.toByteArray();
                        byte[] sendData = cmdPacket_server(CMD_FILESIZE, vanname.getBytes(), model, "0000".getBytes(), "0000000000".getBytes(), senddata);
                        sendData(sendData);


                    }else {
                        //파일리스트 에러
                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mContext,"목록이 존재하지 않거나 받아올수없습니다.",Toast.LENGTH_SHORT).show());

                    }

                    break;
                }
                case "FileSize": {
                    // The reply's payload from offset 5 is kept as text. Any non-empty value moves
                    // on to the HTMS request, which carries the same file-name bytes.
                    String str = FileSize(receiveData, allSize);
                    FILESIZE = str;
                    if(!str.isEmpty()) {
                        byte[] sendData = cmdPacket_server(CMD_HTMS, vanname.getBytes(), model, "0000".getBytes(), "0000000000".getBytes(), senddata);
                        sendData(sendData);
                        // Only the first FileSize reply is kept for getFileSize.
                        if (SendToFilesize == null) {
                            SendToFilesize = receiveData;
                        }
                    }
                    else {
                        //파일사이즈 에러
                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mContext,"파일크기를 알수없습니다.",Toast.LENGTH_SHORT).show());
                    }


                    break;
                }
                case "HTMS": {
                    // Every data chunk is acknowledged before it is stored, and the full received
                    // message is added to DataArrays.
                    sendData(ACK_DATA);
                    DataArrays.add(receiveData);
                    TotalFileSize = TotalFileSize + receiveData.length;
                    Log.d("DEV123","//"+receiveData);
                    Log.d("DEV555555","//"+DataArrays.size());
                    break;
                }
                case "Complete": {
                    if (SendToComplete == null) {
                        SendToComplete = receiveData;
                    }
                    // Clearing serverflag stops the receive loop after this message, and the
                    // thread then closes the input stream.
                    serverflag = false;
                    IsHtms = false;
                    break;
                }
                default: {
                    Log.d("DEV123","/123/"+receiveData);
                    break;
                }

            }
        }
    }

    /**
     * After a 12-character header, the decoded payload holds fixed 64-character entries. For
     * example, with a length of 12 + 3×64 = 204, entryCount is 3 and the slice is 140..204. If
     * that slice is blank, the entry before it is used. The result is the last tab-separated field
     * of the chosen entry.
     */
    public String FileList(byte[] resource,int allSize) {
        String str = "";
        String returnstr = "";
        byte[] temp = POSHelper.getBytesBuffer(resource,5,allSize);
        try {
            str = new String(temp,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.d("DEV)))", "//" + str);
        int entriesLength = (str.length()-12);
        int entryCount = entriesLength/64;
        String lastEntry = bytesubstring(str, (entryCount-1)*64+12, entryCount*64+12).trim();
        if(lastEntry.equals("")) {
            lastEntry = bytesubstring(str, (entryCount - 2) * 64 + 12, (entryCount-1) * 64+12).trim();
            returnstr = lastEntry.split("\t")[lastEntry.split("\t").length-1];

        }
        else {
            returnstr = lastEntry.split("\t")[lastEntry.split("\t").length-1];
        }
        return returnstr;
    }

    public String FileSize(byte[] resource,int allSize){
        String str ="";
        byte[] temp = POSHelper.getBytesBuffer(resource,5,allSize);
        try {
            str = new String(temp,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Skips bytes up to the first 0x1C, then collects bytes until the next 0x1C and returns the
     * command name if they equal one of the four command constants. A null input or a non-matching
     * first byte returns "".
     */
    public static String Search_cmd(byte[] resource){
        String str = "";
        byte[] temp = null;
        int i = 0;
        int tempLen = 0;
        Boolean dataStart = false;

        if(resource == null) {
            Log.d("DEV", "byte[] resource = null");
            return "";
        }

        for(int count = 0; count<resource.length; count++){
            if(resource[count]==0x1C && dataStart){
                if(Arrays.equals(temp,CMD_CONFIG)){
                    byte[] result = POSHelper.getBytesBuffer(temp,0,tempLen);
                    try {
                        str = new String(result,"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return str;
                }else if (Arrays.equals(temp,CMD_FILESIZE)){
                    byte[] result = POSHelper.getBytesBuffer(temp,0,tempLen);
                    try {
                        str = new String(result,"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return str;
                }else if (Arrays.equals(temp,CMD_HTMS)){
                        byte[] result = POSHelper.getBytesBuffer(temp,0,tempLen);
                        try {
                            str = new String(result,"UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    return str;
                }else if (Arrays.equals(temp,CMD_Complete)){
                    byte[] result = POSHelper.getBytesBuffer(temp,0,tempLen);
                    try {
                        str = new String(result,"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return str;
                }
            }

            if(dataStart){
                if(temp==null) {
                    // The first command byte, and for this value the byte two places further on,
                    // fix the buffer size to match a command's length: 6 for CMD_CONFIG, 8 for
                    // CMD_Complete, 8 for CMD_FILESIZE, 4 for CMD_HTMS.
                    if (resource[count] == 0x43) {
                        if (temp == null && resource[count + 2] == 0x6E) {
                            temp = new byte[6];
                        } else if (temp == null && resource[count + 2] == 0x6D) {
                            temp = new byte[8];
                        } else {
                            return "";
                        }
                    }else if(resource[count]==0x46){
                        temp = new byte[8];
                    }else if(resource[count]==0x48){
                        temp = new byte[4];
                    } else {
                        return "";
                    }
                }
                    temp[tempLen] = resource[count];
                    tempLen++;
            }

            if (resource[count] == 0x1C && !dataStart) {
                dataStart = true;
            }
        }
        return str;
    }  //CMD_부분

    /**
     * Each write runs on its own new thread, so the order of two rapid sendData calls is not
     * enforced. An IOException is caught and dropped without a log. If the socket reports it is
     * not connected, the shared stream fields are cleared.
     */
    private void sendData(byte[] data) {
        Thread mythd = new Thread() {
            @Override
            public void run() {
                try {
                    if (data != null) {
                        if (mSocket != null) {
                            outputStream = mSocket.getOutputStream();
                        }

                        if (mSocket != null) {
                            if (mSocket.isConnected()) {
                                outputStream.write(data);
                                outputStream.flush();

                                String a = bytesToHex(data);
                                Log.d("서버 전송 데이터 = ", "|" + data.length + "|" + a);
                            } else {
                                mSocket = null;
                                inputStream = null;
                                outputStream = null;
                            }
                        }
                    }
                } catch (IOException e) {
                }
            }
        };
        mythd.start();
    }
    /**
     * Builds 0x02, a 4-byte length, 0x1C, cmd, 0x1C, four 16-byte space-padded fields, "1024", the
     * optional data2, 0x03, and an XOR check byte. Longer fields are cut to 16 bytes. datasize
     * counts from the first 0x1C through data2, so the total is datasize + 7. For example,
     * CMD_CONFIG with no data2 gives datasize 76 and 83 bytes.
     */
    private byte[] cmdPacket_server(byte[] cmd, byte[] vanName, byte[] model, byte[] printerStatus, byte[] data1, byte[] data2) {
        byte[] send_data;
        int datasize = 70+cmd.length;
        if (data2 == null) {
            send_data = new byte[datasize + 0 + 7]; //77
            datasize = datasize + 0;
        } else {
            send_data = new byte[datasize + data2.length + 7]; //77 + out length
            datasize = datasize + data2.length;
        }
        int index = 0;
        int lrc_len = 0;

        byte[] size_bytes = new byte[4];
        send_data[index] = 0x2;
        index++;

        // The length is written as four ASCII decimal digits, so a datasize of 1000 or more makes
        // intToByteArray return null, and so does this method.
        size_bytes = intToByteArray(datasize);
        if (size_bytes == null) {
            return null;
        }
        for (int i = 0; i < 4; i++) {
            send_data[i + index] = size_bytes[i];
        }
        index = index + 4;

        send_data[index] = 0x1C; //명령어 앞
        index++;

        for (int i = 0; i < cmd.length; i++) {
            send_data[i + index] = cmd[i];
        }  //명령어

        index = index + cmd.length;

        send_data[index] = 0x1C; //명령어 뒤
        index++;

        for (int i = 0; i < 16; i++) {
            if (vanName.length > i) {
                send_data[i + index] = vanName[i];
            } else {
                send_data[i + index] = ' ';
            }
        }

        index = index + 16; // width

        for (int i = 0; i < 16; i++) {
            if (model.length > i) {
                send_data[i + index] = model[i];
            } else {
                send_data[i + index] = ' ';
            }

        }

        index = index + 16; // width

        for (int i = 0; i < 16; i++) {
            if (printerStatus.length > i) {
                send_data[i + index] = printerStatus[i];
            } else {
                send_data[i + index] = ' ';
            }
        }

        index = index + 16; // width

        for (int i = 0; i < 16; i++) {
            if (data1.length > i) {
                send_data[i + index] = data1[i];
            } else {
                send_data[i + index] = ' ';
            }
        }

        index = index + 16;

        send_data[index] = '1';
        index++;
        send_data[index] = '0';
        index++;

        send_data[index] = '2';
        index++;
        send_data[index] = '4';
        index++;

        if (data2 != null) {
            for (int i = 0; i < data2.length; i++) {
                send_data[i + index] = data2[i];
            }
            index = index + data2.length;
        }

        send_data[index] = 0x03;

        // The XOR covers every byte from the length field through the 0x03, skipping the leading
        // 0x02. The last slot is still zero while the loop reads it.
        for (int i = 1; i < send_data.length - 1; i++) {
            lrc_len = (lrc_len ^ send_data[i]);
        }

        send_data[index + 1] = (byte) lrc_len;
        return send_data;
    }

    /**
     * Parses the header bytes starting at offset 1, where cmdPacket_server puts the four-digit
     * length, as a decimal number. Any parse failure yields 0.
     */
    static  int  byteSize(byte[] resource){
        String str ="";
        int returnCount = 0;
        byte[] temp = POSHelper.getBytesBuffer(resource,1,4);
        try {
            str = new String(temp,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            returnCount = Integer.valueOf(str);
        }catch (Exception e){

        }

        return returnCount;
    }



    /**
     * Negative bounds count back from the end of the string, as in end = -1 on "abcd" giving 3. An
     * end past the length is clamped, and start > end returns "".
     */
    public  String bytesubstring(String src, int start, int end) {
        if (src == null) {
            return null;
        }
        if (end < 0) {
            end = end + src.length();
        }
        if (start < 0) {
            start = start + src.length();
        }
        if (end > src.length()) {
            end = src.length();
        }
        if (start > end) {
            return "";
        }
        if (start < 0) {
            start = 0;
        }
        if (end < 0) {
            end = 0;
        }

        return src.substring(start, end);
    }


    //byte배열테스트
    public static String bytesToHex(byte[] bytes) {
    String hex = "";
    for (int j = 0; j < bytes.length; j++) {
        byte value = bytes[j];
        char digits[] = new char[]{hexArray[(value & 0xFF) >>> 4], hexArray[value & 0x0F]};
        hex += new String(digits) + ",";
    }
    return hex;
}


    /**
     * Left-pads the decimal value to four digits and returns their ASCII codes. For example, 76
     * becomes "0076", then hex "30303736", then the bytes 0x30 0x30 0x37 0x36. Values with four or
     * more digits return null.
     */
    public byte[] intToByteArray(int value) {
        String str = String.valueOf(value).trim();
        if (str.length() < 4) {
            while (true) {
                if (str.length() == 4) {

                    break;
                } else {
                    str = "0" + str;

                }
            }
        } else {
            return null;
        }
        String hex = stringToHex(str);
        BigInteger bi = new BigInteger(hex, 16);
        return bi.toByteArray();
    }

    /**
     * Each character becomes its code in uppercase hex with at least two digits. A character above
     * 0xFF produces more than two digits.
     */
    public String stringToHex(String s) {
        String result = "";
        for (int i = 0; i < s.length(); i++) {
            result += String.format("%02X", (int) s.charAt(i));
        }
        return result;
    }

/**
 * clearfirmset sets this back to 0 along with the other transfer state.
 */
private int check = 0;
private int index = 0;
private int dataCount = 0;


}
