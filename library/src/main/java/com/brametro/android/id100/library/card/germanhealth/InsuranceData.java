/*
 * Turns the insurance file read from a card into a Parcelable object made of string fields and two
 * kinds of nested Parcelable holders. parseAsObject drops the first 8 bytes, gunzips the rest and
 * walks the XML with a pull parser. Each read method starts on its element's START_TAG, takes the
 * children it knows, hands unknown ones to skip, and stops on the matching END_TAG so the
 * enclosing loop can go on. Fields whose elements are missing stay null, and empty elements give
 * empty strings. parseAsXmlString decompresses the same bytes into one XML string without
 * interpreting them.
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

/**
 * Built only by parseAsObject or CREATOR. Any getter may return null when the XML lacked the
 * element behind it.
 */
@SuppressWarnings("WeakerAccess")
public final class InsuranceData implements Parcelable {
    private static final String TAG = "InsuranceData";

    /**
     * These names are compared with local element names: namespace processing is switched on and
     * require is always called with a null namespace, so a prefixed element still matches.
     */
    private static final String INSURANT = "Versicherter";
    private static final String COVERAGE = "Versicherungsschutz";
    private static final String START_DATE = "Beginn";
    private static final String EXPIRY_DATE = "EndeVersicherungsnachweis";
    private static final String PROVIDER = "Kostentraeger";
    private static final String IDENTIFIER = "Kostentraegerkennung";
    private static final String COUNTRY_CODE = "Kostentraegerlaendercode";
    private static final String NAME = "Name";
    private static final String SETTLEMENT_PROVIDER = "AbrechnenderKostentraeger";
    private static final String ADDITIONAL_INFO = "Zusatzinfos";
    private static final String INSURANT_TYPE = "Versichertenart";
    private static final String DEDUCTION = "Zusatzinfos_Abrechnung_GKV";
    private static final String WOP = "WOP";
    private static final String REIMBURSEMENT = "Kostenerstattung";
    private static final String MEDICAL_TREATMENT = "AerztlicheVersorgung";
    private static final String DENTAL_TREATMENT = "ZahnaerztlicheVersorgung";
    private static final String INPATIENT_AREA = "StationaererBereich";
    private static final String AUTHORIZED_SERVICES = "VeranlassteLeistungen";

    /**
     * Set by the read methods while parsing. When an element occurs twice, the later value
     * overwrites the earlier one.
     */
    private String mStartDate;
    private String mExpiryDate;
    private Provider mProvider;
    private Provider mSettlementProvider;
    private String mInsurantType;
    private String mWop;
    private Reimbursement mReimbursement;

