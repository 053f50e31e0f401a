package com.brametro.android.tactivo.sdk;

import android.content.Context;

import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * The TactivoAPI class implements all the functions to access an TactivoDevice through
 * the USB interface. All calls block until the underlying driver operation has finished.
 */
public class TactivoAPI extends TactivoBaseAPI {

    /**
     * Creates the API and initialises the driver
     *
     * @throws TactivoException If an error occurs beyond this sdk
     */
    public TactivoAPI(Context context) throws TactivoException {
        // Driver setup, including closing any driver a previous instance created, happens in the
        // base constructor.
        super(context);
    }

    /**
     * GetDeviceInformation
     *
     * @return Containing device information
     * @throws TactivoException If an error occurs beyond this sdk
     */
    public final DeviceInformation getDeviceInformation() throws TactivoException {
        // Both checks run on the caller thread before the task is submitted.
        throwExceptionIfStateIsInvalid();
        throwExceptionIfDeviceIsNotOpen();

        Future<DeviceInformation> future = executorService.submit(new Callable<DeviceInformation>() {
            @Override
            public DeviceInformation call() throws Exception {
                // The identity must hold exactly 6 entries, and entry 0 is not used. Entry 2 must
                // contain a space, and entry 5 must parse as an int. If not, the resulting runtime
                // exception surfaces as DeviceInformationError.
                String[] identity = tactivoDriver.getIdentity();

                if (identity != null && identity.length == 6) {
                    DeviceInformation deviceInformation = new DeviceInformation();
                    deviceInformation.setBootloaderRevision(identity[1]);
                    // For example, "PROD 1.2.3" gives product "PROD" and revision "1.2.3".
                    String[] firmwareComponents = identity[2].split(" ");
                    deviceInformation.setFirmwareProduct(firmwareComponents[0]);
                    deviceInformation.setFirmwareRevision(firmwareComponents[1]);
                    deviceInformation.setModelNumber(identity[3]);
                    deviceInformation.setModelName(identity[4]);
                    deviceInformation.setPcaRevision(Integer.parseInt(identity[5]));
                    deviceInformation.setSerialNumber(tactivoDriver.getSerialNumber());
                    return deviceInformation;

                } else {
                    throw new TactivoException.DeviceInformationError("Error getting device identity, Expected 6 resources, got " + (identity == null ? 0 : identity.length));
                }
            }
        });
        try {
            return future.get();
        } catch (ExecutionException | InterruptedException e) {
            throw new TactivoException.DeviceInformationError(e.getMessage());
        }
    }

    /**
     * Checks if device has latest firmware and returns true if so
     *
     * @return Boolean indicating if firmware is latest version or not
     * @throws TactivoException If an error occurs beyond this sdk
     */
    public boolean hasLatestFirmware() throws TactivoException {
        // Only the header is downloaded, not the image. This call needs network access.
        DeviceInformation deviceInformation = getDeviceInformation();

        String url = Firmware.getFirmwareURL(deviceInformation.getModelNumber(), deviceInformation.getPcaRevision());
        try (ReadableByteChannel rbc = Channels.newChannel(new URL(url).openStream())) {
            ByteBuffer buf = ByteBuffer.allocate(FirmwareHeader.HEADER_LENGTH);
            buf.order(ByteOrder.LITTLE_ENDIAN);

            int readBytes = 0;
            // A channel read may return fewer bytes than requested. The buffer's capacity stops
            // reads at exactly the header length, and the end of the stream throws EOFException.
            while (readBytes < FirmwareHeader.HEADER_LENGTH) {
                readBytes += read(rbc, buf);
            }

            // flip sets the limit to the bytes read and the position to 0, so the header is parsed
            // from its start.
            buf.flip();
            FirmwareHeader firmwareHeader = new FirmwareHeader(buf);

            throwExceptionIfMagicNumberDoesNotMatch(firmwareHeader, deviceInformation);

            // This is an equality check only, so a device revision that is newer or older than the
            // published one both give false.
            return deviceInformation.getFirmwareRevisionAsNumbers().equals(firmwareHeader.fwRevName);

        } catch (IOException e) {
            throw new TactivoException.UpgradeError("Error getting latest Firmware Information: " + e.getMessage());
        }
    }

