/*
 * Opens one USB smart-card reader through Android's USB host API and offers static transfer calls
 * on it, recording failures and notes as log entries instead of throwing. All state is static and
 * shared: a weakly held Context from init, the open connection, the claimed interface, and a map
 * of that interface's endpoints keyed by address byte. bulkTransfer, controlTransfer and
 * releaseInterface need a prior successful search, or they return -1. Each search first closes
 * whatever was open. Messages queue in arrival order until taken one at a time with getLogEntry,
 * and they use PcscReader's level constants.
 */
package com.brametro.pcsc;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.brametro.pcsc.PcscReader.LOGLEVEL_DEBUG;
import static com.brametro.pcsc.PcscReader.LOGLEVEL_ERROR;
import static com.brametro.pcsc.PcscReader.LOGLEVEL_WARNING;

public class LibUSB {

    private static final int SUCCESS = 0;
    private static final int ERROR = -1;

    private static final int INTERFACE_CLASS = 11;      // CCID Class
    private static final int INTERFACE_SUB_CLASS = 0;

    /**
     * Filled by search. When DeviceCount is not 1, only DeviceCount is set; the other fields are
     * filled only after the device has been opened and its interface claimed.
     */
    public static class SearchResults {
        //-------------------------------------------
        // usb_descriptor
        //-------------------------------------------
        public int DeviceCount;                     // number of identical devices for the driver to connect to
        public byte InterfaceNr;                    // interface number to claim
        public int InterfaceAltSetting;             // alt setting of the interface to claim
        //-------------------------------------------
        // usb_endpoints
        //-------------------------------------------
        public byte EpIn;
        public byte EpOut;
        /**
         * After a successful search this is always -1, because search discards any interrupt
         * endpoint it finds.
         */
        public byte EpInt;                          // If -1 no interrupt endpoint
        /**
         * Max packet size of the bulk OUT endpoint, narrowed to a short.
         */
        public short EpOutMaxLen;
    }

    public static class LogEntry {
        public int Level;                           // identifies the severity of the entry
        public String Msg;                          // contains the actual message text
    }


    //-------------------------------------------
    // private
    //-------------------------------------------

    private static List<LogEntry> logs = new ArrayList<LogEntry>();
    /**
     * Held weakly so this static field does not keep the Context alive; if init was never called
     * or the Context has been collected, search logs an error and returns null.
     */
    private static WeakReference<Context> context = new WeakReference<Context>(null);
    private static UsbDeviceConnection devConnection;
    /**
     * Keys are endpoint addresses cast to byte, so an IN address such as 0x81 is stored as -127;
     * bulkTransfer must be given that same byte, as reported in SearchResults.EpIn and EpOut.
     */
    private static HashMap<Byte, UsbEndpoint> endpoints = new HashMap<>();
    private static UsbInterface claimedInterface;


    /**
     * Entries accumulate with no limit until getLogEntry removes them.
     */
    private static void log(int level, String msg) {
        LogEntry entry = new LogEntry();
        entry.Level = level;
        entry.Msg = msg;
        logs.add(entry);
    }

    //-------------------------------------------
    // public
    //-------------------------------------------

    public static void init(Context appContext) {
        context = new WeakReference<Context>(appContext);
    }

    /**
     * Removes and returns the oldest entry, or null when the queue is empty, so a caller drains
     * the queue by looping until null.
     */
    public static LogEntry getLogEntry() {
        LogEntry entry = null;
        if (!logs.isEmpty()) {
            entry = logs.remove(0);
        }
        return entry;
    }

