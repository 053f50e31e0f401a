/*
 * Checks that getStatusBytes reads the last two bytes of a reply as one short, and that it gives
 * -1 when fewer than two bytes arrive.
 */
package com.brametro.android.id100.library.card;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CardUtilsTest {

    @Test
    public void statusBytesAreTheLastTwoBytesOrMinusOne() {
        assertEquals(CardUtils.STATUS_BYTES_SUCCESS, CardUtils.getStatusBytes(new byte[]{0x01, (byte) 0x90, 0x00}));
        // 0x6A 0x82 becomes 0x6A82: the first of the two bytes is the high one.
        assertEquals((short) 0x6A82, CardUtils.getStatusBytes(new byte[]{0x6A, (byte) 0x82}));
        assertEquals(-1, CardUtils.getStatusBytes(new byte[]{(byte) 0x90}));
    }
}
