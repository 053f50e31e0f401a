/*
 * Reads the personal data and address files from a Belgian eID card through the CCID reader,
 * either directly or on AsyncTasks that report back through listeners. Each file read first reruns
 * prepareCard via isBelgianEidCard, which opens the reader, connects the card and confirms its
 * type. It then selects the file by path, reads its bytes with selectFileAndReadBinary and strips
 * the two status bytes. readCard chains both reads and parses them into PersonalData and Address.
 * Failures leave a code in the inherited errorCode field, which the async tasks pass to onError
 * when the result is null.
 */
package com.brametro.android.id100.library.card.belgiumeid;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brametro.android.id100.library.Utils;
import com.brametro.android.id100.library.card.Card;
import com.brametro.android.id100.library.card.CardHelper;
import com.brametro.android.id100.library.card.CardInfo;
import com.brametro.android.id100.library.card.CardUtils;
import com.brametro.android.id100.library.ccid.CcidReader;

import java.io.IOException;
import java.util.Arrays;

public final class BelgianCardHelper extends CardHelper {

    private static final String TAG = "BelgianCardHelper";

    public BelgianCardHelper(Context context, CcidReader ccidReader) {
        super(context, ccidReader);
    }

    /**
     * Each read method connects to and detects the card on its own, so the card is connected twice
     * here, once per file. A failure in the first read does not stop the second, which may
     * overwrite errorCode.
     */
    @Override
    public Card readCard() {
        byte[] personalDataArray = readPersonalData();
        byte[] addressArray = readAddress();

        PersonalData personalData = PersonalData.parse(personalDataArray);
        Address address = Address.parse(addressArray);

        if(personalData == null || address == null) {
            // A file that was not read has set errorCode already; one that was read did not parse.
            if(personalDataArray != null && addressArray != null) errorCode = CARD_ERROR_READING_FAILED;
            return null;
        }

        return new BelgianCard(personalData, address);
    }

    public void readPersonalData(PersonalDataAsyncListener personalDataAsyncListener) {
        new PersonalDataAsyncTask(personalDataAsyncListener).execute();
    }

    public void readAddress(AddressAsyncListener addressAsyncListener) {
        new AddressAsyncTask(addressAsyncListener).execute();
    }

    /**
     * Returns the contents of file 3F00/DF01/4031 without its trailing SW1 SW2. On every null
     * return, errorCode has been set on the way.
     */
    public byte[] readPersonalData() {
        if(!isBelgianEidCard()) {
            return null;
        }

        try {
            byte[] result = selectFileAndReadBinary("00 A4 08 0C 06 3F 00 DF 01 40 31");

            if (result == null) {
                return null;
            }

            byte[] data = Arrays.copyOfRange(result, 0, result.length - 2);

            ccidReader.disconnectCard();
            return data;
        } catch (IOException e) {
            Log.e(TAG, "Failed to transmit all needed APDUs", e);
            errorCode = CARD_ERROR_READING_FAILED;
            return null;
        }
    }

    /**
     * Same steps as readPersonalData, for file 3F00/DF01/4033.
     */
    public byte[] readAddress() {
        if(!isBelgianEidCard()) {
            return null;
        }

        try {
            byte[] result = selectFileAndReadBinary("00 A4 08 0C 06 3F 00 DF 01 40 33");

            if (result == null) {
                return null;
            }

            byte[] data = Arrays.copyOfRange(result, 0, result.length - 2);

            ccidReader.disconnectCard();
            return data;
        } catch (IOException e) {
            Log.e(TAG, "Failed to transmit all needed APDUs", e);
            errorCode = CARD_ERROR_READING_FAILED;
            return null;
        }
    }

