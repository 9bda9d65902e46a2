/*
 * Writes app log lines to one text file per day in the app's internal files directory, then lists,
 * copies out and deletes those files. Each public write method returns at once unless
 * Constants.IsLogFileWrite is set, then hands a finished line to WriteLog. WriteLog names the file
 * from today's date, appends the line and mirrors it to logcat. GetLogFileList and
 * OldLogFileDelete pick files by the eight digits after the VPOS_ prefix, read as a yyyyMMdd
 * number, so they depend on the name format WriteLog uses.
 */
package com.zallezo.appvpos.common;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 애플리케이션 로그 데이터를 내부 저장소(Internal Storage)에 관리하는 클래스입니다.
 * 파일 쓰기(WriteLog), 목록 조회(GetLogFileList), 외부 다운로드(DownloadLogData), 오래된 로그 삭제(OldLogFileDelete)를 지원합니다.
 */
public class AppLogManager {

    /**
     * 로그 기록 시작을 알리는 구분선을 작성합니다.
     */
    public static void LogStartLineWrite(Context context) {
        // WriteLog never checks the flag itself, so every public entry point has to test it first.
        if (!Constants.IsLogFileWrite) return;
        WriteLog(context, "==========================================================================================================");
    }

    /**
     * 일반 텍스트 로그를 그대로 작성합니다.
     */
    public static void LogWrite(Context context, String message) {
        if (!Constants.IsLogFileWrite) return;
        WriteLog(context, message);
    }

    /**
     * 태그가 포함된 형식의 로그를 작성합니다.
     * 예: [14:23:01][Tag] Message
     */
    public static void LogWrite(Context context, String tag, String message) {
        if (!Constants.IsLogFileWrite) return;
        // The prefix holds only hour, minute and second, because the day is already in the file
        // name WriteLog picks.
        String timePrefix = new SimpleDateFormat("[HH:mm:ss]").format(new Date());
        WriteLog(context, timePrefix + "[" + tag + "] " + message);
    }

    /**
     * Intent 데이터를 로그로 남깁니다. Key-Value 쌍으로 출력됩니다.
     */
    public static void intentDataLog(Bundle bundle, String type, Context context) {
        if (!Constants.IsLogFileWrite) return;
        // Any type other than recv or send writes nothing. A null type throws NullPointerException
        // here, and a null bundle throws only after the header line has been written.
        if (type.equals("recv")) {
            WriteLog(context,"\n-----------------------RECV Intent Data-----------------------");
        } else if (type.equals("send")) {
            WriteLog(context,"\n-----------------------SEND Intent Data-----------------------");
        } else {
            return;
        }
        for (String key : bundle.keySet()) {
            if (key.equals("rtn_SignDataEncodingBase64")) {
                // 서명 데이터는 기록하지 않음
            } else {
                WriteLog(context," " + key + ": " + bundle.get(key));
            }
        }
        WriteLog(context, "--------------------------------------------------------------\n");
    }

    /**
     * 실제 파일에 로그를 씁니다.
     * 파일명: VPOS_{yyyyMMdd}.txt
     */
    private static void WriteLog(Context context, String message) {
        String datePrefix = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        String filename = "VPOS_" + datePrefix + ".txt";
        // Existence is checked before opening, because append mode creates the file. Checked
        // afterwards, the file would always exist and the header would never be written.
        boolean fileExists = context.getFileStreamPath(filename).exists();

        try (FileOutputStream os = context.openFileOutput(filename, Context.MODE_APPEND)) {
            if (!fileExists) {
                // 파일 생성 시 헤더 작성
                String appVersion = "Unknown";
                try {
                    appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (Exception ignored) {
                }

                String header = "========================================\n" +
                        "VPOS Version : " + appVersion + "\n" +
                        "Device Model: " + Build.MODEL + "\n" +
                        "OS Version  : Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n" +
                        "Created At  : " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) +
                        "\n========================================\n\n";
                os.write(header.getBytes(StandardCharsets.UTF_8));
            }

            // The same text goes to logcat and to the file. Any exception from opening or writing
            // is swallowed below, so the line is lost without notice.
            String logEntry = message + "\n";
            Log.i("VPOS", logEntry);
            os.write(logEntry.getBytes(StandardCharsets.UTF_8));

        } catch (Exception e) {
            // 로그 파일 쓰기 실패는 무시
        }
    }

