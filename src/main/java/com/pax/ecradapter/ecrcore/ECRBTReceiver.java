/*
 * Broadcast receiver for Bluetooth intents. It logs each action and the device it names, and
 * passes discovered devices and newly bonded devices to an optional Listener. Adapter, connection
 * and profile state changes are only logged.
 */
package com.pax.ecradapter.ecrcore;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pax.ecradapter.ecrcore.utils.LogUtil;

public class ECRBTReceiver extends BroadcastReceiver {

    private static final String TAG = "ECRBTReceiver";
    private Listener mListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            Log.i(TAG, "===" + action);
            // Not every action carries a device, so it can be null below.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                Log.i(TAG, "BluetoothDevice: " + device.getName() + ", " + device.getAddress());
            }
            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    // Short.MAX_VALUE is logged when the intent has no RSSI extra.
                    LogUtil.i(TAG, "EXTRA_RSSI:" + intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MAX_VALUE));
                    if (mListener != null && device != null) {
                        // Devices without a name are logged by address.
                        LogUtil.i(TAG, "find bt dev name:" + (device.getName() == null ? device.getAddress() : device.getName()));
                        mListener.foundDev(device);
                    }
                    break;
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                    LogUtil.i(TAG, "CONN_STATE: " + intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0));
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    if (device != null) {
                        // Only a transition into BOND_BONDED reaches the listener; other bond
                        // states are only logged.
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            if (mListener != null) {
                                mListener.bondDeviceSuccess(device);
                            }
                            LogUtil.i(TAG, "bond bt dev name:" + (device.getName() == null ? device.getAddress() : device.getName()));
                        }
                    }
                    LogUtil.i(TAG, "BOND_STATE: " + intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0));
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    LogUtil.i(TAG, "STATE: " + intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0));
                    break;
                // Headset and A2DP changes share one branch that reads
                // BluetoothProfile.EXTRA_STATE. Being the last case, it needs no break.
                case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    LogUtil.i(TAG, "CONN_STATE: " + intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0));
            }
        }
    }

    /**
     * With no listener set, found and bonded devices are only logged.
     */
    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    public interface Listener {
        void foundDev(BluetoothDevice dev);

        void bondDeviceSuccess(BluetoothDevice dev);
    }

}
