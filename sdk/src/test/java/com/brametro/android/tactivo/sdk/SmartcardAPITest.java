/*
 * Exercises SmartcardAPI against stub USB readers. Connecting fails in three ways: with no reader,
 * with a reader lacking permission, and with two readers. With one connected reader the test
 * covers the serial number, waiting for a card inserted from another thread, protocol, ATR, one
 * APDU exchange and the log. It then checks the exceptions raised after disconnect and after
 * close.
 */
package com.brametro.android.tactivo.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.brametro.pcsc.LibUSB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ReaderDevice;
import stubs.SampleCards;

@RunWith(RobolectricTestRunner.class)
public class SmartcardAPITest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ReaderDevice reader = new ReaderDevice("SC-0001");
    private SmartcardAPI api;

    @Before
    public void createApi() throws SmartcardException {
        api = new SmartcardAPI(context);
        // The API keeps the context of its first use for the process; each test has an application of its own.
        LibUSB.init(context);
    }

    @Test
    public void refusesNoReaderAnUnusableOneAndSeveralReaders() {
        // No reader has been attached yet.
        assertThrows(SmartcardException.NoReaderFound.class, api::connectReader);

        // The reader is present but has no permission, which gives a connection error rather than
        // a missing-reader error.
        reader.attach(context, false);
        assertThrows(SmartcardException.ConnectReaderError.class, api::connectReader);

        reader.attach(context, true);
        // A second device with the same ids, another path and serial, and permission granted by
        // the second argument.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(
                ReaderDevice.usbDevice("/dev/bus/usb/001/009", ReaderDevice.VENDOR_ID, ReaderDevice.PRODUCT_ID, "SC-0002", true), true);
        assertThrows(SmartcardException.MultipleReadersFound.class, api::connectReader);
    }

    @Test
    public void talksToTheCardOfTheConnectedReader() throws Exception {
        reader.attach(context, true);
        api.connectReader();
        assertTrue(api.isReaderConnected());
        assertEquals("SC-0001", api.getSerialNumber());
        // No card has been inserted yet.
        assertFalse(api.checkForCard());

        // Inserting after 100 ms from another thread makes waitForCardStateChange actually wait
        // for the change instead of finding it already done.
        new Thread(() -> {
            sleep(100);
            reader.insert(SampleCards.germanHealthCard());
        }).start();
        // true waits for a card to appear, bounded by 3000 ms.
        assertTrue(api.waitForCardStateChange(true, 3000));
        assertTrue(api.checkForCard());
        // The card stays in, so waiting for removal runs out after 100 ms and returns false.
        assertFalse(api.waitForCardStateChange(false, 100));

        assertEquals(SmartcardAPI.PROTOCOL_T1, api.getProtocol());
        assertArrayEquals(SampleCards.germanHealthCard().getAtr(), api.getATR());
        // A SELECT by AID command (CLA 00, INS A4, P1 04, P2 0C, Lc 6, then six AID bytes),
        // answered by the success status 90 00.
        byte[] reply = api.transmit(new byte[]{0x00, (byte) 0xA4, 0x04, 0x0C, 0x06, (byte) 0xD2, 0x76, 0x00, 0x00, 0x01, 0x02});
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, reply);
        assertTrue(api.getLogEntries().stream().anyMatch(line -> line.startsWith("[I]: Card powered on")));

        api.disconnectReader();
        assertFalse(api.isReaderConnected());
        // After disconnect, calls to the card throw, and a second disconnect throws too.
        assertThrows(SmartcardException.GetAtrError.class, api::getATR);
        assertThrows(SmartcardException.DisconnectError.class, api::disconnectReader);
        api.close();
        // After close, every call is refused with IllegalStateError.
        assertThrows(SmartcardException.IllegalStateError.class, api::checkForCard);
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so an interruption during the sleep is not lost.
            Thread.currentThread().interrupt();
        }
    }
}
