/*
 * Checks firmware upgrades through TactivoAPI, using files published into the local folder named
 * by the tactivo.firmware.url property for the stub reader's product and PCA revision. A newer
 * minor revision gets installed. The same revision, another product's magic and a newer major
 * revision are each refused with their own message. A shortened file is refused, and the reader's
 * revision stays unchanged. Each test connects to the device first.
 */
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
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stubs.FirmwareServer;
import stubs.ReaderDevice;

@RunWith(RobolectricTestRunner.class)
public class TactivoFirmwareTest {

    /**
     * The property must hold a file: URI, since File(URI) rejects any other scheme when the class
     * loads.
     */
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

    private static File publish(long magic, int fwRev) throws IOException {
        // Returns the written file so that a test can shorten it; the image is 3000 zero bytes,
        // and the target depends only on product and PCA, so each publish replaces the previous
        // one.
        return FirmwareServer.write(SERVER, ReaderDevice.FIRMWARE_PRODUCT, ReaderDevice.PCA_REVISION, magic, fwRev, new byte[3000]);
    }

    @Test
    public void upgradesToTheNewerFirmware() throws Exception {
        publish(ReaderDevice.FIRMWARE_MAGIC, 0x02010400);
        assertFalse(api.hasLatestFirmware());

        api.upgradeToLatestFirmware();

        assertTrue(api.hasLatestFirmware());
        // The revision is read back from the device after the upgrade.
        assertEquals("R2B4", api.getDeviceInformation().getFirmwareRevision());
    }

    @Test
    public void refusesTheSameAnotherProductsOrANewerMajorFirmware() throws Exception {
        // An equal revision is refused, so only a strictly newer one gets installed.
        publish(ReaderDevice.FIRMWARE_MAGIC, 0x02010300);
        assertEquals("Device already has latest Firmware",
                assertThrows(TactivoException.UpgradeError.class, api::upgradeToLatestFirmware).getMessage());

        // The magic of another product is refused even by hasLatestFirmware, so the magic is
        // checked before revisions are compared.
        publish(0x343004CAL, 0x02010400);
        assertEquals("Firmware is not suited for device",
                assertThrows(TactivoException.UpgradeError.class, api::hasLatestFirmware).getMessage());

        // A major revision of 3 against the device's 2 is refused as incompatible.
        publish(ReaderDevice.FIRMWARE_MAGIC, 0x03000000);
        assertEquals("SDK version is not compatible with latest Firmware version",
                assertThrows(TactivoException.UpgradeError.class, api::upgradeToLatestFirmware).getMessage());
        // None of the refused files reached the device.
        assertEquals("R2B3", reader.getFirmwareRevision());
    }

    /** Runs the call on a thread of its own, so that a hang fails the test instead of stopping the run. */
    private static Throwable failureWithin10s(Callable<?> call) throws Exception {
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            // After 10 s a TimeoutException propagates and fails the test, and shutdownNow then
            // interrupts the worker.
            thread.submit(call).get(10, TimeUnit.SECONDS);
            return null;
        } catch (ExecutionException e) {
            // Returns the exception the call threw, or null if it succeeded.
            return e.getCause();
        } finally {
            thread.shutdownNow();
        }
    }

    @Test
    public void refusesAFirmwareFileThatEndsEarly() throws Exception {
        Callable<Void> upgrade = () -> {
            api.upgradeToLatestFirmware();
            return null;
        };
        File bin = publish(ReaderDevice.FIRMWARE_MAGIC, 0x02010400);
        try (RandomAccessFile file = new RandomAccessFile(bin, "rw")) {
            // At 1000 bytes the file is shorter than the 3000-byte image it announces.
            file.setLength(1000);
            assertEquals("Error upgrading Firmware: Firmware file ends early", failureWithin10s(upgrade).getMessage());

            // At 300 bytes even the revision check fails, not only the upgrade.
            file.setLength(300);
            assertTrue(failureWithin10s(api::hasLatestFirmware) instanceof TactivoException.UpgradeError);
            assertTrue(failureWithin10s(upgrade) instanceof TactivoException.UpgradeError);
        }
        assertEquals("R2B3", reader.getFirmwareRevision());
    }
}
