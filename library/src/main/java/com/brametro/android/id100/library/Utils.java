package com.brametro.android.id100.library;

/**
 * General helpers of the library.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Formats bytes as upper-case two-digit hex, one space between bytes: {0x80, 0x27} gives "80 27".
     */
    public static String toHexString(byte[] bytes) {
        // Each byte needs at most three characters, two digits and a space. An empty array gives
        // "".
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Masking keeps negative bytes in 0..255, so 0x9E prints as "9E".
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
