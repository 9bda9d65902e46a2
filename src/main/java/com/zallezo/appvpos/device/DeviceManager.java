/*
 * Abstract contract that each reader or printer device manager implements: connection, approval
 * and search requests, key and store downloads, sign pad and PIN handling, and receipt printing.
 * The base class adds one Bluetooth pairing check that subclasses share.
 */
package com.zallezo.appvpos.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.zallezo.appvpos.listener.ReaderRequestEventListener;
import com.zallezo.appvpos.printerformat.KovanReceiptVo;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DeviceManager {
    /**
     * Returns true only when the default adapter reports the device at macAddress as BOND_BONDED.
     * A SecurityException, such as a missing Bluetooth permission, or any other exception from
     * getBondState is printed and gives false.
     */
    protected boolean checkPair(String macAddress){
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        try {
            return device.getBondState() == BluetoothDevice.BOND_BONDED;
        } catch (SecurityException e) {
           e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public abstract JSONArray GetDeviceList();

    public abstract boolean ConnectDevice(String connectionType, String connectionAddress);

    public abstract void SetReaderRequestEventListener(ReaderRequestEventListener readerRequestEventListener);

    public abstract void DisconnectDevice();

    public abstract void ApprovalRequest(byte[] reqData);

    public abstract void ApprovalRequestBySearch(String tranType, String cardNum, String outSideApprYn, long approvalIdxNum, byte[] reqData, int timeOut);

    public abstract void BarcodeRequest(JSONObject jsonObject);

    public abstract void StatusCheck();

    public abstract void RequestCancel();

    public abstract void KeyDownload(JSONObject jsonObject);

    public abstract void StoreInfoDownload(JSONObject jsonObject);

    public abstract void CheckIntegrity();

    public abstract void SetSignPinRequest(JSONObject jsonObject);

    public abstract void ApprovalRequestBySign(byte[] signData, byte[] secondKeyData, int signDataLength);

    public abstract void ApprovalRequestBySignWithPinBlock(byte[] signData, byte[] secondKeyData, int signDataLength, String pinBlock);

    public abstract void ApprovalSearchRequest(byte[] reqData);

    public abstract void SendTransaction(JSONObject jsonObject);

    public abstract void sendSelectedAID(int selectedIdx);

    public abstract void sendPinBlock(String pinBlock);

    /**
     * Two overloads: this one takes a receipt value object with cut, PDF and slip flags, and the
     * other takes image bytes that are already rendered.
     */
    public abstract void ReceiptPrint(KovanReceiptVo receiptVo, boolean forceCut, boolean isPDF, boolean autoSlip);

    public abstract void ReceiptPrint(byte[] imageData);

    public abstract void SignPadRequest(String firstValue, String secondValue);

    public abstract void SignPadRequestComplete();

    public abstract void SignPadRequestCancel(boolean autoCharging);

    public abstract void release();
}