    /**
     * prepareCard sets its own error code on failure, but this method replaces it with
     * CARD_ERROR_READING_FAILED, so a missing card or a failed connection reaches listeners as a
     * reading failure. A card that prepareCard detects as German health, Austrian health or
     * unknown gives CARD_ERROR_UNSUPPORTED_CARD.
     */
    private boolean isBelgianEidCard() {
        CardInfo cardInfo = prepareCard();

        if(cardInfo == null) {
            ccidReader.error("Failed to get card info");
            errorCode = CARD_ERROR_READING_FAILED;
            return false;
        }

        if(cardInfo.cardType != CardInfo.CARD_TYPE_BELGIAN_EID) {
            errorCode = CARD_ERROR_UNSUPPORTED_CARD;
            return false;
        }

        return true;
    }


    /**
     * Returns the whole read response with the status bytes still attached, or null with errorCode
     * set. An IOException from the reader passes up to the caller.
     */
    private byte[] selectFileAndReadBinary(String fileSelectCmd) throws IOException {
        // select file
        byte[] rpdu = ccidReader.transmit(fileSelectCmd);
        if (CardUtils.getStatusBytes(rpdu) != CardUtils.STATUS_BYTES_SUCCESS) {
            Log.e(TAG, "Failed to select file " + fileSelectCmd);
            errorCode = CARD_ERROR_READING_FAILED;
            return null;
        }

        // read binary
        rpdu = readBinary("FF");
        // The first read asks for 0xFF bytes from offset 0. If the card answers 6C with a nonzero
        // SW2, the read is sent once more with that SW2 as the length; for example, 6C 7A retries
        // as 00 B0 00 00 7A. A 6C 00, or any other status, ends in failure. 0x6C fits in a signed
        // byte, so the plain byte comparison matches.
        if (CardUtils.getStatusBytes(rpdu) != CardUtils.STATUS_BYTES_SUCCESS) {
            // status 6C XX: wrong length, retry with the length the card reported

            if (rpdu[rpdu.length - 2] == 0x6C && rpdu[rpdu.length - 1] != 0x00) {
                rpdu = readBinary(Utils.toHexString(new byte[]{rpdu[rpdu.length - 1]}));

                if (CardUtils.getStatusBytes(rpdu) == CardUtils.STATUS_BYTES_SUCCESS) {
                    return rpdu;
                }
            }

            Log.e(TAG, "Failed to read binary");
            errorCode = CARD_ERROR_READING_FAILED;
            return null;
        }

        return rpdu;
    }

    /**
     * Builds a READ BINARY command at offset 0, with the given hex length appended as Le.
     */
    private byte[] readBinary(String le) throws IOException {
        return ccidReader.transmit("00 B0 00 00 " + le);
    }

    /*=================== AsyncTasks ======================*/

    public interface PersonalDataAsyncListener {
        void onPersonalDataRead(byte[] personalData);

        void onError(int errorCode);
    }

    public interface AddressAsyncListener {
        void onAddressRead(byte[] addressData);

        void onError(int errorCode);
    }

    /**
     * doInBackground runs readPersonalData off the main thread. onPostExecute runs on the main
     * thread and reads errorCode only when the result is null.
     */
    private final class PersonalDataAsyncTask extends AsyncTask<Void, Void, byte[]> {
        private final PersonalDataAsyncListener personalDataAsyncListener;

        PersonalDataAsyncTask(PersonalDataAsyncListener listener) {
            personalDataAsyncListener = listener;
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            return readPersonalData();
        }

        @Override
        protected void onPostExecute(byte[] result) {
            if(result != null) {
                personalDataAsyncListener.onPersonalDataRead(result);
            } else {
                personalDataAsyncListener.onError(errorCode);
            }
        }
    }

    /**
     * Same pattern as PersonalDataAsyncTask, for readAddress.
     */
    private final class AddressAsyncTask extends AsyncTask<Void, Void, byte[]> {
        private final AddressAsyncListener addressAsyncListener;

        AddressAsyncTask(AddressAsyncListener listener) {
            addressAsyncListener = listener;
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            return readAddress();
        }

        @Override
        protected void onPostExecute(byte[] result) {
            if(result != null) {
                addressAsyncListener.onAddressRead(result);
            } else {
                addressAsyncListener.onError(errorCode);
            }
        }
    }

}
