// Stand-in for a smart card in the reader's slot: an ATR and named files, answering SELECT and
// READ BINARY from the APDU and its files.
package stubs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SmartCard {

    private static final byte INS_SELECT = (byte) 0xA4;
    private static final byte INS_READ_BINARY = (byte) 0xB0;

    private final byte[] atr;
    private final Map<String, byte[]> files = new HashMap<>();
    private String selected = "";

    /** @param atr the ATR; where it names a protocol other than T=0, its TCK is appended here */
    public SmartCard(byte[] atr, boolean withTck) {
        if (withTck) {
            byte tck = 0;
            for (int i = 1; i < atr.length; i++) {
                tck ^= atr[i];
            }
            atr = Arrays.copyOf(atr, atr.length + 1);
            atr[atr.length - 1] = tck;
        }
        this.atr = atr;
    }

    /**
     * Adds a file named by its AID, FID or path in hex ("D27600000102", "3F00", "3F00DF014031"), or an
     * EF under a DF by short file identifier ("D27600000102/01").
     */
    public SmartCard file(String name, byte[] content) {
        files.put(name, content);
        return this;
    }

    public byte[] getAtr() {
        return atr.clone();
    }

    /** Answers one command APDU. */
    public synchronized byte[] process(byte[] apdu) {
        if (apdu.length < 4) {
            return sw(0x67, 0x00);
        }
        // The class byte goes unchecked here, whereas an ISO 7816 card answers an unsupported
        // class with 6E00.
        switch (apdu[1]) {
            case INS_SELECT:
                return select(apdu);
            case INS_READ_BINARY:
                return readBinary(apdu);
            default:
                return sw(0x6D, 0x00);
        }
    }

    /** By AID (P1 04), FID (P1 00) or path (P1 08): the data in hex names the file. */
    private byte[] select(byte[] apdu) {
        // P1 and P2 are ignored: a file is found by its hex name alone, whatever selection method
        // P1 names.
        int lc = apdu.length > 4 ? apdu[4] & 0xff : 0;
        if (apdu.length < 5 + lc) {
            return sw(0x67, 0x00);
        }
        String name = hex(Arrays.copyOfRange(apdu, 5, 5 + lc));
        if (!files.containsKey(name)) {
            return sw(0x6A, 0x82);
        }
        selected = name;
        return sw(0x90, 0x00);
    }

    /**
     * P1 bit 8 set: the EF with SFI P1 & 1F of the selected DF, offset P2; else the selected file at offset
     * P1P2. Le of one byte (0: 256) or of three bytes 00 XX XX (0: 65536).
     */
    private byte[] readBinary(byte[] apdu) {
        int p1 = apdu[2] & 0xff;
        int p2 = apdu[3] & 0xff;
        String name = selected;
        int offset = (p1 << 8) | p2;
        if ((p1 & 0x80) != 0) {
            name = String.format("%s/%02X", selected, p1 & 0x1F);
            offset = p2;
        }
        int le;
        boolean shortLe = apdu.length == 5;
        if (shortLe) {
            le = apdu[4] == 0 ? 256 : apdu[4] & 0xff;
        } else if (apdu.length == 7 && apdu[4] == 0) {
            le = ((apdu[5] & 0xff) << 8) | (apdu[6] & 0xff);
            le = le == 0 ? 65536 : le;
        } else {
            return sw(0x67, 0x00);
        }
        byte[] content = files.get(name);
        if (content == null) {
            return sw(0x6A, 0x82);
        }
        if (offset > content.length) {
            return sw(0x6B, 0x00);
        }
        int available = content.length - offset;
        if (shortLe && apdu[4] != 0 && available < le) {
            return sw(0x6C, available);
        }
        int count = Math.min(available, le);
        byte[] reply = Arrays.copyOfRange(content, offset, offset + count + 2);
        reply[count] = (byte) 0x90;
        reply[count + 1] = 0x00;
        return reply;
    }

    private static byte[] sw(int sw1, int sw2) {
        return new byte[]{(byte) sw1, (byte) sw2};
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
