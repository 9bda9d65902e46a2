/*
 * Draws one stroke in the signature dialog and checks that the bytes passed to the callback equal
 * a fresh compression of the 1-bit image the dialog saved at Constants.SignImagePath. NATIVE
 * graphics mode renders real pixels, so the stroke shows up in the saved image.
 */
package com.zallezo.appvpos.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.bmpComp.kovan_comp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignDialogTest {

    @Test
    public void drawnSignatureComesBackAsTheCompressedSignImage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialog writes its image to this path, so the parent folder has to exist first.
        new File(Constants.SignImagePath).getParentFile().mkdirs();
        Object[] result = new Object[3];
        SignDialog dialog = new SignDialog(activity, "", false, "60000", (ok, data, len) -> {
            result[0] = ok; result[1] = data; result[2] = len;
        });
        dialog.show();
        // Lets work posted by show() run before touch events are sent to the sign view.
        shadowOf(Looper.getMainLooper()).idle();

        // The drawing view is taken as the first child of signLayout.
        View signView = ((RelativeLayout) dialog.findViewById(R.id.signLayout)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // Down at (20,20), a move to (200,120), then up: one straight stroke, with all three
        // events stamped with the same time t.
        signView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        signView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 120, 0));
        signView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 120, 0));
        dialog.findViewById(R.id.completeButton).performClick();

        assertEquals(true, result[0]);
        assertFalse(dialog.isShowing());
        // The bytes handed on are the compressed 128x64 1-bit image saved beside them, with the stroke in it.
        byte[] bmp = Files.readAllBytes(new File(Constants.SignImagePath).toPath());
        // Pixel data starts at offset 62: a 14-byte file header, a 40-byte info header and two
        // 4-byte palette entries. It runs for 1024 bytes, which is 128 pixels / 8 = 16 bytes per
        // row, times 64 rows.
        byte[] bits = Arrays.copyOfRange(bmp, 62, 62 + 1024);
        // ISO-8859-1 maps each byte to a char from 0 to 255, so comparing with 0xFF works. Any
        // other value shows that some pixel was drawn.
        assertTrue(new String(bits, "ISO-8859-1").chars().anyMatch(b -> b != 0xFF));
        kovan_comp comp = new kovan_comp();
        // Only the first len bytes of both arrays are compared, so whatever follows the compressed
        // data does not count.
        int len = comp.kovan_compress(bits);
        assertEquals(len, result[2]);
        assertArrayEquals(Arrays.copyOf(comp.rtn_SignByte(), len), Arrays.copyOf((byte[]) result[1], len));
    }
}
