// Stand-in for the USB reader itself (VID 0x1FBA, PID 0x0035): one CCID interface with bulk IN,
// bulk OUT and interrupt IN endpoints, one card slot, answering the CCID messages that it is sent;
// through Escape messages its identity, its fingerprint sensor and its firmware.
// Attached by its caller; the shadows route the USB host API's calls to the one attached reader.
package stubs;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

public class ReaderDevice {

    public static final int VENDOR_ID = 0x1FBA;
    public static final int PRODUCT_ID = 0x0035;
    public static final String FIRMWARE_PRODUCT = "KPF1901011";
    /** The magic that this product's firmware files carry in their header. */
    public static final long FIRMWARE_MAGIC = 0x353005CAL;
    public static final String MODEL_NUMBER = FIRMWARE_PRODUCT + "/1";
    public static final int PCA_REVISION = 2;
    public static final int IMAGE_WIDTH = 256;
    public static final int IMAGE_HEIGHT = 360;

    static final byte PC_TO_RDR_ICC_POWER_ON = 0x62;
    static final byte PC_TO_RDR_ICC_POWER_OFF = 0x63;
    static final byte PC_TO_RDR_GET_SLOT_STATUS = 0x65;
    static final byte PC_TO_RDR_ESCAPE = 0x6B;
    static final byte PC_TO_RDR_XFR_BLOCK = 0x6F;
    static final byte RDR_TO_PC_DATA_BLOCK = (byte) 0x80;
    static final byte RDR_TO_PC_SLOT_STATUS = (byte) 0x81;
    static final byte RDR_TO_PC_ESCAPE = (byte) 0x83;

    static final byte ESCAPE_IDENTITY = 0x01;
    static final byte ESCAPE_SENSOR_ON = 0x02;
    static final byte ESCAPE_SENSOR_OFF = 0x03;
    static final byte ESCAPE_IMAGE = 0x04;
    static final byte ESCAPE_WRITE_FIRMWARE = 0x05;

    static final int COMMAND_FAILED = 0x40;
    static final byte ERROR_CMD_ABORTED = (byte) 0xFF;
    static final byte ERROR_CMD_NOT_SUPPORTED = 0x00;
    static final byte ERROR_ICC_MUTE = (byte) 0xFE;

    /** dwFeatures: short and extended APDU level exchange, automatic parameters, voltage and clock. */
    private static final int FEATURES = 0x00040000 | 0xBE;
    /** bPINSupport: PIN verification only. */
    private static final int PIN_SUPPORT = 0x01;

    private static volatile ReaderDevice attached;

    private final UsbDevice device;
    private final String serial;
    private final Deque<byte[]> replies = new ArrayDeque<>();
    private SmartCard card;
    private boolean powered;

    private String firmwareRevision = "R2B3";
    private boolean sensorOn;
    private boolean fingerPlaced;

    public ReaderDevice(String serial) {
        this.serial = serial;
        this.device = usbDevice("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, serial, true);
    }

    /**
     * A USB device of the given ids: with one CCID interface (class 11) holding bulk IN, bulk OUT and
     * interrupt IN endpoints, or with one vendor specific interface and no endpoints.
     */
    public static UsbDevice usbDevice(String name, int vendorId, int productId, final String serial, boolean ccid) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "CCID", ccid ? 11 : 0xFF, 0, 0);
        usbInterface.setEndpoints(ccid ? new UsbEndpoint[]{
                new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0), new UsbEndpoint(0x83, 3, 8, 16)}
                : new UsbEndpoint[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Maker", "Reader", "1.0",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    public UsbDevice getUsbDevice() {
        return device;
    }

    public String getSerial() {
        return serial;
    }

