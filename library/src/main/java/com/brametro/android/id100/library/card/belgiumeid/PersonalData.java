/*
 * Decodes the personal data file of a Belgian eID card into strings keyed by tag, and carries them
 * across Android parcels. parse reads the bytes as a run of tag, length, value triples and decodes
 * each value with a charset chosen by tag. It stores the results in one map that the private
 * constructor keeps, and every getter is a lookup of one tag in that map. Absent tags, empty
 * values and values whose charset failed all read back as null.
 */
package com.brametro.android.id100.library.card.belgiumeid;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;

public final class PersonalData implements Parcelable {

    private static final String TAG = "PersonalData";

    /**
     * Tag numbers as they appear in the file. parse stores values under these numbers, and each
     * getter reads one of them.
     */
    private static final int TAG_DATA_VERSION = 0;
    private static final int TAG_CARD_NUMBER = 1;
    private static final int TAG_CHIP_NUMBER = 2;
    private static final int TAG_VALID_FROM = 3;
    private static final int TAG_VALID_UNTIL = 4;
    private static final int TAG_PLACE_OF_ISSUE = 5;
    private static final int TAG_ID_NATIONAL_REGISTER = 6;
    private static final int TAG_NAME = 7;
    private static final int TAG_FIRST_TWO_NAMES = 8;
    private static final int TAG_INITIAL_LETTER_THIRD_NAME = 9;
    private static final int TAG_NATIONALITY = 10;
    private static final int TAG_PLACE_OF_BIRTH = 11;
    private static final int TAG_DATE_OF_BIRTH = 12;
    private static final int TAG_SEX = 13;
    private static final int TAG_TITLE = 14;
    private static final int TAG_DOCUMENT_TYPE = 15;
    private static final int TAG_SPECIAL_STATUS = 16;
    private static final int TAG_PHOTO_HASH = 17;

    /**
     * Returns null only for null input; otherwise it yields an object, even when no field was
     * found. The loop stops when a tag byte or a length byte is the last byte, so a trailing
     * fragment is dropped. Example: bytes 0D 01 4D give tag 13 and length 1, and the value decodes
     * as "M" in ASCII. i is then 3, and the loop ends.
     */
    public static PersonalData parse(byte[] personalDataArray) {
        if(personalDataArray == null) {
            Log.d(TAG, "data is null");
            return null;
        }

        HashMap<Integer,String> values = new HashMap<>(16);

        int i = 0;
        do {
            // Bytes are signed, so tag values above 0x7F become negative keys that no getter
            // reads.
            int tag = personalDataArray[i++];
            if(i >= personalDataArray.length) {
                break;
            }

            int valueLength = personalDataArray[i++];
            if(i >= personalDataArray.length) {
                break;
            }

            // Zero-length fields add no entry, and a tag seen twice keeps the later value.
            if(valueLength > 0) {
                if(i >= personalDataArray.length) {
                    break;
                }

                byte[] valueData = Arrays.copyOfRange(personalDataArray, i, i + valueLength);

                String value = null;
                try {
                    value = getStringWithCorrectEncoding(tag, valueData);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // A tag whose decoding threw is still stored, mapped to null.
                values.put(tag, value);
                i += valueLength;
            }
        } while(i < personalDataArray.length);

        return new PersonalData(values);
    }

    /**
     * Card number, national register id, validity dates, document type, sex and special status
     * decode as ASCII. Names, title, birth date and place, nationality and place of issue decode
     * as UTF-8. Data version, chip number and photo hash fall to the platform's default charset.
     */
    private static String getStringWithCorrectEncoding(int tag, byte[] data) throws UnsupportedEncodingException {
        switch (tag) {
            case TAG_CARD_NUMBER:
            case TAG_ID_NATIONAL_REGISTER:
            case TAG_VALID_FROM:
            case TAG_VALID_UNTIL:
            case TAG_SPECIAL_STATUS:
            case TAG_DOCUMENT_TYPE:
            case TAG_SEX:
                return new String(data, "ASCII");
            case TAG_NAME:
            case TAG_FIRST_TWO_NAMES:
            case TAG_INITIAL_LETTER_THIRD_NAME:
            case TAG_TITLE:
            case TAG_DATE_OF_BIRTH:
            case TAG_PLACE_OF_BIRTH:
            case TAG_NATIONALITY:
            case TAG_PLACE_OF_ISSUE:
                return new String(data, "UTF-8");
            default:
                return new String(data);
        }
    }

    /**
     * Filled once, by parse or by the parcel constructor; no method here changes it afterwards.
     */
    private HashMap<Integer,String> values;

    private PersonalData(HashMap<Integer, String> values) {
        this.values = values;
    }

    /**
     * Reads back the map that writeToParcel wrote with writeMap. Parcel restores the keys as
     * Integer and the values as String.
     */
    private PersonalData(Parcel in) {
        values = in.readHashMap(HashMap.class.getClassLoader());
    }

    public static final Creator<PersonalData> CREATOR = new Creator<PersonalData>() {
        @Override
        public PersonalData createFromParcel(Parcel in) {
            return new PersonalData(in);
        }

        @Override
        public PersonalData[] newArray(int size) {
            return new PersonalData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(values);
    }

    public String getDataVersion() {
        return values.get(TAG_DATA_VERSION);
    }

    public String getCardNumber() {
        return values.get(TAG_CARD_NUMBER);
    }

    public String getChipNumber() {
        return values.get(TAG_CHIP_NUMBER);
    }

    public String getValidFrom() {
        return values.get(TAG_VALID_FROM);
    }

    public String getValidUntil() {
        return values.get(TAG_VALID_UNTIL);
    }

    public String getPlaceOfIssue() {
        return values.get(TAG_PLACE_OF_ISSUE);
    }

    public String getIdOfNationalRegister() {
        return values.get(TAG_ID_NATIONAL_REGISTER);
    }

    public String getName() {
        return values.get(TAG_NAME);
    }

    public String getFirstTwoNames() {
        return values.get(TAG_FIRST_TWO_NAMES);
    }

    public String getInitialLetterOfThirdName() {
        return values.get(TAG_INITIAL_LETTER_THIRD_NAME);
    }

    public String getNationality() {
        return values.get(TAG_NATIONALITY);
    }

    public String getPlaceOfBirth() {
        return values.get(TAG_PLACE_OF_BIRTH);
    }

    public String getDateOfBirth() {
        return values.get(TAG_DATE_OF_BIRTH);
    }

    public String getSex() {
        return values.get(TAG_SEX);
    }

    public String getTitle() {
        return values.get(TAG_TITLE);
    }

    public String getDocumentType() {
        return values.get(TAG_DOCUMENT_TYPE);
    }

    public String getSpecialStatus() {
        return values.get(TAG_SPECIAL_STATUS);
    }

    public String getPhotoHash() {
        return values.get(TAG_PHOTO_HASH);
    }
}
