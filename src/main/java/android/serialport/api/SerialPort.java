package android.serialport.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 串口：以原始模式和给定波特率（用系统的 stty 设置）打开设备文件，提供读写流
 */
public class SerialPort {

    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    /**
     * @param flags open(2) 标志，这里只支持 0
     */
    public SerialPort(File device, int baudrate, int flags) throws IOException {
        if (!device.canRead() || !device.canWrite()) {
            throw new IOException("No read/write permission: " + device);
        }
        Process stty = new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudrate), "raw", "-echo")
                .redirectErrorStream(true).start();
        try {
            if (stty.waitFor() != 0) {
                throw new IOException("Cannot set " + baudrate + " baud on " + device);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        mFileInputStream = new FileInputStream(device);
        mFileOutputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
            mFileOutputStream.close();
        } catch (IOException ignore) {
        }
    }
}
