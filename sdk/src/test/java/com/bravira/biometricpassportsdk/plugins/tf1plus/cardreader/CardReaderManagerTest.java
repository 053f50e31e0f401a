/*
 * Tests CardReaderManager, which picks supported readers out of the attached USB devices and opens
 * them as ICardReader objects, failures surfacing as CardReaderException with a numeric code. The
 * plug-in is initialised before each test with the same context the manager was built with. The
 * tests cover filtering by device ids, a missing permission and no attached reader (both -105),
 * and a card session from insertion through removal (-204) to disposal.
 */
package com.bravira.biometricpassportsdk.plugins.tf1plus.cardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.bravira.biometricpassportsdk.plugins.tf1plus.Plugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.ReaderDevice;
import stubs.SampleCards;

@RunWith(RobolectricTestRunner.class)
public class CardReaderManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ReaderDevice reader = new ReaderDevice("CR-0001");
    private final CardReaderManager manager = new CardReaderManager(context);

    @Before
    public void initializePlugin() {
        new Plugin().initialize(context);
    }

    @Test
    public void listsOnlyTheSupportedReader() {
        // Vendor 0x1234 with the reader's own product id 0x0035 and a CCID interface: a matching
        // product id alone must not make a device supported.
        UsbDevice other = ReaderDevice.usbDevice("/dev/bus/usb/001/005", 0x1234, 0x0035, "OTHER", true);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(other, true);
        reader.attach(context, true);

        List<UsbDevice> readers = manager.getSupportedReader();

        assertEquals(List.of(reader.getUsbDevice()), readers);
        assertFalse(CardReaderManager.isDeviceSupported(other));
    }

    @Test
    public void refusesAReaderWithoutPermission() {
        reader.attach(context, false);

        // A missing permission gives -105, the same code as when no reader is attached at all.
        CardReaderException e = assertThrows(CardReaderException.class, () -> manager.openDevice(reader.getUsbDevice()));
        assertEquals(-105, e.getErrorCode());
    }

    @Test
    public void exchangesWithTheCardUntilItIsRemoved() throws CardReaderException {
        reader.attach(context, true);
        reader.insert(SampleCards.germanHealthCard());
        ICardReader cardReader = manager.openDevice(manager.getSupportedReader().get(0));

        // getATR must return the sample card's ATR, which the stub only sends in reply to a power
        // on, so the card gets powered without the test asking.
        assertTrue(cardReader.isCardPresent());
        assertArrayEquals(SampleCards.germanHealthCard().getAtr(), cardReader.getATR());
        assertEquals(ICardReader.PROTOCOL_T1, cardReader.getProtocol());
        // SELECT of file 3F01 with P2 0x0C, asking no response data; the sample card has no such
        // file and answers 6A 82, which transceive returns as data rather than throwing.
        byte[] select = {0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, 0x3F, 0x01};
        assertArrayEquals(new byte[]{0x6A, (byte) 0x82}, cardReader.transceive(select));

        reader.remove();
        assertFalse(cardReader.isCardPresent());
        CardReaderException e = assertThrows(CardReaderException.class, () -> cardReader.transceive(select));
        // Once the card is gone, isCardPresent turns false and transceive throws with -204.
        assertEquals(-204, e.getErrorCode());
        // dispose may be called twice; after disposal any further use, such as isCardPresent,
        // throws.
        cardReader.dispose();
        cardReader.dispose();
        assertThrows(CardReaderException.class, cardReader::isCardPresent);
    }

    @Test
    public void failsToOpenWhenNoReaderIsAttached() {
        // The no-argument openDevice finds no supported reader when none is attached and throws
        // -105.
        CardReaderException e = assertThrows(CardReaderException.class, manager::openDevice);
        assertEquals(-105, e.getErrorCode());
    }
}
