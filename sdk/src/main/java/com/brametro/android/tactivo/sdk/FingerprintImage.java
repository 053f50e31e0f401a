package com.brametro.android.tactivo.sdk;

/**
 * A captured finger print image: 8-bit grey pixels row by row, its size and the finger index
 * ({@link FingerIndex}) it is associated with.
 */
public final class FingerprintImage
{
    private final byte[] pixels;
    private final int width;
    private final int height;
    private final int index;

    /**
     * The pixel array is kept as given, and getPixels returns that same array, so writes to it
     * change this image.
     */
    public FingerprintImage(byte[] pixels, int width, int height, int index)
    {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.index = index;
    }

    public byte[] getPixels()
    {
        return pixels;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public int getIndex()
    {
        return index;
    }
}
