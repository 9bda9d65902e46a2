/*
 * Part of the BLE card-reader stand-ins (C1IT, ZOA, PAX BLE): the reader's side of the app's GATT
 * connection. It passes every event on to the app's own callback and hands each value the app writes
 * to the reader stand-in.
 */
package com.zallezo.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.function.Consumer;

/**
 * Unforwarded events, like onCharacteristicChanged, keep BluetoothGattCallback's empty bodies, so
 * the app never sees them.
 */
class ReaderGattLink extends BluetoothGattCallback {
    private final BluetoothGattCallback app;
    private final Consumer<byte[]> reader;

    ReaderGattLink(BluetoothGattCallback app, Consumer<byte[]> reader) {
        this.app = app;
        this.reader = reader;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
        app.onDescriptorWrite(gatt, d, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        reader.accept(c.getValue().clone());
        app.onCharacteristicWrite(gatt, c, status);
    }
}
