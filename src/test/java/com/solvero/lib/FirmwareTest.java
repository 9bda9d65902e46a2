package com.solvero.lib;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zallezo.appvpos.view.payment.PaymentActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    /** The firmware server answers the size request with an empty size field. */
    @Test
    public void emptyFileSizeIsShownInsteadOfRequestingTheFile() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Context context = RuntimeEnvironment.getApplication();
            context.getSharedPreferences("ConfigInfo", Context.MODE_PRIVATE).edit()
                    .putString("firmware_ip", "127.0.0.1").putString("firmware_port", String.valueOf(server.getLocalPort())).commit();
            new Firmware(context, "KOVAN", "C1IT", new C1itSdkLinstener.FirmDownListener() {
                @Override public void onResultlistener(ArrayList<byte[]> value) { }
                @Override public void onErrorTimeOut() { }
            }).socketDataTransfer(context);

            server.setSoTimeout(10000);
            try (Socket link = server.accept()) {
                link.setSoTimeout(10000);
                InputStream in = link.getInputStream();
                OutputStream out = link.getOutputStream();
                out.write(new byte[]{0x05, 0x05, 0x05});
                in.read(new byte[1024]);                                    // Config request
                String list = "\u001CConfig\u001C0000" + String.format("%-64s", "FW_C1IT_0102.bin");
                out.write(("\u0002" + String.format("%04d", list.length()) + list).getBytes());
                in.read(new byte[1024]);                                    // FileSize request
                out.write("\u00020000\u001CFileSize\u001C".getBytes());

                assertEquals("파일크기를 알수없습니다.", PaymentActivityTest.await(ShadowToast::getTextOfLatestToast));
            }
        }
    }
}
