/*
 * Covers the boot path of the Bluetooth reader service. A boot broadcast starts BluetoothService
 * only when reader type "3" is saved. The service then shows a foreground notification on its
 * channel, connects to the reader saved by name and MAC, and connects again after the link drops.
 * With another reader type, boot starts nothing and the service stops itself. Connection state is
 * read from the static C1itSdkManager.IsReaderConnectedYn, which the await helper polls because
 * connecting finishes off the main thread.
 */
package com.zallezo.appvpos.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.ble.C1itSdkManager;
import com.zallezo.standin.C1itReaderStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    private static final String MAC = "00:11:22:33:44:55";
    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPrefManager pref = SharedPrefManager.getInstance(context);
    /**
     * Kept so tearDown can destroy the service and end its work before the next test.
     */
    private ServiceController<BluetoothService> controller;

    @Before
    public void setUp() throws Exception {
        // The SDK manager is a process-wide singleton; each test starts with a reader not yet connected
        Field instance = C1itSdkManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        C1itSdkManager.IsReaderConnectedYn = false;
        // Both Bluetooth runtime permissions are granted so permission checks do not block the
        // scan and connect path.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    @Test
    public void bootStartsServiceThatKeepsSavedReaderConnected() throws Exception {
        // The reader is given a name, MAC, serial and version, and powerOn makes it reachable.
        C1itReaderStandIn reader = new C1itReaderStandIn("KOV-C1IT", MAC, "C1IT00012345", "1.02");
        reader.powerOn();
        pref.SetString("ConfigInfo", "reader_type", "3");
        pref.SetString("ConfigInfo", "reader_serial_name", reader.name);
        pref.SetString("ConfigInfo", "reader_serial_number", MAC);
        pref.SetString("ConfigInfo", "reader_bluetooth_try_time", "1");

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Draining the main looper runs the boot receiver, so its start request is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(BluetoothService.class.getName(), started.getComponent().getClassName());

        // The service is built from the exact intent the receiver sent. startCommand(0, 1) passes
        // flags 0 and start id 1.
        controller = Robolectric.buildService(BluetoothService.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel(BluetoothService.CHANNEL_ID));
        await(() -> C1itSdkManager.IsReaderConnectedYn);

        // After dropLink, the flag is expected to read false as soon as the main looper has
        // drained.
        reader.dropLink();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(C1itSdkManager.IsReaderConnectedYn);
        // the next pairing check connects again
        await(() -> C1itSdkManager.IsReaderConnectedYn);
    }

    @Test
    public void withoutBleReaderBootStartsNothingAndServiceStopsItself() {
        pref.SetString("ConfigInfo", "reader_type", "1");
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // No start request was recorded for a non-Bluetooth reader.
        assertNull(shadowOf(context).getNextStartedService());

        // Started with no intent, the service must not go to the foreground.
        controller = Robolectric.buildService(BluetoothService.class).create().startCommand(0, 1);
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
        // Stopping itself is expected within one second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    /**
     * Polls every 20 ms for up to 10 seconds of wall time and drains the main looper each round so
     * posted callbacks run. The final assert fails the test if the condition is still false.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
