/*
 * Parses and holds a smart card Answer To Reset as laid out by ISO 7816-3, exposing the timing,
 * protocol and T=1 parameters a reader needs. parse checks TS and reads the T0 presence bits with
 * TA1 to TD1, then TA2 to TC2. It then walks further TDi groups, reading each group's TAi to TCi
 * by the protocol the preceding TDi names, before copying the historical bytes and checking TCK.
 * It starts from defaults set in the private constructor and overwrites only what the ATR states.
 * Each rejection is reported through the reader and returns null.
 */
package com.brametro.android.id100.library.ccid;

import android.os.Parcel;
import android.os.Parcelable;

public final class Atr implements Parcelable {
    /**
     * An ATR is at most 33 bytes; inputs longer than that or shorter than two bytes are rejected
     * before parsing.
     */
    final static byte MAX_ATR_LEN = 33;

    final static byte DEFAULT_FI = 1;

    final static byte DEFAULT_DI = 1;

    /**
     * Fi in the high nibble and Di in the low one, giving 0x11.
     */
    final static byte DEFAULT_FIDI = ((DEFAULT_DI) & 0xf) | ((DEFAULT_FI) << 4);

    final static byte DEFAULT_II = 1;

    final static byte DEFAULT_PI1 = 0;

    final static byte DEFAULT_PI2 = 0;

    final static byte DEFAULT_N = 0;

    final static byte DEFAULT_XI = 0;

    final static byte DEFAULT_CI = 0;

    final static byte DEFAULT_WI = 10;

    final static byte DEFAULT_CWI = 13;

    final static byte DEFAULT_BWI = 4;

    /**
     * CWI in the low nibble and BWI in the high one: 13 | 4 << 4 = 0x4D, the same layout parse
     * stores from TBi for T=1.
     */
    final static byte DEFAULT_BWICWI = ((DEFAULT_CWI) & 0x0f) | ((DEFAULT_BWI) << 4);

    final static byte DEFAULT_IFSC = 0x20;

    final static int DEFAULT_IFSD = 0xfc;

    final static int DEFAULT_IFSD_EMV = 0xfe;

    final static int DEFAULT_ETU = 372;

    /**
     * (11 + 2^13) * 372 = 8203 * 372 = 3051516.
     */
    final static long DEFAULT_CWT = (11 + (1L << DEFAULT_CWI)) * DEFAULT_ETU;

    /**
     * (11 + 2^4 * 960) * 372 = 15371 * 372 = 5718012.
     */
    final static long DEFAULT_BWT = (11 + (1L << DEFAULT_BWI) * 960) * DEFAULT_ETU;

    final static byte DEFAULT_CGT = 12;

    final static byte DEFAULT_BGT = 22;


    /**
     * Presence bits in the high nibble of T0 and of each TDi, saying whether the following TA, TB,
     * TC and TD bytes exist, read in that order.
     */
    final static int TAx = 0x10;

    final static int TBx = 0x20;

    final static int TCx = 0x40;

    final static int TDx = 0x80;


    final static int SMB_SPECIFIC = 0x80;

    /**
     * In TA2, bit 0x10 set means Fi/Di stay implicit instead of taking TA1's value; the low nibble
     * of TA2 and of each TDi is a protocol number.
     */
    final static int SMB_IF_BYTES_IMPLICIT = 0x10;

    final static int SMB_PROTOCOL_MASK = 0x0f;


    /**
     * Bits of TAi in a T=15 group: clock stop support in the top two bits and the voltage class in
     * the low three.
     */
    final static int XC_CLOCK_STOP_LOW = 0x40;

    final static int XC_CLOCK_STOP_HIGH = 0x80;


    final static byte XC_CLASS_A = 0x01;

    final static byte XC_CLASS_B = 0x02;

    final static byte XC_CLASS_C = 0x04;

    final static byte XC_CLASS_MASK = 0x07;


    /**
     * Marks protocolN as not announced by any TDi after the first.
     */
    final static byte PROTOCOL_UNDEFINED = (byte) 0xff;

