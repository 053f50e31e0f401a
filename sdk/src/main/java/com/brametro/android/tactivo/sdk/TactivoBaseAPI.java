package com.brametro.android.tactivo.sdk;

import android.content.Context;
import android.util.Pair;

import com.brametro.pcsc.LibUSB;
import com.brametro.tactivo.TactivoDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Base class with the common functions to access a Tactivo device through the USB interface.
 * All driver calls run on a single shared worker thread.
 */
abstract class TactivoBaseAPI {
    /**
     * Static, so every instance and subclass runs its driver calls in order on one worker thread.
     */
    protected static ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Set once per process, so the native library load and LibUSB.init happen only once.
     */
    private static boolean initialized = false;
    /**
     * Static, so there is one driver for all instances. A new instance or a close() affects every
     * existing instance.
     */
    protected static TactivoDriver tactivoDriver;

    /**
     * The constructor runs on the worker thread, and any failure is reported as
     * TactivoInitException with the cause's message.
     */
    public TactivoBaseAPI(Context context) throws TactivoException {
        Future<TactivoDriver> future = executorService.submit(new Callable<TactivoDriver>() {
            @Override
            public TactivoDriver call() throws Exception {
                // Init must come before creating the driver so the tactivo_driver library is
                // loaded first.
                init(context);
                // The previous driver is closed before it is replaced, so constructing a second
                // API closes the driver the first one was using.
                if (tactivoDriver != null) tactivoDriver.close();
                return new TactivoDriver();
            }
        });

        try {
            tactivoDriver = future.get();
        } catch (ExecutionException | InterruptedException e) {
            throw new TactivoException.TactivoInitException("Error initialising Tactivo API " + e.getMessage());
        }
    }

    /**
     * Always called on the executor thread. A null context is only rejected before the first
     * successful init.
     */
    private synchronized void init(Context context) {
        if (!initialized) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null here!");
            }
            System.loadLibrary("tactivo_driver");
            LibUSB.init(context.getApplicationContext());
            initialized = true;
        }
    }

    /**
     * Scans for a connected device and returns an error if not or more than one device is found but
     * if there is a communication error.
     *
     * @throws TactivoException If an error occurs beyond this sdk
     */
    public void connectDevice() throws TactivoException {
        // Exactly one device must be found for this to return normally. Supported pairs are tried
        // in list order, and the first nonzero count, including an error, ends the search.
        throwExceptionIfStateIsInvalid();

        Future<Integer> future = executorService.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                for (Pair<Short, Short> device : BuildConfig.TACTIVO_DEVICES) {
                    int deviceCnt = tactivoDriver.searchForDevice(device.first, device.second);
                    if (deviceCnt != 0) {
                        return deviceCnt;
                    }
                }

                return 0;
            }
        });

        try {
            int numberOfDevices = future.get();

            if (numberOfDevices < 0) {
                throw new TactivoException.ConnectDeviceException("Error connecting device");
            }

            if (numberOfDevices == 0) {
                throw new TactivoException.NoDeviceFoundException("No device found");
            }

            if (numberOfDevices > 1) {
                throw new TactivoException.MultipleDevicesFound("Multiple devices found");
            }

        } catch (ExecutionException | InterruptedException e) {
            throw new TactivoException.ConnectDeviceException(e.getMessage());
        }
    }

    /**
     * Returns if device is connected through USB
     *
     * @return true if the device is open
     * @throws TactivoException If an error occurs beyond this sdk
     */
    public boolean isDeviceConnected() throws TactivoException {
        // This only reports whether the driver has a device open; it does not scan.
        throwExceptionIfStateIsInvalid();

        Future<Boolean> future = executorService.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return tactivoDriver.isDeviceOpen();
            }
        });

        try {
            return future.get();
        } catch (ExecutionException | InterruptedException e) {
            throw new TactivoException.ConnectDeviceException(e.getMessage());
        }
    }

    /**
     * Disconnects the device
     *
     * @throws TactivoException If an error occurs beyond this sdk
     */
    public void disconnectDevice() throws TactivoException {
        // A false result from closeDevice becomes DisconnectDeviceError.
        throwExceptionIfStateIsInvalid();

        Future<Boolean> future = executorService.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return tactivoDriver.closeDevice();
            }
        });

        try {
            if (!future.get()) {
                throw new TactivoException.DisconnectDeviceError("Error disconnecting from device");
            }
        } catch (ExecutionException | InterruptedException e) {
            throw new TactivoException.DisconnectDeviceError("Error disconnecting from device." + e.getMessage());
        }
    }

    /**
     * GetLogs
     *
     * @return a list of Log Entries as string.
     * @throws TactivoException If an error occurs beyond this sdk
     */
    public List<String> getLogs() throws TactivoException {
        throwExceptionIfStateIsInvalid();
        Future<List<String>> future = executorService.submit(new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                List<String> logEntries = new ArrayList<>();
                for (TactivoDriver.LogEntry logEntry : tactivoDriver.getAllLogEntries()) {
                    logEntries.add(String.format("[%s]: %s", getLogLevelString(logEntry.LogLevel), logEntry.Message));
                }
                return logEntries;

            }
        });

        try {
            return future.get();
        } catch (ExecutionException | InterruptedException e) {
            throw new TactivoException.GetLogError("Error gettings Logs" + e.getMessage());
        }
    }

    /**
     * Close the API and release resources. After calling this method the API can not be used anymore.
     *
     * @throws TactivoException If an error occurs beyond this sdk
     */
    public void close() throws TactivoException {
        // Nulling the static driver makes every instance fail the state check until a new API is
        // constructed.
        throwExceptionIfStateIsInvalid();

        Future<?> future = executorService.submit(new Runnable() {
            @Override
            public void run() {
                tactivoDriver.close();
                tactivoDriver = null;
            }
        });

        try {
            future.get();
        } catch (ExecutionException | InterruptedException e) {
            throw new TactivoException.CloseError("Error closing TactivoAPI." + e.getMessage());
        }
    }

    /**
     * Checks if the object is in a valid state. Throws exception if it is not
     *
     * @throws TactivoException If the object is not in a valid state
     */
    protected void throwExceptionIfStateIsInvalid() throws TactivoException {
        // Reads shared static state on the caller thread.
        if (tactivoDriver == null || executorService == null) {
            throw new TactivoException.InvalidStateError("Service is null. Has the API already been closed?");
        }
        if (executorService.isShutdown()) {
            throw new TactivoException.InvalidStateError("Service has been shut down.");
        }
    }

    /**
     * Checks if device is open. Throws exception if not
     *
     * @throws TactivoException If the device is not open
     */
    protected void throwExceptionIfDeviceIsNotOpen() throws TactivoException {
        // Runs the driver call on whichever thread calls it.
        if (!tactivoDriver.isDeviceOpen()) {
            throw new TactivoException.InvalidStateError("Device is not connected!");
        }
    }

    /**
     * Returns the loglevel string
     *
     * @param logLevel Numeric log level from the driver
     * @return The loglevel as short String
     */
    private String getLogLevelString(int logLevel) {
        // Any level not listed maps to "?".
        switch (logLevel) {
            case TactivoDriver.LOGLEVEL_ERROR:
                return "E";
            case TactivoDriver.LOGLEVEL_WARNING:
                return "W";
            case TactivoDriver.LOGLEVEL_INFO:
                return "I";
            case TactivoDriver.LOGLEVEL_DEBUG:
                return "D";
            default:
                return "?";
        }
    }
}
