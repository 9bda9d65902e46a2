/*
 * Checks PinBlockMaker's ISO format 0 PIN block. The card field is 0000 plus the twelve digits
 * left of the last one, so 411111******1111 gives 111******111, with masked digits taken as 0.
 */
package com.zallezo.appvpos.common;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinBlockMakerTest {

    @Test
    public void pinBlockIsIsoFormat0OverTheCardNumber() {
        PinBlockMaker maker = new PinBlockMaker(RuntimeEnvironment.getApplication());
        // 041234FFFFFFFFFF XOR 0000111111111111
        assertEquals("041225EEEEEEEEEE", maker.makePinBlock("1234", "4111111111111111"));
        // Masked digits count as 0: 0000111000000111
        assertEquals("041225EFFFFFFEEE", maker.makePinBlock("1234", "411111******1111"));
    }
}
