/*
 * Wraps a native driver library loaded through JNA. It holds one native handle, which the
 * constructor creates and close releases, and it passes that handle with native buffers to the
 * matching native function. The buffer methods write the capacity into a 4-byte length cell, and
 * the native side writes back the length it filled. When a native call fails, the getters return
 * null and the boolean methods return false, while the constructor and close throw instead. Log
 * entries are fetched without the handle, one per call, until the native side reports none.
 */
package com.brametro.tactivo;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.List;

public class TactivoDriver {

    //---------------
    // Constants
    //---------------
    public static final int LOGLEVEL_ERROR = 0;             // identifies a log entry as error
    public static final int LOGLEVEL_WARNING = 1;           // identifies a log entry as warning
    public static final int LOGLEVEL_INFO = 2;              // identifies a log entry as info
    public static final int LOGLEVEL_DEBUG = 3;             // identifies a log entry as debugging info
    //---------------
    private static final int MAX_IDENTITY_LEN = 1024;       // maximum length of the identity text
    private static final int MAX_SERIAL_LEN = 128;          // maximum length of the serial number
    /**
     * 0x40000 is 262144 bytes, for example a 512 × 512 image at one byte per pixel.
     */
    private static final int MAX_IMAGE_LEN = 0x40000;       // maximum number of pixels of one image
    private static final int MAX_LOG_MSG_LEN = 4096;        // defines the maximum length for any message in a log entry


    //---------------
    // Variables
    //---------------
    private Pointer mHandle;

    //---------------
    // Types
    //---------------
    public static class Image {
        /**
         * These defaults stay in place when a check finds no finger: an empty pixel array and zero
         * sizes.
         */
        public byte[] Pixels = {};
        public int Width = 0;
        public int Height = 0;
        public boolean FingerDetected = false;
    }

    public static class LogEntry {
        public int LogLevel = LOGLEVEL_ERROR;                   // identifies the severity of the entry
        public String Message = "";                             // contains the actual message text
    }


    //--------------------------------------------
    public TactivoDriver() {
        mHandle = NativeLibrary.INSTANCE.TactivoCreate();
        // A null handle means the native side created nothing, so the object is never built around
        // a missing handle.
        if (mHandle == Pointer.NULL) {
            throw new RuntimeException("Could not create driver instance");
        }
    }

    //--------------------------------------------
    public void close() {
        // A second close does nothing; the handle is cleared only after a successful destroy, so
        // it stays set if destroy fails.
        if (mHandle != Pointer.NULL) {
            if (!NativeLibrary.INSTANCE.TactivoDestroy(mHandle)) {
                throw new RuntimeException("Could not destroy driver instance");
            }
            mHandle = Pointer.NULL;
        }
    }

    //--------------------------------------------
    public int searchForDevice(short vid, short pid) {
        return NativeLibrary.INSTANCE.TactivoSearchForDevice(mHandle, vid, pid);
    }

    //--------------------------------------------
    public boolean closeDevice() {
        return NativeLibrary.INSTANCE.TactivoCloseDevice(mHandle);
    }

    //--------------------------------------------
    public boolean isDeviceOpen() {
        return NativeLibrary.INSTANCE.TactivoIsDeviceOpen(mHandle);
    }

    //--------------------------------------------
    public String[] getIdentity() {
        Pointer buffer = new Memory(MAX_IDENTITY_LEN);
        Pointer bufferLen = new Memory(4);
        // The cell carries the capacity in and the number of bytes written out.
        bufferLen.setInt(0, MAX_IDENTITY_LEN);

        if (!NativeLibrary.INSTANCE.TactivoGetIdentity(mHandle, buffer, bufferLen)) {
            return null;
        }
        // The identity strings come joined by line breaks.
        return new String(buffer.getByteArray(0, bufferLen.getInt(0))).split("\n");
    }

    //--------------------------------------------
    public String getSerialNumber() {
        Pointer buffer = new Memory(MAX_SERIAL_LEN);
        Pointer bufferLen = new Memory(4);
        bufferLen.setInt(0, MAX_SERIAL_LEN);

        if (!NativeLibrary.INSTANCE.TactivoGetSerialNumber(mHandle, buffer, bufferLen)) {
            return null;
        }
        // A reported length of 128 or more is treated as failure, because getString reads up to a
        // zero byte, which would then not lie inside the buffer.
        if (bufferLen.getInt(0) >= MAX_SERIAL_LEN) {
            return null;
        }
        return buffer.getString(0);
    }