    /**
     * 특정 기간의 로그 파일 목록을 반환합니다.
     */
    public static List<String> GetLogFileList(Context context, String startDate, String endDate) {
        List<String> resultList = new ArrayList<>();
        File fileDir = context.getFilesDir();

        File[] fileList = fileDir.listFiles((dir, name) -> {
            if (name.startsWith("VPOS_")) {
                try {
                    // This keeps the eight characters after the prefix. A name too short throws in
                    // substring and non-digits throw in parseInt; either way the catch drops that
                    // file, and an unparseable startDate or endDate drops every file. Because the
                    // stamp has a fixed width, numeric comparison follows day order, and both
                    // bounds are inclusive.
                    String fileDatePart = name.replace("VPOS_", "").substring(0, 8);
                    long fileDateInt = Integer.parseInt(fileDatePart);
                    return fileDateInt >= Integer.parseInt(startDate) && fileDateInt <= Integer.parseInt(endDate);
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        });

        if (fileList != null) {
            // Names are added in the reverse of the order listFiles gave. A null array gives an
            // empty list.
            for (int i = fileList.length - 1; i >= 0; i--) {
                resultList.add(fileList[i].getName());
            }
        }
        return resultList;
    }

    /**
     * 내부 파일을 외부 공용 저장소(Downloads/KOVAN)로 복사합니다.
     */
    public static boolean DownloadLogData(Context context, String filename) {
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fis = context.openFileInput(filename);

            // 저장 경로: /Download/KOVAN/
            String storagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    + File.separator + "KOVAN";
            File saveDir = new File(storagePath);

            if (saveDir.exists() || saveDir.mkdirs()) {
                File saveFile = new File(saveDir, filename);
                fos = new FileOutputStream(saveFile);

                byte[] buffer = new byte[10240];
                int bytesRead = 0;

                // read returns -1 at end of stream, which ends the loop.
                while ((bytesRead = fis.read(buffer)) > 0) {
                    fos.write(buffer, 0, bytesRead);
                }
                // The finally block still closes both streams before true is returned. False means
                // the source was missing, the directory could not be made or an exception stopped
                // the copy.
                return true;
            }
        } catch (Exception e) {
            // 파일 복사 중 에러 발생
        } finally {
            try {
                if (fis != null) fis.close();
                if (fos != null) fos.close();
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * 30일이 지난 오래된 로그 파일을 삭제합니다.
     */
    public static void OldLogFileDelete(Context context) {
        File fileDir = context.getFilesDir();
        Date currentDate = new Date();

        // 30일 전 계산
        Date pastDate = new Date();
        // One day is 86400000 ms, so the offset is 2,592,000,000 ms. The L suffix keeps the
        // product in long, since it exceeds the int limit of 2,147,483,647.
        pastDate.setTime(currentDate.getTime() - 86400000L * 30);
        String thresholdDate = new SimpleDateFormat("yyyyMMdd").format(pastDate);

        File[] fileList = fileDir.listFiles((dir, name) -> {
            if (name.startsWith("VPOS_")) {
                try {
                    String fileDatePart = name.replace("VPOS_", "").substring(0, 8);
                    // Less than or equal means a file stamped exactly on the threshold day is
                    // deleted too. Names that fail to parse are kept.
                    return Integer.parseInt(fileDatePart) <= Integer.parseInt(thresholdDate);
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        });

        if (fileList != null) {
            for (int i = fileList.length - 1; i >= 0; i--) {
                // The result of delete is not checked, so a file that cannot be removed stays and
                // is tried again on the next call.
                fileList[i].delete();
            }
        }
    }
}
