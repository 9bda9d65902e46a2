/*
 * Wraps the registration request in a Single that does nothing until subscribed and then runs on
 * an IO thread. The call reads the server address from settings, posts the fields as a UTF-8 form
 * body to /regist over HTTP and turns the JSON answer into a Result. An exception on the way, from
 * the connection, the HTTP status or the JSON, reaches the subscriber as onError rather than as a
 * failed Result.
 */
package com.zallezo.appvpos.common;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * User registration: sends the terminal ID, agency code, installer and phone number with this
 * device's Android ID to the registration server, which answers whether it registered the device
 * and the registered MAC (Android ID) value. The server address is the ConfigInfo setting
 * regist_server_ip / regist_server_port.
 */
public class RegistMacClient {

    /**
     * The server's verdict; with success false it still carries the server's message.
     */
    public static class Result {
        private final boolean success;
        public String message;
        public String macAddr;

        Result(boolean success, String message, String macAddr) {
            this.success = success;
            this.message = message;
            this.macAddr = macAddr;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    /** Runs the request on an IO thread; a failed connection or a bad answer ends in onError. */
    public static Single<Result> register(Context ctx, String terminalId, String agencyCode, String installer, String phoneNumber) {
        // The application context is kept so a pending request holds no activity.
        final Context context = ctx.getApplicationContext();
        return Single.fromCallable(new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                // Both are empty when the settings were never saved.
                String ip = SharedPrefManager.getInstance(context).GetString("ConfigInfo", "regist_server_ip", "");
                String port = SharedPrefManager.getInstance(context).GetString("ConfigInfo", "regist_server_port", "");
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                String body = "terminalId=" + encode(terminalId) + "&agencyCode=" + encode(agencyCode)
                        + "&installer=" + encode(installer) + "&phoneNumber=" + encode(phoneNumber)
                        + "&macAddr=" + encode(androidId);
                LogcatManager.ShowLogcat(Log.DEBUG, "RegistMacClient request = " + body);

                HttpURLConnection connection = (HttpURLConnection) new URL("http://" + ip + ":" + port + "/regist").openConnection();
                try {
                    // Connecting and reading each give up after 10 seconds, ending in onError.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    String answer;
                    // getInputStream throws for a status of 400 or more, so only a successful
                    // answer is parsed.
                    try (InputStream in = connection.getInputStream()) {
                        answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    LogcatManager.ShowLogcat(Log.DEBUG, "RegistMacClient response = " + answer);

                    JSONObject response = new JSONObject(answer);
                    // Missing keys give false and empty strings; a body that is not JSON throws
                    // JSONException in the constructor above.
                    return new Result(response.optBoolean("success"), response.optString("message"), response.optString("macAddr"));
                } finally {
                    // Runs on success and on any failure after the connection was opened.
                    connection.disconnect();
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    private static String encode(String value) throws Exception {
        // A null field is sent as an empty value.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
