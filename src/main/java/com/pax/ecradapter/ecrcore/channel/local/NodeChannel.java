/*
 * Runs the channel over a serial port opened at a device path and baud rate. The path comes from
 * config() or, by default, from a table keyed on the device model; connect() opens the port and
 * keeps its streams, and isConnected depends on a flag set there plus both streams. read() returns
 * a CR LF terminated frame without its last two bytes, and read(int) gathers an exact byte count
 * unless the stream ends first.
 */
package com.pax.ecradapter.ecrcore.channel.local;

import android.os.Build;
import android.serialport.api.SerialPort;
import android.util.Log;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.channel.Channel;
import com.pax.ecradapter.ecrcore.utils.LogUtil;
import com.pax.ecradapter.ecrcore.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class NodeChannel extends Channel {

    private static final String TAG = "NodeChannel";
    private int maxBufferLength;
    private boolean isConnected;
    private SerialPort mSerialPort;
    private OutputStream out;
    private InputStream in;
    /**
     * Default baud rate, used unless config() sets another one before connect().
     */
    private int mBaudRate = 115200;
    private byte[] buffer;
    private String mPortPath;


    public NodeChannel(ECRAdapterServer.Builder builder) {
        setBuilder(builder);
        // 初始化缓存
        this.buffer = new byte[maxBufferLength];
        // 当端口字段为空，使用内部获取的端口地址
        if (mPortPath == null) {
            mPortPath = this.getPortPath();
        }
    }

    /**
     * Overrides the path and baud rate; they take effect at the next connect(), not on an already
     * open port.
     */
    public void config(String portPath, int baudRate) {
        mPortPath = portPath;
        mBaudRate = baudRate;
    }

    /**
     * 设置属性
     *
     * @param builder builder
     */
    private void setBuilder(ECRAdapterServer.Builder builder) {
        //连接超时
        this.connectTimeout = builder.getConnectTimeout();
        //读取超时
        this.readTimeout = builder.getReadTimeout();
        //写入超时
        this.writeTimeout = builder.getWriteTimeout();
        //数据请求间隔
        this.interval = builder.getInterval();
        //服务回调
        this.mServerCallback = builder.getServerCallback();
        //是否是双工模式
        this.isDuplex = builder.isDuplex();
        //缓存的最大值
        this.maxBufferLength = builder.getMaxBufferLength();
        //是否是服务端模式
        isServer = builder.isServer();
    }

    @Override
    public boolean connect() {
        Log.w(TAG, "mPortPath : " + mPortPath);
        if (mPortPath != null) {
            try {
                // 初始化串口
                mSerialPort = new SerialPort(new File(mPortPath), mBaudRate, 0);
                // 初始化IO流
                out = mSerialPort.getOutputStream();
                in = mSerialPort.getInputStream();
                // The flag is set only after both streams are obtained, so a failure while opening
                // leaves the channel reporting disconnected.
                isConnected = true;
                onConnect(null);
            } catch (IOException e) {
                isConnected = false;
                Log.i(TAG, "connect: failed!");
                return false;
            }
            Log.i(TAG, "connect: successful!");
            return true;
        } else {
            Log.i(TAG, "connect: failed!");
            isConnected = false;
            return false;
        }
    }

    @Override
    public boolean disconnect() {
        if (mSerialPort != null) {
            // The port is closed before its streams; the flag stays true if a stream close throws.
            mSerialPort.close();
        }
        try {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            LogUtil.e(e);
            Log.i(TAG, "disconnect failed!");
            return false;
        }
        isConnected = false;
        Log.i(TAG, "disconnect successful!");
        return true;
    }

    @Override
    public boolean isConnected() {
        return isConnected && in != null && out != null;
    }

    @Override
    public Object read() {
        if (in != null) {
            if (buffer == null) {
                buffer = new byte[maxBufferLength];
            }
            int size;
            try {
                // Returning null when nothing is pending keeps the polling loop from blocking on
                // the port.
                if ((size = in.available()) == 0) {
                    return null;
                }
                int count = 0;
                // Reads in chunks bounded by the bytes available and the space left, until the
                // buffer is full or the stream ends.
                while (count < buffer.length
                        && (size = in.read(buffer, count, Math.min(size, buffer.length - count))) != -1) {
                    count += size;
                    size = in.available();
                    // Stops once nothing more is pending and the data so far ends with CR (0x0D)
                    // LF (0x0A), marking a whole frame.
                    if (size == 0 && count >= 2 && buffer[count - 2] == 0x0D && buffer[count - 1] == 0x0A) {
                        break;
                    }
                }
                // The last two bytes are dropped as the terminator, e.g. bytes A B CR LF give
                // count 4 and a 2-byte result A B; fewer than two bytes yield null.
                if (count >= 2) {
                    byte[] responseData = new byte[count - 2];
                    System.arraycopy(buffer, 0, responseData, 0, responseData.length);
                    return responseData;
                }
            } catch (IOException e) {
                onError(e);
            }
        }
        return null;
    }

    @Override
    public Object read(int readLength) {
        if (in == null) {
            return Utils.EMPTY_BYTE_ARRAY;
        }
        byte[] buffer = new byte[readLength];
        int count = 0;
        try {
            int n;
            // Repeats reads until readLength bytes are gathered or the stream ends, since one read
            // may return fewer bytes.
            while (count < readLength && (n = in.read(buffer, count, readLength - count)) != -1) {
                count += n;
            }
        } catch (IOException e) {
            onError(e);
        }
        // A short read returns only what arrived, e.g. readLength 10 with the stream ending after
        // 6 gives a 6-byte array.
        return count == readLength ? buffer : Arrays.copyOf(buffer, count);
    }


    @Override
    public boolean write(byte[] readWriteBuf) {
        // Null or empty input and an unopened port all return false without writing.
        if (out != null && readWriteBuf != null && readWriteBuf.length != 0) {
            try {
                out.write(readWriteBuf);
                out.flush();
                return true;
            } catch (IOException e) {
                onError(e);
            }
        }
        return false;
    }

    @Override
    public void exceptionCaught(Throwable cause) {
        // Logs the wrapped cause of the throwable rather than the throwable itself.
        Log.e(TAG, "exceptionCaught: ", cause.getCause());
    }


    /**
     * get serial port address
     * @return null that have no such model
     */
    private String getPortPath() {
        String res;
        // Maps known device models to their serial device paths; any other model gets null, which
        // makes connect() fail.
        switch (Build.MODEL) {
            case "Aries6":
            case "Q10A":
                res = "/dev/ttyGS0";
                break;
            case "E700":
            case "E800":
                res = "/dev/ttyUSB_A0";
                break;
            case "E600M":
                res = "/dev/ttyUSB_F0";
                break;
            case "E700M":
                res = "/dev/ttyUSB_G0";
                break;
            default:
                Log.e(TAG, "getPortPath error return null");
                res = null;
                break;
        }
        return res;
    }

    @Override
    public void reset() {

    }
}
