/*
 * Checks TactivoAPI against stub USB readers. With one connected reader it reads the device
 * information and the log. It then checks that getDeviceInformation is refused after disconnect
 * and that isDeviceConnected is refused after close. It also covers the three connection failures:
 * no device, no permission, and more than one device.
 */
package com.brametro.android.tactivo.sdk;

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

@RunWith(RobolectricTestRunner.class)
public class TactivoAPITest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ReaderDevice reader = new ReaderDevice("TA-0001");
    private TactivoAPI api;

    @Before
    public void createApi() throws TactivoException {
        api = new TactivoAPI(context);
        // The API keeps the context of its first use for the process; each test has an application of its own.
        LibUSB.init(context);
    }

    @Test
    public void readsTheIdentityOfTheConnectedDevice() throws TactivoException {
        // Attached with permission, so connectDevice can open it.
        reader.attach(context, true);
        api.connectDevice();
        assertTrue(api.isDeviceConnected());

        DeviceInformation info = api.getDeviceInformation();

        assertEquals("R1A0", info.getBootloaderRevision());
        assertEquals("KPF1901011", info.getFirmwareProduct());
        assertEquals("R2B3", info.getFirmwareRevision());
        // The same conversion that Firmware.convertFWVersionTo4Digit applies to "R2B3".
        assertEquals("2.1.3.0", info.getFirmwareRevisionAsNumbers());
        assertEquals(ReaderDevice.MODEL_NUMBER, info.getModelNumber());
        assertEquals("Smart card and fingerprint reader", info.getModelName());
        assertEquals(ReaderDevice.PCA_REVISION, info.getPcaRevision());
        assertEquals("TA-0001", info.getSerialNumber());
        // The whole log line must match exactly, not just a part of it.
        assertTrue(api.getLogs().contains("[I]: Reader 1FBA:0035 opened"));

        api.disconnectDevice();
        assertFalse(api.isDeviceConnected());
        // After disconnect the information is refused, but isDeviceConnected still answers until
        // close.
        assertThrows(TactivoException.InvalidStateError.class, api::getDeviceInformation);
        api.close();
        assertThrows(TactivoException.InvalidStateError.class, api::isDeviceConnected);
    }

    @Test
    public void refusesNoneSeveralOrAnUnusableDevice() {
        assertThrows(TactivoException.NoDeviceFoundException.class, api::connectDevice);

        reader.attach(context, false);
        // The device is present without permission, so connecting fails instead of finding no
        // device.
        assertThrows(TactivoException.ConnectDeviceException.class, api::connectDevice);

        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(
                ReaderDevice.usbDevice("/dev/bus/usb/001/009", ReaderDevice.VENDOR_ID, ReaderDevice.PRODUCT_ID, "TA-0002", true), true);
        // The first reader still lacks permission, yet two matching devices are reported as
        // multiple, so the device count is checked before permission.
        assertThrows(TactivoException.MultipleDevicesFound.class, api::connectDevice);
    }
}
