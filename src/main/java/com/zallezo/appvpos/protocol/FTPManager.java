/*
 * Uploads local files to an SFTP server over one shared JSch password session. connect opens that
 * session and records or checks the server's host key in an app-private known_hosts file, while
 * disconnect closes and clears it. transferFile returns an Observable that, when subscribed, runs
 * on an IO thread: it connects if needed, opens an SFTP channel, enters or builds the target
 * directory, and emits a status string for each file. The session stays open after each transfer.
 */
package com.zallezo.appvpos.protocol;

import android.content.Context;
import android.os.StrictMode;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.zallezo.appvpos.R;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class FTPManager {
    private Session session;
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private Context context;

    public FTPManager(String host, int port, String username, String password, Context context) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.context = context;
    }

    /**
     * Returns true only when this call opens a new session, so false means either that a session
     * was already connected or that JSch or file creation failed.
     */
    public boolean connect() {
        try {
            if (session != null && session.isConnected())
                return false;
            JSch jSch = new JSch();
            // The server's host key is kept on its first connection and checked on every later one.
            File knownHosts = new File(context.getFilesDir(), "known_hosts");
            // Creates the file only if it is absent, so that setKnownHosts has a file to load and
            // add to.
            knownHosts.createNewFile();
            jSch.setKnownHosts(knownHosts.getPath());
            session = jSch.getSession(this.username, this.host, this.port);
            // Permits all operations on the calling thread and only logs violations, so the
            // blocking connect below is not rejected there.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .permitAll()
                    .penaltyLog()
                    .build();
            StrictMode.setThreadPolicy(policy);
            session.setPassword(this.password);
            Properties config = new Properties();
            // known_hosts stores non-default ports in brackets: host h on port 2222 is looked up
            // as [h]:2222, but on port 22 as plain h.
            String knownHostName = this.port == 22 ? this.host : "[" + this.host + "]:" + this.port;
            // An empty result means no key is stored yet, so checking is turned off and the new
            // key is accepted. Once a key is stored, a mismatched key makes connect throw and
            // return false.
            config.put("StrictHostKeyChecking", jSch.getHostKeyRepository().getHostKey(knownHostName, null).length == 0 ? "no" : "yes");
            session.setConfig(config);
            session.setTimeout(10000);
            session.connect();
            return true;
        }catch (JSchException | IOException e){
            return false;
        }
    }

    public void disconnect() {
        if (session != null && session.isConnected()) {
            session.disconnect();
            session= null;
        }
    }

    public Observable<String> transferFile(File[] files, String dirServer){
        return Observable.<String>create(e -> {
                        ChannelSftp channel = null;
                        try {
                            if (session == null || !session.isConnected())
                                connect();
                            Channel sftpChannel = session.openChannel("sftp");
                            sftpChannel.connect();
                            channel = (ChannelSftp) sftpChannel;
                            try {
                                channel.cd(dirServer);
                            } catch (SftpException e1) {
                                //Debe crear sub-directorios hasta completar el path
                                String[] folders = dirServer.split("/");
                                // Rebuilds the path from the root one segment at a time and skips
                                // empty segments. For a/b it enters /a/ and then /a/b/, creating
                                // each one that cd rejects.
                                String path = File.separator;
                                for ( String folder : folders ) {
                                    if ( folder.length() > 0 ) {
                                        path += folder + "/";
                                        try {
                                            channel.cd(path); //Entra en directorio si existe
                                        }catch (SftpException e2) {
                                            //Si es excepción es porque no existe el directorio
                                            channel.mkdir(path); //Create el directorio
                                            channel.cd(path); //Entre en el directorio
                                        }
                                    }
                                }
                                channel.cd(dirServer);
                            }
                            // A file that can't be read emits N with its name and reason, and only
                            // that file is skipped. An SftpException from put ends the stream with
                            // an error.
                            for (File file : files) {
                                try (FileInputStream in = new FileInputStream(file)) {
                                    channel.put(in, file.getName());
                                    e.onNext("Y"+file.getName());
                                } catch (IOException e2) {
                                    e.onNext("N"+file.getName() + " - " + e2.getMessage());
                                }
                            }
                            e.onComplete();
                        }catch (JSchException e1){
                            e.onError(new Throwable(context.getString(R.string.msg_error_server_connect)));
                        }catch (SftpException e2){
                            e.onError(new Throwable(context.getString(R.string.msg_error_send_file)));
                        }catch (Exception e3){
                            e.onError(new Throwable(context.getString(R.string.msg_error)));
                        }finally {
                            // Only the channel is closed here; the session is reused until
                            // disconnect.
                            if (channel != null)
                                channel.disconnect();
                        }
            }).subscribeOn(Schedulers.io());
    }
}
