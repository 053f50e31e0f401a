package com.brametro.android.id100.library.ccid;

/**
 * Helpers for the CCID layer.
 */
final class CcidUtils {

    private CcidUtils() {
    }

    /**
     * XOR of bytes[from] up to bytes[to - 1]; to is excluded.
     */
    static byte calculateChecksum(byte[] bytes, int from, int to) {
        // An empty range (from >= to) gives 0.
        byte checksum = 0;
        for (int i = from; i < to; i++) {
            checksum ^= bytes[i];
        }
        return checksum;
    }
}
