/*
 * Card reader error with a numeric code and a message; a wrapped exception always gets code -105
 * and keeps only its message.
 */
package com.bravira.biometricpassportsdk.plugins.tf1plus.cardreader;

import com.bravira.common.exception.BraviraException;

public class CardReaderException extends BraviraException
{
    CardReaderException(int nError, String errorMessage)
    {
        super(nError, errorMessage);
    }

    CardReaderException(Exception ex)
    {
        super(-105, ex.getMessage());
    }
}
