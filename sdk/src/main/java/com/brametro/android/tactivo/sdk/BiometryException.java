/*
 * Abstract TactivoException subtype for fingerprint errors, split into a bad-argument case and a
 * failed-capture case; the constructors are package-private, so only this package creates these
 * exceptions.
 */
package com.brametro.android.tactivo.sdk;

abstract public class BiometryException extends TactivoException
{
    BiometryException(final String message)
    {
        super(message);
    }

    public static class InvalidParameterException extends BiometryException
    {
        InvalidParameterException(final String message)
        {
            super(message);
        }
    }

    public static class CaptureImageException extends BiometryException
    {
        CaptureImageException(final String message)
        {
            super(message);
        }
    }
}
