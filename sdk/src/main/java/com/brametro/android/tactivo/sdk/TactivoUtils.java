package com.brametro.android.tactivo.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * Tactivo Utilities.
 */
public final class TactivoUtils {

    /**
     * Action string for USB permission intent.
     */
    public static final String ACTION_USB_PERMISSION = "com.brametro.android.tactivo.sdk.USB_PERMISSION";

    /**
     * Request Code for USB permission.
     */
    private static final int RC_USB_PERMISSION = 1297336;

    private TactivoUtils() {
    }

    /**
     * Get a Tactivo device if connected.
     *
     * @param usbManager the UsbManager instance.
     * @return the UsbDevice or null if no device connected.
     */
    private static UsbDevice getTactivoDevice(UsbManager usbManager) {
        // The first matching device in map iteration order is returned; with several Tactivo
        // devices attached, which one is picked is not defined.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (Map.Entry<String, UsbDevice> dev : deviceList.entrySet()) {
            UsbDevice usbDevice = dev.getValue();
            if (isTactivoDevice(usbDevice)) {
                return usbDevice;
            }
        }
        return null;
    }

    /**
     * Check if the given device is a Tactivo device.
     *
     * @param usbDevice the UsbDevice to check for.
     * @return true if the device is a Tactivo device.
     * @throws IllegalArgumentException if device is null.
     */
    public static boolean isTactivoDevice(UsbDevice usbDevice) {
        // Null is rejected up front rather than failing later on getVendorId.
        if (usbDevice == null) {
            throw new IllegalArgumentException("Device to check can't be null");
        }
        // Vendor and product IDs are narrowed to short so the pair compares equal to the Short
        // pairs in the supported list; an ID above 0x7FFF becomes negative here.
        Pair<Short, Short> device = new Pair<>(
                (short) usbDevice.getVendorId(),
                (short) usbDevice.getProductId());
        for (Pair<Short, Short> supportedDevice : BuildConfig.TACTIVO_DEVICES) {
            if (device.equals(supportedDevice)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if a Tactivo device is connected.
     *
     * @param context the Activity Context.
     * @return true if a Tactivo device is connected.
     */
    public static boolean isUsbDeviceConnected(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return getTactivoDevice(usbManager) != null;
    }

    /**
     * Check if user has give the permission to access the device.
     *
     * @param context the Activity Context.
     * @return true if permission is granted.
     * @throws TactivoException.NoDeviceFoundException if no Tactivo device is connected.
     */
    public static boolean hasPermission(Context context) throws TactivoException {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = getTactivoDevice(usbManager);
        if (device == null) {
            throw new TactivoException.NoDeviceFoundException("No Tactivo USB device detected!");
        }
        return usbManager.hasPermission(device);
    }

    /**
     * Pop up dialog for user to grant permission to access device.
     *
     * @param context the Activity Context.
     * @throws TactivoException.NoDeviceFoundException if no Tactivo device is connected.
     */
    public static void showRequestPermissionDialog(Context context) throws TactivoException {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = getTactivoDevice(usbManager);
        if (device == null) {
            throw new TactivoException.NoDeviceFoundException("No Tactivo USB device detected!");
        }
        // The broadcast carries ACTION_USB_PERMISSION to this app, mutable so that the system can add
        // the user's answer; a receiver must register for that action to learn it. This call
        // returns before the user decides.
        PendingIntent pi = PendingIntent.getBroadcast(context, RC_USB_PERMISSION, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        usbManager.requestPermission(device, pi);
    }

    /**
     * Converts a byte array to hex formatted string.
     *
     * @param buffer the byte array to print.
     * @return a hex formatted string.
     */
    public static String byteArrayToHexString(byte[] buffer) {
        // Null and empty input both yield an empty string instead of throwing.
        if (buffer == null || buffer.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(buffer.length * 2);
        for (byte b : buffer) {
            // Each byte becomes two hex digits and a space, e.g. {0x0A, 0xFF} gives "0a ff " and
            // then "0a ff" after trim; the builder may grow past its initial capacity because of
            // the spaces.
            sb.append(String.format("%02x ", b));
        }
        return sb.toString().trim();
    }
}
