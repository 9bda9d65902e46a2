/*
 * Static helpers around one configurable target package: checking whether a process with a given
 * name is running, and opening the target app's launcher screen.
 */
package com.pax.ecradapter.opensdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class OpenUtils {
    public static String targetApp = "com.pax.edc";

    public static String getTargetApp(){
        return targetApp;
    }

    public static void setTargetApp(String pkgName){
        targetApp = pkgName;
    }
    /**
     * Matches the process name exactly, so a process whose name adds a suffix to the package name
     * is not counted.
     */
    public static boolean isAppAlive(Context context, String packageName){
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos
                = activityManager.getRunningAppProcesses();
        for(int i = 0; i < processInfos.size(); i++){
            if(processInfos.get(i).processName.equals(packageName)){
                return true;
            }
        }
        return false;
    }


    public static void startActivity(Activity activity){
        // getLaunchIntentForPackage returns null when the package is absent or has no launcher
        // activity, and then nothing is started. NEW_TASK opens the app in its own task.
        Intent mIntent = activity.getPackageManager().getLaunchIntentForPackage(getTargetApp());
        if(mIntent!=null){
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(mIntent);
        }
    }
}