    private InsuranceData() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor. The nested Provider and Reimbursement
        // may be null, which writeParcelable and readParcelable carry through.
        dest.writeString(this.mStartDate);
        dest.writeString(this.mExpiryDate);
        dest.writeParcelable(this.mProvider, flags);
        dest.writeParcelable(this.mSettlementProvider, flags);
        dest.writeString(this.mInsurantType);
        dest.writeString(this.mWop);
        dest.writeParcelable(this.mReimbursement, flags);
    }

    private InsuranceData(Parcel in) {
        this.mStartDate = in.readString();
        this.mExpiryDate = in.readString();
        this.mProvider = in.readParcelable(Provider.class.getClassLoader());
        this.mSettlementProvider = in.readParcelable(Provider.class.getClassLoader());
        this.mInsurantType = in.readString();
        this.mWop = in.readString();
        this.mReimbursement = in.readParcelable(Reimbursement.class.getClassLoader());
    }

    public static final Parcelable.Creator<InsuranceData> CREATOR = new Parcelable.Creator<InsuranceData>() {
        @Override
        public InsuranceData createFromParcel(Parcel source) {
            return new InsuranceData(source);
        }

        @Override
        public InsuranceData[] newArray(int size) {
            return new InsuranceData[size];
        }
    };

    /**
     * Returns null for a null array or for any IO or XML error, including an unexpected root or
     * first child. Otherwise it returns an object in which elements absent from the XML left their
     * fields null.
     */
    public static InsuranceData parseAsObject(byte[] insuranceDataArray) {
        if (insuranceDataArray == null)
        {
            Log.d(TAG, "insurance data is null");
            return null;
        }

        InsuranceData insuranceData = new InsuranceData();
        // The first 8 bytes are not part of the gzip stream that follows and are dropped. The copy
        // leaves the caller's array unchanged.
        insuranceDataArray = Arrays.copyOfRange(insuranceDataArray, 8, insuranceDataArray.length);
        GZIPInputStream insuranceDataInputStream = null;
        try {
            insuranceDataInputStream = new GZIPInputStream(new ByteArrayInputStream(insuranceDataArray));
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // The charset is passed as the input encoding; parseAsXmlString decodes with the same
            // one, so both methods read the same characters.
            parser.setInput(insuranceDataInputStream, "ISO-8859-15");
            // nextTag moves to the root START_TAG, skipping whitespace. Each require then throws
            // XmlPullParserException unless the root and its first child are the expected
            // elements, and the catch below turns that into null.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "UC_AllgemeineVersicherungsdatenXML");
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, INSURANT);
            // Walks the insurant's children until its END_TAG. Text events between children are
            // ignored, known children are handed to their read methods and all others are skipped.
            // Anything after the insurant element is never read.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                switch (name) {
                    case COVERAGE:
                        insuranceData.readCoverage(parser);
                        break;
                    case ADDITIONAL_INFO:
                        insuranceData.readAdditionalInfo(parser);
                        break;
                    default:
                        insuranceData.skip(parser);
                }
            }

        } catch (IOException | XmlPullParserException e) {
            // A decompression or XML error throws away the partly filled object.
            e.printStackTrace();
            return null;
        } finally {
            // Closing the gzip stream also closes the byte stream it wraps. A failure here is
            // ignored because the return value has already been decided.
            if (insuranceDataInputStream != null) {
                try {
                    insuranceDataInputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return insuranceData;
    }

    /**
     * Unlike parseAsObject, this does not check the XML structure. It returns the decompressed
     * text, or null for a null array or an IO error.
     */
    public static String parseAsXmlString(byte[] insuranceDataArray) {
        if (insuranceDataArray == null)
        {
            Log.d(TAG, "insurance data is null");
            return null;
        }

        insuranceDataArray = Arrays.copyOfRange(insuranceDataArray, 8, insuranceDataArray.length);
        GZIPInputStream insuranceDataInputStream = null;
        try {
            insuranceDataInputStream = new GZIPInputStream(new ByteArrayInputStream(insuranceDataArray));
            BufferedReader insuranceDataReader = new BufferedReader(new InputStreamReader(insuranceDataInputStream, "ISO-8859-15"));
            StringBuilder builder = new StringBuilder();
            String insuranceDataAsXMLString;
            // readLine drops line terminators, so a document spread over several lines comes back
            // joined into one line. An empty stream gives an empty string.
            while ((insuranceDataAsXMLString = insuranceDataReader.readLine()) != null) {
                builder.append(insuranceDataAsXMLString);
            }

            return builder.toString();

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (insuranceDataInputStream != null) {
                try {
                    insuranceDataInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Entered on the coverage START_TAG and left on its END_TAG. Each provider element gets a
     * fresh Provider, so a second one replaces the first.
     */
    private void readCoverage(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, COVERAGE);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case START_DATE:
                    mStartDate = readField(parser, name);
                    break;
                case EXPIRY_DATE:
                    mExpiryDate = readField(parser, name);
                    break;
                case PROVIDER:
                    mProvider = new Provider();
                    readProvider(parser, name, mProvider);
                    break;
                default:
                    skip(parser);
            }
        }
    }

    /**
     * Also calls itself for a settlement provider nested inside a provider. The inner call fills
     * mSettlementProvider, whatever object was passed in, and returns on the nested END_TAG. This
     * loop then continues with the outer provider's remaining children.
     */
    private void readProvider(XmlPullParser parser, String providerName, Provider provider) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, providerName);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case IDENTIFIER:
                    provider.identifier = readField(parser, name);
                    break;
                case COUNTRY_CODE:
                    provider.countryCode = readField(parser, name);
                    break;
                case NAME:
                    provider.name = readField(parser, name);
                    break;
                case SETTLEMENT_PROVIDER:
                    mSettlementProvider = new Provider();
                    readProvider(parser, name, mSettlementProvider);
                    break;
                default:
                    skip(parser);
            }
        }
    }

    /**
     * Expects a GKV element as the first child of the additional info; any other first child makes
     * require throw and the whole parse fail. Siblings after it are skipped, so the parser ends on
     * the additional info's END_TAG.
     */
    private void readAdditionalInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, ADDITIONAL_INFO);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "ZusatzinfosGKV");
        // This loop ends on the END_TAG of the GKV element, not on that of the additional info;
        // the loop after it covers the remainder.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case INSURANT_TYPE:
                    mInsurantType = readField(parser, name);
                    break;
                case DEDUCTION:
                    readDeduction(parser);
                    break;
                default:
                    skip(parser);
            }
        }
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                skip(parser);
            }
        }
    }

    /**
     * Called on the deduction START_TAG by readAdditionalInfo. It sets mWop and builds a fresh
     * Reimbursement for each reimbursement element it meets.
     */
    private void readDeduction(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, DEDUCTION);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case WOP:
                    mWop = readField(parser, name);
                    break;
                case REIMBURSEMENT:
                    mReimbursement = new Reimbursement();
                    readReimbursement(parser, mReimbursement);
                    break;
                default:
                    skip(parser);
            }
        }
    }

    /**
     * Fills the four fields of the given object. Fields whose elements are missing stay null, and
     * Parcel later writes them as null strings.
     */
    private void readReimbursement(XmlPullParser parser, Reimbursement reimbursement) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, REIMBURSEMENT);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case MEDICAL_TREATMENT:
                    reimbursement.medicalTreatment = readField(parser, name);
                    break;
                case DENTAL_TREATMENT:
                    reimbursement.dentalTreatment = readField(parser, name);
                    break;
                case INPATIENT_AREA:
                    reimbursement.inpatientArea = readField(parser, name);
                    break;
                case AUTHORIZED_SERVICES:
                    reimbursement.authorizedServices = readField(parser, name);
                    break;
                default:
                    skip(parser);
            }
        }
    }

    /**
     * Returns the text of an element that holds only text, and leaves the parser on its END_TAG.
     * For example, <Name>X</Name> gives "X" and <Name/> gives "". An element with a child element
     * fails the END_TAG require, which aborts the whole parse.
     */
    private String readField(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, name);
        String field = "";
        if (parser.next() == XmlPullParser.TEXT) {
            field = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, name);
        return field;
    }

    /**
     * Consumes the current element and all its descendants by counting nesting depth. From <A>,
     * the events <B>, </B>, </A> take depth 1, 2, 1, 0, leaving the parser on </A> for the
     * caller's next() to move past. Throws IllegalStateException off a START_TAG; every caller
     * invokes it only on one.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
        }
    }

    public String getStartDate() {
        return mStartDate;
    }

    public String getExpiryDate() {
        return mExpiryDate;
    }

    public Provider getProvider() {
        return mProvider;
    }

    public Provider getSettlementProvider() {
        return mSettlementProvider;
    }

    public String getInsurantType() {
        return mInsurantType;
    }

    public String getWop() {
        return mWop;
    }

    public Reimbursement getReimbursement() {
        return mReimbursement;
    }

    /**
     * Filled field by field by readProvider; each field is null when its element was missing.
     */
    public static final class Provider implements Parcelable {

        public String identifier;
        public String countryCode;
        public String name;

        Provider() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.identifier);
            dest.writeString(this.countryCode);
            dest.writeString(this.name);
        }

        /**
         * Reads in the same order writeToParcel writes: identifier, country code, name.
         */
        Provider(Parcel in) {
            this.identifier = in.readString();
            this.countryCode = in.readString();
            this.name = in.readString();
        }

        public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>() {
            @Override
            public Provider createFromParcel(Parcel source) {
                return new Provider(source);
            }

            @Override
            public Provider[] newArray(int size) {
                return new Provider[size];
            }
        };
    }

    /**
     * Holds the four reimbursement texts that readReimbursement reads; each is null when its
     * element was absent.
     */
    public static final class Reimbursement implements Parcelable {

        public String medicalTreatment;
        public String dentalTreatment;
        public String inpatientArea;
        public String authorizedServices;

        Reimbursement() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.medicalTreatment);
            dest.writeString(this.dentalTreatment);
            dest.writeString(this.inpatientArea);
            dest.writeString(this.authorizedServices);
        }

        /**
         * Must read the four strings in the order writeToParcel writes them.
         */
        Reimbursement(Parcel in) {
            this.medicalTreatment = in.readString();
            this.dentalTreatment = in.readString();
            this.inpatientArea = in.readString();
            this.authorizedServices = in.readString();
        }

        public static final Parcelable.Creator<Reimbursement> CREATOR = new Parcelable.Creator<Reimbursement>() {
            @Override
            public Reimbursement createFromParcel(Parcel source) {
                return new Reimbursement(source);
            }

            @Override
            public Reimbursement[] newArray(int size) {
                return new Reimbursement[size];
            }
        };
    }
}
