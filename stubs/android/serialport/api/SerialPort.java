// Stand-in for the Android serial-port library (android.serialport.api.SerialPort) that the ECR adapter's
// NodeChannel imports; no package registry serves it. It opens the device file at the given baud rate in raw
// mode (set with the system's stty) and hands out its input and output streams.
package android.serialport.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    /** @param flags open(2) flags; not used (the caller passes 0) */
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
