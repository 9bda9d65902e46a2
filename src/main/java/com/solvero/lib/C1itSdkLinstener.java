/*
 * Groups the callback interfaces that return the results of Bluetooth scanning, connecting,
 * reading and firmware download; the class itself holds no state and no methods.
 */
package com.solvero.lib;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

public class C1itSdkLinstener {


    public interface Scanlistener {
        public void onScanResultListener(BluetoothDevice device, String mac, String version);

        public void onScanResultfinishListener(boolean value);

    }

    public interface Connectlistener {
        public void onConnectResultlistener(boolean value);

    }

    public interface ReaderResultlistener {
        public void onResultlistener(byte[] value);

        public void onErrorTimeOut();


    }


    public interface FirmDownListener {
        /**
         * Hands back the result as a list of byte arrays, where ReaderResultlistener passes a
         * single array.
         */
        public void onResultlistener(ArrayList<byte[]> value);
        public void onErrorTimeOut();

    }



    public interface FirmDownstateListener {
        public void onStatelistener(int success,double schedule, double total);
        public void onResultlistener(boolean value);

        public void onErrorTimeOut();

    }

}
