/*
 * Checks fingerprint capture through BiometryAPI on a stub reader. When a finger is placed it
 * checks the image size, the pixel count and the finger index. It also checks that an invalid
 * index is refused before any device access, and that a capture throws once the timeout passes
 * with no finger.
 */
package com.brametro.android.tactivo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brametro.pcsc.LibUSB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ReaderDevice;

@RunWith(RobolectricTestRunner.class)
public class BiometryAPITest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ReaderDevice reader = new ReaderDevice("BI-0001");
    private BiometryAPI api;

    @Before
    public void createApi() throws TactivoException {
        api = new BiometryAPI(context);
        // Binds LibUSB to this test's own application context.
        LibUSB.init(context);
        // The reader gets permission here, but no finger is placed until a test asks for one.
        reader.attach(context, true);
    }

    @Test
    public void capturesThePlacedFinger() throws TactivoException {
        api.connectDevice();
        reader.placeFinger();

        FingerprintImage image = api.capture(2000, FingerIndex.FINGER_LEFT_INDEX);
        // Capturing without an index records FINGER_NO_MEANING.
        FingerprintImage unnamed = api.capture(2000);

        assertEquals(ReaderDevice.IMAGE_WIDTH, image.getWidth());
        assertEquals(ReaderDevice.IMAGE_HEIGHT, image.getHeight());
        // One byte per pixel, so the array length is width × height.
        assertEquals(ReaderDevice.IMAGE_WIDTH * ReaderDevice.IMAGE_HEIGHT, image.getPixels().length);
        assertEquals(FingerIndex.FINGER_LEFT_INDEX, image.getIndex());
        assertEquals(FingerIndex.FINGER_NO_MEANING, unnamed.getIndex());
        // each hand's indexes step by four from the thumb: 5, 9, 13, 17, 21 on the right
        assertEquals(21, api.capture(2000, FingerIndex.FINGER_RIGHT_LITTLE).getIndex());
    }

    @Test
    public void refusesABadIndexBeforeAnythingElse() {
        // not even connected: the index is checked first
        assertThrows(BiometryException.InvalidParameterException.class, () -> api.capture(100, 7));
    }

    @Test
    public void givesUpWhenNoFingerComesInTime() throws TactivoException {
        api.connectDevice();
        long start = System.currentTimeMillis();

        // No finger is placed, so the 300 ms timeout must pass.
        BiometryException e = assertThrows(BiometryException.CaptureImageException.class, () -> api.capture(300));

        assertTrue(e.getMessage().contains("Timeout exceeded"));
        // The 200 ms bound leaves 100 ms of slack below the timeout.
        assertTrue(System.currentTimeMillis() - start >= 200);
    }
}
