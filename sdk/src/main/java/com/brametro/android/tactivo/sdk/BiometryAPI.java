package com.brametro.android.tactivo.sdk;

import android.content.Context;

import com.brametro.tactivo.TactivoDriver;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Capturing a finger print image.
 *
 * Capture is initiated by the capture method: {@link #capture(int)}
 */
public final class BiometryAPI extends TactivoAPI implements FingerIndex
{
    private static final int POLL_INTERVAL = 100; // ms

    /**
     * Creates a new {@link BiometryAPI} instance.
     *
     * @param context Context of the activity
     * @throws TactivoException an appropriate subclass of {@link TactivoException}
     */
    public BiometryAPI(Context context) throws TactivoException
    {
        super(context);
    }

    /**
     * Captures a finger image from Tactivo.
     * In contrast to {@link #capture(int, int)}, here a default value for FICIndex is used.
     *
     * @param dwTimeOutMs Time in ms until the process is aborted.
     * @return captured {@link FingerprintImage} on success
     * @throws TactivoException an appropriate subclass of {@link TactivoException}
     */
    public FingerprintImage capture(final int dwTimeOutMs) throws TactivoException
    {
        return capture(dwTimeOutMs, FINGER_NO_MEANING);
    }

    /**
     * Captures a finger image from Tactivo and associates to a specific finger index if needed.
     *
     * @param dwTimeOutMs Time in ms until the process is aborted.
     * @param index FICIndex value that should be associated with the captured fingerprint image.
     * In case of no association we recommend to use {@link FingerIndex#FINGER_NO_MEANING}.
     *
     * @return captured {@link FingerprintImage} on success
     * @throws TactivoException an appropriate subclass of {@link TactivoException}
     */
    public FingerprintImage capture(final int dwTimeOutMs, final int index) throws TactivoException
    {
        switch (index)
        {
            case FINGER_LEFT_THUMB:
            case FINGER_LEFT_INDEX:
            case FINGER_LEFT_MIDDLE:
            case FINGER_LEFT_RING:
            case FINGER_LEFT_LITTLE:
            case FINGER_RIGHT_THUMB:
            case FINGER_RIGHT_INDEX:
            case FINGER_RIGHT_MIDDLE:
            case FINGER_RIGHT_RING:
            case FINGER_RIGHT_LITTLE:
            case FINGER_NO_MEANING:
                break;
            default:
                 throw new BiometryException.InvalidParameterException(String.format("Unknown finger index %d", index));
        }

        // Validation runs before anything is submitted, so a bad index or state throws with no
        // sensor activity.
        throwExceptionIfStateIsInvalid();
        throwExceptionIfDeviceIsNotOpen();

        // Create asynchronous callable capture task
        Callable<FingerprintImage> cmd = new Callable<FingerprintImage>() {
            @Override
            public FingerprintImage call() throws Exception {
                return captureOptical(dwTimeOutMs, index);
            }
        };

        // Execute capturing...
        Future<FingerprintImage> result = executorService.submit(cmd);
        try
        {
            // Blocks the caller until capture finishes or times out; there is no separate wait
            // limit here.
            return result.get();
        }
        catch (ExecutionException | InterruptedException e)
        {
            // Both a capture failure and an interrupt surface as CaptureImageException with the
            // cause's message; an interrupt also cancels the capture and keeps the thread's status.
            if (e instanceof InterruptedException)
            {
                result.cancel(true);
                Thread.currentThread().interrupt();
            }
            throw new BiometryException.CaptureImageException("Error capturing image: " + e.getMessage());
        }
        finally
        {
            // Switch off the sensor async.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    tactivoDriver.stopSensor();
                }
            });
        }
    }

    /**
     * Starts the capture and poll the optical sensor until a finger is detected or until timeout is reached
     */
    private static FingerprintImage captureOptical(int dwTimeOutMs, int fingerIndex) throws TactivoException
    {
        // The deadline is fixed before the sensor starts, so startup time counts toward the
        // timeout.
        long abortTime = System.currentTimeMillis() + dwTimeOutMs;
        if (!tactivoDriver.startSensor())
            throw new BiometryException.CaptureImageException("Error capturing image! Error starting sensor.");

        while(true)
        {
            // Poll the sensor for an image
            TactivoDriver.Image image = tactivoDriver.checkForImage();

            if ((image != null) && (image.FingerDetected))
            {
                return new FingerprintImage(image.Pixels, image.Width, image.Height, fingerIndex);
            }
            else if ((System.currentTimeMillis() + POLL_INTERVAL) < abortTime)
            {
                try {
                    Thread.sleep(POLL_INTERVAL);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag and stops polling, as the capture was cancelled.
                    Thread.currentThread().interrupt();
                    throw new BiometryException.CaptureImageException("Error capturing image! Capture cancelled.");
                }
            }
            else
            {
                throw new BiometryException.CaptureImageException("Error capturing image! Timeout exceeded.");
            }

        }
    }
}