    /**
     * Downloads and upgrades the firmware of the connected device to the latest Version
     *
     * @throws TactivoException If an error occurs beyond this sdk
     */
    public void upgradeToLatestFirmware() throws TactivoException {
        // The header is fetched and validated before the whole image is buffered in memory.
        DeviceInformation deviceInformation = getDeviceInformation();

        String url = Firmware.getFirmwareURL(deviceInformation.getModelNumber(), deviceInformation.getPcaRevision());
        final int READ_CHUNK_SIZE = 512;

        try (ReadableByteChannel rbc = Channels.newChannel(new URL(url).openStream())) {
            ByteBuffer head = ByteBuffer.allocate(FirmwareHeader.HEADER_LENGTH);
            head.order(ByteOrder.LITTLE_ENDIAN);

            int readBytes = 0;
            while (readBytes < FirmwareHeader.HEADER_LENGTH) {
                readBytes += read(rbc, head);
            }

            head.flip();
            FirmwareHeader firmwareHeader = new FirmwareHeader(head);

            throwExceptionIfMagicNumberDoesNotMatch(firmwareHeader, deviceInformation);

            if (deviceInformation.getFirmwareRevisionAsNumbers().equals(firmwareHeader.fwRevName)) {
                throw new TactivoException.UpgradeError("Device already has latest Firmware");
            }

            // The firmware's major revision may not exceed 2, the major of "2.1.0-custom". For
            // example, "3.0.1" is rejected and "2.9.0" is accepted.
            if (getMajorFromVersionString(firmwareHeader.fwRevName) > getMajorFromVersionString("2.1.0-custom")) {
                throw new TactivoException.UpgradeError("SDK version is not compatible with latest Firmware version");
            }

            // After the loop, readBytes equals HEADER_LENGTH, so the buffer holds the header
            // followed by imageLength image bytes.
            final ByteBuffer buf = ByteBuffer.allocate(readBytes + (int) firmwareHeader.imageLength);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            // rewind resets the position to 0 whatever the header parse consumed, so put copies
            // the full header into the buffer.
            head.rewind();
            buf.put(head);

            // Read the image in chunks after the header
            int readCnt = 0;
            // readCnt counts image bytes only. Any bytes the stream holds past imageLength are
            // never read.
            while (readCnt < firmwareHeader.imageLength) {
                // The buffer's position is HEADER_LENGTH + readCnt, so each pass admits at most
                // 512 bytes, capped at capacity. For example, with 1024 image bytes read, the
                // limit becomes HEADER_LENGTH + 1536.
                buf.limit(Math.min(readCnt + READ_CHUNK_SIZE + FirmwareHeader.HEADER_LENGTH, buf.capacity()));
                readCnt += read(rbc, buf);
            }

            // The stream is closed before flashing so the connection is not held during the write.
            // The second close by try-with-resources has no effect on a closed channel.
            rbc.close();
            Future<Boolean> future = executorService.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // The whole buffer, header included, is passed to the driver.
                    return tactivoDriver.writeFirmware(buf.array());
                }
            });
            if (!future.get()) {
                throw new TactivoException.UpgradeError("Error writing firmware");
            }
        } catch (IOException | InterruptedException | ExecutionException e) {
            throw new TactivoException.UpgradeError("Error upgrading Firmware: " + e.getMessage());
        }
    }

    /**
     * Reads from the firmware stream into the buffer
     *
     * @return Number of bytes read
     * @throws EOFException If the stream ends first
     */
    private static int read(ReadableByteChannel rbc, ByteBuffer buf) throws IOException {
        // A negative count marks the end of the stream and becomes EOFException. This stops the
        // header and image loops from looping on a finished stream.
        int readBytes = rbc.read(buf);
        if (readBytes < 0) {
            throw new EOFException("Firmware file ends early");
        }
        return readBytes;
    }

    /**
     * Checks if the firmware's magic number matches the device's firmware product
     *
     * @throws TactivoException if firmware is not suited for device
     */
    private void throwExceptionIfMagicNumberDoesNotMatch(FirmwareHeader header, DeviceInformation deviceInformation) throws TactivoException {
        // The magic number is checked before any revision comparison.
        long expectedMagic = Firmware.getMagicForFirmwareProduct(deviceInformation.getFirmwareProduct());
        if (expectedMagic != header.magic) {
            throw new TactivoException.UpgradeError("Firmware is not suited for device");
        }
    }

    /**
     * Gets major revision from versionstring
     *
     * @param version Dot separated version string
     * @return Major revision
     * @throws TactivoException If the major revision is not a number
     */
    private int getMajorFromVersionString(String version) throws TactivoException {
        // The limit of 2 means only the text before the first dot counts. "2.1.0-custom" gives
        // "2", and a string with no dot is parsed whole.
        String majorStr = version.split("\\.", 2)[0];
        try {
            return Integer.parseInt(majorStr);
        } catch (NumberFormatException e) {
            throw new TactivoException.UpgradeError("Unable to parse version string");
        }
    }
}
