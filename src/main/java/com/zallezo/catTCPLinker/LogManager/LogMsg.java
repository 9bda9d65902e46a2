/*
 * Appends timestamped lines to a per-day log file in a folder the caller supplies, and can copy
 * that file into a subfolder of the public Downloads directory. The date in the file name is taken
 * once, at construction. Every write reopens the file in append mode and closes it again, so no
 * stream stays open between calls. The byte-logging methods add fields read from fixed offsets of
 * a framed message, then the whole message in hex.
 */
package com.zallezo.catTCPLinker.LogManager;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogMsg {

    private File file;
    private final File mAppFolder;
    private final String fileName;

    /**
     * Selector values for getDate: date picks the yyyy.MM.dd form, and any other value picks the
     * HH:mm:ss form.
     */
    int time = 2;
    int date = 1;


    public LogMsg (File appFolder) {
        mAppFolder = appFolder;
        fileName = fileName();
    }


    public void LogMsgString(String strMsg) {
        try {
            LogMsgOut(strMsg);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Expects a framed request in which bytes 1-4 are the four-digit length and bytes 5-6 the
     * two-character transaction code, as RequestTextManager builds it. A message shorter than 7
     * bytes makes new String throw.
     */
    public void LogMsgSendByte(String strMsg,byte[] sendByte) {
        String str = "[" + byteArrayToHexString(sendByte) + "]";
        String tranCode = " 거래 구분 [" +  new String(sendByte,5,2) + "]";
        String textLen = " 길이 [" + new String(sendByte,1,4) + "]";

        try {
            LogMsgOut(strMsg + tranCode + textLen + "\r\n" + str);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void startLog() {
       LogMsgString("-----------------------------------------CatAAR START-----------------------------------------");
    }

    public void endLog() {
        LogMsgString("-----------------------------------------CatAAR END-----------------------------------------");
    }

    /**
     * Uses the same layout as the send case, but reads a single response-code byte at offset 5.
     */
    public void LogMsgRecvByte(String strMsg,byte[] readByte) {
        String str = "[" + byteArrayToHexString(readByte) + "]";
        String ledCode = " 응답 [" +  new String(readByte,5,1) + "]";
        String textLen = " 길이 [" + new String(readByte,1,4) + "]";

        try {
            LogMsgOut(strMsg + ledCode + textLen + "\r\n" + str);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }


    private void LogMsgOut(String strMsg) throws IOException {
        String str = "[" + getDate(time) + "] " + strMsg  + "\r\n";
        file = new File(mAppFolder, fileName);

        FileOutputStream fos;
        try {
            if (file.exists()) {
                fos = new FileOutputStream(file,true);
            } else {
                fos = new FileOutputStream(file);
            }
            fos.write(str.getBytes());
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private String fileName() {
        return "AAR_" + getDate(date) + ".txt";
    }

    private String getDate(int value){
        Date today = new Date();

        SimpleDateFormat formatter;
        if (value == date) {
            formatter = new SimpleDateFormat("yyyy.MM.dd");
        } else {
            formatter = new SimpleDateFormat("HH:mm:ss");
        }
        return formatter.format(today);
    }

    private String byteArrayToHexString(byte[] bytes) {

        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two uppercase hex digits. A negative byte such as -1 is written as
            // FF, not with a sign.
            String s = String.format("%02X", b);
            builder.append(s);
        }
        String str = builder.toString();
        return str;
    }

    /**
     * Relies on file having been set by an earlier log write. The copy overwrites a file of the
     * same name already in the destination.
     */
    public void copyLog() {

        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File destFolder = new File(downloads, "ACME_AAR");

        if(!destFolder.exists()) {
            // mkdir creates only this last folder, so the Downloads directory itself must already
            // exist.
            destFolder.mkdir();
        }

        File destFile = new File(destFolder, file.getName());

        try {
            copyFile(file, destFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void copyFile(File sourceFile, File destFile) throws IOException {

        try (InputStream is = Files.newInputStream(sourceFile.toPath());
             OutputStream os = Files.newOutputStream(destFile.toPath())) {

            byte[] buffer = new byte[1024];
            int length;

            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        }
    }
}
