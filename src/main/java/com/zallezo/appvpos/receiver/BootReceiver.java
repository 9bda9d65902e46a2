package com.zallezo.appvpos.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.common.UtilManager;
import com.zallezo.appvpos.service.BluetoothService;

/**
 * 기기 부팅완료시에 블루투스 서비스를 실행시키기 위한 리시버
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the BLE reader types (C1IT, TELRENO, PAX_BLE) need the background service; any
        // other stored type, including an empty one, leaves the boot broadcast with no effect.
        String readerType = SharedPrefManager.getInstance(context).GetString("ConfigInfo", "reader_type", "");
        Constants.ReaderType type = Constants.ReaderType.getByCode(readerType);
        if (type.equals(Constants.ReaderType.C1IT) || type.equals(Constants.ReaderType.TELRENO) || type.equals(Constants.ReaderType.PAX_BLE)) {
            // Skipped when the service already runs, so a repeated broadcast does not restart its
            // check timer.
            if (UtilManager.isServiceRunning(context) == false) {
                Intent startServiceIntent = new Intent(context.getApplicationContext(), BluetoothService.class);
                context.startService(startServiceIntent);
            }
        }
    }
}
