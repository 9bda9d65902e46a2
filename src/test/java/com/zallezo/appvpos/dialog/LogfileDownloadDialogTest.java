/*
 * Robolectric tests of the log-file export dialog, opened from the settings activity, run against
 * a local SFTP server built on Apache MINA SSHD. Before each test the server starts on a free port
 * over a temp root, preferences point the log server settings and store_tid at it, and one log
 * line is written so that today's file exists. transferWithPassword clicks through to the password
 * dialog and returns the newest dialog. awaitStatus pumps the main looper until the progress
 * dialog shows a status.
 */
package com.zallezo.appvpos.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.view.setting.AppSettingActivity;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpFileSystemAccessor;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemProxy;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LogfileDownloadDialogTest {
    private SshServer sftpServer;
    private Path serverRoot;
    private AppSettingActivity activity;

    /** SFTP log server stand-in: Apache MINA SSHD's SFTP subsystem on 127.0.0.1, files kept under serverRoot. */
    @Before
    public void startServer() throws IOException {
        serverRoot = Files.createTempDirectory("sftp");
        startSftpServer(0);

        // The settings activity hosts the button that opens the dialog, and its context is used
        // for preferences and file lookups.
        activity = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        SharedPrefManager pref = SharedPrefManager.getInstance(activity);
        pref.SetString("ConfigInfo", "log_server_ip", "127.0.0.1");
        pref.SetString("ConfigInfo", "log_server_port", String.valueOf(sftpServer.getPort()));
        pref.SetString("ConfigInfo", "log_server_id", "vpos");
        pref.SetString("ConfigInfo", "log_server_password", "vpos-log-0915");
        pref.SetString("StoreInfo", "store_tid", "1234567890");
        // Writing one line creates today's VPOS_yyyyMMdd.txt, which the dialog's default range of
        // today finds.
        AppLogManager.LogWrite(activity, "TEST", "승인 요청");
    }

    /** Each start makes a new host key. */
    private void startSftpServer(int port) throws IOException {
        // Port 0 binds a free port, and passing an earlier port restarts the server on the same
        // address.
        sftpServer = SshServer.setUpDefaultServer();
        sftpServer.setHost("127.0.0.1");
        sftpServer.setPort(port);
        sftpServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Accepts only the id and password stored in preferences by the setup.
        sftpServer.setPasswordAuthenticator((user, password, session) -> user.equals("vpos") && password.equals("vpos-log-0915"));
        SftpSubsystemFactory sftp = new SftpSubsystemFactory();
        // mkdir "/dir/" is resolved by MINA as "/dir/." ; a POSIX server creates "/dir"
        sftp.setFileSystemAccessor(new SftpFileSystemAccessor() {
            @Override
            public void createDirectory(SftpSubsystemProxy subsystem, Path path) throws IOException {
                // Files.createDirectory throws if the directory already exists, and the SFTP
                // client receives that as an error.
                Files.createDirectory(path.normalize());
            }
        });
        sftpServer.setSubsystemFactories(Collections.singletonList(sftp));
        // Maps the session root "/" onto serverRoot, so the remote path "/1234567890" is
        // serverRoot/1234567890.
        sftpServer.setFileSystemFactory(new VirtualFileSystemFactory(serverRoot));
        sftpServer.start();
    }

    @After
    public void stopServer() throws IOException {
        // Stopping frees the port between tests. In the host-key test this stops the restarted
        // instance.
        sftpServer.stop();
    }

    private Dialog transferWithPassword(String password) {
        activity.findViewById(R.id.logfilelDownloadButton).performClick();
        // The click order matters, because each click opens the next dialog and getLatestDialog
        // then returns it.
        ShadowDialog.getLatestDialog().findViewById(R.id.transferButton).performClick();
        Dialog passwordDialog = ShadowDialog.getLatestDialog();
        ((EditText) passwordDialog.findViewById(R.id.passwordEditText)).setText(password);
        passwordDialog.findViewById(R.id.confirmButton).performClick();
        // This is a TransferProgressDialog when the password matched, or a CommonDialog with the
        // mismatch message otherwise.
        return ShadowDialog.getLatestDialog();
    }

    private static String awaitStatus(Dialog progress) throws InterruptedException {
        assertTrue(progress instanceof TransferProgressDialog);
        TextView status = progress.findViewById(R.id.statusTextView);
        long deadline = System.currentTimeMillis() + 20000;
        // The dialog observes results on the main thread, and under Robolectric the main looper
        // only delivers them when idled. The loop idles it every 50 ms until the status text is
        // non-empty or 20 seconds pass.
        while (status.getText().length() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // On timeout this returns an empty string, so the caller's assertEquals fails with an
        // empty actual value.
        return status.getText().toString();
    }

    @Test
    public void todaysLogIsUploadedToTheLogServer() throws Exception {
        assertEquals("로그파일 전송을 완료하였습니다.", awaitStatus(transferWithPassword("910115")));
        String name = "VPOS_" + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()) + ".txt";
        // The uploaded copy under the store_tid directory must match the local log byte for byte.
        assertArrayEquals(Files.readAllBytes(activity.getFileStreamPath(name).toPath()), Files.readAllBytes(serverRoot.resolve("1234567890/" + name)));
    }

    @Test
    public void wrongPasswordStopsTheExport() {
        Dialog shown = transferWithPassword("000000");
        assertTrue(shown instanceof CommonDialog);
        assertEquals("비밀번호가 일치하지 않습니다.", ((TextView) shown.findViewById(R.id.messageTextView)).getText().toString());
        // getShownDialogs holds every dialog shown in this test, so having no progress dialog
        // among them proves the transfer never started.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof TransferProgressDialog));
    }

    @Test
    public void aServerAnsweringWithAnotherHostKeyIsRefused() throws Exception {
        // The first upload succeeds with the original key. Restarting on the same port with a
        // newly generated key must make the second attempt end with the connect-error message.
        assertEquals("로그파일 전송을 완료하였습니다.", awaitStatus(transferWithPassword("910115")));
        int port = sftpServer.getPort();
        sftpServer.stop();
        startSftpServer(port);

        assertEquals(activity.getString(R.string.msg_error_server_connect), awaitStatus(transferWithPassword("910115")));
    }

    @Test
    public void aPasswordSetForTheDeviceReplacesTheBuiltInOne() {
        // Once logfile_password is stored, the built-in password is refused with a CommonDialog
        // and the stored one opens the progress dialog.
        SharedPrefManager.getInstance(activity).SetString("ConfigInfo", "logfile_password", "135790");
        assertTrue(transferWithPassword("910115") instanceof CommonDialog);
        assertTrue(transferWithPassword("135790") instanceof TransferProgressDialog);
    }
}
