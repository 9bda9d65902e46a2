package com.telreno.zoablesdk.ble;

/**
 * Callbacks of the BLE transport.
 */
public class bleSdkInterface {
    // true: connected and ready for commands, false: disconnected or connection failed
    public interface ConnectionListener {
        void onState(boolean state);
    }

    // one reply frame of the reader: STX, command, 2-byte length, data, ETX, LRC
    public interface ResDataListener {
        /**
         * Printer reads the status at bytes 4..5, the first data bytes.
         */
        void OnResult(byte[] data);
    }
}