    @Nullable
    public static SearchResults search(short vid, short pid) {
        // Releases any previously claimed interface and connection first, so a search that fails
        // leaves no device open.
        close();

        Context tmpContext = context.get();
        if (tmpContext == null) {
            log(LOGLEVEL_ERROR, "Context reference is null");
            return null;
        }

        SearchResults results = new SearchResults();
        results.DeviceCount = 0;

        UsbManager manager = (UsbManager) tmpContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devs = manager.getDeviceList();
        // An empty device list returns the results object with DeviceCount 0, not null, the same
        // as when no VID/PID matches.
        if (devs.isEmpty()) {
            log(LOGLEVEL_DEBUG, "No reader found");
            return results;
        }

        // find device(s) with correct VID/PID
        UsbDevice tmpDev = null;
        for (Map.Entry<String, UsbDevice> devEntry : devs.entrySet()) {
            // getVendorId and getProductId return 0..65535, but widening a short sign-extends it,
            // so the mask restores the unsigned value: (short)0x8086 is -32634, and -32634 &
            // 0xFFFF is 32902, which equals 0x8086.
            if ((devEntry.getValue().getVendorId() == (vid & 0xFFFF)) && (devEntry.getValue().getProductId() == (pid & 0xFFFF))) {
                ++results.DeviceCount;
                tmpDev = devEntry.getValue();
            }
        }
        // No match and several matches both return the results object with DeviceCount set, which
        // callers can tell apart from the null returned by the later failures; with several
        // matches, none is opened.
        if (results.DeviceCount != 1) {
            if (results.DeviceCount > 0) {
                log(LOGLEVEL_WARNING, "Multiple readers found, ignoring all");
            } else {
                log(LOGLEVEL_DEBUG, "No reader found");
            }
            return results;
        }

        // find CCID interface
        int interfaceNr = -1;
        // Only the first interface with class 11 and subclass 0 is used.
        for (int i = 0; i < tmpDev.getInterfaceCount(); ++i) {
            UsbInterface usbInterface = tmpDev.getInterface(i);
            if ((usbInterface.getInterfaceClass() == INTERFACE_CLASS) && (usbInterface.getInterfaceSubclass() == INTERFACE_SUB_CLASS)) {
                interfaceNr = i;
                break;
            }
        }
        if (interfaceNr < 0) {
            log(LOGLEVEL_ERROR, "No CCID interface found");
            return null;
        }
        UsbInterface tmpInterface = tmpDev.getInterface(interfaceNr);

        // find endpoints
        int epIn = -1;
        int epOut = -1;
        int epInt = -1;
        // Exactly one bulk IN and one bulk OUT endpoint are required, plus at most one interrupt
        // endpoint; a second endpoint of any of these kinds makes search return null, and
        // endpoints of other types are ignored.
        for (int i = 0; i < tmpInterface.getEndpointCount(); ++i) {
            UsbEndpoint endpoint = tmpInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if  (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    if (epIn >= 0) {
                        log(LOGLEVEL_ERROR, "Endpoints do not match CCID class endpoints");
                        return null;
                    }
                    epIn = i;
                } else {
                    if (epOut >= 0) {
                        log(LOGLEVEL_ERROR, "Endpoints do not match CCID class endpoints");
                        return null;
                    }
                    epOut = i;
                }
            } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (epInt >= 0) {
                    log(LOGLEVEL_ERROR, "Endpoints do not match CCID class endpoints");
                    return null;
                }
                epInt = i;
            }
        }
        if ((epIn < 0) || (epOut < 0)) {
            log(LOGLEVEL_ERROR, "Endpoints do not match CCID class endpoints");
            return null;
        }
        // interrupt endpoint is never used
        log(LOGLEVEL_WARNING, "API level too low, ignoring interrupt endpoint");
        // Whatever interrupt endpoint was found is dropped here, so it never enters the map and
        // EpInt comes out as (byte)-1; this warning is logged on every search that gets past the
        // endpoint check.
        epInt = -1;

        // check for permissions
        if (!manager.hasPermission(tmpDev)) {
            // The permission request returns at once and the user's answer is broadcast to this
            // package with action "usb"; this search still returns null, so a later search is
            // needed once permission is granted.
            PendingIntent pi = PendingIntent.getBroadcast(tmpContext, 0, new Intent("usb").setPackage(tmpContext.getPackageName()), PendingIntent.FLAG_MUTABLE);
            manager.requestPermission(tmpDev, pi);
            log(LOGLEVEL_WARNING, "USB permissions for device are missing");
            return null;
        }

        // open USB device
        UsbDeviceConnection tmpConnection = manager.openDevice(tmpDev);
        if (tmpConnection == null) {
            log(LOGLEVEL_ERROR, "Could not open USB device");
            return null;
        }
        // force true lets Android detach a kernel driver bound to the interface; on failure the
        // connection just opened is closed, so nothing stays open.
        if (!tmpConnection.claimInterface(tmpInterface, true)) {
            log(LOGLEVEL_ERROR, "Could not claim CCID interface");
            tmpConnection.close();
            return null;
        }

        // The shared fields are set only after open and claim both succeed, so every earlier
        // failure leaves them null from close().
        devConnection = tmpConnection;
        claimedInterface = tmpInterface;


        UsbEndpoint usbEpIn = claimedInterface.getEndpoint(epIn);
        UsbEndpoint usbEpOut = claimedInterface.getEndpoint(epOut);
        UsbEndpoint usbEpInt = null;
        endpoints.put((byte)usbEpIn.getAddress(), usbEpIn);
        endpoints.put((byte)usbEpOut.getAddress(), usbEpOut);
        if (epInt >= 0) {
            usbEpInt = claimedInterface.getEndpoint(epInt);
            endpoints.put((byte)usbEpInt.getAddress(), usbEpInt);
        }

        // Reports the interface's id, not its index in the device; releaseInterface compares
        // against this same id.
        results.InterfaceNr = (byte)claimedInterface.getId();
        // getAlternateSetting needs API 21 (LOLLIPOP); on older versions 0 is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            results.InterfaceAltSetting = claimedInterface.getAlternateSetting();
        } else {
            log(LOGLEVEL_WARNING, "API level too low, alternate setting for CCID interface not available");
            results.InterfaceAltSetting = 0;
        }
        results.EpIn = (byte)usbEpIn.getAddress();
        results.EpOut = (byte)usbEpOut.getAddress();
        results.EpInt = (byte)((usbEpInt != null) ? usbEpInt.getAddress() : -1);
        results.EpOutMaxLen = (short)usbEpOut.getMaxPacketSize();

        return results;
    }

    /**
     * Runs one bulk transfer as an asynchronous UsbRequest and waits for it to finish; returns the
     * number of bytes moved, or -1.
     */
    public static int bulkTransfer(byte endpoint, byte[] data, int timeout) {
        if ((devConnection == null) || (claimedInterface == null)) {
            log(LOGLEVEL_ERROR, "Device not opened");
            return ERROR;
        }
        UsbEndpoint ep = endpoints.get(endpoint);
        // Only bulk endpoints are accepted; an address not in the map, as after close, is rejected
        // as well.
        if ((ep == null) || (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)) {
            log(LOGLEVEL_ERROR, "Invalid endpoint number");
            return ERROR;
        }

        UsbRequest request = new UsbRequest();
        if (!request.initialize(devConnection, ep)) {
            log(LOGLEVEL_ERROR, "Could not initialize USB bulk request");
            return ERROR;
        }
        // For OUT, data is copied into a buffer of exactly its length; for IN, the buffer starts
        // empty and that same length is the most that can be read.
        ByteBuffer bb = ByteBuffer.allocate(data.length);
        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
            bb.put(data);
        }
        // On failure the request is closed so its resources are released before returning.
        if (!request.queue(bb, data.length)) {
            log(LOGLEVEL_ERROR, "Could not queue bulk transfer");
            request.close();
            return ERROR;
        }
        UsbRequest req = null;
        while (((req = devConnection.requestWait()) != null) && (req != request)) ;
        request.close();
        // For OUT, the buffer position after completion is returned as the number of bytes sent.
        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
            return bb.position();
        }
        // For IN, the position counts the bytes that arrived; those are copied to the front of
        // data and the rest of data keeps its old contents, so a 271-byte array that receives 10
        // bytes has bytes 0..9 replaced and 10 is returned.
        int oldPos = bb.position();
        bb.position(0);
        bb.get(data, 0, oldPos);
        return oldPos;
    }

    /**
     * Passes the whole data array as the length and returns UsbDeviceConnection's result
     * unchanged, a byte count or a negative value.
     */
    public static int controlTransfer(int requestType, int request, int value, int index, byte[] data, int timeout) {
        if ((devConnection == null) || (claimedInterface == null)) {
            log(LOGLEVEL_ERROR, "Device not opened");
            return ERROR;
        }
        return devConnection.controlTransfer(requestType, request, value, index, data, data.length, timeout);
    }

    /**
     * Always logs an error and returns -1, whether or not a device is open.
     */
    public static int interruptTransfer(byte endpoint, byte[] data, int timeout) {
        if ((devConnection == null) || (claimedInterface == null)) {
            log(LOGLEVEL_ERROR, "Device not opened");
            return ERROR;
        }
        log(LOGLEVEL_ERROR, "Interrupt transfers not supported, API level too low");
        return ERROR;
    }

    /**
     * Succeeds only when interfaceNr is the id of the interface now claimed; the connection and
     * endpoint map stay, but bulkTransfer then fails because claimedInterface is null.
     */
    public static int releaseInterface(int interfaceNr) {
        if ((devConnection == null) || (claimedInterface == null) || (interfaceNr < 0) || (interfaceNr != claimedInterface.getId())) {
            return ERROR;
        }
        devConnection.releaseInterface(claimedInterface);
        claimedInterface = null;
        return SUCCESS;
    }

    /**
     * Returns null when no connection is open.
     */
    private static String getSerialNumber() {
        if (null == devConnection) {
            return null;
        }
        return devConnection.getSerial();
    }

    /**
     * The interface is released while the connection is still open, then the connection is closed,
     * then the map is cleared so stale addresses fail in bulkTransfer.
     */
    private static void close() {
        if (claimedInterface != null) {
            releaseInterface(claimedInterface.getId());
        }
        if (devConnection != null) {
            devConnection.close();
            devConnection = null;
        }
        endpoints.clear();
    }
}
