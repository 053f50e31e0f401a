/*
 * Reads the personal and insurance files from a German health card through a CCID reader and
 * builds a GermanHealthCard from them. Each public read goes through readData, which checks the
 * card type, selects the application, sends one read command and returns the payload or null.
 * Failures are reported through the errorCode field that this class does not declare itself.
 * Callers and the async listeners read that field after a null result, and a later failing read
 * replaces the code of an earlier one. The listener variants run the same blocking read in an
 * AsyncTask and deliver the bytes or the error code on the UI thread.
 */
package com.brametro.android.id100.library.card.germanhealth;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brametro.android.id100.library.card.Card;
import com.brametro.android.id100.library.card.CardHelper;
import com.brametro.android.id100.library.card.CardInfo;
import com.brametro.android.id100.library.card.CardUtils;
import com.brametro.android.id100.library.ccid.CcidReader;

import java.io.IOException;
import java.util.Arrays;

public final class GermanHealthCardHelper extends CardHelper {

    private static final String TAG = "GermanHealthCardHelper";

    /**
     * The reader is stored by the superclass; readData reaches it through the ccidReader field for
     * every command.
     */
    public GermanHealthCardHelper(Context context, CcidReader ccidReader) {
        super(context, ccidReader);
    }

    /**
     * Both files are read before either is parsed; if either read or parse yields null, this returns
     * null, with CARD_ERROR_READING_FAILED for a failed parse and the read's own code for a failed read.
     */
    @Override
    public Card readCard() {
        // The second read runs even when the first one fails. Each read calls prepareCard and
        // selects the application again, so one readCard prepares the card twice.
        byte[] personalDataArray = readPersonalData();
        byte[] insuranceDataArray = readInsuranceData();

        final PersonalData personalData = PersonalData.parseAsObject(personalDataArray);
        final InsuranceData insuranceData = InsuranceData.parseAsObject(insuranceDataArray);

        if (personalData == null || insuranceData == null) {
            // A file that was not read has set errorCode already; one that was read did not parse.
            if (personalDataArray != null && insuranceDataArray != null) errorCode = CARD_ERROR_READING_FAILED;
            return null;
        }

        return new GermanHealthCard(personalData, insuranceData);
    }


    /**
     * Talks to the reader on the calling thread and blocks until the exchange ends. The listener
     * overload runs the same call on a background thread.
     */
    public byte[] readPersonalData()
    {
        final String READ_PERSONAL_DATA = "00 B0 81 00 00";

        return readData(READ_PERSONAL_DATA);
    }

    public void readPersonalData(PersonalDataAsyncListener listener)
    {
        // Each call starts a new AsyncTask. The listener gets the result in onPostExecute on the
        // UI thread, not on the caller's thread.
        new PersonalDataAsyncTask(listener).execute();
    }

    private final class PersonalDataAsyncTask extends AsyncTask<Void, Void, byte[]> {

        private final PersonalDataAsyncListener personalDataAsyncListener;

        PersonalDataAsyncTask(PersonalDataAsyncListener personalDataAsyncListener) {
            this.personalDataAsyncListener = personalDataAsyncListener;
        }

        @Override
        protected byte[] doInBackground(Void... voids) {
            return readPersonalData();
        }

        @Override
        protected void onPostExecute(byte[] personalDataArray) {
            // The byte array is null exactly when readData failed. In that case the helper's
            // shared errorCode holds the code that the failing read set on the background thread.
            if (personalDataArray != null) {
                personalDataAsyncListener.onPersonalDataRead(personalDataArray);
            } else {
                personalDataAsyncListener.onError(errorCode);
            }
        }
    }

    public byte[] readInsuranceData()
    {
        // Differs from the personal-data command only in its third byte; readData appends two more
        // bytes before sending.
        final String READ_INSURANCE_DATA = "00 B0 82 00 00";
        return readData(READ_INSURANCE_DATA);
    }

