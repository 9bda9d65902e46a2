/*
 * Discovers USB devices through the platform UsbManager, lets the caller pick one device and one
 * of its interfaces, then opens it and exchanges bytes through one of two transport singletons.
 * getUsbDevList wraps each attached device in a UsbDevInfo whose interfaceList is filtered by
 * vendor and product ID. One of the setUsbDevTobeConnected methods stores the choice in
 * selectedDevice, and connect falls back to automatic selection when none was made. connect must
 * succeed before send, recv, recvNonBlocking or reset do any transfer, and usesPosvcom on the
 * chosen interface decides which transport every later call uses. The receiving flag is shared
 * across threads so that cancelRecv, reset, disconnect and device detach can end a blocking recv.
 */
package com.pax.usbhost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pax.usbhost.exception.UsbHostException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * usb host接口类
 */
public class UsbHost {

    // TAG
    private static final String TAG = "UsbHost";
    // Daemon模式，连接时作为接口序号/端口类型使用
    @Deprecated
    private int daemonMode = 0;
    // context
    private final Context context;
    // 连接超时时间
    private int connectTimeout;
    // 读数据超时时间
    private int recvTimeout;
    // 写数据超时时间
    private int sendTimeout;
    // 保存选择的当前设备信息
    private UsbDevInfo selectedDevice;
    // 正在接收数据
    private boolean receiving;
    // USB拔出广播接收者
    private BroadcastReceiver detachReceiver;

    /**
     * 构造函数
     *
     * @param context 当前程序的context
     */
    public UsbHost(Context context) {
        // All three timeouts default to 20000 ms: connectTimeout bounds the permission request in
        // connect, recvTimeout bounds the whole recv loop, and sendTimeout is passed to each send.
        this.context = context;
        this.connectTimeout = 20000;
        this.recvTimeout = 20000;
        this.sendTimeout = 20000;
    }

    /**
     * 获取连接超时时间
     *
     * @return 超时时间, ms
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Vendor IDs that set paxDevice; only the first and third can lead to the usesPosvcom
     * transport, and collectInterfaces picks the accepted interface class from them.
     */
    private static final int PAX_VENDOR_ID_1 = 0x1234; // 4660 PAX traditional unregistered device
    private static final int PAX_VENDOR_ID_2 = 0x327;  // 807
    private static final int PAX_VENDOR_ID_3 = 0x2fb8; // 12216 PAX new registered device
    private static final int PAX_VENDOR_ID_4 = 0x3890; // 14480 PAX Prolin device

    /**
     * 设置连接超时时间
     *
     * @param connectTimeout 连接超时时间，单位ms
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * 获取读数据超时时间
     *
     * @return 超时时间，单位ms
     */
    public int getRecvTimeout() {
        return recvTimeout;
    }

    /**
     * 设置读数据超时时间
     *
     * @param recvTimeout 读取数据超时时间，单位ms
     */
    public void setRecvTimeout(int recvTimeout) {
        this.recvTimeout = recvTimeout;
    }

    /**
     * 获取写数据超时时间
     *
     * @return 超时时间，单位ms
     */
    public int getSendTimeout() {
        return sendTimeout;
    }

    /**
     * 设置写数据超时时间
     *
     * @param sendTimeout 写数据超时时间，单位ms
     */
    public void setSendTimeout(int sendTimeout) {
        this.sendTimeout = sendTimeout;
    }

    /**
     * 列举当前系统全部的USB设备
     *
     * @return {@link ArrayList<UsbDevInfo>}
     */
    public ArrayList<UsbDevInfo> getUsbDevList() {
        UsbHostLog.logDebug(TAG, ">>getUsbDevList");

        // Without the USB host feature an empty list is returned, so connect then fails with code
        // 1 instead of querying UsbManager.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            UsbHostLog.logError(TAG, "NOT SUPPORT USB HOST!");
            return new ArrayList<>();
        } else {
            UsbHostLog.logDebug(TAG, "SUPPORT USB HOST!");
        }

        ArrayList<UsbDevInfo> infoList = new ArrayList<>();
        // 初始化UsbManager
        UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // 获取所有USB设备信息
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        UsbHostLog.logDebug(TAG, "device count: " + deviceList.size());
        UsbDevInfo usbDevInfo;
        // Each call builds fresh UsbDevInfo objects, so an interface or connection stored on
        // objects from an earlier call is not carried over; order follows HashMap iteration, which
        // is unspecified, so the first device used elsewhere is not a stable choice.
        for (UsbDevice device : deviceList.values()) {
            UsbHostLog.logDebug(TAG, "###########################################");
            UsbHostLog.logDebug(TAG, device + "");
            UsbHostLog.logDebug(TAG, "###########################################");

            usbDevInfo = new UsbDevInfo(device);
            infoList.add(usbDevInfo);
        }

