/*
 * Keeps a saved Bluetooth card reader connected in the background while the stored reader type is
 * C1IT, TELRENO or PAX_BLE. Each start command re-reads that type, goes foreground with a
 * persistent notification, and restarts a Timer that calls checkPair at once and then at every
 * configured interval. checkPair runs on the Timer thread and stops the service unless the saved
 * MAC address is bonded. When it is bonded, checkBluetoothConnect posts the matching SDK connect
 * call to the main-thread serviceHandler, and onDestroy posts the matching disconnect the same
 * way. Any other reader type makes the service stop itself after one second.
 */
package com.zallezo.appvpos.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.ble.C1itSdkManager;
import com.zallezo.appvpos.device.ble.ZoaSdkManager;
import com.zallezo.appvpos.device.paxreader.BleClientChannel;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 블루투스 연결 관리를 위한 서비스 클래스.
 * 일정 시간 간격으로 페어링 상태를 확인하고 리더기 연결을 요청합니다.
 * Foreground Service로 동작합니다.
 * 연결 및 해제 요청은 메인 스레드의 Handler를 통해 실행됩니다.
 */
public class BluetoothService extends Service {
    /**
     * Serves as both the id and the visible name of the notification channel, and is passed to the
     * builder so the foreground notification is posted in that channel.
     */
    public static final String CHANNEL_ID = "BluetoothServiceChannel";
    /**
     * Holds the single active polling timer; it is replaced on each start command and cancelled in
     * onDestroy.
     */
    private Timer checkTimer;
    /**
     * Bound to the main looper, so every SDK connect and disconnect call runs on the UI thread
     * whichever thread requested it.
     */
    private final Handler serviceHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * 서비스 시작 명령 처리
     * @param intent 서비스 실행을 요청한 Intent
     * @param flags 추가 실행 요청 플래그
     * @param startId 시작 요청을 식별하는 ID
     * @return 서비스 실행 결과 플래그
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = getApplicationContext();

        String readerType = SharedPrefManager.getInstance(context).GetString("ConfigInfo", "reader_type", "");
        Constants.ReaderType type = Constants.ReaderType.getByCode(readerType);

