/*
 * Wraps one Channel together with the isServer and isDuplex flags that decide how it is started,
 * and forwards start, stop, reset, connection checks and writes to it. Instances come only from
 * the nested Builder, which holds the connection settings and their defaults and creates the
 * Channel by reflection, handing it the Builder itself. Call order on the Builder matters:
 * channel(...) must come before addChannelInterceptor, addChannelHandler and setChannelPreHandler,
 * because each of these only acts on a channel that already exists. build() copies just the
 * channel and the two flags into the server.
 */
package com.pax.ecradapter.ecrcore;

import android.bluetooth.BluetoothDevice;

import com.pax.dal.IDAL;
import com.pax.dal.entity.EUartPort;
import com.pax.ecradapter.ecrcore.channel.Channel;
import com.pax.ecradapter.ecrcore.channelHandler.ChannelHandler;
import com.pax.ecradapter.ecrcore.channelInterceptor.IChannelInterceptor;
import com.pax.ecradapter.ecrcore.channelPreHandler.ChannelPreHandler;
import com.pax.ecradapter.ecrcore.delimiter.BaseDelimiter;
import com.pax.ecradapter.ecrcore.delimiter.LineDelimiter;
import com.pax.ecradapter.ecrcore.utils.LogUtil;
import com.pax.ecradapter.ecrcore.utils.ThreadPoolManager;
import com.pax.ecradapter.ecrsdk.channelPreHandler.SemiLinkClientPreHandler;
import com.pax.ecradapter.ecrsdk.channelPreHandler.SemiLinkServerPreHandler;
import com.pax.ecradapter.ecrsdk.utils.SenderUtils;
import com.pax.gl.commhelper.impl.PaxGLComm;

import java.lang.reflect.InvocationTargetException;

/**
 * Show ecrAdapterService client invocation process
 */
public class ECRAdapterServer {

    private static final String TAG = "ECRAdapterServer";

    private boolean isServer;
    private boolean isDuplex;
    /**
     * Null when channel(...) was never called or its reflective construction failed; every method
     * checks for null, so such a server quietly does nothing.
     */
    final Channel channel;

    ECRAdapterServer(Builder builder) {
        this.channel = builder.channel;
        this.isServer = builder.isServer;
        this.isDuplex = builder.isDuplex;
    }

    /**
     * The ECR side
     */
    public void start() {
        if (this.channel != null) {
            // A duplex channel is always started with start(), whatever isServer says. Only a
            // non-duplex channel picks its mode from isServer: for example, after a
            // SemiLinkClientPreHandler sets isDuplex=false and isServer=false, startConnect() is
            // used.
            if (isDuplex) {
                channel.start();
            } else {
                if (this.isServer) {
                    channel.start();
                } else {
                    channel.startConnect();
                }
            }
        }
    }

    public void stop() {
        if (this.channel != null) {
            channel.stop();
        }
    }