    public void readInsuranceData(InsuranceDataAsyncListener listener)
    {
        new InsuranceDataAsyncTask(listener).execute();
    }

    private final class InsuranceDataAsyncTask extends AsyncTask<Void, Void, byte[]> {

        private final InsuranceDataAsyncListener insuranceDataAsyncListener;

        InsuranceDataAsyncTask(InsuranceDataAsyncListener insuranceDataAsyncListener) {
            this.insuranceDataAsyncListener = insuranceDataAsyncListener;
        }

        @Override
        protected byte[] doInBackground(Void... voids) {
            return readInsuranceData();
        }

        @Override
        protected void onPostExecute(byte[] insuranceDataArray) {
            // Same null check as in the personal-data task, reporting the shared errorCode on
            // failure.
            if (insuranceDataArray != null) {
                insuranceDataAsyncListener.onInsuranceDataRead(insuranceDataArray);
            } else {
                insuranceDataAsyncListener.onError(errorCode);
            }
        }
    }

    /**
     * Checks the card with prepareCard, selects the application, then appends "00 00" to the
     * caller's command and sends it; returns the response without status bytes, or null with
     * errorCode set (CARD_ERROR_UNSUPPORTED_CARD for a card of another type,
     * CARD_ERROR_READING_FAILED for any other failure).
     */
    private byte[] readData(String command) {
        // The card type is checked before anything is sent, so a card of another kind is rejected
        // without any of its files being touched.
        CardInfo cardInfo = prepareCard();
        if (cardInfo == null) {
            Log.e(TAG, "Failed to get card info");
            errorCode = CARD_ERROR_READING_FAILED;
            return null;
        } else if (cardInfo.cardType != CardInfo.CARD_TYPE_GERMAN_HEALTH) {
            errorCode = CARD_ERROR_UNSUPPORTED_CARD;
            return null;
        }

        try {
            // The application is selected again on every read. This lets readPersonalData and
            // readInsuranceData each work without depending on which one ran before.
            String SELECT_MF_DF = "00 A4 04 0C 06 D2 76 00 00 01 02";
            byte[] rpdu = ccidReader.transmit(SELECT_MF_DF);
            // Any status other than CardUtils.STATUS_BYTES_SUCCESS stops the read before the read
            // command is sent.
            if (CardUtils.getStatusBytes(rpdu) != CardUtils.STATUS_BYTES_SUCCESS) {
                Log.e(TAG, "Failed to select MF / DF.HCA");
                errorCode = CARD_ERROR_READING_FAILED;
                return null;
            }

            command += "00 00";
            rpdu = ccidReader.transmit(command);
            if (CardUtils.getStatusBytes(rpdu) != CardUtils.STATUS_BYTES_SUCCESS) {
                Log.e(TAG, "Failed to read binary MF / DF.HCA / EF.VD");
                errorCode = CARD_ERROR_READING_FAILED;
                return null;
            }

            // This line will strip status bytes.
            byte[] data = Arrays.copyOfRange(rpdu, 0, rpdu.length - 2);
            // The card is disconnected after the payload has been copied. The next readData starts
            // over with prepareCard.
            ccidReader.disconnectCard();
            return data;

        } catch (IOException e) {
            Log.e(TAG, "Failed to transmit all needed APDUs", e);
            errorCode = CARD_ERROR_READING_FAILED;
            return null;
        }
    }

    /**
     * Callback for readPersonalData(listener): each task that completes calls exactly one of these
     * methods, on the UI thread.
     */
    public interface PersonalDataAsyncListener {
        void onPersonalDataRead(byte[] personalDataArray);
        void onError(int errorCode);
    }

    /**
     * Callback for readInsuranceData(listener), with the same one-of-two contract as the
     * personal-data listener.
     */
    public interface InsuranceDataAsyncListener {
        void onInsuranceDataRead(byte[] insuranceDataArray);
        void onError(int errorCode);
    }
}
