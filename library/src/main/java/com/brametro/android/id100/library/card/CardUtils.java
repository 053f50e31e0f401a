package com.brametro.android.id100.library.card;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A set of utility functions concerning cards (or smart cards in general) and card communication
 */
public final class CardUtils {

    private CardUtils() {
    }

    /**
     * Special status byte concatenation returned from card, meaning everything is fine.
     */
    public static final short STATUS_BYTES_SUCCESS = (short) 0x9000; // = -28672

    /**
     * Returns the card reply status bytes {@code SW1} and {@code SW2} from the byte array {@code rpdu}, the last two
     * bytes in the data.<br> If the length of {@code rpdu} < 2, –1 (all bits set) is returned.
     *
     * @param rpdu the card's reply
     * @return the {@code SW1} and {@code SW2} from the end of the {@code rpdu} or –1 if {@code rpdu} is shorter than 2
     * bytes
     */
    public static short getStatusBytes(byte[] rpdu) {
        // Covers empty and one-byte replies; -1 (0xFFFF) never equals STATUS_BYTES_SUCCESS, so
        // such replies count as failures.
        if (rpdu.length < 2) {
            return -1;
        }

        // Big-endian read of the last two bytes: SW1 90, SW2 00 gives 0x9000.
        return ByteBuffer.wrap(Arrays.copyOfRange(rpdu, rpdu.length - 2, rpdu.length)).getShort();
    }
}
