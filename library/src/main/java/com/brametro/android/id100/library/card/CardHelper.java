package com.brametro.android.id100.library.card;

import android.content.Context;
import android.os.AsyncTask;

import com.brametro.android.id100.library.Utils;
import com.brametro.android.id100.library.card.belgiumeid.BelgianCardHelper;
import com.brametro.android.id100.library.card.germanhealth.GermanHealthCardHelper;
import com.brametro.android.id100.library.ccid.Atr;
import com.brametro.android.id100.library.ccid.CcidReader;

import java.io.IOException;
import java.util.Arrays;

/**
 * This is the top of the class hierarchy. You will end up with a {@link CardInfo} object from the central method
 * {@link #prepareCard()}. This object has a description of the card that was read. (e.g. AUSTRIAN_HEALTH,
 * GERMAN_HEALTH, ...) Based on the card type, you can then use any of the subclasses for more card type specific
 * operations.
 */
public class CardHelper {

    /**
     * Smart card error: no error has occurred
     */
    public static final int CARD_ERROR_NO_ERROR = 0;

    /**
     * Smart card error: could not connect
     */
    public static final int CARD_ERROR_CONNECTION_FAILED = 1;

    /**
     * Smart card error: no card is present
     */
    public static final int CARD_ERROR_NO_CARD_PRESENT = 2;

    /**
     * Smart card error: unsupported chip card
     */
    public static final int CARD_ERROR_UNSUPPORTED_CARD = 3;

    /**
     * Smart card error: reading failed
     */
    public static final int CARD_ERROR_READING_FAILED = 4;

    /**
     * The CCID Reader the CardHandler interacts with
     */
    protected final CcidReader ccidReader;

    /**
     * Last failure recorded by any read; it is never reset to CARD_ERROR_NO_ERROR, so after a
     * successful read it can still hold an earlier error.
     */
    protected int errorCode = CARD_ERROR_NO_ERROR;

    /**
     * Picks a card-specific helper from a previously read CardInfo. A null CardInfo or any other
     * card type (unknown, Austrian health) gives a plain CardHelper, whose readCard() throws.
     */
    public static CardHelper createCardHelper(Context context,
                                                             CcidReader ccidReader,
                                                             CardInfo cardInfo) {
        if (cardInfo != null) {
            switch (cardInfo.cardType) {
                case CardInfo.CARD_TYPE_GERMAN_HEALTH:
                    return new GermanHealthCardHelper(context, ccidReader);
                case CardInfo.CARD_TYPE_BELGIAN_EID:
                    return new BelgianCardHelper(context, ccidReader);
            }
        }

        return new CardHelper(context, ccidReader);
    }

    /**
     * The context of the hosting app
     */
    private final Context context;

    public CardHelper(Context context, CcidReader ccidReader) {
        this.context = context;
        this.ccidReader = ccidReader;
    }

    /**
     * @return a value of {@link CardHelper} signalling the type of error or {@link #CARD_ERROR_NO_ERROR}
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @return the {@link CcidReader} this {@link CardHelper} interacts with
     */
    public CcidReader getCcidReader() {
        return ccidReader;
    }

    /**
     * Determines the card type by selecting known applications and files on the card and reading its VM or partial
     * serial number. The ATR ("Answer To Reset") that the card transmits to the reader is kept in the result.
     *
     * @return a {@link CardInfo} instance describing the card that was read or null if no card was present or failed to
     * read
     */
    public CardInfo readCardInfo() {
        // Disconnects only on the success path. prepareCard() catches its own IOExceptions and
        // returns null, so a null result leaves the card connected and errorCode set by
        // prepareCard().
        try {
            CardInfo cardInfo = prepareCard();
            ccidReader.disconnectCard();
            return cardInfo;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = CARD_ERROR_CONNECTION_FAILED;
        }

        return null;
    }

    /**
     * Runs readCardInfo() on a background thread; the listener is called on the main thread with
     * either the CardInfo or the errorCode at that moment.
     */
    public void readCardInfo(ReadCardInfoAsyncListener readCardInfoAsyncListener) {
        new ReadCardInfoAsyncTask(readCardInfoAsyncListener).execute();
    }

    /**
     * Base class cannot read card content; callers must use the helper returned by
     * createCardHelper for a supported card type.
     */
    public Card readCard() {
        throw new IllegalStateException("Subclasses have to implement readCard()");
    }

    public void readCard(ReadCardAsyncListener readCardAsyncListener) {
        new ReadCardAsyncTask(readCardAsyncListener).execute();
    }

