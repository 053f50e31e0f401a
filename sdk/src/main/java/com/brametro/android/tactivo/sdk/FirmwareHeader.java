/*
 * Parses a firmware binary's header from a ByteBuffer. Fields are read in a fixed order from the
 * buffer's current position, which ends up just past the name. Numeric fields are unsigned 32-bit
 * values in the buffer's byte order, and the revision is also kept as a dotted string.
 */
package com.brametro.android.tactivo.sdk;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Firmware header of Tactivo firmware binaries
 *
 */
class FirmwareHeader
{
    public final static int HEADER_LENGTH = 512;

    public long magic;
    public long flags;
    public long crc;
    public byte[] sign;

    public long headerLength;
    public long minPCA, maxPCA;
    public long imageLength;

    public long fwRev;
    public String fwName;
    public String fwRevName;

    /**
     * Consumes 12 bytes of magic, flags and crc, then 280 signature bytes, 20 bytes of lengths,
     * PCA range and revision, and finally 32 name bytes, 344 bytes in all; a shorter buffer throws
     * BufferUnderflowException.
     */
    public FirmwareHeader(ByteBuffer bb)
    {
        this.sign = new byte[280];

        magic = getUnsignedInt(bb);
        flags = getUnsignedInt(bb);
        crc = getUnsignedInt(bb);

        bb.get(this.sign, 0, 280);

        headerLength = getUnsignedInt(bb);
        minPCA = getUnsignedInt(bb);
        maxPCA = getUnsignedInt(bb);
        imageLength = getUnsignedInt(bb);
        fwRev = getUnsignedInt(bb);

        // convert revision from long in to string
        fwRevName = getFirmwareVersionString(fwRev);

        byte[] tmpName = new byte[32];
        bb.get(tmpName, 0, tmpName.length);
        try 
        {
            fwName = new String(tmpName, "US-ASCII").trim();
        }
        catch (UnsupportedEncodingException ex)
        {
            fwName = "US-ASCII unsupported";
        }
    }

    private String getFirmwareVersionString(long fwRev)
    {
        return "" + ((fwRev >> 24) & 0xFF) + "." + ((fwRev >> 16) & 0xFF) + "." + ((fwRev >> 8) & 0xFF) + "." + (fwRev & 0xFF);
    }

    public long getUnsignedInt(ByteBuffer bb)
    {
        // The mask widens the value without sign extension, so an int of -1 becomes 4294967295.
        return bb.getInt() & 0xFFFFFFFFL;
    }

    @Override
    public boolean equals(Object obj)
    {
        // works for instances of type FirmwareHeader only
        if (obj instanceof FirmwareHeader)
        {
            FirmwareHeader fw = (FirmwareHeader) obj;

            // flags, sign, headerLength and both name strings are not compared.
            return (fw.fwRev == this.fwRev)
                    && (fw.magic == this.magic)
                    && (fw.minPCA == this.minPCA)
                    && (fw.maxPCA == this.maxPCA)
                    && (fw.crc == this.crc)
                    && (fw.imageLength == this.imageLength);
        }
        return false;
    }
}
