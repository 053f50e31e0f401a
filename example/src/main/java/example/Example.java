/*
 * Drives ReaderDevice through three stages in a fixed order: the plug-in's reader, then the card
 * library's helpers, then BiometryAPI. The German health card is in place before any reader opens.
 * The Belgian card replaces it only after the German card has been read. The plug-in's reader is
 * disposed before the card library opens its own CcidReader.
 */
package example;

import android.content.Context;

import com.brametro.android.id100.library.card.CardHelper;
import com.brametro.android.id100.library.card.CardInfo;
import com.brametro.android.id100.library.card.belgiumeid.BelgianCard;
import com.brametro.android.id100.library.card.belgiumeid.BelgianCardHelper;
import com.brametro.android.id100.library.card.germanhealth.GermanHealthCard;
import com.brametro.android.id100.library.ccid.CcidReader;
import com.brametro.android.tactivo.sdk.BiometryAPI;
import com.brametro.android.tactivo.sdk.DeviceInformation;
import com.brametro.android.tactivo.sdk.FingerprintImage;
import com.brametro.android.tactivo.sdk.TactivoUtils;
import com.bravira.biometricpassportsdk.plugin.IPluginLoader;
import com.bravira.biometricpassportsdk.plugin.SupportedUsbDevice;
import com.bravira.biometricpassportsdk.plugins.tf1plus.Plugin;
import com.bravira.biometricpassportsdk.plugins.tf1plus.cardreader.CardReaderManager;
import com.bravira.biometricpassportsdk.plugins.tf1plus.cardreader.ICardReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;

import stubs.FirmwareServer;
import stubs.ReaderDevice;
import stubs.SampleCards;

/**
 * Does the host's part for the plug-in and shows both libraries at work, on the reader stand-in under
 * Robolectric, printing what each step returned.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * String concatenation turns a null result into the text null, so a step that returns nothing
     * still prints a line.
     */
    private static void print(String step, Object result) {
        System.out.println(step + ": " + result);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ReaderDevice reader = new ReaderDevice("EX-0001");
        // The card must be inserted after attaching and before the plug-in or the card library
        // queries the reader, since both read whatever card ReaderDevice holds.
        reader.attach(context, true);
        reader.insert(SampleCards.germanHealthCard());

        // the host's part: load the plug-in, then open its reader
        IPluginLoader plugin = new Plugin();
        plugin.initialize(context);
        for (SupportedUsbDevice device : plugin.getSupportedUsbDevices()) {
            print("plug-in supports", device.getDeviceId());
        }
        CardReaderManager manager = new CardReaderManager(context);
        // Opens the first supported reader; get(0) throws when the list is empty.
        ICardReader cardReader = manager.openDevice(manager.getSupportedReader().get(0));
        print("card present", cardReader.isCardPresent());
        print("ATR", TactivoUtils.byteArrayToHexString(cardReader.getATR()));
        print("protocol", cardReader.getProtocol());
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x0C, 0x06, (byte) 0xD2, 0x76, 0x00, 0x00, 0x01, 0x02};
        print("SELECT reply", TactivoUtils.byteArrayToHexString(cardReader.transceive(select)));
        cardReader.dispose();

        // the card library
        CardHelper cardHelper = new CardHelper(context, new CcidReader());
        // readCardInfo returns null and records an error code when it fails, as CardHelperTest
        // shows, so the next line depends on the inserted card being readable.
        CardInfo cardInfo = cardHelper.readCardInfo();
        print("card type", cardInfo.cardType);
        // createCardHelper picks the helper for the detected type and reuses the CcidReader the
        // first helper already opened; readCard returns the base Card, hence the cast.
        GermanHealthCard german = (GermanHealthCard) CardHelper.createCardHelper(context, cardHelper.getCcidReader(), cardInfo).readCard();
        print("insurant", german.getPersonalData().getFirstName() + " " + german.getPersonalData().getLastName());
        print("insurer", german.getInsuranceData().getProvider().name);
        // Replaces the German card, so the next helper reads the Belgian card through a new
        // CcidReader.
        reader.insert(SampleCards.belgianEidCard());
        BelgianCard belgian = (BelgianCard) new BelgianCardHelper(context, new CcidReader()).readCard();
        print("holder", belgian.getPersonalData().getFirstTwoNames() + " " + belgian.getPersonalData().getName());
        print("address", belgian.getAddress().getStreetAndNumber() + ", " + belgian.getAddress().getPostcode()
                + " " + belgian.getAddress().getTown());

        // the reader SDK
        BiometryAPI biometry = new BiometryAPI(context);
        biometry.connectDevice();
        // The finger is placed before capture starts, so the capture with argument 2000 finds a
        // finger already placed.
        reader.placeFinger();
        FingerprintImage image = biometry.capture(2000);
        print("fingerprint image", image.getWidth() + " x " + image.getHeight());
        DeviceInformation info = biometry.getDeviceInformation();
        print("device", info.getModelName() + ", firmware " + info.getFirmwareInformation() + ", serial " + info.getSerialNumber());
        // The firmware URL system property must hold an absolute file: URI; URI.create throws on
        // null and new File(URI) rejects other schemes.
        File server = new File(URI.create(System.getProperty("tactivo.firmware.url")));
        // Writes a firmware file built from ReaderDevice's product, PCA revision and magic
        // constants, the number 0x02010400 and 1024 zero bytes, before hasLatestFirmware is asked.
        FirmwareServer.write(server, ReaderDevice.FIRMWARE_PRODUCT, ReaderDevice.PCA_REVISION, ReaderDevice.FIRMWARE_MAGIC,
                0x02010400, new byte[1024]);
        print("has latest firmware", biometry.hasLatestFirmware());
        biometry.close();
    }
}
