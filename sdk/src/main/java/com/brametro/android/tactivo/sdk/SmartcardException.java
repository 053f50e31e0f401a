/*
 * Defines the checked exceptions thrown by the smart-card API: one abstract base that carries a
 * message, and a nested public subclass for each kind of failure, so callers can catch the base or
 * a specific case. Subclass constructors are package-private, so only code in this package can
 * create them, while any caller can catch them.
 */
package com.brametro.android.tactivo.sdk;

public abstract class SmartcardException extends Exception {

    /**
     * Only the message is kept and no cause is chained, so callers see wrapped failures only
     * through this text.
     */
    public SmartcardException(String msg) {
        super(msg);
    }

    public static class ConnectReaderError extends SmartcardException {
        ConnectReaderError(String msg) {
            super(msg);
        }
    }

    public static class NoReaderFound extends SmartcardException {
        NoReaderFound(String msg) {
            super(msg);
        }
    }

    public static class MultipleReadersFound extends SmartcardException {
        MultipleReadersFound(String msg) {
            super(msg);
        }
    }

    public static class ConnectCardError extends SmartcardException {
        ConnectCardError(String msg) {
            super(msg);
        }
    }

    public static class NoCardFound extends SmartcardException {
        NoCardFound(String msg) {
            super(msg);
        }
    }



    public static class CheckCardError extends SmartcardException {
        CheckCardError(String msg) {
            super(msg);
        }
    }


    public static class TransmitError extends SmartcardException {
        TransmitError(String msg) {
            super(msg);
        }
    }

    public static class GetProtocolError extends SmartcardException {
        GetProtocolError(String msg) {
            super(msg);
        }
    }

    public static class DisconnectError extends SmartcardException {
        DisconnectError(String msg) {
            super(msg);
        }
    }

    public static class GetSerialNumberError extends SmartcardException {
        GetSerialNumberError(String msg) {
            super(msg);
        }
    }

    public static class GetAtrError extends SmartcardException {
        GetAtrError(String msg) {
            super(msg);
        }
    }

    public static class GetLogError extends SmartcardException {
        GetLogError(String msg) {
            super(msg);
        }
    }

    public static class CloseError extends SmartcardException {
        CloseError(String msg) {
            super(msg);
        }
    }

    public static class InitError extends SmartcardException {
        InitError(String msg) {
            super(msg);
        }
    }

    /**
     * Thrown when the API has been closed or the reader is not open; the second case reaches
     * callers wrapped in the failing operation's own type.
     */
    public static class IllegalStateError extends SmartcardException {
        IllegalStateError(String msg) {
            super(msg);
        }
    }
}
