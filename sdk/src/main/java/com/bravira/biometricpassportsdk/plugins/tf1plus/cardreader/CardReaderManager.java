/*
 * Finds and opens TF1Plus readers. The vendor and product IDs are split out of the DeviceId value
 * once, and attached USB devices are filtered by them. openDevice builds a CardReaderImpl with the
 * stored application context, which is kept instead of the context that was passed in.
 */
package com.bravira.biometricpassportsdk.plugins.tf1plus.cardreader;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.bravira.biometricpassportsdk.enums.DeviceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CardReaderManager
{
    /**
     * The upper 16 bits give the vendor ID and the lower 16 bits the product ID; a value of
     * 0x12345678 gives 0x1234 and 0x5678.
     */
    private static final int nVid = (DeviceId.TF1Plus.getValue() >> 16) & 0xFFFF;
    private static final int nPid = DeviceId.TF1Plus.getValue() & 0xFFFF;

    private final Context context;

    public CardReaderManager(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public List<UsbDevice> getSupportedReader()
    {
        List<UsbDevice> readers = new ArrayList<>();

        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        for (UsbDevice dev : deviceList.values())
        {
            if (CardReaderManager.isDeviceSupported(dev)) readers.add(dev);
        }

        return readers;
    }

    public ICardReader openDevice() throws CardReaderException
    {
        // With no device, no USB permission is checked before the API is opened.
        return new CardReaderImpl(context, null);
    }

    public ICardReader openDevice(UsbDevice device) throws CardReaderException
    {
        return new CardReaderImpl(context, device);
    }

    public static boolean isDeviceSupported(UsbDevice device)
    {
        return device.getVendorId() == nVid && device.getProductId() == nPid;
    }

}
