package com.brametro.android.tactivo.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TactivoUtilsTest {

    @Test
    public void formatsBytesAsLowerCaseHex() {
        assertEquals("0a ff 00", TactivoUtils.byteArrayToHexString(new byte[]{0x0A, (byte) 0xFF, 0x00}));
        assertEquals("", TactivoUtils.byteArrayToHexString(null));
    }
}
