package com.brametro.android.id100.library.ccid;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

/**
 * Speaks CCID (USB Chip/Smart Card Interface Devices) to the first attached USB CCID reader, slot 0,
 * over Android's USB host API.
 */
public class CcidReader {

    private static final String TAG = "CcidReader";

    /**
     * Class 0x0B is the USB smart card interface class.
     */
    private static final int INTERFACE_CLASS_CCID = 11;
    private static final int TIMEOUT = 5000;                    // ms for one bulk transfer
    private static final int HEADER_LENGTH = 10;
    /**
     * The reply buffer is 10 + 0x10002 = 65548 bytes, so one bulk read takes a whole reply.
     */
    private static final int MAX_MESSAGE_LENGTH = HEADER_LENGTH + 0x10002;

    private static final byte PC_TO_RDR_ICC_POWER_ON = 0x62;
    private static final byte PC_TO_RDR_ICC_POWER_OFF = 0x63;
    private static final byte PC_TO_RDR_GET_SLOT_STATUS = 0x65;
    private static final byte PC_TO_RDR_XFR_BLOCK = 0x6F;
    private static final byte RDR_TO_PC_DATA_BLOCK = (byte) 0x80;
    private static final byte RDR_TO_PC_SLOT_STATUS = (byte) 0x81;

    /**
     * bStatus is reply byte 7. Bits 0-1 hold the ICC status, where 2 means no card. Bits 6-7 hold
     * the command status, where 1 means failed, with bError in byte 8.
     */
    private static final int ICC_STATUS_MASK = 0x03;
    private static final int ICC_STATUS_ABSENT = 0x02;
    private static final int COMMAND_STATUS_MASK = 0xC0;
    private static final int COMMAND_STATUS_FAILED = 0x40;

    private UsbDeviceConnection connection;
    private UsbEndpoint bulkIn;
    private UsbEndpoint bulkOut;
    /**
     * bSeq wraps from 127 to -128 and continues as a byte. Each reply must echo it.
     */
    private byte sequence = 0;

    public CcidReader() {
    }

    /**
     * Opens the first attached device with a CCID interface and claims that interface; does nothing when
     * already open.
     *
     * @throws IOException if no reader is attached, permission is missing or it cannot be opened or claimed
     */
    public void open(Context context) throws IOException {
        if (connection != null) {
            return;
        }
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() == INTERFACE_CLASS_CCID) {
                    // Only the first device with a CCID interface is used, and only the first such
                    // interface on it.
                    open(manager, device, usbInterface);
                    return;
                }
            }
        }
        throw new IOException("No CCID reader attached");
    }

    private void open(UsbManager manager, UsbDevice device, UsbInterface usbInterface) throws IOException {
        if (!manager.hasPermission(device)) {
            throw new IOException("No permission for " + device.getDeviceName());
        }
        UsbDeviceConnection tmpConnection = manager.openDevice(device);
        if (tmpConnection == null) {
            throw new IOException("Could not open " + device.getDeviceName());
        }
        // The true argument asks Android to force-claim the interface. On failure the connection
        // is closed so it is not left open.
        if (!tmpConnection.claimInterface(usbInterface, true)) {
            tmpConnection.close();
            throw new IOException("Could not claim the CCID interface");
        }
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    bulkIn = endpoint;
                } else {
                    bulkOut = endpoint;
                }
            }
        }
        // connection is set last, so a failed open leaves the reader closed and open() can be
        // called again.
        connection = tmpConnection;
        info("Opened " + device.getDeviceName());
    }

    /**
     * @return false only when the reader reports the slot empty
     */
    public boolean isCardPresent() throws IOException {
        byte[] reply = exchange(PC_TO_RDR_GET_SLOT_STATUS, new byte[0], RDR_TO_PC_SLOT_STATUS);
        return (reply[7] & ICC_STATUS_MASK) != ICC_STATUS_ABSENT;
    }

    /**
     * Powers the card on and parses its ATR.
     *
     * @param protocol the protocol to use; -1 takes the one that the ATR names, and the reader negotiates by
     *                 itself
     */
    public Atr connectCard(byte protocol) throws IOException {
        // The data of the power-on reply is the ATR.
        byte[] atrBytes = data(exchange(PC_TO_RDR_ICC_POWER_ON, new byte[0], RDR_TO_PC_DATA_BLOCK));
        Atr atr = Atr.parse(atrBytes, this);
        if (atr == null) {
            throw new IOException("Invalid ATR");
        }
        info("Card connected, protocol T=" + atr.protocol);
        return atr;
    }

    /**
     * Sends a command APDU given as hex digits (white space is ignored) and returns the reply with SW1 SW2.
     */
    public byte[] transmit(String apdu) throws IOException {
        String hex = apdu.replaceAll("\\s", "");
        // An odd trailing digit is dropped. A non-hex pair throws NumberFormatException.
        byte[] command = new byte[hex.length() / 2];
        for (int i = 0; i < command.length; i++) {
            command[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data(exchange(PC_TO_RDR_XFR_BLOCK, command, RDR_TO_PC_DATA_BLOCK));
    }

    public void disconnectCard() throws IOException {
        exchange(PC_TO_RDR_ICC_POWER_OFF, new byte[0], RDR_TO_PC_SLOT_STATUS);
    }

    public void info(String message) {
        Log.i(TAG, message);
    }

    public void error(String message) {
        Log.e(TAG, message);
    }

    /**
     * Sends one message to slot 0 and returns the reader's reply, checked for its type and sequence number.
     */
    private byte[] exchange(byte messageType, byte[] data, byte replyType) throws IOException {
        if (connection == null) {
            throw new IOException("Reader is not open");
        }
        byte[] message = new byte[HEADER_LENGTH + data.length];
        message[0] = messageType;
        for (int i = 0; i < 4; i++) {
            // dwLength is little-endian in bytes 1-4. Byte 5 (slot) and bytes 7-9 stay 0.
            message[1 + i] = (byte) (data.length >> (8 * i));
        }
        message[6] = sequence;
        System.arraycopy(data, 0, message, HEADER_LENGTH, data.length);
        if (connection.bulkTransfer(bulkOut, message, message.length, TIMEOUT) != message.length) {
            throw new IOException("Could not send to the reader");
        }

        byte[] reply = new byte[MAX_MESSAGE_LENGTH];
        int length = connection.bulkTransfer(bulkIn, reply, reply.length, TIMEOUT);
        // sequence++ runs only after the length and type checks pass, so a short or mistyped reply
        // does not advance it.
        if (length < HEADER_LENGTH || reply[0] != replyType || reply[6] != sequence++) {
            throw new IOException("Unexpected reply from the reader");
        }
        if ((reply[7] & COMMAND_STATUS_MASK) == COMMAND_STATUS_FAILED) {
            throw new IOException(String.format("Reader command failed, bError %02X", reply[8] & 0xff));
        }
        return Arrays.copyOf(reply, length);
    }

    private static byte[] data(byte[] reply) {
        // dwLength is little-endian. If it claims more than was received, copyOfRange pads the
        // result with zeros.
        int length = (reply[1] & 0xff) | (reply[2] & 0xff) << 8 | (reply[3] & 0xff) << 16 | (reply[4] & 0xff) << 24;
        return Arrays.copyOfRange(reply, HEADER_LENGTH, HEADER_LENGTH + length);
    }
}