    public void reset() {
        if (this.channel != null) {
            // The reset is queued on a background thread, so this returns before channel.reset()
            // has finished.
            ThreadPoolManager.getInstance().runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    channel.reset();
                }
            });
        }
    }

    public boolean isConnected() {
        if (this.channel != null) {
            return channel.isConnected();
        }
        return false;
    }

    public void fireChannelWrite(Object message, ECRAdapterServer.ClientCallback clientCallback) {
        if (this.channel != null) {
            // The callback is stored on the channel itself before the write, so each write
            // replaces the callback left by the previous one.
            channel.setClientCallback(clientCallback);
            channel.fireChannelWrite(message);
        }
    }

    public interface ServerCallback {
        void onConnect(String msg);

        void onDisconnect(String msg);

        void onError(Exception e);

        void notify(String msg);
    }

    public interface ClientCallback {

        void onFailure(String resultCode);

        void callback(Object content);
    }

    public static final class Builder {
        private IDAL dal;
        private PaxGLComm paxGLComm;
        private BluetoothDevice bluetoothDevice = null;
        private EUartPort UsbCommPort;
        private EUartPort SerialCommPort;
        private String bluetoothIdentifier;
        //device name description: baudrate, databits, parity, stopbits
        private String attr = "9600,8,n,1";
        private String host = "172.16.29.25";
        private int port = 6060;
        /**
         * Connect, read and write timeouts all default to 20 * 1000 = 20000.
         */
        private int connectTimeout = 20 * 1000;
        private int readTimeout = 20 * 1000;
        private int writeTimeout = 20 * 1000;
        private int interval = 0;
        /**
         * 80 * 1024 = 81920 is both the default and the lowest value setMaxBufferLength accepts.
         */
        private int maxBufferLength = 80 * 1024;
        private BaseDelimiter delimiter = new LineDelimiter();
        private String targetApp = "com.pax.edc";
        private boolean isServer = true; //default server-client
        private boolean isDuplex = true; //default duplex
        public Channel channel = null;
        private ServerCallback serverCallback = null;
        private ChannelPreHandler channelPreHandler = null;
        private boolean isDebug = false;
        private boolean isNeedHeartBeat = true;
        /**
         * 6 * 60 * 1000 = 360000 is the default heartbeat rate.
         */
        private long mHeartBeatRate = 6 * 60 * 1000;
        private boolean mIsNeedACKRate = true;
        private long mACKRate = 5000;

        public IDAL getDal() {
            return dal;
        }

        public Builder setDal(IDAL dal) {
            this.dal = dal;
            return this;
        }

        public PaxGLComm getPaxGLComm() {
            return paxGLComm;
        }

        public Builder setPaxGLComm(PaxGLComm paxGLComm) {
            this.paxGLComm = paxGLComm;
            return this;
        }

        public boolean isServer() {
            return isServer;
        }

        public Builder setServer(boolean server) {
            isServer = server;
            return this;
        }

        public boolean isDuplex() {
            return isDuplex;
        }

        public Builder setDuplex(boolean duplex) {
            isDuplex = duplex;
            return this;
        }

        public EUartPort getUsbCommPort() {
            return UsbCommPort;
        }

        public Builder setUsbCommPort(EUartPort usbCommPort) {
            UsbCommPort = usbCommPort;
            return this;
        }

        public EUartPort getSerialCommPort() {
            return SerialCommPort;
        }

        public Builder setSerialCommPort(EUartPort serialCommPort) {
            SerialCommPort = serialCommPort;
            return this;
        }

        public String getBluetoothIdentifier() {
            return bluetoothIdentifier;
        }

        public Builder setBluetoothIdentifier(String bluetoothIdentifier) {
            this.bluetoothIdentifier = bluetoothIdentifier;
            return this;
        }

        public BluetoothDevice getBluetoothDevice() {
            return bluetoothDevice;
        }

        public Builder setBluetoothDevice(BluetoothDevice bluetoothDevice) {
            this.bluetoothDevice = bluetoothDevice;
            return this;
        }

        public String getAttr() {
            return attr;
        }

        public Builder setAttr(String attr) {
            this.attr = attr;
            return this;
        }

        public String getHost() {
            return host;
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public int getPort() {
            return port;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public int getReadTimeout() {
            return readTimeout;
        }

        public Builder setReadTimeout(int readTimeout) {
            // Values below 11 are raised to 11: 5 or 0 becomes 11, while 20000 is kept as given.
            this.readTimeout = readTimeout < 11 ? 11 : readTimeout;
            return this;
        }

        public int getWriteTimeout() {
            return writeTimeout;
        }

        public Builder setWriteTimeout(int writeTimeout) {
            // Same lower bound of 11 as the read timeout.
            this.writeTimeout = writeTimeout < 11 ? 11 : writeTimeout;
            return this;
        }

        public int getInterval() {
            return interval;
        }

        public Builder setInterval(int interval) {
            this.interval = interval;
            return this;
        }

        public int getMaxBufferLength() {
            return maxBufferLength;
        }

        public Builder setMaxBufferLength(int maxBufferLength) {
            // Smaller values are ignored and the current value is kept: passing 4096 leaves 81920.
            if (maxBufferLength >= 80 * 1024) {
                this.maxBufferLength = maxBufferLength;
            }
            return this;
        }

        public BaseDelimiter getDelimiter() {
            return delimiter;
        }

        public Builder setDelimiter(BaseDelimiter delimiter) {
            this.delimiter = delimiter;
            return this;
        }

        public String getTargetApp() {
            return targetApp;
        }

        public Builder setTargetApp(String targetApp) {
            this.targetApp = targetApp;
            return this;
        }

        public Channel getChannel() {
            return channel;
        }

        public Builder channel(Class<? extends Channel> channel) {
            try {
                // The class needs a public constructor that takes a Builder, and the channel
                // receives this Builder itself. On any reflection error the exception is logged
                // and the channel field keeps its previous value, which is null on a first call.
                this.channel = channel.getConstructor(Builder.class).newInstance(this);
            } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                LogUtil.e(e);
            }
            return this;
        }

        public Builder addChannelInterceptor(IChannelInterceptor channelInterceptor) {
            // Silently ignored when channel(...) has not been called yet or the interceptor is
            // null.
            if (channel != null && channelInterceptor != null) {
                channel.addChannelInterceptor(channelInterceptor);
            }
            return this;
        }

        /**
         * Adds the handler to the channel's pipeline
         *
         * @param channelHandler
         * @return this builder
         */
        public Builder addChannelHandler(ChannelHandler channelHandler) {
            // Silently ignored when channel(...) has not been called yet or the handler is null.
            if (channel != null && channelHandler != null) {
                channel.getChannelPipeline().addToPipeline(channelHandler);
            }
            return this;
        }

        public ServerCallback getServerCallback() {
            return serverCallback;
        }

        public Builder setServerCallback(ServerCallback serverCallback) {
            this.serverCallback = serverCallback;
            return this;
        }

        public ChannelPreHandler getChannelPreHandler() {
            return channelPreHandler;
        }

        public Builder setChannelPreHandler(ChannelPreHandler channelPreHandler) {
            // A null pre-handler is ignored. A non-null one is always stored, but it is only
            // passed to the channel, and the semi-link flags only change, when a channel already
            // exists.
            if (channelPreHandler != null) {
                this.channelPreHandler = channelPreHandler;
                if (channel != null) {
                    channel.setChannelPreHandler(channelPreHandler);
                    if (channelPreHandler instanceof SemiLinkServerPreHandler) {
                        //SemiLinkServer
                        SenderUtils.setIsSemiLink(true);
                        // This forces non-duplex mode, so start() then uses the isServer branch. A
                        // later setDuplex or setServer call can still override these values.
                        this.isDuplex = false;
                        this.isServer = true;
                    } else if (channelPreHandler instanceof SemiLinkClientPreHandler) {
                        //SemiLinkClient
                        SenderUtils.setIsSemiLink(true);
                        this.isDuplex = false;
                        this.isServer = false;
                    } else {
                        SenderUtils.setIsSemiLink(false);
                    }
                }

            }
            return this;
        }

        public boolean isDebug() {
            return isDebug;
        }

        public Builder setDebug(boolean debug) {
            isDebug = debug;
            // Also switches LogUtil's debug setting, which is not tied to this builder.
            LogUtil.setIsDebug(debug);
            return this;
        }

        public boolean isNeedHeartBeat() {
            return isNeedHeartBeat;
        }

        public Builder setNeedHeartBeat(boolean needHeartBeat) {
            isNeedHeartBeat = needHeartBeat;
            return this;
        }

        public long getHeartBeatRate() {
            return mHeartBeatRate;
        }

        public Builder setHeartBeatRate(long heartBeatRate) {
            mHeartBeatRate = heartBeatRate;
            return this;
        }

        public boolean isNeedACKRate() {
            return mIsNeedACKRate;
        }

        public Builder setIsNeedACKRate(boolean isNeedACKRate) {
            mIsNeedACKRate = isNeedACKRate;
            // Also pushes the flag to the RequestManager singleton, which every server shares.
            RequestManager.getInstance().setIsNeedACKRate(isNeedACKRate);
            return this;
        }

        public long getACKRate() {
            return mACKRate;
        }

        public Builder setACKRate(long ACKRate) {
            mACKRate = ACKRate;
            return this;
        }

        public ECRAdapterServer build() {
            // Only channel, isServer and isDuplex are copied; the other settings reach the channel
            // only through the Builder it was given in channel(...).
            return new ECRAdapterServer(this);
        }
    }
}
