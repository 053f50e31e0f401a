// Stand-in for the host SDK's exception that carries an error code beside its message.
package com.bravira.common.exception;

public class BraviraException extends Exception
{
    private final int errorCode;

    public BraviraException(int errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