    /**
     * Opens the reader, connects the card and probes it. The connection is left open on return so
     * subclasses can keep sending APDUs; callers are responsible for disconnecting. Returns null
     * and sets errorCode on any failure before the type is known.
     */
    protected CardInfo prepareCard() {
        try {
            ccidReader.open(context); // will throw IOException if e.g. smart card reader is not connected
            if (!ccidReader.isCardPresent()) {
                ccidReader.info("No card present");
                errorCode = CARD_ERROR_NO_CARD_PRESENT;
                return null;
            }
        } catch (IOException e) {
            errorCode = CARD_ERROR_CONNECTION_FAILED;
            return null;
        }

        // connecting the card yields its ATR
        final Atr atr;
        int cardType = CardInfo.CARD_TYPE_UNKNOWN;
        try {
            // (byte) -1 is passed through unchanged to connectCard; its meaning is defined by
            // CcidReader.
            atr = ccidReader.connectCard((byte) -1);
        } catch (IOException e) {
            ccidReader.error("Failed to connect card");
            errorCode = CARD_ERROR_CONNECTION_FAILED;
            return null;
        }

        try {
            byte[] rpdu;
            // Order matters: each probe selects a file or application, changing the card's current
            // selection, so the German and Belgian checks run before the MF selection that the
            // serial read depends on.
            if(isGermanHealthCard()) {
                return new CardInfo(atr, CardInfo.CARD_TYPE_GERMAN_HEALTH);
            }

            if(isBelgianCard()) {
                return new CardInfo(atr, CardInfo.CARD_TYPE_BELGIAN_EID);
            }

            // MF
            rpdu = ccidReader.transmit("00 A4 00 0C 02 3F 00");
            if (CardUtils.getStatusBytes(rpdu) != CardUtils.STATUS_BYTES_SUCCESS) {
                ccidReader.error("Failed to select MF");
                errorCode = CARD_ERROR_READING_FAILED;
                return null;
            }

            // read 12 bytes
            rpdu = ccidReader.transmit("00 B0 82 00 0C");
            if (CardUtils.getStatusBytes(rpdu) != CardUtils.STATUS_BYTES_SUCCESS) {
                ccidReader.error("Failed to read serial");
               // A failed serial read still counts as a readable card: it returns
               // CARD_TYPE_UNKNOWN without setting errorCode.
               return new CardInfo(atr, cardType);
            }

            // skip the first two bytes of the response and map the VM or partial serial number to a card type
            String serial = Utils.toHexString(Arrays.copyOfRange(rpdu, 2, rpdu.length));
            if (serial.startsWith("80 27")) {
                cardType = CardInfo.CARD_TYPE_GERMAN_HEALTH;
            } else if (serial.startsWith("80 04")) {
                cardType = CardInfo.CARD_TYPE_AUSTRIAN_HEALTH;
            } else {
                cardType = CardInfo.CARD_TYPE_UNKNOWN;
            }
        } catch (IOException e) {
            ccidReader.error("Failed to transmit all needed APDUs: " + e.getMessage());
            errorCode = CARD_ERROR_READING_FAILED;
            return null;
        }

        return new CardInfo(atr, cardType);
    }

    /**
     * Belgian eID is detected by a successful SELECT of path 3F00/DF01/4031, the same file
     * readPersonalData() reads.
     */
    private boolean isBelgianCard() throws IOException {
        // select file 3F00/DF01/4031
        byte[] rpdu = ccidReader.transmit("00 A4 08 0C 06 3F 00 DF 01 40 31" );
        if(CardUtils.getStatusBytes(rpdu) != CardUtils.STATUS_BYTES_SUCCESS) {
            return false;
        }


        return true;
    }

    /**
     * German health card is detected by a successful SELECT by AID (P1 = 04) of D2 76 00 00 01 02.
     */
    private boolean isGermanHealthCard() throws IOException {
        // AID (D2 76 00 00 01 02)
        byte[] rpdu = ccidReader.transmit("00 A4 04 0C 06 D2 76 00 00 01 02");
        if(CardUtils.getStatusBytes(rpdu) != CardUtils.STATUS_BYTES_SUCCESS) {
            return false;
        }

        return true;
    }

    /*======================= AsyncTasks =====================================*/
    public interface ReadCardInfoAsyncListener {
        void onCardInfoRead(CardInfo cardInfo);

        void onError(int errorCode);
    }

    public interface ReadCardAsyncListener {
        void onCardRead(Card card);

        void onError(int errorCode);
    }

    /**
     * Both tasks share this helper's errorCode, so concurrent tasks on one instance can report
     * each other's error.
     */
    private final class ReadCardInfoAsyncTask extends AsyncTask<Void, Void, CardInfo> {
        private final ReadCardInfoAsyncListener readCardInfoAsyncListener;

        ReadCardInfoAsyncTask(ReadCardInfoAsyncListener readCardInfoAsyncListener) {
            this.readCardInfoAsyncListener = readCardInfoAsyncListener;
        }

        @Override
        protected CardInfo doInBackground(Void... params) {
            return readCardInfo();
        }

        @Override
        protected void onPostExecute(CardInfo cardInfo) {
            if (cardInfo == null) {
                readCardInfoAsyncListener.onError(errorCode);
            } else {
                readCardInfoAsyncListener.onCardInfoRead(cardInfo);
            }
        }
    }

    private final class ReadCardAsyncTask extends AsyncTask<Void, Void, Card> {
        private final ReadCardAsyncListener readCardAsyncListener;

        ReadCardAsyncTask(ReadCardAsyncListener readCardAsyncListener) {
            this.readCardAsyncListener = readCardAsyncListener;
        }

        @Override
        protected Card doInBackground(Void... params) {
            return readCard();
        }

        @Override
        protected void onPostExecute(Card card) {
            if (card == null) {
                readCardAsyncListener.onError(errorCode);
            } else {
                readCardAsyncListener.onCardRead(card);
            }
        }
    }
}
