/*
 * Card reader contract covering card presence, protocol, ATR and APDU exchange, each failing with
 * CardReaderException, plus disposal. PROTOCOL_RAW is CardReaderImpl's default enforced protocol.
 */
package com.bravira.biometricpassportsdk.plugins.tf1plus.cardreader;

import com.bravira.common.IDisposable;

public interface ICardReader extends IDisposable
{
    public static int PROTOCOL_RAW = -1;
    public static int PROTOCOL_T0  = 0x00;
    public static int PROTOCOL_T1  = 0x01;

    boolean isCardPresent() throws CardReaderException;

    int getProtocol() throws CardReaderException;

    byte[] getATR() throws CardReaderException;

    byte[] transceive(byte[] apdu) throws CardReaderException;
}
