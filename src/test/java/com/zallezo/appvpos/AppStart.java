/*
 * Boots MainActivity under Robolectric against local servers and reports what the screen shows.
 * start opens VanApprovalServer and CatTerminalStandIn on free ports and writes their addresses
 * and the store data into SharedPrefManager. For any hw other than cat, startUsbReader stores the
 * reader settings and an integrity result instead of the CAT address. The activity is then set up,
 * the main looper is idled, and when an amount is given its digits and paymentButton are clicked.
 * shot draws the decor view and any showing dialog to a PNG and prints the texts found by collect.
 */
package com.zallezo.appvpos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.device.usbreader.NormalReaderManager;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;
import com.zallezo.appvpos.view.MainActivity;
import com.zallezo.standin.CatTerminalStandIn;
import com.zallezo.standin.UsbCardReaderStandIn;
import com.zallezo.standin.VanApprovalServer;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app on the host: MainActivity under Robolectric, with the stand-ins from stubs/ answering (the VAN
 * approval server, and the CAT terminal or the USB card reader), then writes the screen to a PNG and prints its text.
 * Not part of the test run (the name matches no surefire pattern):
 * mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dhw=cat|usb] [-Dmain=cat|normal]
 * [-Damount=11000] [-Dshot=target/screen.png]
 * With an amount (keypad home only) the amount is keyed and 결제 pressed; the screen is taken after the answer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UsbCardReaderStandIn.Connection.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Any value other than cat takes the USB reader path.
        String hw = System.getProperty("hw", "cat");
        // Empty means no keys are pressed and the screen is taken right after startup.
        String amount = System.getProperty("amount", "");
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefManager pref = SharedPrefManager.getInstance(app);
        // Both servers pick free ports and are closed when start returns, after the screenshot has
        // been taken.
        try (VanApprovalServer van = VanApprovalServer.start(0); CatTerminalStandIn cat = new CatTerminalStandIn(0)) {
            // All prefs are written before MainActivity is built, so they are in place when it
            // starts.
            pref.SetString("ConfigInfo", "van_auth_ip", "127.0.0.1");
            pref.SetString("ConfigInfo", "van_auth_port", String.valueOf(van.getPort()));
            pref.SetString("ConfigInfo", "main_type", System.getProperty("main", "cat"));
            // What the setup screens store: the store as downloaded, and the device chosen
            pref.SetString("StoreInfo", "store_tid", "1000000001");
            pref.SetString("StoreInfo", "store_business_number", "1234567890");
            pref.SetString("StoreInfo", "store_name", "테스트가맹점");
            pref.SetString("StoreInfo", "store_center_tel_number", "15880000");
            if (hw.equals("cat")) {
                pref.SetString("ConfigInfo", "hard_ware_type", "cat");
                pref.SetString("ConfigInfo", "cat_ip", "127.0.0.1");
                pref.SetString("ConfigInfo", "cat_port", String.valueOf(cat.getPort()));
                pref.SetString("ConfigInfo", "cat_type", "1");
            } else {
                startUsbReader(app, pref);
            }

            // setup() takes the activity through create, start and resume.
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle(300);
            if (amount.length() > 0) {
                // Each character names a button id: amount 11000 clicks num1Button, num1Button,
                // num0Button, num0Button, num0Button.
                for (char c : amount.toCharArray()) click(activity, "num" + c + "Button");
                click(activity, "paymentButton");
                // Three seconds of idling lets the approval round trip finish before the
                // screenshot.
                idle(3000);
            }
            shot(activity, System.getProperty("shot", "target/screen.png"));
        }
    }

    // The USB reader plugged in with a card inserted; its integrity result comes from the reader itself.
    private static void startUsbReader(Application app, SharedPrefManager pref) {
        UsbCardReaderStandIn reader = new UsbCardReaderStandIn("FT5A1B2C");
        reader.plugIn(app);
        reader.insertCard("9410123456781234=28122011234500000000");
        pref.SetString("ConfigInfo", "hard_ware_type", "normal");
        pref.SetString("ConfigInfo", "reader_type", "1");
        pref.SetString("ConfigInfo", "reader_detail_type", "normal");
        pref.SetString("ConfigInfo", "reader_serial_name", "FTDI");
        pref.SetString("ConfigInfo", "reader_serial_number", "FT5A1B2C");
        // A separate NormalReaderManager runs the integrity check before the app starts; the proxy
        // listener reacts only to OnIntegrityResult and returns null for every call.
        DeviceManager manager = new NormalReaderManager(app);
        // A one-element array, so the lambda can write the result.
        boolean[] ok = new boolean[1];
        manager.SetReaderRequestEventListener((ReaderRequestEventListener) Proxy.newProxyInstance(AppStart.class.getClassLoader(),
                new Class[]{ReaderRequestEventListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("OnIntegrityResult")) ok[0] = (Boolean) args[0];
                    return null;
                }));
        // If ConnectDevice fails, CheckIntegrity is skipped and ok stays false, which is stored as
        // X.
        if (manager.ConnectDevice("FTDI", "FT5A1B2C")) manager.CheckIntegrity();
        // Two seconds of idling is the only wait for the reader's answer; an answer after that
        // leaves ok false.
        idle(2000);
        manager.DisconnectDevice();
        // Stored as O when the reader reported true and X otherwise.
        pref.SetString("ConfigInfo", "reader_integrity_result", ok[0] ? "O" : "X");
    }

    private static void click(Activity activity, String idName) {
        // getIdentifier looks the id up by name in the app's own package.
        activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName())).performClick();
        idle(50);
    }

    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Idles the main looper at least once, then again every 20 ms until millis have passed, so
        // work posted from other threads gets run; an interrupt ends the wait early.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    // The activity, with the dialog on top of it if one is showing, drawn to a PNG; then the text of both.
    private static void shot(Activity activity, String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view's laid-out size; createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        List<String> text = new ArrayList<>();
        collect(screen, text);
        // A dialog has its own window, so the activity's decor view does not contain it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Centres the dialog by half the size difference: a 1080x1920 screen with a 900x600
            // dialog translates by (90, 660).
            canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
            text.add("--- " + dialog.getClass().getSimpleName());
            collect(top, text);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Pops the next intent the activity started; it is printed after the screen text.
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("=== " + activity.getClass().getSimpleName() + " -> " + file);
        for (String line : text) System.out.println(line);
        if (next != null) System.out.println("=== started " + next.getComponent().getShortClassName());
    }

    private static void collect(View view, List<String> text) {
        // Skips INVISIBLE and GONE subtrees entirely; TextViews with empty text add no line.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) text.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so lines follow the order of the view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
