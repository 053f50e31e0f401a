package com.brametro.android.tactivo.sdk;

/**
 * Interface let's you choose the particular finger characteristic index to be
 * used in ISO message transfer.
 * Values from this interface are used in {@link FingerprintImage#getIndex()} and
 * {@link BiometryAPI#capture(int, int)}.
 */
public interface FingerIndex
{
    /**
     * Index identifying the finger to be irrelevant, placed in the appropriate ISO record header.
     */
    public static final int FINGER_NO_MEANING    = 3;
    /** Index identifying the finger to be the left little finger */
    public static final int FINGER_LEFT_LITTLE  = 22;
    /** Index identifying the finger to be the left ring finger */
    public static final int FINGER_LEFT_RING    = 18;
    /** Index identifying the finger to be the left middle finger */
    public static final int FINGER_LEFT_MIDDLE  = 14;
    /** Index identifying the finger to be the left index finger */
    public static final int FINGER_LEFT_INDEX   = 10;
    /** Index identifying the finger to be the left thumb */
    public static final int FINGER_LEFT_THUMB   = 6;
    /** Index identifying the finger to be the right little finger */
    public static final int FINGER_RIGHT_LITTLE = 21;
    /** Index identifying the finger to be the right ring finger */
    public static final int FINGER_RIGHT_RING   = 17;
    /** Index identifying the finger to be the right middle finger */
    public static final int FINGER_RIGHT_MIDDLE = 13;
    /** Index identifying the finger to be the right index finger */
    public static final int FINGER_RIGHT_INDEX  = 9;
    /** Index identifying the finger to be the right thumb */
    public static final int FINGER_RIGHT_THUMB  = 5;
}
