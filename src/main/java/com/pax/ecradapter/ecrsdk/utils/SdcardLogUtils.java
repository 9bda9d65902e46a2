/*
 * Appends one timestamped line per read or write to a per-day file on external storage.
 */
package com.pax.ecradapter.ecrsdk.utils;

import android.os.Environment;

import com.pax.ecradapter.ecrcore.utils.LogUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 把收发记录追加到外部存储的日志文件（每天一个文件），失败时只打日志
 */
public class SdcardLogUtils {

    private static final String LOG_DIR = "ECRAdapter/log";

    public static synchronized void saveLog(boolean isDebug, boolean withContent, String content, int length, boolean isWrite) {
        // The caller's flag, not LogUtil's, decides whether anything is written.
        if (!isDebug) return;
        Date now = new Date();
        File dir = new File(Environment.getExternalStorageDirectory(), LOG_DIR);
        // If the folder is missing and cannot be created, the record is dropped silently.
        if (!dir.isDirectory() && !dir.mkdirs()) return;
        // The file date and the line time come from the same now, so a line never lands in the
        // next day's file.
        File file = new File(dir, "ecr_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log");
        // Opened in append mode and closed by try-with-resources; synchronized keeps lines from
        // this process from interleaving.
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now)
                    + (isWrite ? " write " : " read ") + length
                    + (withContent ? " : " + content : "") + "\n");
        } catch (IOException e) {
            LogUtil.e(e);
        }
    }
}
