/*
 * Builds firmware headers field by field in little-endian order and checks that FirmwareHeader
 * reads each field in sequence. The 32-bit words come out as unsigned longs, and the revision word
 * comes out as a dotted string. Headers built from the same values compare equal, while a
 * different revision makes them unequal.
 */
package com.brametro.android.tactivo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class FirmwareHeaderTest {

    private static ByteBuffer header(int magic, int fwRev) {
        // The fields fill 12 + 280 + 20 + 10 = 322 bytes, so HEADER_LENGTH must be at least that
        // or the puts overflow.
        ByteBuffer bb = ByteBuffer.allocate(FirmwareHeader.HEADER_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(magic).putInt(1).putInt(0xCAFEBABE);
        bb.put(new byte[280]);
        bb.putInt(512).putInt(1).putInt(4).putInt(1000).putInt(fwRev);
        bb.put("KPF1901011".getBytes(StandardCharsets.US_ASCII));
        // Rewinds so that reading starts at the magic word.
        bb.rewind();
        return bb;
    }

    @Test
    public void readsFieldsInOrderAsUnsigned() {
        FirmwareHeader header = new FirmwareHeader(header(0x353005CA, 0x02010300));

        assertEquals(0x353005CAL, header.magic);
        // 0xCAFEBABE is negative as an int, so the expected long shows that the word is read
        // unsigned.
        assertEquals(0xCAFEBABEL, header.crc);
        assertEquals(512, header.headerLength);
        assertEquals(4, header.maxPCA);
        assertEquals(1000, header.imageLength);
        assertEquals("2.1.3.0", header.fwRevName);
        assertEquals("KPF1901011", header.fwName);
    }

    @Test
    public void equalsComparesRevisionAndMagic() {
        assertEquals(new FirmwareHeader(header(1, 2)), new FirmwareHeader(header(1, 2)));
        assertNotEquals(new FirmwareHeader(header(1, 2)), new FirmwareHeader(header(1, 3)));
    }
}