    /** Plugs the reader in, with or without the user's permission; from now on it answers. */
    public void attach(Context context, boolean permission) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        attached = this;
    }

    public void detach(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        attached = null;
    }

    /** The attached reader if it is this device, else null. */
    static ReaderDevice answering(UsbDevice usbDevice) {
        ReaderDevice reader = attached;
        return reader != null && reader.device.getDeviceName().equals(usbDevice.getDeviceName()) ? reader : null;
    }

    /**
     * Inserting or removing a card queues no NotifySlotChange on the interrupt IN endpoint, which
     * a CCID reader with that endpoint sends; the change shows only in later slot status.
     */
    public synchronized void insert(SmartCard smartCard) {
        card = smartCard;
        powered = false;
    }

    public synchronized void remove() {
        card = null;
        powered = false;
    }

    public synchronized void placeFinger() {
        fingerPlaced = true;
    }

    public synchronized void liftFinger() {
        fingerPlaced = false;
    }

    public synchronized String getFirmwareRevision() {
        return firmwareRevision;
    }

    /** Takes one message from the bulk OUT endpoint; its answer waits for the bulk IN endpoint. */
    synchronized void send(byte[] message) {
        replies.add(answer(message));
    }

    /** The next answer, or null when none waits. */
    synchronized byte[] receive() {
        return replies.poll();
    }

    /** Answers GET_DESCRIPTOR of the configuration; anything else fails. */
    int controlTransfer(int requestType, int request, int value, byte[] buffer, int length) {
        // Only GET_DESCRIPTOR of a configuration is answered, with index and language ignored; a
        // real USB device also answers device and string descriptor requests, which fail with -1
        // here.
        if (requestType != 0x80 || request != 0x06 || (value >> 8) != 0x02) {
            return -1;
        }
        byte[] descriptor = configurationDescriptor();
        int count = Math.min(length, descriptor.length);
        System.arraycopy(descriptor, 0, buffer, 0, count);
        return count;
    }

    private static byte[] configurationDescriptor() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{9, 2, 93, 0, 1, 1, 0, (byte) 0x80, 50});
        out.writeBytes(new byte[]{9, 4, 0, 0, 3, 11, 0, 0, 0});
        byte[] ccid = new byte[54];
        ccid[0] = 54;
        ccid[1] = 0x21;
        ccid[2] = 0x10;
        ccid[3] = 0x01;                                 // bcdCCID 1.10
        ccid[5] = 0x07;                                 // 5 V, 3 V, 1.8 V
        ccid[6] = 0x03;                                 // T=0 and T=1
        putInt(ccid, 40, FEATURES);
        putInt(ccid, 44, 0x10000 + 10);                 // dwMaxCCIDMessageLength
        ccid[52] = PIN_SUPPORT;
        ccid[53] = 1;
        out.writeBytes(ccid);
        out.writeBytes(new byte[]{7, 5, 0x02, 2, 64, 0, 0});
        out.writeBytes(new byte[]{7, 5, (byte) 0x81, 2, 64, 0, 0});
        out.writeBytes(new byte[]{7, 5, (byte) 0x83, 3, 8, 0, 16});
        return out.toByteArray();
    }

    private static void putInt(byte[] bytes, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[offset + i] = (byte) (value >> (8 * i));
        }
    }

    /** bmICCStatus: 0 active, 1 inactive, 2 absent. */
    private int iccStatus() {
        return card == null ? 2 : powered ? 0 : 1;
    }

    private byte[] answer(byte[] message) {
        if (message.length < 10) {
            return reply(RDR_TO_PC_SLOT_STATUS, message, COMMAND_FAILED, ERROR_CMD_NOT_SUPPORTED, new byte[0]);
        }
        int length = (message[1] & 0xff) | (message[2] & 0xff) << 8 | (message[3] & 0xff) << 16 | (message[4] & 0xff) << 24;
        byte[] data = Arrays.copyOfRange(message, 10, 10 + length);
        // bSlot is never checked: every slot number gets the one slot's answer, where a CCID
        // reader fails an absent slot with error 5.
        switch (message[0]) {
            case PC_TO_RDR_ICC_POWER_ON:
                if (card == null) {
                    return reply(RDR_TO_PC_DATA_BLOCK, message, COMMAND_FAILED, ERROR_ICC_MUTE, new byte[0]);
                }
                powered = true;
                return reply(RDR_TO_PC_DATA_BLOCK, message, 0, (byte) 0, card.getAtr());
            case PC_TO_RDR_ICC_POWER_OFF:
                powered = false;
                return reply(RDR_TO_PC_SLOT_STATUS, message, 0, (byte) 0, new byte[0]);
            case PC_TO_RDR_GET_SLOT_STATUS:
                return reply(RDR_TO_PC_SLOT_STATUS, message, 0, (byte) 0, new byte[0]);
            case PC_TO_RDR_XFR_BLOCK:
                if (!powered) {
                    return reply(RDR_TO_PC_DATA_BLOCK, message, COMMAND_FAILED, ERROR_ICC_MUTE, new byte[0]);
                }
                return reply(RDR_TO_PC_DATA_BLOCK, message, 0, (byte) 0, card.process(data));
            case PC_TO_RDR_ESCAPE:
                byte[] answer = data.length > 0 ? escape(data) : null;
                return answer == null ? reply(RDR_TO_PC_ESCAPE, message, COMMAND_FAILED, ERROR_CMD_ABORTED, new byte[0])
                        : reply(RDR_TO_PC_ESCAPE, message, 0, (byte) 0, answer);
            default:
                // Other CCID commands, such as GetParameters and SetParameters, which readers
                // accept, fail here as not supported.
                return reply(RDR_TO_PC_SLOT_STATUS, message, COMMAND_FAILED, ERROR_CMD_NOT_SUPPORTED, new byte[0]);
        }
    }

    /** The answer to an Escape command (abData[0]), null when it fails. */
    private byte[] escape(byte[] data) {
        switch (data[0]) {
            case ESCAPE_IDENTITY:
                return String.join("\n", "Reader", "R1A0", FIRMWARE_PRODUCT + " " + firmwareRevision, MODEL_NUMBER,
                        "Smart card and fingerprint reader", String.valueOf(PCA_REVISION)).getBytes();
            case ESCAPE_SENSOR_ON:
            case ESCAPE_SENSOR_OFF:
                sensorOn = data[0] == ESCAPE_SENSOR_ON;
                return new byte[0];
            case ESCAPE_IMAGE:
                return sensorOn ? image() : null;
            case ESCAPE_WRITE_FIRMWARE:
                return writeFirmware(Arrays.copyOfRange(data, 1, data.length)) ? new byte[0] : null;
            default:
                return null;
        }
    }

    /** Finger 0/1, width and height (LE16), then the pixels of a ridge pattern while a finger is placed. */
    private byte[] image() {
        if (!fingerPlaced) {
            return new byte[5];
        }
        ByteBuffer image = ByteBuffer.allocate(5 + IMAGE_WIDTH * IMAGE_HEIGHT).order(ByteOrder.LITTLE_ENDIAN);
        image.put((byte) 1).putShort((short) IMAGE_WIDTH).putShort((short) IMAGE_HEIGHT);
        for (int y = 0; y < IMAGE_HEIGHT; y++) {
            for (int x = 0; x < IMAGE_WIDTH; x++) {
                double r = Math.hypot(x - IMAGE_WIDTH / 2.0, (y - IMAGE_HEIGHT / 2.0) * 0.8);
                image.put((byte) (128 + 100 * Math.sin(r / 3.0)));
            }
        }
        return image.array();
    }

    /**
     * Takes a firmware file: its header's magic must be this product's and its image length the bytes that
     * follow; then the header's fwRev becomes the revision, as R&lt;major&gt;&lt;minor as letters&gt;&lt;rc&gt;[/&lt;patch&gt;].
     */
    private boolean writeFirmware(byte[] file) {
        if (file.length < 512) {
            return false;
        }
        ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        long magic = header.getInt(0) & 0xFFFFFFFFL;
        long imageLength = header.getInt(4 * 3 + 280 + 4 * 3) & 0xFFFFFFFFL;
        int fwRev = header.getInt(4 * 3 + 280 + 4 * 4);
        if (magic != FIRMWARE_MAGIC || imageLength != file.length - 512) {
            return false;
        }
        int minor = (fwRev >> 16) & 0xFF;
        StringBuilder letters = new StringBuilder().append((char) ('A' + minor % 26));
        for (int n = minor / 26; n > 0; n /= 26) {
            n--;
            letters.insert(0, (char) ('A' + n % 26));
        }
        int patch = fwRev & 0xFF;
        firmwareRevision = "R" + ((fwRev >> 24) & 0xFF) + letters + ((fwRev >> 8) & 0xFF) + (patch != 0 ? "/" + patch : "");
        return true;
    }

    /** A reader to PC message answering the given one: same slot and sequence number, the slot's status. */
    byte[] reply(byte type, byte[] message, int commandStatus, byte error, byte[] data) {
        byte[] reply = new byte[10 + data.length];
        reply[0] = type;
        putInt(reply, 1, data.length);
        reply[5] = message.length > 5 ? message[5] : 0;
        reply[6] = message.length > 6 ? message[6] : 0;
        reply[7] = (byte) (commandStatus | iccStatus());
        reply[8] = error;
        System.arraycopy(data, 0, reply, 10, data.length);
        return reply;
    }
}