    //--------------------------------------------
    public boolean startSensor() {
        return NativeLibrary.INSTANCE.TactivoStartSensor(mHandle);
    }

    //--------------------------------------------
    public boolean stopSensor() {
        return NativeLibrary.INSTANCE.TactivoStopSensor(mHandle);
    }

    //--------------------------------------------
    public Image checkForImage() {
        Pointer pixels = new Memory(MAX_IMAGE_LEN);
        Pointer length = new Memory(4);
        Pointer width = new Memory(4);
        Pointer height = new Memory(4);
        Pointer finger = new Memory(4);
        length.setInt(0, MAX_IMAGE_LEN);

        if (!NativeLibrary.INSTANCE.TactivoCheckForImage(mHandle, pixels, length, width, height, finger)) {
            return null;
        }
        Image image = new Image();
        // A successful call without a finger returns an Image, not null, with FingerDetected
        // false; pixels and sizes are read only when the flag is nonzero.
        image.FingerDetected = (finger.getInt(0) != 0);
        if (image.FingerDetected) {
            image.Pixels = pixels.getByteArray(0, length.getInt(0));
            image.Width = width.getInt(0);
            image.Height = height.getInt(0);
        }
        return image;
    }

    //--------------------------------------------
    public boolean writeFirmware(byte[] firmware) {
        // The native copy has exactly the firmware's length, which is also passed on as the data
        // length.
        Pointer data = new Memory(firmware.length);
        data.write(0, firmware, 0, firmware.length);
        return NativeLibrary.INSTANCE.TactivoWriteFirmware(mHandle, data, firmware.length);
    }

    //--------------------------------------------
    public boolean getLogEntry(LogEntry entry) {
        Pointer level = new Memory(4);
        Pointer buffer = new Memory(MAX_LOG_MSG_LEN);

        // No handle is passed, so entries are not bound to this instance's handle.
        boolean success = NativeLibrary.INSTANCE.TactivoGetLogEntry(level, buffer, MAX_LOG_MSG_LEN);
        if (success) {
            entry.LogLevel = level.getInt(0);
            // On failure the entry keeps its previous values.
            entry.Message = buffer.getString(0);
        }
        return success;
    }

    //--------------------------------------------
    public List<LogEntry> getAllLogEntries() {
        LogEntry tmp = new LogEntry();
        List<LogEntry> entries = new ArrayList<LogEntry>();
        // Stops at the first false, so an empty log gives an empty list.
        while (getLogEntry(tmp)) {
            entries.add(tmp);
            // A fresh entry is needed after each add, because the list keeps references; reusing
            // tmp would leave every element as the same object holding the last message.
            tmp = new LogEntry();
        }
        return entries;
    }


    private interface NativeLibrary extends Library {
        /**
         * Loaded on first use of INSTANCE; JNA maps each method below to the native function of
         * the same name.
         */
        NativeLibrary INSTANCE = Native.load("tactivo_driver", NativeLibrary.class);

        Pointer TactivoCreate();
        boolean TactivoDestroy(Pointer handle);
        int TactivoSearchForDevice(Pointer handle, short vid, short pid);
        boolean TactivoCloseDevice(Pointer handle);
        boolean TactivoIsDeviceOpen(Pointer handle);
        boolean TactivoGetIdentity(Pointer handle, Pointer buffer, Pointer bufferLen);
        boolean TactivoGetSerialNumber(Pointer handle, Pointer buffer, Pointer bufferLen);
        boolean TactivoStartSensor(Pointer handle);
        boolean TactivoStopSensor(Pointer handle);
        boolean TactivoCheckForImage(Pointer handle, Pointer pixels, Pointer length, Pointer width, Pointer height, Pointer finger);
        boolean TactivoWriteFirmware(Pointer handle, Pointer data, int length);
        boolean TactivoGetLogEntry(Pointer level, Pointer buffer, int bufferLen);
    }
}
