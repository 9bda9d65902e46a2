/*
 * Android Service that shows a notification when it is started and hides it when it is destroyed.
 * Each bind creates a new ECRAdapterBinder, which also stores this service in that binder's static
 * mService field.
 */
package com.pax.ecradapter.ecrcore;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pax.ecradapter.ecrcore.utils.Utils;

/**
 * the service of ECRAdapterService
 */

public class ECRAdapterService extends Service {
    public static final String SERVICE_NAME = "com.pax.ecradapter.ecrcore.ECRAdapterService";
    ECRAdapterBinder binder;

    public ECRAdapterService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.sendNotification(this);  //service inside the build notification icon
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        binder = new ECRAdapterBinder(this);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Only this reference is dropped; the binder's static mService still points at the
        // service.
        binder = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.hideNotification(this);
    }


}
