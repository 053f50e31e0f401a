/*
 * Wraps the native "pcsc" library through JNA. Each instance holds one driver handle from
 * PcscCreate and passes it to every native call except the log query. Values come back through
 * small native Memory blocks that the caller allocates and reads after the call returns. Length
 * arguments carry the capacity in and the written length out. The handle lives until close
 * destroys it, while log entries are read without a handle and so are not tied to an instance.
 */
package com.brametro.pcsc;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PcscReader {

    //---------------
    // Constants
    //---------------
    public static final int PROTOCOL_RAW = -1;
    /**
     * PROTOCOL_RAW (-1) is also the default in Protocol and the protocol value passed by the
     * constructors that do not enforce one.
     */
    public static final int PROTOCOL_T0 = 0;
    public static final int PROTOCOL_T1 = 1;
    //---------------
    public static final int LOGLEVEL_ERROR = 0;             // identifies a log entry as error
    public static final int LOGLEVEL_WARNING = 1;           // identifies a log entry as warning
    public static final int LOGLEVEL_INFO = 2;              // identifies a log entry as info
    public static final int LOGLEVEL_DEBUG = 3;             // identifies a log entry as debugging info
    //---------------
    public static final int MAX_RECV_LEN = 0x10000;         // maximum number of bytes to be received during a PcscTransmit() call
    //---------------
    private static final int MAX_ATR_LEN = 64;              // maximum length for any ATR to be returned
    /**
     * Capacity of the native message buffer handed to PcscGetLogEntry.
     */
    private static final int MAX_LOG_MSG_LEN = 4096;        // defines the maximum length for any message in a log entry
    //---------------
    public static final int EXCHANGE_LEVEL_CHAR = 0;
    public static final int EXCHANGE_LEVEL_TPDU = 1;
    public static final int EXCHANGE_LEVEL_APDU = 2;
    public static final int EXCHANGE_LEVEL_APDU_EX = 3;


    //---------------
    // Variables
    //---------------
    private Pointer mHandle;

    //---------------
    // Types
    //---------------
    public static class CardState {
        public boolean Present = false;
    }

    public static class Protocol {
        public int Version = PROTOCOL_RAW;
    }

    /**
     * transmit reads SendData and replaces ReceiveData with a new array on every call, an empty
     * one on failure.
     */
    public static class TransmitData {
        public byte[] SendData = {};
        public byte[] ReceiveData = {};
    }

    /**
     * Decoded from the flag word returned by PcscGetPinCaps.
     */
    public static class PinCaps {
        public boolean SupportsVerify = false;
        public boolean SupportsModify = false;
    }

    public static class LogEntry {
        public Date Time = new Date(0);                         // identifies the timestamp of the entry
        public int Line = 0;                                    // identifies the code line
        public int LogLevel = LOGLEVEL_ERROR;                   // identifies the severity of the entry
        public String Message = "";                             // contains the actual message text
    }


    //--------------------------------------------
    public PcscReader() {
        // Zero power-on retries and no enforced protocol.
        this(0);
    }

    //--------------------------------------------
    public PcscReader(int powerOnCardRetry) {
        // A NULL handle from PcscCreate becomes an unchecked RuntimeException, so construction
        // either yields a handle or fails.
        mHandle = NativeLibrary.INSTANCE.PcscCreate(false, PROTOCOL_RAW, powerOnCardRetry);
        if (mHandle == Pointer.NULL) {
            throw new RuntimeException("Could not create driver instance");
        }
    }

    //--------------------------------------------
    public PcscReader(int powerOnCardRetry, int enforcedProtocol) {
        // Same as above but with useEnforcedProtocol true and the caller's protocol, such as
        // PROTOCOL_T0 or PROTOCOL_T1.
        mHandle = NativeLibrary.INSTANCE.PcscCreate(true, enforcedProtocol, powerOnCardRetry);
        if (mHandle == Pointer.NULL) {
            throw new RuntimeException("Could not create driver instance");
        }
    }

    //--------------------------------------------
    public void close() {
        // Repeated calls do nothing once the handle is NULL; if the native destroy fails, the
        // handle is kept and a RuntimeException is thrown.
        if (mHandle != Pointer.NULL) {
            if (!NativeLibrary.INSTANCE.PcscDestroy(mHandle)) {
                throw new RuntimeException("Could not destroy driver instance");
            }
            mHandle = Pointer.NULL;
        }
    }

    //--------------------------------------------
    public int searchForReader(short vid, short pid) {
        return NativeLibrary.INSTANCE.PcscSearchForReader(mHandle, vid, pid);
    }

    //--------------------------------------------
    public boolean closeReader() {
        return NativeLibrary.INSTANCE.PcscCloseReader(mHandle);
    }

    //--------------------------------------------
    public boolean isReaderOpen() {
        return NativeLibrary.INSTANCE.PcscIsReaderOpen(mHandle);
    }

    //--------------------------------------------
    public String getSerialNumber() {
        final int BUFFER_SIZE = 128;
        Pointer buffer = new Memory(BUFFER_SIZE);
        Pointer bufferLen = new Memory(4);
        // bufferLen goes in as the capacity 128 and comes back as the length written; a native
        // failure or a result of 128 or more gives null.
        bufferLen.setInt(0, BUFFER_SIZE);

        if (!NativeLibrary.INSTANCE.PcscGetSerialNumber(mHandle, buffer, bufferLen)) {
            return null;
        }
        if (bufferLen.getInt(0) >= BUFFER_SIZE) {
            return null;
        }
        // Read as a zero-terminated string from the start of the buffer.
        return buffer.getString(0);
    }

    //--------------------------------------------
    public boolean checkForCard(CardState state, int timeout) {
        // A nonzero native int means a card is present; on failure Present is set false, so the
        // caller never keeps an older value.
        Pointer cardState = new Memory(4);
        boolean success = NativeLibrary.INSTANCE.PcscCheckForCard(mHandle, cardState, timeout);
        if (success) {
            state.Present = (cardState.getInt(0) != 0);
        } else {
            state.Present = false;
        }
        return success;
    }

    //--------------------------------------------
    public int waitForCardState(boolean state, int timeout) {
        return NativeLibrary.INSTANCE.PcscWaitForCardChange(mHandle, state, timeout);
    }

    //--------------------------------------------
    public int getExchangeLevel() {
        // -1 means failure; on success the native int is returned as is.
        Pointer level = new Memory(4);
        if (!NativeLibrary.INSTANCE.PcscGetExchangeLevel(mHandle, level)) {
            return -1;
        }
        return level.getInt(0);
    }

    //--------------------------------------------
    public PinCaps getPinCaps() {
        Pointer flagsPtr = new Memory(4);
        if (!NativeLibrary.INSTANCE.PcscGetPinCaps(mHandle, flagsPtr)) {
            return null;
        }
        int flags = flagsPtr.getInt(0);
        PinCaps caps = new PinCaps();
        // Bit 0 gives SupportsVerify and bit 1 gives SupportsModify, so flags 3 sets both and
        // flags 2 sets only SupportsModify; higher bits are ignored.
        caps.SupportsVerify = ((flags & 0x1) != 0);
        caps.SupportsModify = ((flags & 0x2) != 0);
        return caps;
    }

    //--------------------------------------------
    public byte[] getAtr() {
        Pointer buffer = new Memory(MAX_ATR_LEN);
        Pointer length = new Memory(4);
        // length carries the 64-byte capacity in and the ATR length out; only that many bytes are
        // copied, and failure gives an empty array, not null.
        length.setInt(0, MAX_ATR_LEN);
        boolean success = NativeLibrary.INSTANCE.PcscGetAtr(mHandle, buffer, length);
        if (success) {
            return buffer.getByteArray(0, length.getInt(0));
        }
        return new byte[] {};
    }

    //--------------------------------------------
    public boolean getProtocol(Protocol protocol) {
        Pointer ptr = new Memory(4);
        boolean success = NativeLibrary.INSTANCE.PcscGetProtocol(mHandle, ptr);
        if (success) {
            protocol.Version = ptr.getInt(0);
        }
        return success;
    }

    //--------------------------------------------
    public boolean transmit(TransmitData data) {
        // Native buffers are allocated on every call: the send buffer sized to SendData, the
        // receive buffer at MAX_RECV_LEN, 65536 bytes.
        Pointer sendBuf = new Memory(data.SendData.length);
        Pointer recvBuf = new Memory(MAX_RECV_LEN);
        Pointer recvLen = new Memory(4);

        // Bytes are copied one at a time into native memory.
        for (int i = 0; i < data.SendData.length; ++i) {
            sendBuf.setByte(i, data.SendData[i]);
        }
        // recvLen goes in as the capacity and comes back as the received length, which limits the
        // copy into ReceiveData.
        recvLen.setInt(0, MAX_RECV_LEN);

        boolean success = NativeLibrary.INSTANCE.PcscTransmit(mHandle, sendBuf, data.SendData.length, recvBuf, recvLen);
        if (success) {
            data.ReceiveData = recvBuf.getByteArray(0, recvLen.getInt(0));
        } else {
            data.ReceiveData = new byte[] {};
        }
        return success;
    }

    //--------------------------------------------
    public boolean getLogEntry(LogEntry entry) {
        // Eight bytes for the timestamp, read back as a long.
        Pointer time = new Memory(8);
        Pointer line = new Memory(4);
        Pointer level = new Memory(4);
        Pointer buffer = new Memory(MAX_LOG_MSG_LEN);

        boolean success = NativeLibrary.INSTANCE.PcscGetLogEntry(time, line, level, buffer, MAX_LOG_MSG_LEN);
        if (success) {
            // The native time is multiplied by 1000 because Date takes milliseconds, so a value of
            // 60 becomes 60000 ms after the epoch.
            entry.Time = new Date(time.getLong(0) * 1000);
            entry.Line = line.getInt(0);
            entry.LogLevel = level.getInt(0);
            entry.Message = buffer.getString(0);
        }
        return success;
    }

    //--------------------------------------------
    public List<LogEntry> getAllLogEntries() {
        // A fresh LogEntry is made after each add, so the list holds distinct objects; the loop
        // ends at the first false, and the entry left unfilled by that call is dropped.
        LogEntry tmp = new LogEntry();
        List<LogEntry> entries = new ArrayList<LogEntry>();
        while (getLogEntry(tmp)) {
            entries.add(tmp);
            tmp = new LogEntry();
        }
        return entries;
    }


    private interface NativeLibrary extends Library {
        /**
         * Loaded once, when the interface is first used; JNA maps each method to the native
         * function of the same name.
         */
        NativeLibrary INSTANCE = Native.load("pcsc", NativeLibrary.class);

        Pointer PcscCreate(boolean useEnforcedProtocol, int enforcedProtocol, int powerOnCardRetry);
        boolean PcscDestroy(Pointer handle);
        int PcscSearchForReader(Pointer handle, short vid, short pid);
        boolean PcscCloseReader(Pointer handle);
        boolean PcscIsReaderOpen(Pointer handle);
        boolean PcscGetSerialNumber(Pointer handle, Pointer buffer, Pointer bufferLen);
        boolean PcscGetExchangeLevel(Pointer handle, Pointer level);
        boolean PcscGetPinCaps(Pointer handle, Pointer flags);
        boolean PcscCheckForCard(Pointer handle, Pointer cardState, int timeout);
        int PcscWaitForCardChange(Pointer handle, boolean state, int timeout);
        boolean PcscGetAtr(Pointer handle, Pointer buffer, Pointer length);
        boolean PcscGetProtocol(Pointer handle, Pointer protocol);
        boolean PcscTransmit(Pointer handle, Pointer sendBuf, int sendLen, Pointer recvBuf, Pointer recvLen);
        boolean PcscGetLogEntry(Pointer time, Pointer line, Pointer level, Pointer buffer, int bufferLen);
    }
}