        if (type.equals(Constants.ReaderType.C1IT) || type.equals(Constants.ReaderType.TELRENO) || type.equals(Constants.ReaderType.PAX_BLE)) {
            initNotification();
            
            // The interval falls back to 60 000 ms when the stored value is not a whole number; a
            // stored "30" gives 30 × 1000 = 30 000 ms between checks.
            int delayTime = 60 * 1000;
            try {
                String delayStr = SharedPrefManager.getInstance(context).GetString("ConfigInfo", "reader_bluetooth_try_time", "60");
                delayTime = Integer.parseInt(delayStr) * 1000;
            }catch (Exception ignored){}

            // A repeated start command would otherwise leave the earlier timer running beside the
            // new one, so two timers would both request connections.
            if(checkTimer != null){
                checkTimer.cancel();
                checkTimer = null;
            }

            checkTimer = new Timer();
            // A delay of 0 runs the first check immediately on the Timer's own thread, then
            // repeats it every delayTime ms.
            checkTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkPair();
                }
            }, 0, delayTime);
        } else {
            // 블루투스 리더기가 아닌 경우 1초 후 서비스 종료
            serviceHandler.postDelayed( ()-> stopSelf(), 1000);
        }
        // START_STICKY asks the system to recreate the service after it is killed; the recreated
        // call may carry a null intent, which does no harm because the intent is never read.
        return START_STICKY;
    }

    /**
     * Foreground Service로 동작하기 위한 알림 채널 설정
     */
    private void initNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String contentText = getString(R.string.app_name) + " 리더기 연결 서비스 실행중";

        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID,
                NotificationManager.IMPORTANCE_HIGH);

        mChannel.setShowBadge(false);
        mChannel.enableLights(true);
        mChannel.enableVibration(false);
        mChannel.setSound(null, null);

        // The channel is registered only when it is absent, so the light, vibration and sound
        // settings above take effect only on first creation.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher_main)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true).setAutoCancel(false).setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setChannelId(CHANNEL_ID).setContentText(contentText);

        // Using id 1 for both notify and startForeground makes them refer to one notification
        // instead of showing two.
        manager.notify(1, builder.build());

        // Promotes the service to the foreground with the connected-device type, which declares
        // the reader link as the reason it keeps running.
        startForeground(1, builder.build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 서비스 종료 시 리소스 정리.
     * 타이머와 Handler의 콜백을 제거하고 블루투스 연결을 종료합니다.
     */
    @Override
    public void onDestroy() {
        // Clearing pending callbacks first drops any connect still queued by
        // checkBluetoothConnect; the disconnect posted below is queued after this call, so it
        // survives.
        serviceHandler.removeCallbacksAndMessages(null);

        if(checkTimer != null){
            checkTimer.cancel();
            checkTimer = null;
        }

        Context context = getApplicationContext();
        // The type is read again at destroy time, so the disconnect targets whichever reader SDK
        // is configured at that moment.
        String readerType = SharedPrefManager.getInstance(context).GetString("ConfigInfo", "reader_type", "");
        Constants.ReaderType type = Constants.ReaderType.getByCode(readerType);
        if (type.equals(Constants.ReaderType.C1IT) || type.equals(Constants.ReaderType.TELRENO) || type.equals(Constants.ReaderType.PAX_BLE)){
            serviceHandler.post(()->{
                if (type.equals(Constants.ReaderType.C1IT)) {
                    C1itSdkManager.getInstance(context).DisconnectDevice();
                } else if (type.equals(Constants.ReaderType.TELRENO)) {
                    ZoaSdkManager.getInstance(context).DisconnectDevice();
                } else {
                    BleClientChannel.getInstance(context).disconnect();
                }
            });
        }
        super.onDestroy();
    }

    /**
     * 블루투스 페어링 상태 확인.
     * 저장된 기기의 MAC 주소로 페어링 상태를 확인하며,
     * 페어링되어 있지 않은 경우 서비스를 종료합니다.
     */
    private void checkPair(){
        // An empty or malformed stored address makes getRemoteDevice throw
        // IllegalArgumentException, and the generic catch below turns that into stopSelf.
        String macAddr = SharedPrefManager.getInstance(getApplicationContext()).GetString("ConfigInfo", "reader_serial_number", "");
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddr);
            int bondState = device.getBondState();

            // Only a bonded reader is connected; an unbonded one stops the whole service instead
            // of being retried at the next tick.
            if (bondState == BluetoothDevice.BOND_BONDED) {
                checkBluetoothConnect(macAddr);
            }else{
                stopSelf();
            }

        } catch(SecurityException e) {
            Log.e("Bluetooth", "보안 예외 발생 (권한 부족): " + e.getMessage());
            e.printStackTrace();
            stopSelf();
        } catch (Exception e) {
            Log.e("Bluetooth", "예외 발생 : " + e.getMessage());
            e.printStackTrace();
            stopSelf();
        }
    }

    /**
     * 블루투스 연결 상태 확인 및 연결 처리.
     * @param macAddr 연결할 기기의 MAC 주소
     */
    private void checkBluetoothConnect(String macAddr){
        Context context = getApplicationContext();
        // Because the type is re-read on every tick, switching the setting to a non-BLE reader
        // stops the service at the next check.
        String readerType = SharedPrefManager.getInstance(context).GetString("ConfigInfo", "reader_type", "");
        String deviceName = SharedPrefManager.getInstance(context).GetString("ConfigInfo", "reader_serial_name", "");

        Constants.ReaderType type = Constants.ReaderType.getByCode(readerType);
        if (type.equals(Constants.ReaderType.C1IT) || type.equals(Constants.ReaderType.TELRENO) || type.equals(Constants.ReaderType.PAX_BLE)){
            // The connect call is posted to the main thread because this method runs on the Timer
            // thread; the stored reader_serial_name is passed along with the MAC address.
            serviceHandler.post(()->{
                if (type.equals(Constants.ReaderType.C1IT)) {
                    C1itSdkManager.getInstance(context).ConnectDevice(deviceName, macAddr);
                } else if (type.equals(Constants.ReaderType.TELRENO)) {
                    ZoaSdkManager.getInstance(context).ConnectDevice(deviceName, macAddr);
                } else {
                    BleClientChannel.getInstance(context).ConnectDevice(deviceName, macAddr);
                }
            });
        }else {
            stopSelf();
        }
    }

}