        return infoList;
    }

    /**
     * 设置待连接的USB设备，使用前需要调用getUsbDevList()得到全部USB设备信息
     * 设备可以对应多个usb接口
     *
     * @param usbDevInfo     待连接的USB设备，来源于getUsbDevList()
     * @param usbInterfIndex 要连接设备的USB接口列表index
     * @return boolean
     */
    public boolean setUsbDevTobeConnected(UsbDevInfo usbDevInfo, int usbInterfIndex) {
        // Locks the same monitor as connect, send and recv, so the selection cannot change in the
        // middle of a transfer.
        synchronized (this) {
            UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected");
            if (usbDevInfo == null) {
                UsbHostLog.logError(TAG, "Parameter usbDevInfo == null");
                return false;
            }
            if (usbDevInfo.interfaceList.isEmpty()) {
                UsbHostLog.logError(TAG, "Parameter usbDevInfo.interfaceList count == 0");
                return false;
            }

            UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected usbDevInfo: " + usbDevInfo.describe());
            UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected usbInterfaceIndex: " + usbInterfIndex);

            int interfaceSize = usbDevInfo.interfaceList.size();
            // An out-of-range index leaves selectedDevice untouched and returns false; for a
            // two-entry interfaceList only 0 and 1 are accepted.
            if (usbInterfIndex < 0 || usbInterfIndex >= interfaceSize) {
                UsbHostLog.logError(TAG, "setUsbDevTobeConnected failed, usbInterface not found");
            } else {
                // The caller's object is stored by reference, so the interface set here is also
                // visible through the UsbDevInfo the caller holds.
                selectedDevice = usbDevInfo;
                selectedDevice.usbInterface = usbDevInfo.interfaceList.get(usbInterfIndex);
                UsbHostLog.logDebug(TAG, "Set usbInterface: " + selectedDevice.usbInterface);
                return true;
            }
            return false;
        }
    }

    /**
     * 设置待连接的USB设备
     *
     * @param device           待连接的USB设备
     * @param usbInterface     USB接口
     * @param endPointXferType USB端点传输类型，仅记录日志
     * @deprecated 推荐用
     * {@link #setUsbDevTobeConnected(UsbDevInfo, int)}
     */
    @Deprecated
    public synchronized void setUsbDevTobeConnected(UsbDevice device, UsbInterface usbInterface,
                                                    int endPointXferType) {
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected");
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected device: " + device);
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected interface: " + usbInterface);
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected endPointXferType: " + endPointXferType);

        // A null device, or a device that is no longer listed, returns silently and leaves any
        // earlier selection in place; endPointXferType is only logged.
        if (device == null) {
            UsbHostLog.logError(TAG, "Parameter device == null");
            return;
        }

        List<UsbDevInfo> infoList = getUsbDevList();
        UsbDevInfo usbDevInfo;
        for (int i = 0; i < infoList.size(); i++) {
            UsbHostLog.logDebug(TAG, "Try device index " + i);
            usbDevInfo = infoList.get(i);
            // Matches against a freshly built list, so the stored UsbDevInfo is a new object, and
            // the given interface is kept even if collectInterfaces filtered it out of
            // interfaceList.
            if (usbDevInfo.device.equals(device)) {
                UsbHostLog.logDebug(TAG, "device " + i + " match");
                selectedDevice = usbDevInfo;
                usbDevInfo.usbInterface = usbInterface;
                return;
            } else {
                UsbHostLog.logError(TAG, "device " + i + " mismatch, continue");
            }
        }
    }

    /**
     * 设置待连接的USB设备,针对Android设备的虚拟串口
     *
     * @param usbDevInfo     待连接的USB设备，来源于getUsbDevList()
     * @param usbInterfIndex 要连接设备的USB端口类型
     * @return boolean
     */
    public synchronized boolean setUsbDevTobeConnected4Android(UsbDevInfo usbDevInfo, int usbInterfIndex) {
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected4Android");
        if (usbDevInfo == null) {
            UsbHostLog.logError(TAG, "Parameter usbDevInfo == null");
            return false;
        }
        if (usbDevInfo.interfaceList.isEmpty()) {
            UsbHostLog.logError(TAG, "Parameter usbDevInfo.interfaceList count == 0");
            return false;
        }

        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected4Android usbDevInfo: " + usbDevInfo.describe());
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected4Android portType: " + usbInterfIndex);

        // selectedDevice is replaced before the product-ID check, so even a false result leaves
        // this device selected with whatever usbInterface it already had.
        selectedDevice = usbDevInfo;
        int pid = selectedDevice.getDevice().getProductId();
        // pid_h is bits 12 to 15 and pid_l is bits 0 to 3 of the product ID: for 0x2013, pid_h = 2
        // and pid_l = 3. Only pid_h 2 or 5 continue.
        int pid_h = pid >>> 12 & 0xf;
        int pid_l = pid & 0xf;
        UsbHostLog.logDebug(TAG, "pid = 0x" + Integer.toHexString(pid));
        if (pid_h != 0x2 && pid_h != 0x5) {
            UsbHostLog.logError(TAG, "Not Android device");
            return false;
        }

        // Keeps only the CDC-data interfaces from interfaceList, in order; for a device whose
        // interfaceList was built for the vendor-specific class this list is empty and every
        // branch below fails.
        List<UsbInterface> list = new ArrayList<>();
        for (UsbInterface usbInterface : usbDevInfo.interfaceList) {
            int interfaceClass = usbInterface.getInterfaceClass();
            if (interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) {
                UsbHostLog.logDebug(TAG, "CDC interface, class = " + interfaceClass);
                list.add(usbInterface);
            } else {
                UsbHostLog.logDebug(TAG, "NON-CDC interface, class = " + interfaceClass);
            }
        }

        int size = list.size();
        UsbHostLog.logDebug(TAG, "CDC interface count: " + size);
        for (int i = 0; i < size; i++) {
            UsbHostLog.logDebug(TAG, "CDC usbInterface " + i + " : " + list.get(i));
        }

        // For pid_h 2 with pid_l 3 or F, port 0 maps to the first CDC interface and port 2 to the
        // second; port 1 has no mapping here and fails.
        if (pid_h == 0x2 && (pid_l == 0x3 || pid_l == 0xf)) {
            if (usbInterfIndex == 0 && !list.isEmpty()) {
                selectedDevice.usbInterface = list.get(0);
                UsbHostLog.logDebug(TAG, "Set usbInterface: " + selectedDevice.usbInterface);
                return true;
            } else if (usbInterfIndex == 2 && list.size() > 1) {
                selectedDevice.usbInterface = list.get(1);
                UsbHostLog.logDebug(TAG, "Set usbInterface: " + selectedDevice.usbInterface);
                return true;
            } else {
                UsbHostLog.logError(TAG, "acm" + usbInterfIndex + " not found");
                return false;
            }
        } else if (pid_h == 0x5 && (pid_l == 0x0 || pid_l == 0x1)) {
            if (usbInterfIndex == 1 && !list.isEmpty()) {
                selectedDevice.usbInterface = list.get(0);
                UsbHostLog.logDebug(TAG, "Set usbInterface: " + selectedDevice.usbInterface);
                return true;
            } else if (usbInterfIndex == 2 && list.size() > 1) {
                selectedDevice.usbInterface = list.get(1);
                UsbHostLog.logDebug(TAG, "Set usbInterface: " + selectedDevice.usbInterface);
                return true;
            } else {
                UsbHostLog.logError(TAG, "acm" + usbInterfIndex + " not found");
                return false;
            }
        } else if (pid_h == 0x5 && (pid_l == 0x2 || pid_l == 0x3)) {
            if (usbInterfIndex == 0 && list.size() > 1) {
                selectedDevice.usbInterface = list.get(1);
                UsbHostLog.logDebug(TAG, "Set usbInterface: " + selectedDevice.usbInterface);
                return true;
            } else if (usbInterfIndex == 1 && list.size() > 2) {
                selectedDevice.usbInterface = list.get(2);
                UsbHostLog.logDebug(TAG, "Set usbInterface: " + selectedDevice.usbInterface);
                return true;
            } else if (usbInterfIndex == 2 && list.size() > 3) {
                selectedDevice.usbInterface = list.get(3);
                UsbHostLog.logDebug(TAG, "Set usbInterface: " + selectedDevice.usbInterface);
                return true;
            } else {
                UsbHostLog.logError(TAG, "acm" + usbInterfIndex + " not found");
                return false;
            }
        } else {
            // Any other product ID with pid_h 2 or 5 uses the port value directly as an index into
            // the CDC list; for example, port 1 with three entries picks the second.
            if (usbInterfIndex < size) {
                selectedDevice.usbInterface = list.get(usbInterfIndex);
                UsbHostLog.logDebug(TAG, "Set usbInterface: " + selectedDevice.usbInterface);
                return true;
            }
            UsbHostLog.logError(TAG, "setUsbDevTobeConnected4Android failed");
            return false;
        }
    }

    /**
     * 设置驱动模式，默认为0
     *
     * @param daemonMode true对应1，false对应0
     */
    @Deprecated
    public void setPaxDaemonMode(boolean daemonMode) {
        UsbHostLog.logDebug(TAG, ">>setPaxDaemonMode:" + daemonMode);
        // The stored 0 or 1 is later passed by connect as the interface index or port type when no
        // interface was chosen.
        this.daemonMode = daemonMode ? 1 : 0;
    }

    /**
     * 连接USB设备，连接前需要先配置有效的待连接的设备信息
     * -打开收发通道
     * -注册USB拔出广播接收者
     *
     * @throws UsbHostException 连接异常
     */
    public synchronized void connect() throws UsbHostException {
        UsbHostLog.logDebug(TAG, ">>connect" + " timeout=" + getConnectTimeout());
        // With no prior selection, the first listed device is taken and then replaced by the first
        // isPaxDevice one, if any exists; an empty list throws code 1.
        if (selectedDevice == null) {
            UsbHostLog.logDebug(TAG, "Use default settings");
            List<UsbDevInfo> infoList = getUsbDevList();
            if (infoList.isEmpty()) {
                UsbHostLog.logError(TAG, "UsbDevInfo count : 0");
                throw new UsbHostException(1);
            }
            selectedDevice = infoList.get(0);

            //优选PAX公司设备连接
            for (UsbDevInfo info : infoList) {
                if (info.isPaxDevice()) {
                    selectedDevice = info;
                    break;
                }
            }
        }
        // A selected device without an interface, either never configured or cleared by
        // disconnect, is looked up again by device name in a fresh list.
        if (selectedDevice.usbInterface == null) {
            String name = selectedDevice.device.getDeviceName();
            UsbHostLog.logDebug(TAG, "device name: " + name);
            List<UsbDevInfo> infoList = getUsbDevList();
            if (infoList.isEmpty()) {
                UsbHostLog.logError(TAG, "UsbDevInfo count : 0");
                throw new UsbHostException(1);
            }
            // 根据设备名查找设备
            boolean match = false;
            // On a name match the existing selectedDevice object is kept; only a miss replaces it,
            // using the same first-or-preferred rule as above.
            for (UsbDevInfo devInfo : infoList) {
                if (devInfo.device.getDeviceName().equals(name)) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                UsbHostLog.logError(TAG, "device " + name + " not found");
                selectedDevice = infoList.get(0);
                //优选PAX公司设备连接
                for (UsbDevInfo info : infoList) {
                    if (info.isPaxDevice()) {
                        selectedDevice = info;
                        break;
                    }
                }
            }
            // 保存设备配置
            // adb模式虚拟串口
            int pid_h = selectedDevice.device.getProductId() >>> 12 & 0xf;
            // Product IDs whose top nibble is 2 or 5 go through the CDC port mapping of
            // setUsbDevTobeConnected4Android, and all others go through the plain index. Both use
            // daemonMode, so by default the index or port is 0.
            if ((pid_h == 0x2 || pid_h == 0x5)) {
                if (!setUsbDevTobeConnected4Android(selectedDevice, daemonMode)) {
                    throw new UsbHostException(1);
                }
            } else if (!setUsbDevTobeConnected(selectedDevice, daemonMode)) {
                throw new UsbHostException(1);
            }
        }

        // 请求USB设备权限
        int ret = UsbHelper.requestPermission(context, selectedDevice.device, connectTimeout);
        // Permission must be granted before claimInterface; a negative result from UsbHelper
        // aborts with code 1 before anything is opened.
        if (ret < 0) {
            UsbHostLog.logError(TAG, "requestPermission error");
            throw new UsbHostException(1);
        }

        // 独占USB接口
        selectedDevice.connection = UsbHelper.claimInterface(context, selectedDevice.device,
                selectedDevice.usbInterface);
        // connection is stored on selectedDevice so that disconnect can later release the
        // interface and close it.
        if (selectedDevice.connection == null) {
            UsbHostLog.logError(TAG, "claimInterface error");
            throw new UsbHostException(1);
        }

        UsbEndpoint[] usbEndpoints = UsbHelper.findEndpoints(selectedDevice.usbInterface);
        // Both endpoint slots must be found; the pair is passed in this order to whichever
        // transport is opened.
        if (usbEndpoints[0] == null || usbEndpoints[1] == null) {
            UsbHostLog.logError(TAG, "findEndpoints error");
            throw new UsbHostException(1);
        }

        // usesPosvcom reads the interface chosen above, and isConnected, send, recv and reset
        // repeat the same test, so they talk to the transport opened here.
        if (selectedDevice.usesPosvcom()) {
            UsbCommandTransport.getInstance().open(selectedDevice.connection, usbEndpoints[0],
                    usbEndpoints[1]);
        } else {
            UsbStreamTransport.getInstance().open(selectedDevice.connection, usbEndpoints[0],
                    usbEndpoints[1]);
        }

        // 注册USB拔出广播接收者
        registerDetachReceiver();

        UsbHostLog.logDebug(TAG, ">connect success");
    }

    /**
     * 断开USB设备连接
     * -释放USB接口
     * -关闭USB连接
     * -关闭收发通道
     * -取消USB拔出广播接收者
     */
    public void disconnect() {
        UsbHostLog.logDebug(TAG, ">>disconnect");
        // Cleared before taking the lock, so a recv loop holding the monitor sees the flag, throws
        // code 5 and releases the lock this block then waits for.
        receiving = false;
        synchronized (this) {
            UsbHostLog.logDebug(TAG, ">disconnect");
            if (selectedDevice != null) {
                if (selectedDevice.connection != null) {
                    // Clearing usbInterface makes isConnected return false afterwards and makes a
                    // later connect select an interface again.
                    if (selectedDevice.usbInterface != null) {
                        UsbHostLog.logDebug(TAG, ">>device connection: " + selectedDevice.connection);
                        selectedDevice.connection.releaseInterface(selectedDevice.usbInterface);
                        selectedDevice.usbInterface = null;
                        UsbHostLog.logDebug(TAG, "release interface");
                    }
                    selectedDevice.connection.close();
                }
                // 关闭收发通道
                UsbCommandTransport.getInstance().close();
                // Both transports are closed, whichever one connect opened.
                UsbStreamTransport.getInstance().close();

                UsbHostLog.logDebug(TAG, "device connection has been closed");
            }
            // Pairs with registerDetachReceiver; resetting the field lets the next connect
            // register a new receiver.
            if (detachReceiver != null) {
                context.unregisterReceiver(detachReceiver);
                detachReceiver = null;
            }
        }
    }

    /**
     * 当前设备是否已连接
     *
     * @return true or false
     */
    public boolean isConnected() {
        // The interface check must come first because usesPosvcom reads the interface class.
        if (selectedDevice == null || selectedDevice.usbInterface == null) {
            return false;
        }
        if (selectedDevice.usesPosvcom()) {
            return UsbCommandTransport.getInstance().isOpen();
        } else {
            return UsbStreamTransport.getInstance().isOpen();
        }
    }

    /**
     * 注册USB拔出广播接收者
     */
    private void registerDetachReceiver() {
        // Registers at most once: while detachReceiver is non-null, a repeated connect reuses the
        // existing receiver.
        if (detachReceiver == null) {
            detachReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (usbDevice != null && UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        UsbHostLog.logWarn(TAG, ">>ACTION_USB_DEVICE_DETACHED");
                        // Only a detach of the selected device triggers disconnect. Id, name,
                        // vendor ID and product ID must all match, so unplugging any other device
                        // is ignored.
                        if (usbDevice.getDeviceId() == selectedDevice.device.getDeviceId() &&
                                usbDevice.getDeviceName().equals(selectedDevice.device.getDeviceName()) &&
                                usbDevice.getVendorId() == selectedDevice.device.getVendorId() &&
                                usbDevice.getProductId() == selectedDevice.device.getProductId()) {
                            UsbHostLog.logWarn(TAG, ">>call disconnect");
                            disconnect();
                        }
                    }
                }
            };

            // 注册USB拔出广播接收者
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            context.registerReceiver(detachReceiver, intentFilter);
        }
    }

    /**
     * 发送函数
     * -同步函数
     * -超时ms
     *
     * @param data 待发送数据
     * @throws UsbHostException 发送异常
     */
    public synchronized void send(byte[] data) throws UsbHostException {
        UsbHostLog.logDebug(TAG, ">>send" + ", timeout=" + sendTimeout);
        int sendLen = 0;
        // Null or empty data returns before the connection check, so it succeeds even when not
        // connected.
        if (null == data || data.length == 0) {
            UsbHostLog.logDebug(TAG, "no data, noting to do");
            return;
        }
        if (!isConnected()) {
            UsbHostLog.logError(TAG, "send error - not connected");
            throw new UsbHostException(2);
        }

        if (selectedDevice.usesPosvcom()) {
            UsbHostLog.logDebug(TAG, ">>posvcom send " + data.length);
            sendLen = UsbCommandTransport.getInstance().send(data, 0, data.length, sendTimeout);
        } else {
            UsbHostLog.logDebug(TAG, ">>cdc send: " + data.length);
            sendLen = UsbStreamTransport.getInstance().sendData(data, 0, data.length, sendTimeout);
        }

        // Any short write counts as failure; for example, 60 of 64 bytes throws code 2, and the
        // count from the transport is only logged.
        if (sendLen != data.length) {
            UsbHostLog.logError(TAG, "send fail, send data bytes=" + sendLen);
            throw new UsbHostException(2);
        }
        UsbHostLog.logDebug(TAG, "send success, send data bytes=" + sendLen);
    }

    /**
     * 接收函数
     * -同步函数
     * -阻塞直至收满期望长度或超时
     *
     * @param expLen 期望接收数据长度
     * @return 接收到的全部数据，byte[]
     * @throws UsbHostException 接收异常
     */
    public synchronized byte[] recv(int expLen) throws UsbHostException {
        UsbHostLog.logDebug(TAG, ">>recv" + ", expLen=" + expLen + ", timeout=" + recvTimeout);
        if (!isConnected()) {
            UsbHostLog.logError(TAG, "recv error - not connected");
            throw new UsbHostException(3);
        }

        // Checked after the connection test, so a non-positive length still throws code 3 when
        // disconnected.
        if (expLen <= 0) {
            UsbHostLog.logWarn(TAG, "expect len <=0, nothing to do");
            return new byte[0];
        }

        byte[] data = new byte[expLen];
        int readLen = 0;
        receiving = true;
        long sTime = System.currentTimeMillis();
        long eTime = 0;
        // tmpTime is the absolute deadline: with recvTimeout 20000 ms and a start of 1000, polling
        // stops once the clock reaches 21000, though the last poll may run up to its own 200 or
        // 100 ms past that.
        long tmpTime = sTime + getRecvTimeout();
        while (readLen < expLen) {
            eTime = System.currentTimeMillis();
            // The deadline is tested before the cancel flag, so a cancel that arrives just as time
            // runs out gives a partial or empty result rather than code 5.
            if (eTime >= tmpTime) {
                break;
            }

            if (!receiving) {
                UsbHostLog.logError(TAG, "recv terminated! currently recved " + readLen);
                throw new UsbHostException(5);
            }

            int ret;
            if (selectedDevice.usesPosvcom()) {
                int len = expLen - readLen;
                UsbHostLog.logDebug(TAG, ">>posvcom recv, remaining data len=" + len);
                // Each poll reads into data at offset readLen and asks only for the bytes still
                // missing: for expLen 10 after 6 bytes, it asks for 4 at offset 6.
                ret = UsbCommandTransport.getInstance().receive(data, readLen, len, 200);
            } else {
                int len = expLen - readLen;
                UsbHostLog.logDebug(TAG, ">>cdc recv, remaining data len=" + len);
                ret = UsbStreamTransport.getInstance().receiveData(data, readLen, len, 100);
            }

            // Only -101 ends the loop with code 3; zero and other negative values are logged, and
            // polling continues until the deadline or a cancel.
            if (ret > 0) {
                // 收到数据了，就更新累计长度
                readLen += ret;
            } else if (ret == -101) {
                UsbHostLog.logError(TAG, "recv error");
                throw new UsbHostException(3);
            } else {
                UsbHostLog.logError(TAG, "recv ret: " + ret);
            }
        }

        receiving = false;
        if (readLen > 0) {
            // 收到数据
            UsbHostLog.logDebug(TAG, "recv len=" + readLen);
            // A timeout returns a trimmed copy; for example, 6 of 10 bytes gives a 6-byte array. A
            // short result is not an error, so callers must compare its length with expLen.
            if (readLen < expLen) {
                // 接收数据比预期少
                UsbHostLog.logWarn(TAG, "recv not enough data");
                byte[] returnby = new byte[readLen];
                System.arraycopy(data, 0, returnby, 0, readLen);
                return returnby;
            }
            return data;
        } else {
            // 未收到数据，返回空数组
            UsbHostLog.logDebug(TAG, "recv nothing");
            // Receiving zero bytes within recvTimeout is also not an error, and an empty array is
            // returned.
            return new byte[0];
        }
    }

    /**
     * 非阻塞接收,直接返回现有缓存数据
     *
     * @return 缓存数据
     * @throws UsbHostException 未连接或连接已关闭
     */
    public synchronized byte[] recvNonBlocking() throws UsbHostException {
        UsbHostLog.logDebug(TAG, ">>recvNonBlocking");

        if (!isConnected()) {
            UsbHostLog.logDebug(TAG, "recvNonBlocking - not connected");
            throw new UsbHostException(3);
        }

        byte[] readBytes = null;
        // The command transport returns whatever it holds, while the stream transport is given 100
        // ms for one packet.
        if (selectedDevice.usesPosvcom()) {
            readBytes = UsbCommandTransport.getInstance().receiveAll();
        } else {
            readBytes = UsbStreamTransport.getInstance().readPacket(100);
        }

        // Null is treated as a closed connection and throws code 3; an empty array passes through
        // as no data.
        if (null == readBytes) {
            UsbHostLog.logError(TAG, "connection closed");
            throw new UsbHostException(3);
        }

        return readBytes;
    }

    /**
     * 取消接收阻塞，支持跨线程调用，如在线程2调用取消线程1的阻塞接收操作
     */
    public void cancelRecv() {
        UsbHostLog.logDebug(TAG, ">>cancelRecv");
        // Not synchronized, so another thread can call it while recv holds the monitor; the loop
        // notices on its next pass, after the current poll of at most 200 ms.
        receiving = false;
    }

    /**
     * 重置USB通道，清空缓存数据
     */
    public void reset() {
        UsbHostLog.logDebug(TAG, ">>reset");
        // The unlocked check lets reset return without waiting when not connected; the flag is
        // then cleared before locking, so a blocking recv gives up the monitor.
        if (!isConnected()) {
            UsbHostLog.logDebug(TAG, "reset - not connected");
            return;
        }

        // 取消阻塞
        receiving = false;

        synchronized (this) {
            // Checked again under the lock because a disconnect may have run while this thread was
            // waiting for it.
            if (!isConnected()) {
                UsbHostLog.logDebug(TAG, "reset - not connected");
                return;
            }
            if (!selectedDevice.usesPosvcom()) {
                UsbStreamTransport.getInstance().flush();
            }
            // Drains until the transport reports null or an empty read, discarding every packet;
            // the stream transport waits 10 ms each time, so a device that keeps sending keeps
            // this loop running.
            while (true) {
                byte[] data;
                if (selectedDevice.usesPosvcom()) {
                    data = UsbCommandTransport.getInstance().receiveAll();
                } else {
                    data = UsbStreamTransport.getInstance().readPacket(10);
                }
                if (null == data || data.length == 0) {
                    UsbHostLog.logDebug(TAG, "clear cache buffer success");
                    break;
                }
            }
        }
        UsbHostLog.logDebug(TAG, ">reset end");
    }

    /**
     * USB设备实体类
     */
    public static class UsbDevInfo {

        // USB设备
        private final UsbDevice device;
        // USB接口列表
        private final ArrayList<UsbInterface> interfaceList;
        // 是否为Pax设备
        private final boolean paxDevice;
        // 当前选中的USB接口
        private UsbInterface usbInterface;
        // 当前USB连接
        private UsbDeviceConnection connection;

        /**
         * In this class only getUsbDevList creates instances. The vendor flag and interface list
         * are fixed here, while usbInterface and connection are set later by selection and
         * connect.
         */
        private UsbDevInfo(UsbDevice device) {
            this.device = device;
            int vendorId = device.getVendorId();
            this.paxDevice = vendorId == PAX_VENDOR_ID_1 || vendorId == PAX_VENDOR_ID_2
                    || vendorId == PAX_VENDOR_ID_3 || vendorId == PAX_VENDOR_ID_4;
            this.interfaceList = collectInterfaces(device);
        }

        /**
         * 获取USB设备
         *
         * @return USB设备
         */
        public UsbDevice getDevice() {
            return device;
        }

        /**
         * 判断设备是否是PAX公司的
         *
         * @return 是否是pax设备
         */
        public boolean isPaxDevice() {
            return paxDevice;
        }

        /**
         * 判断是否是posvcom设备
         *
         * @return boolean
         */
        private boolean usesPosvcom() {
            // True only for the first or third vendor ID with a vendor-specific selected
            // interface; usbInterface must already be set because its class is read.
            int vendorId = device.getVendorId();
            return (vendorId == PAX_VENDOR_ID_1 || vendorId == PAX_VENDOR_ID_3) &&
                    usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC;
        }

        /**
         * 获取设备接口列表
         *
         * @return {@link ArrayList<UsbInterface>}
         */
        public ArrayList<UsbInterface> getInterfaceList() {
            // Returns the internal list itself, so a caller's changes alter what
            // setUsbDevTobeConnected indexes into.
            return interfaceList;
        }

        /**
         * 计算设备接口列表
         *
         * @param device {@link UsbDevice}
         * @return {@link ArrayList<UsbInterface>}
         */
        private ArrayList<UsbInterface> collectInterfaces(UsbDevice device) {
            int vendorId = device.getVendorId();
            UsbHostLog.logDebug(TAG, "getVendorId = 0x" + Integer.toHexString(vendorId));
            // The accepted class defaults to vendor-specific; only the third vendor ID with a CDC
            // product ID, and vendors not listed, switch to CDC data.
            int usbInterfaceClass = UsbConstants.USB_CLASS_VENDOR_SPEC;// 255 VEND_SPEC
            if (vendorId == PAX_VENDOR_ID_1) { // 4660
                UsbHostLog.logDebug(TAG, "PAX traditional unregistered device - Take Posvcom protocol");
            } else if (vendorId == PAX_VENDOR_ID_3) { // 12216
                UsbHostLog.logDebug(TAG, "PAX new registered device");
                int pid = device.getProductId();
                UsbHostLog.logDebug(TAG, "getProductId = 0x" + Integer.toHexString(pid));
                int pid_h = pid >>> 12 & 0xf;
                int pid_l = pid & 0xf;
                // For example, 0x100B gives pid_h 1 and pid_l 11 and keeps the vendor-specific
                // class, while 0x2001 gives pid_h 2 and selects CDC data.
                if ((pid_h == 0 || pid_h == 1) &&
                        (pid_l == 1 || pid_l == 11 || pid_l == 14 || pid_l == 15)) {
                    UsbHostLog.logDebug(TAG, "PAX new registered device - Take Posvcom protocol");
                } else {
                    UsbHostLog.logDebug(TAG, "PAX new registered device - Take CDC protocol");
                    usbInterfaceClass = UsbConstants.USB_CLASS_CDC_DATA;// 10
                }
            } else if (vendorId == PAX_VENDOR_ID_4) { // 14480
                UsbHostLog.logDebug(TAG, "PAX Prolin device - Take fastboot protocol");
            } else {
                UsbHostLog.logDebug(TAG, "Other device - Take CDC protocol");
                usbInterfaceClass = UsbConstants.USB_CLASS_CDC_DATA;// 10
            }
            // 记录符合条件的设备接口
            ArrayList<UsbInterface> retList = new ArrayList<>();
            int interfaceCount = device.getInterfaceCount();
            UsbHostLog.logDebug(TAG, "interface count: " + interfaceCount);
            UsbInterface usbInterface;
            for (int i = 0; i < interfaceCount; i++) {
                usbInterface = device.getInterface(i);
                UsbHostLog.logDebug(TAG, "interface " + i + " : " + usbInterface);
                // An interface needs the chosen class and at least two endpoints, matching the
                // two-endpoint lookup in connect; kept interfaces stay in device order, which is
                // what the setUsbDevTobeConnected indexes refer to.
                if (usbInterface.getInterfaceClass() == usbInterfaceClass &&
                        usbInterface.getEndpointCount() >= 2) {
                    retList.add(usbInterface);
                    UsbHostLog.logDebug(TAG, "found one interface");
                }
            }
            return retList;
        }

        /**
         * 详细描述
         *
         * @return String
         */
        private String describe() {
            // Used only in debug logs; lists the filtered interfaces, not every interface of the
            // device.
            StringBuilder sb = new StringBuilder(
                    "current device: " + device + "\n, interface count: " + interfaceList.size());
            for (UsbInterface usbInterface : interfaceList) {
                sb.append("\n");
                sb.append(usbInterface.toString());
            }
            sb.append("\n").append("current usbInterface: ").append(usbInterface);
            return sb.toString();
        }
    }
}