    final static byte XIF_BYTES = (byte) 0x0f;

    private byte[] bytes;

    private byte[] historicalBytes;

    /**
     * Set when TA2 is present; it prevents the negotiable flag from being set.
     */
    boolean specificMode = false;

    /**
     * Set when any TDi names a protocol other than T=0; then a TCK byte must follow the historical
     * bytes.
     */
    boolean tckRequired = false;

    /**
     * fiDi is the value in force, fiDiN the one offered by TA1; fiDi takes fiDiN only through TA2
     * without the implicit bit.
     */
    byte fiDi;

    byte fiDiN;

    /**
     * Extra guard time from TC1.
     */
    byte n;

    /**
     * protocol comes from TD1, or from TA2 when present; protocolN is the highest higher protocol
     * named from TD2 on, never 15.
     */
    byte protocol;

    byte protocolN;

    /**
     * WI from TC2; ifsc and bwicwi come from TA and TB bytes in a T=1 group.
     */
    byte wi;

    byte ifsc;

    byte bwicwi;

    boolean clockStopLow = false;

    boolean clockStopHigh = false;

    int classIndicator;

    boolean useCrc = false;

    /**
     * True when, outside specific mode, another protocol or another Fi/Di is offered.
     */
    boolean negotiable = false;

    boolean inverseConvention = false;

    /**
     * Defaults for every byte the ATR omits: T=0, no second protocol, Fi/Di 0x11, class A.
     */
    private Atr() {
        protocol = 0;
        protocolN = PROTOCOL_UNDEFINED;
        fiDi = DEFAULT_FIDI;
        fiDiN = DEFAULT_FIDI;
        n = DEFAULT_N;
        inverseConvention = false;
        wi = DEFAULT_WI;
        bwicwi = DEFAULT_BWICWI;
        ifsc = DEFAULT_IFSC;
        classIndicator = XC_CLASS_A;
    }

    /**
     * Reads in exactly the order writeToParcel writes; booleans travel as one byte each, nonzero
     * meaning true.
     */
    private Atr(Parcel in){
        bytes = in.createByteArray();
        historicalBytes = in.createByteArray();
        specificMode = in.readByte() != 0x00;
        tckRequired = in.readByte() != 0x00;
        fiDi = in.readByte();
        fiDiN = in.readByte();
        n = in.readByte();
        protocol = in.readByte();
        protocolN = in.readByte();
        wi = in.readByte();
        ifsc = in.readByte();
        bwicwi = in.readByte();
        clockStopLow = in.readByte() != 0x00;
        clockStopHigh = in.readByte() != 0x00;
        classIndicator = in.readInt();
        useCrc = in.readByte() != 0x00;
        negotiable = in.readByte() != 0x00;
        inverseConvention = in.readByte() != 0x00;
    }

