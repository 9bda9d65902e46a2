// Stand-in for the PAX GL comm helper (vendor library, not available): only what the ECR and PAX reader channels
// call; TCP runs on plain java.net sockets, Bluetooth LE on Android's BluetoothGatt, USB host on com.pax.usbhost.
package com.pax.gl.commhelper.impl;

public class GLCommDebug {
    public enum EDebugLevel {DEBUG_LEVEL_E, DEBUG_LEVEL_NONE}

    static volatile EDebugLevel level = EDebugLevel.DEBUG_LEVEL_NONE;

    public static void setDebugLevel(EDebugLevel debugLevel) {
        level = debugLevel;
    }
}
