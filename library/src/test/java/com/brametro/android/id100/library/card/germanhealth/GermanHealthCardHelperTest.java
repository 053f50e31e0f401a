/*
 * Checks, under Robolectric, that the German health card helper reads a stub card from a stub
 * reader. It covers the blocking readCard, which yields parsed personal and insurance data, and
 * the two listener-based reads, which hand back the raw files. It also covers refusing a card of
 * another type, which yields null and an error code. Before each test the setup attaches a reader
 * with permission and inserts the sample German card.
 */
package com.brametro.android.id100.library.card.germanhealth;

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
public class GermanHealthCardHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ReaderDevice reader = new ReaderDevice("GH-0001");
    private final GermanHealthCardHelper helper = new GermanHealthCardHelper(context, new CcidReader());

    @Before
    public void attachReaderWithGermanCard() {
        // The true flag grants USB permission; the utility tests show that attaching with false
        // leaves the permission missing.
        reader.attach(context, true);
        reader.insert(SampleCards.germanHealthCard());
    }

    @Test
    public void readsPersonalAndInsuranceData() {
        // readCard returns the general card type, so the cast relies on the German sample being in
        // the reader.
        GermanHealthCard card = (GermanHealthCard) helper.readCard();

        PersonalData person = card.getPersonalData();
        assertEquals("A123456780", person.getInsurantId());
        assertEquals("Erika", person.getFirstName());
        assertEquals("Mustermann", person.getLastName());
        // Dates are compared as the plain strings the card data holds, not as parsed dates.
        assertEquals("19700301", person.getBirthdate());
        assertEquals("Heidestraße", person.getStreetAddress().street);
        assertEquals("51373", person.getStreetAddress().postalCode);
        InsuranceData insurance = card.getInsuranceData();
        assertEquals("Muster Krankenkasse", insurance.getProvider().name);
        assertEquals("20200101", insurance.getStartDate());
        assertEquals("20291231", insurance.getExpiryDate());
    }

    @Test
    public void deliversTheFilesToTheListeners() {
        // Runs each AsyncTask's background work on the calling thread, so the two reads happen in
        // call order and the personal data result is queued before the insurance result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<String> delivered = new ArrayList<>();
        helper.readPersonalData(new GermanHealthCardHelper.PersonalDataAsyncListener() {
            @Override
            public void onPersonalDataRead(byte[] personalDataArray) {
                delivered.add(PersonalData.parseAsXmlString(personalDataArray));
            }

            @Override
            public void onError(int errorCode) {
                delivered.add("error " + errorCode);
            }
        });
        helper.readInsuranceData(new GermanHealthCardHelper.InsuranceDataAsyncListener() {
            @Override
            public void onInsuranceDataRead(byte[] insuranceDataArray) {
                delivered.add(InsuranceData.parseAsXmlString(insuranceDataArray));
            }

            @Override
            public void onError(int errorCode) {
                delivered.add("error " + errorCode);
            }
        });
        // Delivers the results queued on the paused main looper; until this runs, neither listener
        // has been called and the list is empty.
        shadowOf(Looper.getMainLooper()).idle();

        // The expected strings drop the line breaks of the samples, and the list order must match
        // the order in which the reads were started.
        assertEquals(List.of(SampleCards.GERMAN_PERSONAL_XML.replace("\n", ""),
                SampleCards.GERMAN_INSURANCE_XML.replace("\n", "")), delivered);
    }

    @Test
    public void refusesAnotherCardType() {
        // Replaces the German card for this test only, since the setup inserts it again before
        // each test.
        reader.insert(SampleCards.belgianEidCard());

        assertNull(helper.readCard());
        assertEquals(CardHelper.CARD_ERROR_UNSUPPORTED_CARD, helper.getErrorCode());
        // The no-argument insurance read also returns null and sets the same code, so the card
        // type is checked on every read and not only in readCard.
        assertNull(helper.readInsuranceData());
        assertEquals(CardHelper.CARD_ERROR_UNSUPPORTED_CARD, helper.getErrorCode());
    }
}
