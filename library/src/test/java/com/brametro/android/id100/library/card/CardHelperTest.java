/*
 * Checks CardHelper against ReaderDevice in four areas: card-type detection for each sample card;
 * the null result plus error code for a missing card, an unreadable card and a missing reader;
 * delivery to the async listener; and the choice of helper subclass by card type. JUnit builds a
 * new instance for each test, so every test gets its own ReaderDevice and CardHelper, attached
 * afresh before it runs.
 */
package com.brametro.android.id100.library.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brametro.android.id100.library.card.belgiumeid.BelgianCardHelper;
import com.brametro.android.id100.library.card.germanhealth.GermanHealthCardHelper;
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
import stubs.SmartCard;

@RunWith(RobolectricTestRunner.class)
public class CardHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ReaderDevice reader = new ReaderDevice("CH-0001");
    /**
     * The helper keeps one CcidReader for the whole test, and once opened it stays open, since
     * CcidReader.open returns early when a connection already exists.
     */
    private final CardHelper helper = new CardHelper(context, new CcidReader());

    @Before
    public void attachReader() {
        reader.attach(context, true);
    }

    /**
     * Swaps the card that ReaderDevice holds and then reads with the same helper, so several cards
     * are read in turn over one connection.
     */
    private CardInfo read(SmartCard card) {
        reader.insert(card);
        return helper.readCardInfo();
    }

    @Test
    public void tellsTheTypeOfEachSampleCard() {
        assertEquals(CardInfo.CARD_TYPE_GERMAN_HEALTH, read(SampleCards.germanHealthCard()).cardType);
        assertEquals(CardInfo.CARD_TYPE_BELGIAN_EID, read(SampleCards.belgianEidCard()).cardType);
        assertEquals(CardInfo.CARD_TYPE_AUSTRIAN_HEALTH, read(SampleCards.austrianCard()).cardType);
        CardInfo unknown = read(SampleCards.unknownCard());
        assertEquals(CardInfo.CARD_TYPE_UNKNOWN, unknown.cardType);
        // An unknown card still carries its full ATR.
        assertEquals(SampleCards.unknownCard().getAtr().length, unknown.atr.getBytes().length);
        assertEquals(CardHelper.CARD_ERROR_NO_ERROR, helper.getErrorCode());
    }

    @Test
    public void reportsNoCardAnUnreadableCardAndNoReader() {
        reader.remove();
        assertNull(helper.readCardInfo());
        assertEquals(CardHelper.CARD_ERROR_NO_CARD_PRESENT, helper.getErrorCode());

        // The card is present, so the failure comes from reading rather than from the slot.
        assertNull(read(new SmartCard(new byte[]{0x3B, 0x00}, false)));   // no file to select
        assertEquals(CardHelper.CARD_ERROR_READING_FAILED, helper.getErrorCode());

        reader.detach(context);
        // A new CcidReader is needed here: the test's helper still holds the connection it opened
        // earlier, whereas a fresh one searches for an attached device, finds none and fails to
        // connect.
        CardHelper noReader = new CardHelper(context, new CcidReader());
        assertNull(noReader.readCardInfo());
        assertEquals(CardHelper.CARD_ERROR_CONNECTION_FAILED, noReader.getErrorCode());
    }

    @Test
    public void deliversTheResultOrTheErrorToTheListener() {
        // Runs AsyncTask work on the calling thread; its result is still posted to the main looper
        // and reaches the listener only when idle() drains it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<Object> delivered = new ArrayList<>();
        CardHelper.ReadCardInfoAsyncListener listener = new CardHelper.ReadCardInfoAsyncListener() {
            @Override
            public void onCardInfoRead(CardInfo cardInfo) {
                delivered.add(cardInfo.cardType);
            }

            @Override
            public void onError(int errorCode) {
                delivered.add("error " + errorCode);
            }
        };

        reader.insert(SampleCards.austrianCard());
        helper.readCardInfo(listener);
        shadowOf(Looper.getMainLooper()).idle();
        // After the removal the second read fails, so the list ends with that error code written
        // as text.
        reader.remove();
        helper.readCardInfo(listener);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(CardInfo.CARD_TYPE_AUSTRIAN_HEALTH, "error 2"), delivered);
    }

    @Test
    public void createsTheHelperOfTheCardType() {
        CcidReader ccidReader = helper.getCcidReader();

        assertTrue(CardHelper.createCardHelper(context, ccidReader, read(SampleCards.germanHealthCard())) instanceof GermanHealthCardHelper);
        assertTrue(CardHelper.createCardHelper(context, ccidReader, read(SampleCards.belgianEidCard())) instanceof BelgianCardHelper);
        CardHelper plain = CardHelper.createCardHelper(context, ccidReader, read(SampleCards.austrianCard()));
        // The Austrian card has no dedicated helper, so the plain CardHelper comes back, and its
        // readCard refuses with IllegalStateException.
        assertSame(CardHelper.class, plain.getClass());
        assertThrows(IllegalStateException.class, plain::readCard);
    }
}
