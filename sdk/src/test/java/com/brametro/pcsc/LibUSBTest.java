/*
 * Drives LibUSB against a simulated CCID reader under Robolectric. Each test attaches zero, one or
 * several USB devices through the USB manager shadow, calls LibUSB.search with vendor and product
 * ids, and checks the search result, the transfers that follow and the messages LibUSB logged.
 * LibUSB is used only through static calls, so it is handed the application context again before
 * every test. Log checks use contains, so entries left by earlier calls don't disturb them.
 */
package com.brametro.pcsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.ReaderDevice;

@RunWith(RobolectricTestRunner.class)
public class LibUSBTest {

    /**
     * search takes shorts; 0x1FBA and 0x0035 both lie below 0x7FFF, so these casts keep their
     * values.
     */
    private static final short VID = (short) ReaderDevice.VENDOR_ID;
    private static final short PID = (short) ReaderDevice.PRODUCT_ID;

    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    /**
     * JUnit builds a new test instance per test, so every test starts with its own unattached
     * reader.
     */
    private final ReaderDevice reader = new ReaderDevice("LU-0001");

    @Before
    public void init() {
        LibUSB.init(context);
    }

    /**
     * Polls until getLogEntry returns null, so every pending entry is consumed and only its
     * message text is kept.
     */
    private static List<String> drainLog() {
        List<String> messages = new ArrayList<>();
        LibUSB.LogEntry entry;
        while ((entry = LibUSB.getLogEntry()) != null) {
            messages.add(entry.Msg);
        }
        return messages;
    }

    @Test
    public void opensTheOneReaderAndMovesItsData() {
        reader.attach(context, true);
        LibUSB.SearchResults results = LibUSB.search(VID, PID);

        // The stub's interface also lists interrupt endpoint 0x83, yet EpInt stays -1; the log
        // check at the end ties this to interrupt transfers being unsupported at the emulated API
        // level.
        assertEquals(1, results.DeviceCount);
        assertEquals((byte) 0x81, results.EpIn);
        assertEquals((byte) 0x02, results.EpOut);
        assertEquals(-1, results.EpInt);
        assertEquals(64, results.EpOutMaxLen);

        // A ten-byte GetSlotStatus header: type 0x65, data length 0, slot 0, sequence number 7.
        byte[] getSlotStatus = {0x65, 0, 0, 0, 0, 0, 7, 0, 0, 0};
        assertEquals(10, LibUSB.bulkTransfer(results.EpOut, getSlotStatus, 100));
        byte[] answer = new byte[64];
        // The stub answers with a ten-byte SlotStatus message (0x81) that echoes slot and
        // sequence, so answer[6] is 7 again.
        assertEquals(10, LibUSB.bulkTransfer(results.EpIn, answer, 100));
        assertEquals((byte) 0x81, answer[0]);
        assertEquals(7, answer[6]);
        assertEquals(2, answer[7]);                        // no card in the slot
        // 0x83 is the interrupt endpoint, so neither a bulk nor an interrupt transfer on it
        // succeeds here.
        assertEquals(-1, LibUSB.bulkTransfer((byte) 0x83, answer, 100));
        assertEquals(-1, LibUSB.interruptTransfer((byte) 0x83, answer, 100));

        byte[] configuration = new byte[512];
        // GET_DESCRIPTOR of the configuration: the stub's descriptor totals 9 + 9 + 54 + 3 × 7 =
        // 93 bytes, fewer than the 512 asked, and byte 19 is the CCID class descriptor's type 0x21
        // right after its length at byte 18.
        assertEquals(93, LibUSB.controlTransfer(0x80, 0x06, 0x0200, 0, configuration, 100));
        assertEquals(0x21, configuration[19]);

        // Only the claimed interface can be released, and only once: a wrong number and a second
        // release both give -1.
        assertEquals(-1, LibUSB.releaseInterface(results.InterfaceNr + 1));
        assertEquals(0, LibUSB.releaseInterface(results.InterfaceNr));
        assertEquals(-1, LibUSB.releaseInterface(results.InterfaceNr));
        assertTrue(drainLog().contains("Interrupt transfers not supported, API level too low"));
    }

    @Test
    public void countsNoneAndSeveralReaders() {
        // With nothing attached, search still returns a result, with DeviceCount 0 rather than
        // null.
        assertEquals(0, LibUSB.search(VID, PID).DeviceCount);

        reader.attach(context, true);
        // Same ids under another device name; search counts both, opens neither, so the bulk
        // transfer below fails.
        shadowOf(usbManager).addOrUpdateUsbDevice(ReaderDevice.usbDevice("/dev/bus/usb/001/009", VID, PID, "LU-0002", true), true);
        assertEquals(2, LibUSB.search(VID, PID).DeviceCount);
        assertTrue(drainLog().contains("Multiple readers found, ignoring all"));
        assertEquals(-1, LibUSB.bulkTransfer((byte) 0x02, new byte[10], 100));

        // ids above 0x7FFF come in as negative shorts
        shadowOf(usbManager).addOrUpdateUsbDevice(ReaderDevice.usbDevice("/dev/bus/usb/001/010", 0x8001, 0xFFFE, "LU-0004", true), true);
        shadowOf(usbManager).addOrUpdateUsbDevice(ReaderDevice.usbDevice("/dev/bus/usb/001/011", 0x8001, 0xFFFE, "LU-0005", true), true);
        // The casts give -32767 and -2; search must still match these two devices' ids, and finds
        // neither of the devices added earlier.
        assertEquals(2, LibUSB.search((short) 0x8001, (short) 0xFFFE).DeviceCount);
    }

    @Test
    public void refusesAReaderWithoutCcidInterface() {
        // Added without ReaderDevice.attach, and its only interface is vendor specific (class
        // 0xFF) with no endpoints.
        shadowOf(usbManager).addOrUpdateUsbDevice(ReaderDevice.usbDevice("/dev/bus/usb/001/009", VID, PID, "LU-0003", false), true);

        // A device without a CCID interface makes search return null, unlike the empty and
        // multi-reader cases, which return a count.
        assertNull(LibUSB.search(VID, PID));
        assertTrue(drainLog().contains("No CCID interface found"));
    }

    @Test
    public void asksForPermissionAndReturnsNull() {
        reader.attach(context, false);

        assertNull(LibUSB.search(VID, PID));
        assertTrue(drainLog().contains("USB permissions for device are missing"));
        // the request's answer comes back through this broadcast
        PendingIntent request = PendingIntent.getBroadcast(context, 0, new Intent("usb").setPackage(context.getPackageName()), PendingIntent.FLAG_NO_CREATE);
        // FLAG_NO_CREATE only looks up an existing matching PendingIntent, so this finds the one
        // registered for the permission request instead of making one; its flags must include
        // FLAG_MUTABLE.
        assertEquals(PendingIntent.FLAG_MUTABLE, shadowOf(request).getFlags() & PendingIntent.FLAG_MUTABLE);
    }
}
