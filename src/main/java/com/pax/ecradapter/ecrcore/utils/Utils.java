/*
 * Static helpers for an Android service and its screens: toasts, a foreground "running"
 * notification and its removal, a timed screen wake lock, regex string checks, a lookup of running
 * services, a build-display check, a disconnect dialog, soft-keyboard toggling, sample receipt
 * text and a named thread factory. sendNotification and hideNotification share the id
 * SERVICE_RUNNING_NOTIFICATION, so the cancel removes the notification that the foreground call
 * posted. The methods keep no state between calls.
 */
package com.pax.ecradapter.ecrcore.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Id passed to both startForeground and NotificationManager.cancel; changing it on only one
     * side would leave the notification showing.
     */
    public static final int SERVICE_RUNNING_NOTIFICATION = 1;

    public static void showToast(final Context context, final CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Promotes the service to the foreground with a titled notification; the ongoing flag keeps
     * the user from swiping it away.
     */
    public static void sendNotification(Service service) {
        Notification notification = new NotificationCompat.Builder(service)
                .setContentTitle("ECRAdapter is Running")
                .setOngoing(true)
                .build();
        service.startForeground(SERVICE_RUNNING_NOTIFICATION, notification);
    }

    public static void hideNotification(Service service) {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(SERVICE_RUNNING_NOTIFICATION);
    }

    @SuppressLint({"WakelockTimeout", "InvalidWakeLockTag"})
    public static void turnScreenOnIfOff(Service service) {
        if (service != null) {
            try {
                PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Service");
                if (wakeLock == null) {
                    return;
                }
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                // The timeout is in milliseconds; when reading the setting fails, getScreenOffTime
                // returns 0 and that value is passed here.
                wakeLock.acquire(getScreenOffTime(service));
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * Reads the system screen_off_timeout setting in milliseconds; a missing setting or any other
     * exception is logged and yields 0.
     */
    private static int getScreenOffTime(Service service) {
        try {
            return Settings.System.getInt(service.getContentResolver(), "screen_off_timeout");
        } catch (Exception e) {
            LogUtil.e(e);
            return 0;
        }
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    //check is contain number and character
    public static boolean isLetterDigit(String str) {
        // The string needs at least one digit and at least one letter, then must fully match 8 to
        // 16 ASCII letters or digits. For example, "abc12345" passes, "12345678" fails for lack of
        // a letter and "abc1234" fails on length. Non-ASCII letters count as letters in the loop
        // but fail the regex. A null str throws at str.length().
        boolean isDigit = false;
        boolean isLetter = false;
        for (int i = 0; i < str.length(); i++) {
            if (Character.isDigit(str.charAt(i))) {
                isDigit = true;
            } else if (Character.isLetter(str.charAt(i))) {
                isLetter = true;
            }
        }
        String regex = "^[a-zA-Z0-9]{8,16}$";
        return isDigit && isLetter && str.matches(regex);
    }

    /**
     * Returns true when any running service reported by ActivityManager has the exact class name
     * com.pax.ecradapter.ecrcore.ECRAdapterService; an empty list or no match gives false.
     */
    public static boolean isServiceWork(Context context) {
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(Integer.MAX_VALUE);
        if (runningService.size() <= 0) {
            return false;
        }
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().equals("com.pax.ecradapter.ecrcore.ECRAdapterService")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false only when Build.DISPLAY contains this literal tag, and true for every other
     * build.
     */
    public static boolean isPaxDevice() {
        return !Build.DISPLAY.contains("N6F27I");
    }

    /**
     * Both buttons share one listener, so the caller must tell Yes from No by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    public static void showExitDialog(Context context, DialogInterface.OnClickListener backPrevious) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Notice");
        builder.setMessage("Do you want to disconnect?");
        builder.setPositiveButton("Yes", backPrevious);
        builder.setNegativeButton("No", backPrevious);
        builder.show();
    }


    /**
     * 弹出/隐藏软键盘
     */
    public static void setSoftInput(Context context, View v, boolean isShow) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hiding uses v's window token, so v must be attached to a window; if the input method
        // service is unavailable, nothing happens.
        if (null != imm) {
            if (isShow) {
                imm.showSoftInput(v, 0);
            } else {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }


    /**
     * 判断地址{@code url}是否为合法的URL格式
     */
    public static boolean isUrl(String url) {
        // Accepts an optional http or https scheme followed by a lowercase host label and a dot,
        // or a "www" prefix, then further name parts and an optional path whose segments exclude
        // commas, semicolons and CJK ideographs. Both the pattern and the input are trimmed, and
        // matches() requires the whole input to fit.
        String regex = "(((https|http)?://)?([a-z0-9]+[.])|(www.))"
                + "\\w+[.|\\/]([a-z0-9]{0,})?[[.]([a-z0-9]{0,})]+((/[\\S&&[^,;\u4E00-\u9FA5]]+)+)?([.][a-z0-9]{0,}+|/?)";//设置正则表达式
        Pattern p = Pattern.compile(regex.trim());
        Matcher m = p.matcher(url.trim());
        return m.matches();
    }

    /**
     * Fixed multi-line sample receipt with item lines, discounts and a total, usable as test print
     * content.
     */
    public static String getPrintContent() {
        return "               示例科技\n" +
                "\n" +
                "                  test sell\n" +
                "\n" +
                "            2019年3月15日        商业\n" +
                "\n" +
                "           示例科技有限公司\n" +
                "\n" +
                "  港荣蒸蛋糕 饼干蛋糕 早餐零食蛋糕 糕点礼盒整箱\n" +
                "\n" +
                "                              42.8    1    42.8\n" +
                "  折扣\n" +
                "                              -4.60   1    -4.60\n" +
                "\n" +
                "  奥利奥Oreo早餐休闲零食蛋糕糕点夹心饼干草莓味349g\n" +
                "\n" +
                "                              18.5    9    166.50\n" +
                "  折扣\n" +
                "                              -81.4   1    -81.4\n" +
                "\n" +
                "  税号:9144030072858169k(D:69746834581)40888774【417】【1】\n" +
                "                               123.3\n" +
                "                                壹佰贰拾叁元叁角\n" +
                "                                示例科技\n";
    }

    /**
     * 判断输入的字符串是否为纯数字
     */
    public static boolean isNumeric(String str) {
        // The pattern allows zero characters, so an empty string returns true; only ASCII 0-9
        // count as digits.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    /**
     * 程序复用ThreadFactory类生成线程
     */
    public static ThreadFactory threadFactory(final String name, final boolean daemon) {
        // Every thread from this factory gets the same name and daemon flag; daemon threads do not
        // keep the JVM running.
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // 可以给线程设置别名
                Thread result = new Thread(r, name);
                result.setDaemon(daemon);
                return result;
            }
        };
    }

    /**
     * Shared zero-length arrays; they have no elements to change, so one instance can be reused
     * everywhere.
     */
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    public static final String[] EMPTY_STRING_ARRAY = new String[]{};

}