    public static final Parcelable.Creator<Atr> CREATOR = new Parcelable.Creator<Atr>() {
        public Atr createFromParcel(Parcel in) {
            return new Atr(in);
        }

        public Atr[] newArray(int size) {
            return new Atr[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByteArray(bytes);
        parcel.writeByteArray(historicalBytes);
        parcel.writeByte((byte) (specificMode ? 0x01 : 0x00));
        parcel.writeByte((byte) (tckRequired ? 0x01 : 0x00));
        parcel.writeByte(fiDi);
        parcel.writeByte(fiDiN);
        parcel.writeByte(n);
        parcel.writeByte(protocol);
        parcel.writeByte(protocolN);
        parcel.writeByte(wi);
        parcel.writeByte(ifsc);
        parcel.writeByte(bwicwi);
        parcel.writeByte((byte) (clockStopLow ? 0x01 : 0x00));
        parcel.writeByte((byte) (clockStopHigh ? 0x01 : 0x00));
        parcel.writeInt(classIndicator);
        parcel.writeByte((byte) (useCrc ? 0x01 : 0x00));
        parcel.writeByte((byte) (negotiable ? 0x01 : 0x00));
        parcel.writeByte((byte) (inverseConvention ? 0x01 : 0x00));
    }

    /**
     * The reader receives a message only on a rejection, just before null is returned, so it must
     * not be null whenever bad input is possible.
     */
    static Atr parse(byte bytes[], CcidReader reader) {
        byte flags, value, numberHistoricalBytes, tdProtocol = 0;
        int ptr = 0;
        if (bytes == null || bytes.length < 2 || bytes.length > MAX_ATR_LEN) {
            reader.error("Invalid ATR length");
            return null;
        }
        Atr atr = new Atr();
        // Cloned so later changes to the caller's array do not reach this instance.
        atr.bytes = bytes.clone();

        // Get and check TS
        value = bytes[ptr++];
        // TS must be 0x3B or 0x3F; any other first byte rejects the ATR.
        if (value != 0x3b && value != 0x3f) {
            reader.error("Invalid TS");
            return null;
        }

        flags = bytes[ptr++];
        // E.g. T0 = 0xD5 announces TA1, TC1 and TD1 but no TB1, and 5 historical bytes.
        numberHistoricalBytes = (byte) (flags & 0x0f);

        if ((flags & TAx) == TAx) { // TA1 - FiDi
            if (!hasByte(bytes, ptr, reader)) {
                return null;
            }
            value = bytes[ptr++];
            atr.fiDiN = value;
        }
        if ((flags & TBx) == TBx) { // TB1 - Power current
            // TB1 is stepped over; its value is not used.
            ptr++;
        }
        if ((flags & TCx) == TCx) { // TC1 - Extra guard time
            if (!hasByte(bytes, ptr, reader)) {
                return null;
            }
            value = bytes[ptr++];
            atr.n = value;
        }
        if ((flags & TDx) == TDx) { // TD1 (optional) - Protocol and next interface bytes
            if (!hasByte(bytes, ptr, reader)) {
                return null;
            }
            value = bytes[ptr++];

            // From here flags holds TD1's high nibble, so the checks below refer to TA2, TB2 and
            // TC2; without TD1 all of them are absent.
            flags = (byte) (value & 0xf0);
            tdProtocol = (byte) (value & SMB_PROTOCOL_MASK);

            // Any protocol other than T=0 requires a TCK
            if (tdProtocol != 0)
                atr.tckRequired = true;
            atr.protocol = tdProtocol;
        } else {
            flags = 0x00;
        }

        if ((flags & TAx) == TAx) { // TA2 - Specific mode
            if (!hasByte(bytes, ptr, reader)) {
                return null;
            }
            value = bytes[ptr++];
            atr.specificMode = true;

            // In specific mode the protocol in TA2 replaces the one from TD1.
            atr.protocol = (byte) (value & SMB_PROTOCOL_MASK);

            // Use Fi/Di from TA1 unless implicit values are indicated
            if ((value & SMB_IF_BYTES_IMPLICIT) != SMB_IF_BYTES_IMPLICIT) {
                atr.fiDi = atr.fiDiN;
            }
        }
        if ((flags & TBx) == TBx) { // TB2 - ignored
            ptr++;
        }
        if ((flags & TCx) == TCx) { // TC2 - Waiting time integer (WI)
            if (!hasByte(bytes, ptr, reader)) {
                return null;
            }
            value = bytes[ptr++];
            atr.wi = value;
        }

        // Additional blocks
        while (flags != 0x00 && ((flags & TDx) == TDx)) {
            // Get the next protocol
            if (!hasByte(bytes, ptr, reader)) {
                return null;
            }
            value = bytes[ptr++];
            flags = (byte) (value & 0xf0);
            byte newprot = (byte) (value & SMB_PROTOCOL_MASK);
            if ((value & SMB_PROTOCOL_MASK) != 0) {
                atr.tckRequired = true;
            }

            // Protocols have to be listed in ascending order
            if (newprot < tdProtocol) {
                reader.error("Ascending protocol order required");
                return null;
            }
            if (newprot > tdProtocol) {
                tdProtocol = newprot;
                // T=15 marks global bytes, not a usable protocol, so it stays out of protocolN; it
                // still becomes tdProtocol so the next TA is read as clock stop and class.
                if (tdProtocol != 15) {
                    atr.protocolN = tdProtocol;
                }
            }

            if ((flags & TAx) == TAx) {
                if (!hasByte(bytes, ptr, reader)) {
                    return null;
                }
                value = bytes[ptr++];
                // TAi is accepted only for T=1 (IFSC) and T=15; e.g. TD2 = 0x1F names T=15 and
                // announces TA3.
                if (tdProtocol == 1) {
                    // Information field size of the card for T=1
                    atr.ifsc = value;
                } else if (15 == tdProtocol) {
                    if ((value & XC_CLOCK_STOP_LOW) == XC_CLOCK_STOP_LOW) {
                        atr.clockStopLow = true;
                    }
                    if ((value & XC_CLOCK_STOP_HIGH) == XC_CLOCK_STOP_HIGH) {
                        atr.clockStopHigh = true;
                    }
                    atr.classIndicator = value & XC_CLASS_MASK;
                } else {
                    reader.error("TAx not defined for the T0 protocol");
                    return null;
                }
            }
            if ((flags & TBx) == TBx) {
                if (!hasByte(bytes, ptr, reader)) {
                    return null;
                }
                value = bytes[ptr++];
                if (tdProtocol == 1) {
                    // 0-3 - Character waiting time exponent (CWI)
                    // 4-7 - Block waiting time exponent (BWI)
                    atr.bwicwi = value;
                } else {
                    reader.error("TBx only defined for the T1 protocol");
                    return null;
                }
            }
            if ((flags & TCx) == TCx) {
                if (!hasByte(bytes, ptr, reader)) {
                    return null;
                }
                value = bytes[ptr++];
                if (tdProtocol == 1) {
                    // Error detection code
                    // b0 - 1=CRC, 0=LRC
                    if ((value & 0x01) == 0x01) {
                        atr.useCrc = true;
                    }
                } else {
                    reader.error("TCx only defined for the T1 protocol");
                    return null;
                }
            }
        }

        // Get the rest of the ATR bytes
        if ((atr.tckRequired && ptr + numberHistoricalBytes >= bytes.length)
                || (!atr.tckRequired && ptr + numberHistoricalBytes > bytes.length)) {
            reader.error("Invalid pointer");
            return null;
        }
        atr.historicalBytes = new byte[numberHistoricalBytes];
        for (int i = 0; i < numberHistoricalBytes; i++) {
            atr.historicalBytes[i] = bytes[ptr++];
        }

        // TCK (1 byte) checksum present if T is not 0
        if (atr.tckRequired) {
            // The byte at ptr, right after the historical bytes, is compared with
            // CcidUtils.calculateChecksum over the ATR starting at index 1, the T0 byte.
            if (CcidUtils.calculateChecksum(bytes, 1, bytes.length - 1) != bytes[ptr]) {
                reader.error("Checksum error");
                return null;
            }
        }

        // Negotiable mode
        if (!atr.specificMode) {
            // Outside specific mode, negotiation is flagged when a protocol other than the current
            // one is offered, or when TA1 offers a Fi/Di different from the one in use.
            if ((atr.protocolN != PROTOCOL_UNDEFINED)
                    && (atr.protocolN != atr.protocol)) {
                atr.negotiable = true;
            }

            if (atr.fiDi != atr.fiDiN) {
                atr.negotiable = true;
            }
        }

        // Limit the negotiable Fi/Di to 0x95
        if ((atr.fiDiN & 0xff) >= 0x96) {
            atr.fiDiN = (byte) 0x95;
        }

        return atr;
    }

    /**
     * Reports an index past the end through the reader, so callers only need to return null.
     */
    private static boolean hasByte(byte[] bytes, int ptr, CcidReader reader) {
        if (ptr < bytes.length) {
            return true;
        }
        reader.error("Invalid pointer");
        return false;
    }

    /**
     * Copies keep callers from altering the stored ATR.
     */
    public byte[] getBytes() {
        return bytes.clone();
    }

    public byte[] getHistoricalBytes() {
        return historicalBytes.clone();
    }
}
