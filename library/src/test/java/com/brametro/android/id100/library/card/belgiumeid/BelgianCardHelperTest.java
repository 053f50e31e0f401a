/*
 * Reads the Belgian sample card both synchronously and through AddressAsyncListener. It then
 * checks that a German card is refused with CARD_ERROR_UNSUPPORTED_CARD, both by the listener and
 * by the synchronous reads. Setup attaches ReaderDevice and inserts the Belgian card before every
 * test.
 */
package com.brametro.android.id100.library.card.belgiumeid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brametro.android.id100.library.card.CardHelper;
import com.brametro.android.id100.library.ccid.CcidReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import stubs.ReaderDevice;
import stubs.SampleCards;

@RunWith(RobolectricTestRunner.class)
public class BelgianCardHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ReaderDevice reader = new ReaderDevice("BE-0001");
    private final BelgianCardHelper helper = new BelgianCardHelper(context, new CcidReader());

    @Before
    public void attachReaderWithBelgianCard() {
        reader.attach(context, true);
        reader.insert(SampleCards.belgianEidCard());
    }

    @Test
    public void readsIdentityAndAddressThroughTheLengthRetry() {
        // readCard returns the base Card type, hence the cast; a single call fills both the
        // identity and the address.
        BelgianCard card = (BelgianCard) helper.readCard();

        assertEquals("Peeters", card.getPersonalData().getName());
        assertEquals("Jan Maria", card.getPersonalData().getFirstTwoNames());
        assertEquals("01 JAN 1980", card.getPersonalData().getDateOfBirth());
        assertEquals("Kerkstraat 1", card.getAddress().getStreetAndNumber());
        assertEquals("9000", card.getAddress().getPostcode());
        assertEquals("Gent", card.getAddress().getTown());
    }

    @Test
    public void deliversTheAddressToTheListenerAndRefusesAnotherCard() {
        // AsyncTask work runs on the test thread, and its results wait on the main looper until
        // idle() is called.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<Object> delivered = new ArrayList<>();
        BelgianCardHelper.AddressAsyncListener listener = new BelgianCardHelper.AddressAsyncListener() {
            @Override
            public void onAddressRead(byte[] addressData) {
                // The listener receives the raw address file, so it parses the bytes itself with
                // Address.parse.
                delivered.add(Address.parse(addressData).getTown());
            }

            @Override
            public void onError(int errorCode) {
                delivered.add(errorCode);
            }
        };

        helper.readAddress(listener);
        shadowOf(Looper.getMainLooper()).idle();
        // Inserting the German card replaces the Belgian one, so the second address read is
        // refused.
        reader.insert(SampleCards.germanHealthCard());
        helper.readAddress(listener);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("Gent", CardHelper.CARD_ERROR_UNSUPPORTED_CARD), delivered);
        // Synchronous reads return null on the same card and leave the unsupported-card code in
        // getErrorCode.
        assertNull(helper.readPersonalData());
        assertNull(helper.readCard());
        assertEquals(CardHelper.CARD_ERROR_UNSUPPORTED_CARD, helper.getErrorCode());
    }
}
