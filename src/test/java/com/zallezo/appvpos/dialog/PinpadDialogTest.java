/*
 * Drives the PIN pad dialog through its buttons inside a Robolectric activity and records each
 * listener callback as a string, so one assertion can compare the whole callback sequence. A
 * completed entry is expected to report the PIN block that PinBlockMaker builds from the typed
 * digits and the card number. An empty entry sends nothing, and cancel reports a failed result.
 */
package com.zallezo.appvpos.dialog;

import static org.junit.Assert.*;

import android.app.Activity;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.PinBlockMaker;
import com.zallezo.appvpos.listener.PinpadEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PinpadDialogTest {
    private static final String CARD = "625094******1234";
    /**
     * Entries are "ok/result/length" from OnResultComplate or "error/code" from OnError; cancel
     * and live-PIN callbacks record nothing, so only these two shapes can appear.
     */
    private final List<String> results = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private PinpadDialog showScreenPinpad() {
        PinpadDialog dialog = new PinpadDialog(activity, "", "A4", CARD, new PinpadEventListener() {
            @Override public void OnResultComplate(boolean ok, String result, int length) { results.add(ok + "/" + result + "/" + length); }
            @Override public void OnResultCancle() {}
            @Override public void OnError(String code, String msg) { results.add("error/" + code); }
            @Override public void OnResultPinLive(String value) {}
        });
        dialog.show();
        return dialog;
    }

    @Test
    public void typedPinComesBackAsThePinBlock() {
        PinpadDialog dialog = showScreenPinpad();
        for (int id : new int[]{R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4}) dialog.findViewById(id).performClick();
        dialog.findViewById(R.id.btn_done).performClick();

        // The expected block is rebuilt with the same maker and card rather than written out.
        String block = new PinBlockMaker(activity).makePinBlock("1234", CARD);
        // Exactly one callback is expected, and its length argument is the length of the block
        // string.
        assertEquals(List.of("true/" + block + "/" + block.length()), results);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void emptyPinIsNotSentAndCancelReportsFailure() {
        PinpadDialog dialog = showScreenPinpad();
        // Pressing done with no digits must neither call back nor close the dialog.
        dialog.findViewById(R.id.btn_done).performClick();
        assertTrue(results.isEmpty());
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.cancelButton).performClick();
        // Cancel arrives through OnResultComplate with false, an empty result and length 0; a call
        // to OnResultCancle alone would leave the list empty and fail here.
        assertEquals(List.of("false//0"), results);
        assertFalse(dialog.isShowing());
    }
}
