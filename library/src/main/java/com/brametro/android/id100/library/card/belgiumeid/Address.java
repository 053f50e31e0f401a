/*
 * Decodes the address file read from a Belgian eID card into strings keyed by tag, and carries
 * them across Android parcels. parse walks the bytes as a run of tag, length, value triples. It
 * picks a charset for each tag through getStringWithCorrectEncoding and hands the filled map to
 * the private constructor. The getters then look tags up in that map, so a tag the data lacks, or
 * one whose value was empty, comes back as null.
 */
package com.brametro.android.id100.library.card.belgiumeid;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;

public class Address implements Parcelable {

    private static final String TAG = "Address";

    private static final int TAG_DATA_VERSION = 0;
    private static final int TAG_STREET_AND_NUMBER = 1;
    private static final int TAG_POSTCODE = 2;
    private static final int TAG_TOWN = 3;

    /**
     * Maps tag number to decoded text. It is filled once, by parse or by the parcel constructor,
     * and no method here changes it afterwards.
     */
    private HashMap<Integer, String> values;

    public static Address parse(byte[] addressData) {
        if(addressData == null) {
            Log.d(TAG, "data is null");
            return null;
        }

        HashMap<Integer,String> values = new HashMap<>(16);

        int i = 0;
        do {
            // Tag and length bytes are read as signed Java bytes, so a tag above 0x7F lands under
            // a negative key that no getter asks for. Example: 02 04 31 30 30 30 gives tag 2 and
            // length 4. The value decodes to "1000", and i ends at 6, which closes the loop.
            int tag = addressData[i++];
            if(i >= addressData.length) {
                break;
            }

            int valueLength = addressData[i++];
            if(i >= addressData.length) {
                break;
            }

            // A zero length stores nothing and moves straight on to the next tag. A repeated tag
            // overwrites the earlier value.
            if(valueLength > 0) {
                if(i >= addressData.length) {
                    break;
                }

                byte[] valueData = Arrays.copyOfRange(addressData, i, i + valueLength);

                String value = null;
                try {
                    value = getStringWithCorrectEncoding(tag, valueData);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The tag is stored even when decoding threw; in that case its value is null.
                values.put(tag, value);
                i += valueLength;
            }
        } while(i < addressData.length);

        return new Address(values);
    }

    /**
     * The postcode is decoded as ASCII and the street and town as UTF-8. Any other tag, including
     * the data version, uses the platform's default charset.
     */
    private static String getStringWithCorrectEncoding(int tag, byte[] data) throws UnsupportedEncodingException {
        switch (tag) {
            case TAG_POSTCODE:
                return new String(data, "ASCII");
            case TAG_STREET_AND_NUMBER:
            case TAG_TOWN:
                return new String(data, "UTF-8");
            default:
                return new String(data);
        }
    }

    private Address(HashMap<Integer, String> values) {
        this.values = values;
    }

    /**
     * Reads back the map that writeToParcel wrote with a single writeMap call.
     */
    private Address(Parcel in) {
        values = in.readHashMap(HashMap.class.getClassLoader());
    }

    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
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

    public String getStreetAndNumber() {
        return values.get(TAG_STREET_AND_NUMBER);
    }

    public String getPostcode() {
        return values.get(TAG_POSTCODE);
    }

    public String getTown() {
        return values.get(TAG_TOWN);
    }
}
