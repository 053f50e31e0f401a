/*
 * Feeds hand-built ATR byte sequences to Atr.parse and checks the decoded protocol, the checksum
 * flag, the timing byte, the mode flags and the historical bytes. It also checks that each
 * malformed input yields null and exactly one message to the reader's error method. A CcidReader
 * subclass records those messages so that the tests can compare them.
 */
package com.brametro.android.id100.library.ccid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubs.SampleCards.bytes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AtrTest {

    /** Records what Atr.parse reports through the reader. */
    private static final class RecordingReader extends CcidReader {
        /**
         * Messages are kept in order of arrival, so the last test checks both their count and
         * their order.
         */
        final List<String> errors = new ArrayList<>();

        @Override
        public void error(String message) {
            errors.add(message);
        }
    }

    private final RecordingReader reader = new RecordingReader();

    @Test
    public void parsesT0AtrWithoutChecksum() {
        // T0 = 0x12: bit 0x10 announces TA1 (0x96) and the low nibble gives two historical bytes;
        // there is no TD1, so T=0 applies and no TCK follows.
        Atr atr = Atr.parse(bytes(0x3B, 0x12, 0x96, 0x14, 0x50), reader);

        assertEquals(0, atr.protocol);
        assertFalse(atr.tckRequired);
        // TA1 96 is offered, and limited to 95
        assertEquals((byte) 0x95, atr.fiDiN);
        // Without TA2 the card counts as negotiable, not as being in specific mode.
        assertTrue(atr.negotiable);
        assertArrayEquals(bytes(0x14, 0x50), atr.getHistoricalBytes());
        assertTrue(reader.errors.isEmpty());
    }

    @Test
    public void parsesT1AtrWithRightChecksum() {
        // T0 82: TD1 and two historical bytes; TD1 11: TA2 and T=1; TA2 11: specific mode T=1
        Atr atr = Atr.parse(bytes(0x3B, 0x82, 0x11, 0x11, 0x31, 0x32, 0x82 ^ 0x11 ^ 0x11 ^ 0x31 ^ 0x32), reader);

        assertEquals(1, atr.protocol);
        assertTrue(atr.tckRequired);
        assertTrue(atr.specificMode);
        assertArrayEquals(bytes(0x31, 0x32), atr.getHistoricalBytes());
        assertTrue(reader.errors.isEmpty());
    }

    @Test
    public void reportsMalformedAtrsThroughTheReader() {
        // 0x3C is neither of the two TS values that ISO 7816-3 allows, so parsing stops at the
        // first byte.
        assertNull(Atr.parse(bytes(0x3C, 0x02, 0x14, 0x50), reader));
        // TD1 0x01 asks for T=1, so a TCK is required, and 0x80 ^ 0x01 ^ 0x80 = 0x01 is not zero.
        assertNull(Atr.parse(bytes(0x3B, 0x80, 0x01, 0x80), reader));
        // T0 0x04 announces four historical bytes, but only two follow.
        assertNull(Atr.parse(bytes(0x3B, 0x04, 0x14, 0x50), reader));
        // A lone TS has no T0, so the length itself is rejected.
        assertNull(Atr.parse(bytes(0x3B), reader));

        assertEquals(List.of("Invalid TS", "Checksum error", "Invalid pointer", "Invalid ATR length"), reader.errors);
    }
}
