/*
 * Checks the TactivoUtils helpers. It covers device recognition by USB ids and connection and
 * permission queries with no device, with a device lacking permission and with a permitted device.
 * It also checks the permission request broadcast and hex formatting of bytes.
 */
package com.brametro.android.tactivo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ReaderDevice;

@RunWith(RobolectricTestRunner.class)
public class TactivoUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ReaderDevice reader = new ReaderDevice("TU-0001");

    private PendingIntent permissionRequest() {
        // With FLAG_NO_CREATE, getBroadcast returns null unless a matching PendingIntent exists,
        // so this finds the one TactivoUtils created without creating one itself.
        return PendingIntent.getBroadcast(context, 1297336, new Intent(TactivoUtils.ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                PendingIntent.FLAG_NO_CREATE);
    }

    @Test
    public void recognisesTheReaderOnly() {
        assertTrue(TactivoUtils.isTactivoDevice(reader.getUsbDevice()));
        // Same vendor id but product 0x0036, so recognition depends on the product id too; null is
        // rejected with an exception.
        assertFalse(TactivoUtils.isTactivoDevice(ReaderDevice.usbDevice("/dev/bus/usb/001/005", 0x1FBA, 0x0036, "X", true)));
        assertThrows(IllegalArgumentException.class, () -> TactivoUtils.isTactivoDevice(null));
    }

    @Test
    public void tellsConnectionAndPermissionAndAsksForIt() throws TactivoException {
        // With no device attached, the permission queries throw instead of answering false.
        assertFalse(TactivoUtils.isUsbDeviceConnected(context));
        assertThrows(TactivoException.NoDeviceFoundException.class, () -> TactivoUtils.hasPermission(context));
        assertThrows(TactivoException.NoDeviceFoundException.class, () -> TactivoUtils.showRequestPermissionDialog(context));

        reader.attach(context, false);
        assertTrue(TactivoUtils.isUsbDeviceConnected(context));
        assertFalse(TactivoUtils.hasPermission(context));
        // No request exists until the dialog is asked for.
        assertNull(permissionRequest());
        TactivoUtils.showRequestPermissionDialog(context);
        // Android 12 and newer refuse a PendingIntent that is neither mutable nor immutable
        assertEquals(PendingIntent.FLAG_MUTABLE, shadowOf(permissionRequest()).getFlags() & PendingIntent.FLAG_MUTABLE);

        // Attaching again with permission is enough for hasPermission to turn true.
        reader.attach(context, true);
        assertTrue(TactivoUtils.hasPermission(context));
    }

    @Test
    public void formatsBytesAsLowerCaseHex() {
        // Two lower-case digits per byte, joined by single spaces with no trailing space.
        assertEquals("0a ff 00", TactivoUtils.byteArrayToHexString(new byte[]{0x0A, (byte) 0xFF, 0x00}));
        // null gives an empty string instead of throwing.
        assertEquals("", TactivoUtils.byteArrayToHexString(null));
    }
}
