/*
 * Adapts a SmartcardAPI to ICardReader. Construction checks USB permission, creates the API and
 * connects the reader. Each operation forwards to the API and turns a SmartcardException into a
 * CardReaderException: code -204 for transceive, -105 for the others. The open flag marks an API
 * object that still has to be closed, and dispose clears it.
 */
package com.bravira.biometricpassportsdk.plugins.tf1plus.cardreader;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.brametro.android.tactivo.sdk.SmartcardAPI;
import com.brametro.android.tactivo.sdk.SmartcardException;

public class CardReaderImpl implements ICardReader
{
    private final SmartcardAPI api;
    /**
     * Package-visible flag: true from just after the API is created until dispose closes it.
     */
    boolean open;

    CardReaderImpl(Context context, UsbDevice dev) throws CardReaderException
    {
        // Uses zero power-on retries and the raw protocol.
        this(context, dev, 0, PROTOCOL_RAW);
    }

    private CardReaderImpl(Context context, UsbDevice dev, int nPowerOnRetry) throws CardReaderException
    {
        this(context, dev, nPowerOnRetry, PROTOCOL_RAW);
    }

    private CardReaderImpl(Context context, UsbDevice dev, int nPowerOnRetry, int nEnforcedProtocol) throws CardReaderException
    {
        try
        {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

            // A null device skips the permission check; a missing permission fails before any API
            // object exists.
            if (dev != null && !manager.hasPermission(dev)) throw new CardReaderException(-105, "No permission");
            api = new SmartcardAPI(context, nPowerOnRetry, nEnforcedProtocol);
            // Set before connectReader, so if connecting fails the catch below closes the API
            // object.
            open = true;

            api.connectReader();
        }
        catch (SmartcardException e)
        {
            // open is still false if the SmartcardAPI constructor threw, so dispose runs only when
            // there is an API object to close.
            if (open) dispose();
            throw new CardReaderException(e);
        }
    }

    @Override
    public boolean isCardPresent() throws CardReaderException
    {
        try
        {
            return api.checkForCard();
        }
        catch (SmartcardException e)
        {
            throw new CardReaderException(-105, e.getMessage());
        }
    }

    @Override
    public int getProtocol() throws CardReaderException
    {
        try
        {
            return api.getProtocol();
        }
        catch (SmartcardException e)
        {
            throw new CardReaderException(-105, e.getMessage());
        }
    }

    @Override
    public byte[] getATR() throws CardReaderException
    {
        try
        {
            return api.getATR();
        }
        catch (SmartcardException e)
        {
            throw new CardReaderException(-105, e.getMessage());
        }
    }


    @Override
    public byte[] transceive(byte[] apdu) throws CardReaderException
    {
        try {
            return api.transmit(apdu);
        }
        catch (SmartcardException e) {
            throw new CardReaderException(-204, e.getMessage());
        }
    }

    @Override
    public void dispose()
    {
        try
        {
            // Disconnects before closing, and closes even if that fails; the open flag makes a
            // second dispose skip close.
            try
            {
                // Disconnect is tried only while the reader reports a connection, so a second
                // dispose does not disconnect again.
                if (api.isReaderConnected()) api.disconnectReader();
            }
            finally
            {
                if (open)
                {
                    api.close();
                    open = false;
                }
            }
        }
        catch (SmartcardException e)
        {
            // Errors from disconnect or close are printed and not rethrown, so dispose never
            // passes on a SmartcardException.
            e.printStackTrace();
        }
    }
}
