// Stand-in for the USB reader itself (VID 0x1FBA, PID 0x0035): one CCID interface with bulk IN,
// bulk OUT and interrupt IN endpoints, one card slot, answering the CCID messages that it is sent.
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
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

public class ReaderDevice {

    public static final int VENDOR_ID = 0x1FBA;
    public static final int PRODUCT_ID = 0x0035;

    static final byte PC_TO_RDR_ICC_POWER_ON = 0x62;
    static final byte PC_TO_RDR_ICC_POWER_OFF = 0x63;
    static final byte PC_TO_RDR_GET_SLOT_STATUS = 0x65;
    static final byte PC_TO_RDR_ESCAPE = 0x6B;
    static final byte PC_TO_RDR_XFR_BLOCK = 0x6F;
    static final byte RDR_TO_PC_DATA_BLOCK = (byte) 0x80;
    static final byte RDR_TO_PC_SLOT_STATUS = (byte) 0x81;
    static final byte RDR_TO_PC_ESCAPE = (byte) 0x83;

    static final int COMMAND_FAILED = 0x40;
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

    public synchronized void insert(SmartCard smartCard) {
        card = smartCard;
        powered = false;
    }

    public synchronized void remove() {
        card = null;
        powered = false;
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
            default:
                return reply(RDR_TO_PC_SLOT_STATUS, message, COMMAND_FAILED, ERROR_CMD_NOT_SUPPORTED, new byte[0]);
        }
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
