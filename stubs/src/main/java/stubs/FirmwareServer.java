// Stand-in for the firmware server: writes a folder laid out as the server,
// <product>/pca_<n>.0.0/upgr_firmware.bin, a 512-byte little-endian header in FirmwareHeader's field
// order followed by the image. The property tactivo.firmware.url points the SDK at the folder's file: URL.
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.CRC32;

public final class FirmwareServer {

    private FirmwareServer() {
    }

    /** Writes the firmware file of a product and PCA revision; fwRev holds major, minor, rc and patch bytes. */
    public static File write(File folder, String product, int pca, long magic, int fwRev, byte[] image) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(image);
        ByteBuffer file = ByteBuffer.allocate(512 + image.length).order(ByteOrder.LITTLE_ENDIAN);
        file.putInt((int) magic).putInt(0).putInt((int) crc.getValue());
        file.put(new byte[280]);
        file.putInt(512).putInt(pca).putInt(pca).putInt(image.length).putInt(fwRev);
        file.put(product.getBytes());
        file.position(512);
        file.put(image);

        File bin = new File(folder, product + "/pca_" + pca + ".0.0/upgr_firmware.bin");
        bin.getParentFile().mkdirs();
        Files.write(bin.toPath(), file.array());
        return bin;
    }
}
