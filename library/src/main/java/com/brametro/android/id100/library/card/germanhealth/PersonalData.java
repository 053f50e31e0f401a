/*
 * Decodes a German-tagged XML block of insurant data into a Parcelable value object, or into the
 * raw XML text. Both static entry points drop a two-byte prefix, gunzip the rest and read it as
 * ISO-8859-15. parseAsObject walks the XML with a pull parser and fills one new instance. Children
 * of the insurant element go to readPerson, which hands address elements to readAddress, and that
 * hands country elements to readCountry. Leaf values pass through readField and unknown elements
 * through skip.
 */
package com.brametro.android.id100.library.card.germanhealth;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PersonalData implements Parcelable {

    private static final String TAG = "PersonalData";

    /**
     * Container element whose children hold the insurant id and the Person block.
     */
    private static final String INSURANT = "Versicherter";

    private static final String INSURANT_ID = "Versicherten_ID";

    private static final String PERSON = "Person";

    private static final String BIRTHDATE = "Geburtsdatum";
    private static final String FIRST_NAME = "Vorname";
    private static final String LAST_NAME = "Nachname";
    private static final String GENDER = "Geschlecht";
    private static final String NAME_PREFIX = "Vorsatzwort";
    private static final String NAME_SUFFIX = "Namenszusatz";
    private static final String TITLE = "Titel";

    /**
     * Both address kinds are parsed by readAddress into the same Address type; which fields get
     * filled depends only on which child elements appear.
     */
    private static final String POSTAL_ADDRESS = "PostfachAdresse";

    private static final String STREET_ADDRESS = "StrassenAdresse";

    private static final String POSTAL_CODE = "Postleitzahl";
    private static final String CITY = "Ort";

    private static final String POST_BOX = "Postfach";

    private static final String STREET = "Strasse";
    private static final String HOUSE_NUMBER = "Hausnummer";
    private static final String ADDITION = "Anschriftenzusatz";

    private static final String COUNTRY = "Land";
    private static final String COUNTRY_CODE = "Wohnsitzlaendercode";

    /**
     * Each data field stays null unless its element occurs; an element present but without text
     * yields the empty string instead.
     */
    private String mInsurantId;

    private String mBirthdate;
    private String mFirstName;
    private String mLastName;
    private String mGender;
    private String mNamePrefix;
    private String mNameSuffix;
    private String mTitle;

    /**
     * Created only when the matching element is present, so callers must expect null.
     */
    private Address mPostalAddress;
    private Address mStreetAddress;

    /**
     * Instances come only from parseAsObject or from a Parcel.
     */
    private PersonalData() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later value.
     */
    private PersonalData(Parcel in) {
        mInsurantId = in.readString();
        mBirthdate = in.readString();
        mFirstName = in.readString();
        mLastName = in.readString();
        mGender = in.readString();
        mNamePrefix = in.readString();
        mNameSuffix = in.readString();
        mTitle = in.readString();
        // The Address class loader lets the nested Parcelable be created; an address written as
        // null by writeParcelable comes back as null.
        mPostalAddress = in.readParcelable(Address.class.getClassLoader());
        mStreetAddress = in.readParcelable(Address.class.getClassLoader());
    }

    public static final Parcelable.Creator<PersonalData> CREATOR = new Parcelable.Creator<PersonalData>() {
        public PersonalData createFromParcel(Parcel in) {
            return new PersonalData(in);
        }

        public PersonalData[] newArray(int size) {
            return new PersonalData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mInsurantId);
        dest.writeString(mBirthdate);
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mGender);
        dest.writeString(mNamePrefix);
        dest.writeString(mNameSuffix);
        dest.writeString(mTitle);
        dest.writeParcelable(mPostalAddress, flags);
        dest.writeParcelable(mStreetAddress, flags);
    }

    /**
     * Returns null for null input, or when decompression or XML parsing fails, e.g. when the root
     * is not UC_PersoenlicheVersichertendatenXML or a leaf element holds nested markup. The input
     * must have at least two bytes, since a shorter array makes copyOfRange throw
     * IllegalArgumentException, which the catch below does not handle.
     */
    public static PersonalData parseAsObject(byte[] personalDataArray) {
        if (personalDataArray == null) {
            Log.d(TAG, "personal data is null");
            return null;
        }
        PersonalData personalData = new PersonalData();

        // cut first two bytes, they are not compressed
        personalDataArray = Arrays.copyOfRange(personalDataArray, 2, personalDataArray.length);

        GZIPInputStream inputStream = null;
        try {
            inputStream = new GZIPInputStream(new ByteArrayInputStream(personalDataArray));
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing on, getName returns local names, so the constants match
            // even when the elements carry a prefix.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(inputStream, "ISO-8859-15");

            // nextTag skips whitespace and throws unless a tag follows; require then checks the
            // expected start tag, so the root and the insurant element must be the first two
            // elements.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "UC_PersoenlicheVersichertendatenXML");

            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, INSURANT);

            // Loops over the insurant element's children until its end tag; text and other
            // non-start events are ignored, and each handler must leave the parser on that child's
            // end tag so the next next() moves on correctly.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                switch (name) {
                    case INSURANT_ID:
                        personalData.mInsurantId = personalData.readField(parser, name);
                        break;
                    case PERSON:
                        personalData.readPerson(parser);
                        break;
                    default:
                        personalData.skip(parser);
                }
            }
            // Anything after the insurant end tag is never read.
            return personalData;
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Returns the decompressed document as one string: readLine drops every line terminator and
     * the pieces are joined without separators, so multi-line XML comes back on a single line.
     * Returns null on null input or on I/O failure, including data that is not valid gzip.
     */
    public static String parseAsXmlString(byte[] personalDataArray) {
        if (personalDataArray == null) {
            Log.d(TAG, "personal data is null");
            return null;
        }

        // cut first two bytes, they are not compressed
        personalDataArray = Arrays.copyOfRange(personalDataArray, 2, personalDataArray.length);

        GZIPInputStream inputStream = null;
        try {
            inputStream = new GZIPInputStream(new ByteArrayInputStream(personalDataArray));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "ISO-8859-15"));
            StringBuilder stringBuilder = new StringBuilder();
            String s;
            while ((s = bufferedReader.readLine()) != null) {
                stringBuilder.append(s);
            }
            return stringBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Entered on the Person start tag and returns on its end tag. A repeated child overwrites the
     * earlier value, and a second address element of the same kind replaces the first Address
     * object.
     */
    private void readPerson(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, PERSON);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case BIRTHDATE:
                    mBirthdate = readField(parser, name);
                    break;
                case FIRST_NAME:
                    mFirstName = readField(parser, name);
                    break;
                case LAST_NAME:
                    mLastName = readField(parser, name);
                    break;
                case GENDER:
                    mGender = readField(parser, name);
                    break;
                case NAME_PREFIX:
                    mNamePrefix = readField(parser, name);
                    break;
                case NAME_SUFFIX:
                    mNameSuffix = readField(parser, name);
                    break;
                case TITLE:
                    mTitle = readField(parser, name);
                    break;
                case POSTAL_ADDRESS:
                    mPostalAddress = new Address();
                    readAddress(parser, name, mPostalAddress);
                    break;
                case STREET_ADDRESS:
                    mStreetAddress = new Address();
                    readAddress(parser, name, mStreetAddress);
                    break;
                default:
                    skip(parser);
            }
        }
    }

    /**
     * addressName lets one routine check either address element; fields absent from the element
     * stay null in address.
     */
    private void readAddress(XmlPullParser parser, String addressName, Address address) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, addressName);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case POSTAL_CODE:
                    address.postalCode = readField(parser, name);
                    break;
                case CITY:
                    address.city = readField(parser, name);
                    break;
                case POST_BOX:
                    address.postBox = readField(parser, name);
                    break;
                case STREET:
                    address.street = readField(parser, name);
                    break;
                case HOUSE_NUMBER:
                    address.houseNumber = readField(parser, name);
                    break;
                case ADDITION:
                    address.addition = readField(parser, name);
                    break;
                case COUNTRY:
                    readCountry(parser, address);
                    break;
                default:
                    skip(parser);
            }
        }
    }

    /**
     * Only the country code child is kept from the country element; every other child is skipped.
     */
    private void readCountry(XmlPullParser parser, Address address) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, COUNTRY);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case COUNTRY_CODE:
                    address.countryCode = readField(parser, name);
                    break;
                default:
                    skip(parser);
            }
        }
    }

    /**
     * Reads a leaf element's text and leaves the parser on its end tag. For <Ort></Ort> or <Ort/>
     * next() returns END_TAG at once and the empty string is returned; for <Ort>X</Ort> the text
     * is taken and nextTag moves to the end tag. A child element inside the leaf fails the final
     * require with XmlPullParserException.
     */
    private String readField(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        String field = "";
        parser.require(XmlPullParser.START_TAG, null, name);
        if (parser.next() == XmlPullParser.TEXT) {
            field = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, name);
        return field;
    }

    /**
     * Consumes the current element and all its content by counting depth, ending on its matching
     * end tag. Starting on <a> in <a><b>t</b></a>: depth 1, <b> raises it to 2, the text is
     * ignored, </b> lowers it to 1 and </a> to 0, which stops the loop.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            // Starting anywhere but on a start tag would miscount depth, so it is refused.
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    // Getters

    public String getInsurantId() {
        return mInsurantId;
    }

    public String getBirthdate() {
        return mBirthdate;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getGender() {
        return mGender;
    }

    public String getNamePrefix() {
        return mNamePrefix;
    }

    public String getNameSuffix() {
        return mNameSuffix;
    }

    public String getTitle() {
        return mTitle;
    }

    public Address getPostalAddress() {
        return mPostalAddress;
    }

    public Address getStreetAddress() {
        return mStreetAddress;
    }

    // Classes

    public static final class Address implements Parcelable {
        public String postalCode;
        public String city;

        public String street;
        public String houseNumber;
        public String addition;

        public String postBox;

        public String countryCode;

        /**
         * Package-private, so only code in this package creates empty instances.
         */
        Address() {
        }

        /**
         * Same field order as writeToParcel below.
         */
        Address(Parcel in) {
            postalCode = in.readString();
            city = in.readString();
            street = in.readString();
            houseNumber = in.readString();
            addition = in.readString();
            postBox = in.readString();
            countryCode = in.readString();
        }

        public static final Parcelable.Creator<Address> CREATOR
                = new Parcelable.Creator<Address>() {
            public Address createFromParcel(Parcel in) {
                return new Address(in);
            }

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
            dest.writeString(postalCode);
            dest.writeString(city);
            dest.writeString(street);
            dest.writeString(houseNumber);
            dest.writeString(addition);
            dest.writeString(postBox);
            dest.writeString(countryCode);
        }
    }
}
