/*
 * Static helpers around the phone's Bluetooth adapter: they report whether it is on and switch it
 * on or off, look up a remote device by MAC address for its name and bond state, and remove an
 * existing pairing. isEnabled asks the BluetoothManager system service for the adapter, while
 * every other method goes through BluetoothAdapter.getDefaultAdapter(). isBonded, isBonding and
 * getmBondstate catch any exception and fall back to false or 0 rather than throwing.
 */
package com.solvero.lib.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;

public class BluetoothUtil {
    private static final String TAG = "BluetoothUtil";

    /**
     * Returns false when the device has no Bluetooth adapter at all, otherwise the adapter's
     * current on/off state.
     */
    public static boolean isEnabled(Context context) {
        BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        BluetoothAdapter adapter = mBluetoothManager.getAdapter();

        if(adapter == null) return false;

        return adapter.isEnabled();
    }

    /**
     * Returns true only when a change was needed and the adapter accepted the request; if the
     * adapter is already in the wanted state the result is false, e.g. enable=true on an adapter
     * that is already on gives false.
     */
    public static boolean setEnable(Context context, boolean enable){

        BluetoothAdapter adapter= BluetoothAdapter.getDefaultAdapter();

        if(enable){
            if(!adapter.isEnabled()) return adapter.enable();

        }else{
            if(adapter.isEnabled()) return adapter.disable();
        }

        return false;

    }

    /**
     * A null or empty address short-circuits to "" without touching the adapter; any other value
     * goes to getRemoteDevice, which rejects a malformed MAC string with IllegalArgumentException.
     */
    public static String getName(String address){

        if(!isEmpty(address)) return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).getName();
        else return "";

    }

    /**
     * True only for BOND_BONDED, so a device that is still bonding or unpaired counts as invalid;
     * unlike isBonded, exceptions here propagate to the caller.
     */
    public static boolean isValid(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public static BluetoothDevice getRemoteDevice(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /**
     * Re-resolves the device from its address so the state comes from the adapter; any exception,
     * such as a null device, is printed and reported as not bonded.
     */
    public static boolean isBonded(BluetoothDevice device) {
        boolean isBonded = false;
        try {
            isBonded = getRemoteDevice(device.getAddress()).getBondState() == BluetoothDevice.BOND_BONDED;
        } catch (Exception e) {
            e.printStackTrace();
            return isBonded;
        }
        return isBonded;
    }

    public static boolean isBonding(BluetoothDevice device) {
        boolean isBonding = false;
        try {
            isBonding = getRemoteDevice(device.getAddress()).getBondState() == BluetoothDevice.BOND_BONDING;
        } catch (Exception e) {
            e.printStackTrace();
            return isBonding;
        }
        return isBonding;
    }

    /**
     * Returns the raw bond state, or 0 on any exception, a value distinct from BOND_NONE,
     * BOND_BONDING and BOND_BONDED.
     */
    public static int getmBondstate(BluetoothDevice device){
        int bondstate = 0;
        try {
            bondstate = getRemoteDevice(device.getAddress()).getBondState();
        } catch (Exception e) {
            e.printStackTrace();
            return bondstate;
        }
        return bondstate;
    }

    /**
     * Removes the pairing of the first bonded device whose reported address equals the argument
     * exactly, with a case-sensitive comparison, logs "Not Paired" when none matches, and logs
     * rather than throws any failure, including one from the reflective call.
     */
    public static void clearBonded(String address) {

        Set<BluetoothDevice> pairedDevices;
        pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

        try {

            // removeBond is hidden API, so it is called via reflection
            Class deviceClass = Class.forName(BluetoothDevice.class.getCanonicalName());
            Method removeBondMethod = deviceClass.getMethod("removeBond");
            Iterator deviceIterator = pairedDevices.iterator();

            while(deviceIterator.hasNext())
            {
                BluetoothDevice btDeviceInList = (BluetoothDevice)deviceIterator.next();
                if(btDeviceInList.getAddress().equals(address))
                {
                    removeBondMethod.invoke(btDeviceInList);
                    Log.i(TAG, "Cleared Pairing");
                    return;
                }
            }
            Log.i(TAG, "Not Paired");
        }
        catch (Throwable e) {
            Log.e(TAG, "Error pairing", e);
        }
    }

    // 문자열이 null이거나 길이가 0이면 true 반환
    public static boolean isEmpty(String str)
    {
        // Whitespace-only strings such as " " count as non-empty.
        if(str == null || str.length() == 0) return true;
        else return false;
    }
}
