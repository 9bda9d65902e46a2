/*
 * Runs a callback once after a delay in milliseconds, on a Timer held in a single static field, so
 * cancelTimer stops only the timer from the latest watch call.
 */
package com.pax.ecradapter.ecrcore.utils;

import java.util.Timer;
import java.util.TimerTask;

public class WatchDog {

    private static Timer timer;


    /**
     * WatchDog到指定时间后回调onFinished
     */
    public static void watch(int timeout, final ITimerCallback callback) {
        // The previous timer is replaced here without being cancelled, so it still fires.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                callback.onFinished();
            }
        }, timeout);
    }


    public static void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public interface ITimerCallback {
        void onFinished();
    }
}
