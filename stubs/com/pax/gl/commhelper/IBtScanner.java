// Stand-in for the PAX GL comm helper (vendor library, not available): only what the ECR and PAX reader channels
// call; TCP runs on plain java.net sockets, Bluetooth LE on Android's BluetoothGatt, USB host on com.pax.usbhost.
package com.pax.gl.commhelper;

public interface IBtScanner {
    interface IBtDevice {
        String getName();

        String getIdentifier();
    }

    interface IBtScannerListener {
        void onDiscovered(IBtDevice device);

        void onFinished();
    }

    /**
     * @param timeout scan time in seconds
     */
    void start(IBtScannerListener listener, int timeout);
}
