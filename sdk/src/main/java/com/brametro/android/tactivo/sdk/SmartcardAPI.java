/*
 * Wraps a native PC/SC smart-card reader behind blocking Java calls. Each public method first
 * checks on the caller's thread that the API has not been closed. It then submits the real reader
 * call to one single-thread executor shared by every instance, waits on the Future, and turns any
 * failure into the SmartcardException subtype for that operation. Because that worker thread is
 * shared, calls from any thread or instance run one at a time, in the order they were submitted. A
 * typical sequence is: construct, connectReader, card calls such as checkForCard, getATR and
 * transmit, then close.
 */
package com.brametro.android.tactivo.sdk;

import android.content.Context;
import android.util.Pair;

import com.brametro.pcsc.LibUSB;
import com.brametro.pcsc.PcscReader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SmartcardAPI {

    /**
     * Public protocol codes; the three-argument constructor forwards its enforcedProtocol value to
     * PcscReader unchanged.
     */
    public static final int PROTOCOL_RAW = -1;
    public static final int PROTOCOL_T0 = 0;
    public static final int PROTOCOL_T1 = 1;

    /**
     * Set from the worker thread's result in each constructor and cleared to null by close, after
     * which every public call fails the state check.
     */
    private PcscReader reader;
    /**
     * Static, so all SmartcardAPI instances share one worker thread and native reader calls are
     * serialised even across instances.
     */
    private static ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Static so the native library load and LibUSB setup happen once per process, however many
     * instances are built.
     */
    private static boolean initialized = false;


    /**
     * Runs init and the PcscReader construction on the worker thread, then blocks until both
     * finish; any failure there, including a null Context on first use, surfaces as InitError.
     */
    public SmartcardAPI(final Context context) throws SmartcardException {
        final Future<PcscReader> future = executorService.submit(new Callable<PcscReader>() {
            @Override
            public PcscReader call() {
                init(context);
                return new PcscReader();
            }
        });
        reader = getPcscReaderFromFuture(future);
    }

    /**
     * Same as the single-argument constructor but passes powerOnRetry to PcscReader.
     */
    public SmartcardAPI(final Context context, final int powerOnRetry) throws SmartcardException {
        final Future<PcscReader> future = executorService.submit(new Callable<PcscReader>() {
            @Override
            public PcscReader call() {
                init(context);
                return new PcscReader(powerOnRetry);
            }
        });
        reader = getPcscReaderFromFuture(future);
    }

    /**
     * Same as the other constructors but also passes enforcedProtocol to PcscReader.
     */
    public SmartcardAPI(final Context context, final int powerOnRetry, final int enforcedProtocol) throws SmartcardException {
        final Future<PcscReader> future = executorService.submit(new Callable<PcscReader>() {
            @Override
            public PcscReader call() {
                init(context);
                return new PcscReader(powerOnRetry, enforcedProtocol);
            }
        });
        reader = getPcscReaderFromFuture(future);
    }

    /**
     * Only the first call needs a Context; once initialized is true, later calls return at once
     * even with null. A null Context on first use throws IllegalArgumentException, which reaches
     * the caller as InitError.
     */
    private synchronized void init(Context context) {
        if(!initialized){
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null here!");
            }
            System.loadLibrary("pcsc");
            LibUSB.init(context.getApplicationContext());
            // Set only after both steps succeed, so if loading fails the next constructor tries
            // again.
            initialized = true;
        }
    }

    /**
     * Blocks the calling thread until the worker finishes; both a task exception (wrapped in
     * ExecutionException) and an interrupt of the waiting thread become InitError carrying only
     * the message.
     */
    private PcscReader getPcscReaderFromFuture(Future<PcscReader> future) throws SmartcardException {
        try {
            return future.get();
        } catch (ExecutionException | InterruptedException e) {
            throw new SmartcardException.InitError(e.getMessage());
        }
    }

    /**
     * Maps the reader's numeric log level to a one-letter tag for getLogEntries; unknown levels
     * give "?".
     */
    private String getLogLevelString(int logLevel) {
        switch(logLevel) {
            case PcscReader.LOGLEVEL_ERROR: return "E";
            case PcscReader.LOGLEVEL_WARNING: return "W";
            case PcscReader.LOGLEVEL_INFO: return "I";
            case PcscReader.LOGLEVEL_DEBUG: return "D";
            default: return "?";
        }
    }

    /**
     * Runs on the caller's thread before each submit, so a closed API fails fast with
     * IllegalStateError instead of queuing work.
     */
    private void throwExceptionIfStateIsInvalid() throws SmartcardException {
        if (reader == null || executorService == null) {
            throw new SmartcardException.IllegalStateError("Service is null. Has the API already been closed?");
        }
        if (executorService.isShutdown()) {
            throw new SmartcardException.IllegalStateError("Service has been shut down.");
        }
    }

    /**
     * Called inside submitted tasks, so its IllegalStateError reaches the caller wrapped in
     * ExecutionException and is rethrown as that method's own error type, with this message in the
     * text.
     */
    private void throwExceptionIfDeviceIsNotOpen() throws SmartcardException {
        if (!reader.isReaderOpen()) {
            throw new SmartcardException.IllegalStateError("Reader is not connected!");
        }
    }

    /**
     * Scans for a connected reader and returns an error if not or more than one reader is found but
     * if there is a communication error.
     */
    public void connectReader() throws SmartcardException {
        throwExceptionIfStateIsInvalid();

        Future<Integer> future = executorService.submit(new Callable<Integer>() {
            @Override
            public Integer call() {
                // Tries each configured pair in order and stops at the first nonzero count, so a
                // negative error code also ends the search. Example: if the first pair yields 0
                // and the second yields 2, the result is 2 and MultipleReadersFound is thrown.
                for (Pair<Short, Short> device : BuildConfig.TACTIVO_DEVICES) {
                    int readerCnt = reader.searchForReader(device.first, device.second);
                    if (readerCnt != 0) {
                        return readerCnt;
                    }
                }
                return 0;
            }
        });
        try {
            // Exactly one reader is the only outcome that returns normally: negative means error,
            // zero means none, and more than one means several readers.
            int ret = future.get();
            if (ret < 0) {
                throw new SmartcardException.ConnectReaderError("Error connecting reader");
            } else if (ret == 0) {
                throw new SmartcardException.NoReaderFound("No Reader found");
            } else if (ret > 1) {
                throw new SmartcardException.MultipleReadersFound("Multiple readers found");
            }
        } catch (ExecutionException | InterruptedException e) {
            throw new SmartcardException.ConnectReaderError(e.getMessage());
        }
    }

    /**
     * Returns if reader is connected through USB
     */
    public boolean isReaderConnected() throws SmartcardException {
        throwExceptionIfStateIsInvalid();
        Future<Boolean> future = executorService.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reader.isReaderOpen();
            }
        });
        try {
            return future.get();
        } catch (ExecutionException | InterruptedException e) {
            throw new SmartcardException.ConnectReaderError(e.getMessage());
        }
    }

    /**
     * Disconnects the reader
     */
    public void disconnectReader() throws SmartcardException {
        throwExceptionIfStateIsInvalid();

        Future<Boolean> future = executorService.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reader.closeReader();
            }
        });
        try {
            // closeReader signals failure by returning false, which becomes DisconnectError.
            if (!future.get()) {
                throw new SmartcardException.DisconnectError("Error disconnecting");
            }
        } catch (ExecutionException | InterruptedException e) {
            throw new SmartcardException.DisconnectError(e.getMessage());
        }
    }

    /**
     * Get the reader serial
     */
    public String getSerialNumber() throws SmartcardException {
        throwExceptionIfStateIsInvalid();

        Future<String> future = executorService.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                throwExceptionIfDeviceIsNotOpen();
                return reader.getSerialNumber();
            }
        });
        try {
            return future.get();
        } catch (ExecutionException | InterruptedException e) {
            throw new SmartcardException.GetSerialNumberError(e.getMessage());
        }
    }



    /**
     * Checks for card state and returns true if a card is present
     */
    public boolean checkForCard() throws SmartcardException {
        throwExceptionIfStateIsInvalid();

        Future<Boolean> future = executorService.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                throwExceptionIfDeviceIsNotOpen();

                PcscReader.CardState cardState = new PcscReader.CardState();
                // A false return means the query itself failed; whether a card is present is read
                // separately from cardState.Present.
                boolean ret = reader.checkForCard(cardState, 0);
                if (!ret) {
                    throw new SmartcardException.CheckCardError("Error checking card state!");
                }
                return cardState.Present;
            }
        });
        try {
            return future.get();
        } catch (ExecutionException | InterruptedException e) {
            throw new SmartcardException.CheckCardError(e.getMessage());
        }
    }

    /**
     * Blocks until a card state is detected. Time out limits the maximum waiting time. Can be used
     * to wait for a card state change
     */
    public boolean waitForCardStateChange(final boolean cardPresent, final int timeout) throws SmartcardException {
        throwExceptionIfStateIsInvalid();

        Future<Integer> future = executorService.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // Unlike the card queries, this task does not check that the reader is open first.
                return reader.waitForCardState(cardPresent, timeout);
            }
        });
        try {
            // Example: a result of 1 returns true, 0 returns false, and -1 throws CheckCardError.
            int result = future.get();
            if (result < 0) {
                throw new SmartcardException.CheckCardError("Error waiting for card state");
            }
            return result > 0;
        } catch (ExecutionException | InterruptedException e) {
            throw new SmartcardException.CheckCardError(e.getMessage());
        }
    }

    /**
     * Get the card Protocol
     */
    public int getProtocol() throws SmartcardException {
        throwExceptionIfStateIsInvalid();

        Future<Integer> future = executorService.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                throwExceptionIfDeviceIsNotOpen();

                PcscReader.Protocol protocol = new PcscReader.Protocol();
                boolean ret = reader.getProtocol(protocol);
                if (!ret) {
                    throw new SmartcardException.GetProtocolError("Error getting Protocol");
                }
                return protocol.Version;
            }
        });
        try {
            return future.get();
        } catch (ExecutionException | InterruptedException e) {
            throw new SmartcardException.GetProtocolError(e.getMessage());
        }
    }

    /**
     * Get card ATR
     */
    public byte[] getATR() throws SmartcardException {
        throwExceptionIfStateIsInvalid();

        Future<byte[]> future = executorService.submit(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                throwExceptionIfDeviceIsNotOpen();

                byte[] atr = reader.getAtr();
                // An empty array is the only failure signal checked here and becomes GetAtrError.
                if (atr.length == 0) {
                    throw new SmartcardException.GetAtrError("Error getting ATR");
                }
                return atr;
            }
        });
        try {
            return future.get();
        } catch (ExecutionException | InterruptedException e) {
            throw new SmartcardException.GetAtrError(e.getMessage());
        }
    }

    /**
     * Transmits the data to the card
     */
    public byte[] transmit(final byte[] data) throws SmartcardException {
        throwExceptionIfStateIsInvalid();

        Future<byte[]> future = executorService.submit(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                throwExceptionIfDeviceIsNotOpen();

                PcscReader.TransmitData transmitData = new PcscReader.TransmitData();
                // The caller's array is handed to the reader as is; after a successful transmit
                // the response is read from ReceiveData.
                transmitData.SendData = data;

                boolean ret = reader.transmit(transmitData);
                if (!ret) {
                    throw new SmartcardException.TransmitError("Error transmitting data");
                }
                return transmitData.ReceiveData;
            }


        });
        try {
            return future.get();
        } catch (ExecutionException | InterruptedException e) {
            throw new SmartcardException.TransmitError(e.getMessage());
        }
    }

    /**
     * GetLogEntries
     */
    public List<String> getLogEntries() throws SmartcardException {
        throwExceptionIfStateIsInvalid();

        Future<List<String>> future = executorService.submit(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                List<String> logEntries = new ArrayList<>();
                for (PcscReader.LogEntry logEntry : reader.getAllLogEntries()) {
                    // Each entry becomes a line such as "[W]: message", with the tag from
                    // getLogLevelString.
                    logEntries.add(String.format("[%s]: %s", getLogLevelString(logEntry.LogLevel), logEntry.Message));
                }
                return logEntries;
            }
        });
        try {
            return future.get();
        } catch (ExecutionException | InterruptedException e) {
            throw new SmartcardException.GetLogError(e.getMessage());
        }
    }

    /**
     * Close the API and release resources
     */
    public void close() throws SmartcardException {
        throwExceptionIfStateIsInvalid();

        Future<?> future = executorService.submit(new Runnable() {
            @Override
            public void run() {
                // Closing and nulling run on the worker thread after any tasks already queued, so
                // those earlier calls still finish with a live reader.
                reader.close();
                // With reader null, every later public call, including a second close, throws
                // IllegalStateError from the state check.
                reader = null;
            }
        });
        try {
            future.get();
        } catch (ExecutionException | InterruptedException e) {
            throw new SmartcardException.CloseError(e.getMessage());
        }
    }
}
