package com.brametro.android.tactivo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brametro.pcsc.LibUSB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import stubs.FirmwareServer;
import stubs.ReaderDevice;

@RunWith(RobolectricTestRunner.class)
public class TactivoFirmwareTest {

    private static final File SERVER = new File(URI.create(System.getProperty("tactivo.firmware.url")));

    private final Context context = RuntimeEnvironment.getApplication();
    private final ReaderDevice reader = new ReaderDevice("FW-0001");
    private TactivoAPI api;

    @Before
    public void connect() throws TactivoException {
        api = new TactivoAPI(context);
        LibUSB.init(context);
        reader.attach(context, true);
        api.connectDevice();
    }

    private static void publish(long magic, int fwRev) throws IOException {
        FirmwareServer.write(SERVER, ReaderDevice.FIRMWARE_PRODUCT, ReaderDevice.PCA_REVISION, magic, fwRev, new byte[3000]);
    }

    @Test
    public void upgradesToTheNewerFirmware() throws Exception {
        publish(ReaderDevice.FIRMWARE_MAGIC, 0x02010400);
        assertFalse(api.hasLatestFirmware());

        api.upgradeToLatestFirmware();

        assertTrue(api.hasLatestFirmware());
        assertEquals("R2B4", api.getDeviceInformation().getFirmwareRevision());
    }

    @Test
    public void refusesTheSameAnotherProductsOrANewerMajorFirmware() throws Exception {
        publish(ReaderDevice.FIRMWARE_MAGIC, 0x02010300);
        assertEquals("Device already has latest Firmware",
                assertThrows(TactivoException.UpgradeError.class, api::upgradeToLatestFirmware).getMessage());

        publish(0x343004CAL, 0x02010400);
        assertEquals("Firmware is not suited for device",
                assertThrows(TactivoException.UpgradeError.class, api::hasLatestFirmware).getMessage());

        publish(ReaderDevice.FIRMWARE_MAGIC, 0x03000000);
        assertEquals("SDK version is not compatible with latest Firmware version",
                assertThrows(TactivoException.UpgradeError.class, api::upgradeToLatestFirmware).getMessage());
        assertEquals("R2B3", reader.getFirmwareRevision());
    }
}
