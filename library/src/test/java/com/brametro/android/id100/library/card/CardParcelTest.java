/*
 * Reads sample cards through the library, writes each result to a Parcel and rebuilds it through
 * its CREATOR. It then checks that the card type, the ATR bytes and the nested card fields survive
 * the trip.
 */
package com.brametro.android.id100.library.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brametro.android.id100.library.card.belgiumeid.BelgianCard;
import com.brametro.android.id100.library.card.belgiumeid.BelgianCardHelper;
import com.brametro.android.id100.library.card.germanhealth.GermanHealthCard;
import com.brametro.android.id100.library.card.germanhealth.GermanHealthCardHelper;
import com.brametro.android.id100.library.ccid.CcidReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ReaderDevice;
import stubs.SampleCards;

@RunWith(RobolectricTestRunner.class)
public class CardParcelTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ReaderDevice reader = new ReaderDevice("PC-0001");

    @Before
    public void attachReader() {
        reader.attach(context, true);
    }

    /**
     * Rewinding to position 0 between write and read is required, since the Parcel's position sits
     * at the end after writing; recycle returns the Parcel to the pool once the copy is built.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void cardInfoKeepsTypeAndAtr() {
        reader.insert(SampleCards.austrianCard());
        // A fresh CcidReader opens the reader that setup attached.
        CardInfo info = new CardHelper(context, new CcidReader()).readCardInfo();

        CardInfo copy = roundTrip(info, CardInfo.CREATOR);

        assertEquals(CardInfo.CARD_TYPE_AUSTRIAN_HEALTH, copy.cardType);
        assertArrayEquals(info.atr.getBytes(), copy.atr.getBytes());
        // The historical bytes are compared separately, so both the raw ATR and its historical
        // bytes must come back intact.
        assertArrayEquals(info.atr.getHistoricalBytes(), copy.atr.getHistoricalBytes());
    }

    @Test
    public void cardsKeepTheirData() {
        reader.insert(SampleCards.germanHealthCard());
        // Each card is read through a new helper and CcidReader right after its own insert, and is
        // round-tripped before any assertion runs.
        GermanHealthCard german = roundTrip((GermanHealthCard) new GermanHealthCardHelper(context, new CcidReader()).readCard(),
                GermanHealthCard.CREATOR);
        reader.insert(SampleCards.belgianEidCard());
        BelgianCard belgian = roundTrip((BelgianCard) new BelgianCardHelper(context, new CcidReader()).readCard(),
                BelgianCard.CREATOR);

        assertEquals("Mustermann", german.getPersonalData().getLastName());
        // City and provider identifier sit in nested objects, so these checks show that the nested
        // Parcelables are written and read too.
        assertEquals("Leverkusen", german.getPersonalData().getStreetAddress().city);
        assertEquals("109500969", german.getInsuranceData().getProvider().identifier);
        assertEquals("38", german.getInsuranceData().getWop());
        assertEquals("80010112345", belgian.getPersonalData().getIdOfNationalRegister());
        assertEquals("Kerkstraat 1", belgian.getAddress().getStreetAndNumber());
    }
}
