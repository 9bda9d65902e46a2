/*
 * Checks the frame helpers for reader packets against raw buffers that hold one frame plus
 * trailing bytes. The length scan stops at the first ETX byte. The continuing scan resumes past a
 * length byte that happens to equal ETX. The STX-to-ETX cut returns only the payload between those
 * two bytes.
 */
package com.zallezo.appvpos.device.usbreader.usbmodule;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FTDriverUtilTest {

    @Test
    public void frameLengthRunsThroughEtx() {
        // STX, length, cmd B0, seq "01", response "00", ETX, LRC, then bytes of the next read.
        byte[] raw = {0x02, 0x00, 0x06, (byte) 0xB0, '0', '1', '0', '0', 0x03, 0x11, 0x00};
        int len = FTDriverUtil.parsePacketCheckLen(raw);
        // 9 covers indices 0 to 8, STX through ETX, so the LRC byte 0x11 and the trailing 0x00 are
        // left out of the frame.
        assertEquals(9, len);
        byte[] frame = new byte[len];
        FTDriverUtil.parsePacket(raw, frame);
        assertEquals((byte) 0xB0, frame[3]);
        assertEquals(0x03, frame[8]);
    }

    @Test
    public void lengthByteEqualToEtxIsSkippedByContinuing() {
        byte[] raw = {0x02, 0x01, 0x03, (byte) 0xB0, '0', '1', '0', '0', 0x03, 0x22};
        // The length byte at index 2 is 0x03, so the first scan stops there and reports 3,
        // covering indices 0 to 2.
        assertEquals(3, FTDriverUtil.parsePacketCheckLen(raw));
        // Resuming from 3 skips that false ETX and finds the real one at index 8, giving 9.
        int len = FTDriverUtil.parsePacketCheckLenContinue(raw, 3);
        assertEquals(9, len);
        byte[] frame = new byte[len];
        FTDriverUtil.parsePacketLen(raw, frame, len);
        assertEquals((byte) 0xB0, frame[3]);
    }

    @Test
    public void vanMessageIsCutBetweenStxAndEtx() {
        byte[] packet = {0x02, 'L', '1', '4', '0', '0', 'A', 0x03, 0x55};
        // STX, ETX and the byte after ETX (0x55) are all dropped.
        assertEquals("L1400A", new String(FTDriverUtil.CutPacketStxtoETX(packet), StandardCharsets.US_ASCII));
    }
}
