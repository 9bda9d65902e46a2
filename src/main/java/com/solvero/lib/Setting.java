/*
 * Keeps shared Bluetooth state in one lazily created instance. It also resends outgoing command
 * bytes when no reply arrives in time. String keys and int result codes label the Bundles posted
 * through the static mResultReceiver, and _pairingRequestReceiver turns bond-state, adapter-state
 * and pairing-request broadcasts into those posts. initAndSend stores a copy of the payload,
 * addTimeout arms a one-shot Timer per command byte, and on expiry the timer calls sendAgain,
 * which passes the stored copy to send again; removeTimeout cancels a pending timer.
 */
package com.solvero.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.android.volley.RequestQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class Setting  {


    /**
     * Bundle keys for the boolean or value extras sent alongside the matching int result codes
     * declared further down.
     */
    public static final String DEVICE_BLUETOOTH_STATUS_ON_KEY = "packageNameDEVICE_BLUETOOTH_STATUS_ON_KEY";
	public static final String DEVICE_BLUETOOTH_STATUS_OFF_KEY = "packageNameDEVICE_BLUETOOTH_STATUS_OFF_KEY";
	public static final String DESCRIPTOR_WRITE_CHARACTERISTIC = "packageNameDESCRIPTOR_WRITE_CHARACTERISTIC";
	public static final String CHARACTERISTIC_READ_DATA = "packageNameCHARACTERISTIC_READ_DATA";
	public static final String CHARACTERISTIC_READ_DATA_CODE = "packageNameCHARACTERISTIC_READ_DATA_CODE";
	public static final String OTAU_PAUSE_STATUS_NAME_KEY = "packageNameOTAU_PAUSE_STATUS_NAME_KEY";
	public static final String REMOTE_RSSI_VALUE = "packageNameREMOTE_RSSI_VALUE";
	public static final String SERVICE_DISCOVERED_STATUS_KEY = "packageNameSERVICE_DISCOVERED_STATUS_KEY";
	public static final String DEVICE_CONNECTED_NAME_KEY = "packageNameDEVICE_CONNECTED_NAME_KEY";
	public static final String DEVICE_DISCONNECTED_NAME_KEY = "packageNameDEVICE_DISCONNECTED_NAME_KEY";
	
	public static final String DEVICE_BLUETOOTH_KEY = "packageNameDEVICE_BLUETOOTH_STATUS_KEY";
	
	public static final String CHARACTERISTIC_WRITE_STATUS_KEY = "packageNameCHARACTERISTIC_WRITE_STATUS_KEY";
	public static final String CHARACTERISTIC_WRITE_STATUS_CODE = "packageNameCHARACTERISTIC_WRITE_STATUS_CODE";
	
	public static final String CHARACTERISTIC_READ_STATUS_KEY = "packageNameCHARACTERISTIC_READ_STATUS_KEY";
	
	public static final String CHARACTERISTIC_CHANGE_STATUS_KEY = "packageNameCHARACTERISTIC_CHANGE_STATUS_KEY";
	
	public static final String DEVICE_PAIRING_STATUS_IN_PROCESS_KEY = "packageNameDEVICE_PAIRING_STATUS_IN_PROCESS_KEY";
	public static final String DEVICE_PAIRING_STATUS_FAILED_KEY = "packageNameDEVICE_PAIRING_STATUS_FAILED_KEY";
	public static final String DEVICE_PAIRING_STATUS_DONE_KEY = "packageNameDEVICE_PAIRING_STATUS_DONE_KEY";
	
	public static final String DESCRIPTOR_WRITE_STATUS_KEY = "packageNameDESCRIPTOR_WRITE_STATUS";

	public static final String GATTSERVER_SERVICES_DISCOVERED_STATUS = "packageNameGATTSERVER_SERVICES_DISCOVERED_STATUS";
	public static final String GATTSERVER_SERVICES_ADDED_SERVICE = "packageNameGATTSERVER_SERVICES_ADDED_SERVICE";
	
	public static final String GATTSERVER_READ_CHARACTERISTICS = "packageNameGATTSERVER_READ_CHARACTERISTICS";
	public static final String GATTSERVER_READ_REQUESTID = "packageNameGATTSERVER_READ_REQUESTID";
	public static final String GATTSERVER_READ_OFFSET = "packageNameGATTSERVER_READ_OFFSET";
	
	public static final String GATTSERVER_WRITE_REQUESTID = "packageNameGATTSERVER_WRITE_REQUESTID";
	public static final String GATTSERVER_WRITE_OFFSET = "packageNameGATTSERVER_WRITE_OFFSET";
	public static final String GATTSERVER_WRITE_CHARACTERISTICS = "packageNameGATTSERVER_WRITE_CHARACTERISTICS";
	
	
	public static final String GATTSERVER_NOTIFY_REQUEST_CHAR = "packageNameDEVICE_NOTIFY_REQUEST";
	public static final String GATTSERVER_NOTIFY_REQUEST_STATUS = "packageNameDEVICE_NOTIFY_REQUEST_STATUS";
	
			
	
	/**
	 * Plain keys without the packageName prefix that the other keys share.
	 */
	public static final String LAST_CONNECTED_DEV_SN = "LAST_CONNECTED_DEV_SN";
	public static final String DIRECT_CONN_BLE = "DIRECT_CONN_BLE";

	
	private static boolean isFirstBonded = false;
	private int mState = UART_PROFILE_DISCONNECTED;
	private BluetoothDevice mDevice = null;
	public boolean IsCheckingIntegrity = false;
	
	private static final int REQ_PERMISSION_COARSE_LOCATION = 1;
	private static final int STATE_OFF = 10;
	
	public static int cmd;

	
	
	
	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	
	private static final int UART_PROFILE_READY = 10;
	private static final int UART_PROFILE_CONNECTED = 20;
	private static final int UART_PROFILE_DISCONNECTED = 21;

	/**
	 * Each code is 88*0x40 = 5632 plus an offset from 0x0e to 0x1f. For example,
	 * SERVICE_DISCOVERED_KEY = 5632 + 16 = 5648. The 18 offsets are each used once, so every code
	 * is distinct and falls in 5646..5663.
	 */
	public static final int SERVICE_DISCOVERED_KEY = 88*0x40+0x10;
	public static final int DEVICE_CONNECTED_KEY = 88*0x40+0x0f;
	public static final int DEVICE_DISCONNECTED_KEY = 88*0x40+0x0e;
	
	public static final int CHARACTERISTICS_CHANGED_KEY = 88*0x40+0x11;
	public static final int CHARACTERISTICS_WRITE_KEY = 88*0x40+0x12;
	public static final int DESCRIPTOR_WRITE_KEY = 88*0x40+0x1d;

	public static final int DEVICE_SERVICES_DISCOVERED = 88*0x40+0x1f;
	
	public static final int DEVICE_WRITE_REQUEST = 88*0x40+0x1e;
	public static final int DEVICE_READ_REQUEST = 88*0x40+0x1c;
	public static final int CHARACTERISTICS_READ_KEY = 88*0x40+0x18;
	
	public static final int DEVICE_NOTIFY_REQUEST = 88*0x40+0x1b;
	
	public static final int DEVICE_PAIR_IN_PROCESS_KEY = 88*0x40+0x13;
	public static final int DEVICE_PAIR_DONE_KEY = 88*0x40+0x14;
	public static final int DEVICE_PAIR_FAILED_KEY = 88*0x40+0x15;
	public static final int DEVICE_PAIR_REQUEST = 88*0x40+0x1a;
	
	public static final int REMOTE_RSSI_KEY = 88*0x40+0x19;
	public static final int DEVICE_BLUETOOTH_ON_KEY = 88*0x40+0x16;
	public static final int DEVICE_BLUETOOTH_OFF_KEY = 88*0x40+0x17;
	/**
	 * Starts at 10, which equals BluetoothDevice.BOND_NONE. bluetoothStatusChecking then
	 * overwrites it with the latest bond state.
	 */
	public static int mBondstate = STATE_OFF;

	private static ResultReceiver mResultReceiver;
	
	/**
	 * Selectable codes for mVanCode. SMART_CODE and INI_CODE take 4004 and 4005 while DAOU_CODE
	 * takes 4006.
	 */
	public  static final int KOCES_CODE = 4001;
	public  static final int KOVAN_CODE = 4002;
	public  static final int KIS_CODE = 4003;
	public  static final int DAOU_CODE = 4006;
	public  static final int SMART_CODE = 4004;
	public  static final int INI_CODE = 4005;
	
	public static int mVanCode = KOCES_CODE;
	
	/**
	 * Accepts any int with no check against the codes above.
	 */
	public static void VAN_CODE(int code){
		mVanCode = code;
	}
	
	public static int getVanCode(){
		return mVanCode;
	}
	
	private IntentFilter _filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
	
	/**
	 * Private, so getInstance is the only creator. Setting _instance here as well leaves the field
	 * pointing at this object.
	 */
	private Setting() {
		_instance = this;
	}
	
	private static volatile Setting _instance = null;
	private Thread hThread;
	
	/**
	 * The method is synchronized on the class, so concurrent first calls still produce a single
	 * instance.
	 */
	public static synchronized Setting getInstance() {
		if (_instance == null)
			_instance = new Setting();
		return _instance;
	}
	
	public static void setCMD(int cmd){
		Setting.cmd = cmd;
	}
	
	public static int getCMD(){
		return Setting.cmd;
	}
	
	private RequestQueue _requestQueue;
	
	private ArrayList<Handler> _packetReceiver = new ArrayList<Handler>();

	/**
	 * Returns the live list rather than a copy, so callers that add or remove entries change the
	 * registered set.
	 */
	public ArrayList<Handler> getPacketReceivers(){
		return _packetReceiver;
	}
	
	public void addPacketReceiver(Handler ph)
	{
		_packetReceiver.add(ph);
	}
	
	/**
	 * Removes only the first equal entry. A Handler added twice needs two calls.
	 */
	public void removePacketReceiver(Handler ph)
	{
		if (_packetReceiver.contains(ph))
			_packetReceiver.remove(ph);
	}

	public  static final int BLE_CONNECT_RETRY_COUNT = 3;

	public static int connectRetryCount;
	public static final int CONNECT_MAX_RETRY_COUNT = 3;


	public static int getConnectRetryCount() {
		return connectRetryCount;
	}

	public static void setConnectRetryCount(int connectRetryCount) {
		Setting.connectRetryCount = connectRetryCount;
	}

	public static boolean isFirstBonded() {
		return isFirstBonded;
	}

	public static void setFirstBonded(boolean isFirstBonded) {
		Setting.isFirstBonded = isFirstBonded;
	}

	private boolean isAutoBleConnected = false;


	/**
	 * Reset to 3 by initAndSend and lowered by one on each sendAgain (3, 2, 1, 0, -1...), with no
	 * lower bound here.
	 */
	private int _tryCnt = MAX_TRY_COUNT;
	private byte[] _sendData = null;
	/**
	 * Does nothing when initAndSend has not stored data or the stored array is empty.
	 */
	public void sendAgain() {
		_tryCnt--;
		if (_sendData != null && _sendData.length>0) {
			send(_sendData);
		}
	}
	/**
	 * The copy keeps later changes the caller makes to data out of resends. A null data throws at
	 * data.length before anything is sent.
	 */
	public void initAndSend(byte[] data) {
		_tryCnt = MAX_TRY_COUNT;
		_sendData = new byte[data.length];
		System.arraycopy(data, 0, _sendData, 0, data.length);
		send(data);
	}
	public static final int MAX_TRY_COUNT = 3;
	/**
	 * Zero means not loaded yet. getTimeout loads it on first use.
	 */
	static int _timeout = 0;
	public int getTimeout() {
		if (_timeout == 0)
			updateTimeout();
		return _timeout;
	}
	public void updateTimeout() {
		// Always yields 15000, which Timer.schedule reads as milliseconds, giving a 15-second
		// wait.
		_timeout = Integer.parseInt("15000");
	}
	
	/**
	 * Maps the trimmed hex text of a command byte to its pending Timer, so at most one timer
	 * exists per code.
	 */
	public HashMap<String, java.util.Timer> _timeoutList = new HashMap<String, Timer>();
	/**
	 * Returns false without arming anything for codes 0x06 and 0x15, or when a timer for the code
	 * is already pending. Otherwise it schedules a single run after getTimeout() and returns true.
	 * Each java.util.Timer runs on its own thread.
	 */
	private boolean addTimeout(final byte code) {
		synchronized (_timeoutList) {
			if (code == 0x06 || code==0x15)
				return false;
			
			final String key = POSHelper.bytesToHex(new byte[]{ code }).trim();
			if (_timeoutList.containsKey(key))
				return false;
			final java.util.Timer timer = new java.util.Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Cancelling ends this Timer's thread. Removing the key lets addTimeout arm
					// the same code again.
					timer.cancel();
					_timeoutList.remove(key);
					if (code ==  0x50){
						return; // 플로우 종료
					}
					// This runs on the timer thread, so send executes there, not on the caller's
					// thread.
					sendAgain();
				}
			}, getTimeout());
			_timeoutList.put(key, timer);
			return true;
		}
	}
	/**
	 * Uses the same key format as addTimeout. It returns false when no timer is pending for the
	 * code, for example after it already fired or was never armed.
	 */
	public boolean removeTimeout(byte code) {
		synchronized (_timeoutList) {
			String key = POSHelper.bytesToHex(new byte[] { code }).trim();
			if (!_timeoutList.containsKey(key))
				return false;
			_timeoutList.get(key).cancel();
			_timeoutList.remove(key);
		}
		return true;
	}

	/**
	 * Every broadcast is ignored while mResultReceiver is null.
	 */
	private final BroadcastReceiver _pairingRequestReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(mResultReceiver != null) bluetoothStatusChecking(action, intent);
	    }
	};
	
	/**
	 * The three checks are separate ifs, but the actions are different strings, so at most one
	 * branch runs per intent.
	 */
	private void bluetoothStatusChecking(String action, Intent intent){
		
		
		 if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
		        // BluetoothDevice.ERROR is the fallback, and it matches none of the three bond
		        // states, so a missing extra posts nothing.
		        final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
		        Bundle bun;
		        if (state == BluetoothDevice.BOND_BONDING) {
		        	mBondstate = BluetoothDevice.BOND_BONDING;
		        	bun = new Bundle();
		        	bun.putBoolean(DEVICE_PAIRING_STATUS_IN_PROCESS_KEY, true);
		        	mResultReceiver.send(DEVICE_PAIR_IN_PROCESS_KEY,bun);
		        	
		        } else if (state == BluetoothDevice.BOND_BONDED) {
		        	mBondstate = BluetoothDevice.BOND_BONDED;
		        	bun = new Bundle();
		        	bun.putBoolean(DEVICE_PAIRING_STATUS_DONE_KEY, true);
		        	mResultReceiver.send(DEVICE_PAIR_DONE_KEY,bun);
		        	
		        } else if (state == BluetoothDevice.BOND_NONE) {
		        	mBondstate = BluetoothDevice.BOND_NONE;
		        	bun = new Bundle();
		        	bun.putBoolean(DEVICE_PAIRING_STATUS_FAILED_KEY, true);
		        	mResultReceiver.send(DEVICE_PAIR_FAILED_KEY,bun);
		        }
		    }
		// STATE_OFF posts two booleans under one code: true for the off key and false for the
		// general Bluetooth key. STATE_ON posts nothing and only sets isAutoBleConnected the first
		// time.
		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			if (state == BluetoothAdapter.STATE_OFF) {
				Bundle bun = new Bundle();
				bun.putBoolean(DEVICE_BLUETOOTH_STATUS_OFF_KEY, true);
				bun.putBoolean(DEVICE_BLUETOOTH_KEY, false);
				mResultReceiver.send(DEVICE_BLUETOOTH_OFF_KEY, bun);
			}
			if (state == BluetoothAdapter.STATE_ON && (!isAutoBleConnected)) {
				isAutoBleConnected = true;
			}
		}
		if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
			// The Bundle is null here, so receivers of DEVICE_PAIR_REQUEST must not read extras.
			mResultReceiver.send(DEVICE_PAIR_REQUEST, null);
		}
	}
	
	/**
	 * Called by initAndSend with the caller's own array and by sendAgain with the stored copy.
	 */
	public void send(byte[] data){
	}
}
