/*
 * Builds identity and address files in memory as tag, length and UTF-8 value records, and checks
 * what PersonalData.parse and Address.parse take from them.
 */
package com.brametro.android.id100.library.card.belgiumeid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BelgianDataParserTest {

    /**
     * Each record is one tag byte, one length byte and the value; write(int) keeps only the low
     * eight bits, so values must stay under 256 bytes.
     */
    private static void record(ByteArrayOutputStream out, int tag, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.write(tag);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    @Test
    public void parsesIdentityRecordsByTag() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        record(out, 1, "592123456789");
        record(out, 7, "Dubois");
        // Hélène Marie is 12 characters but 14 UTF-8 bytes, so the length byte counts bytes and
        // the parser must decode UTF-8 to get the accented letters back.
        record(out, 8, "Hélène Marie");
        record(out, 12, "01 JAN 1980");
        out.write(13);
        out.write(0);                               // an empty record stores nothing
        record(out, 13, "F");

        PersonalData data = PersonalData.parse(out.toByteArray());

        assertEquals("592123456789", data.getCardNumber());
        assertEquals("Dubois", data.getName());
        assertEquals("Hélène Marie", data.getFirstTwoNames());
        assertEquals("01 JAN 1980", data.getDateOfBirth());
        assertEquals("F", data.getSex());
        // No record for the title was written, so it stays null.
        assertNull(data.getTitle());
        assertNull(PersonalData.parse(null));
    }

    @Test
    public void parsesAddressAndDropsARecordCutAtItsLength() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        record(out, 1, "Rue Neuve 12");
        record(out, 2, "1000");
        record(out, 3, "Bruxelles");
        out.write(0);
        out.write(4);                               // length as the last byte: no value follows

        Address address = Address.parse(out.toByteArray());

        assertEquals("Rue Neuve 12", address.getStreetAndNumber());
        assertEquals("1000", address.getPostcode());
        assertEquals("Bruxelles", address.getTown());
        // Parsing still succeeds with the cut record at the end, and the data version stays null.
        assertNull(address.getDataVersion());
    }
}
