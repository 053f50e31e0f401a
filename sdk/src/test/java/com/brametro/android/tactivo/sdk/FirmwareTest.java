/*
 * Checks the static Firmware helpers. One turns revision strings into four dotted numbers, one
 * maps a product name to its magic word, and one builds the download URL from a product name and a
 * PCA revision.
 */
package com.brametro.android.tactivo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class FirmwareTest {

    @Test
    public void convertsRevisionsToFourNumbers() {
        assertEquals("2.1.3.0", Firmware.convertFWVersionTo4Digit("R2B3"));
        // Text before the space is skipped, and the number after the slash becomes the fourth
        // part.
        assertEquals("10.27.0.7", Firmware.convertFWVersionTo4Digit("KPF1901011 R10AB0/7"));
        // A string without the leading R form gives "<unknown>", while an R followed by no number
        // throws.
        assertEquals("<unknown>", Firmware.convertFWVersionTo4Digit("2.1.3"));
        assertThrows(IllegalStateException.class, () -> Firmware.convertFWVersionTo4Digit("RB3"));
    }

    @Test
    public void givesTheMagicOfKnownProductsOnly() {
        assertEquals(0x353005CAL, Firmware.getMagicForFirmwareProduct("KPF1901011"));
        assertEquals(0x343004CAL, Firmware.getMagicForFirmwareProduct("KPF1331004"));
        // An unknown product gives -1 instead of throwing.
        assertEquals(-1, Firmware.getMagicForFirmwareProduct("KPF0000000"));
    }

    @Test
    public void buildsTheUrlFromProductAndPca() {
        // The expected base follows the same property that the upgrade tests point at a local
        // folder.
        String base = System.getProperty("tactivo.firmware.url", "https://vendor.example/tactivo/apps/fw/");

        // The name is trimmed and cut to its first ten characters, and the PCA revision n becomes
        // "pca_n.0.0".
        assertEquals(base + "KPF1331005/pca_3.0.0/upgr_firmware.bin", Firmware.getFirmwareURL(" KPF1331005 X", 3));
        assertEquals(base + "KPF1331005/pca_1.0.0/upgr_firmware.bin", Firmware.getFirmwareURL("KPF1331005TAIL", 1));
        // A slash in the product name turns into a dash.
        assertEquals(base + "A-B/pca_2.0.0/upgr_firmware.bin", Firmware.getFirmwareURL("A/B", 2));
    }
}
