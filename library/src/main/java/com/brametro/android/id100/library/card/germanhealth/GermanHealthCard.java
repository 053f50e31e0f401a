/*
 * Holds the parsed personal and insurance data of one card as an immutable pair and carries it
 * between Android components as a Parcelable. Instances come either from the package-private
 * constructor, which GermanHealthCardHelper calls after parsing, or from CREATOR when a parcel is
 * read back.
 */
package com.brametro.android.id100.library.card.germanhealth;

import android.os.Parcel;
import android.os.Parcelable;

import com.brametro.android.id100.library.card.Card;

public final class GermanHealthCard extends Card implements Parcelable {

    private final PersonalData personalData;
    private final InsuranceData insuranceData;

    GermanHealthCard(PersonalData personalData, InsuranceData insuranceData) {
        this.personalData = personalData;
        this.insuranceData = insuranceData;
    }

    public PersonalData getPersonalData() {
        return personalData;
    }

    public InsuranceData getInsuranceData() {
        return insuranceData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The reading constructor below must keep this order: personal data first, then insurance
        // data. Either value may be null, because writeParcelable accepts null and readParcelable
        // returns it.
        dest.writeParcelable(this.personalData, flags);
        dest.writeParcelable(this.insuranceData, flags);
    }

    private GermanHealthCard(Parcel in) {
        this.personalData = in.readParcelable(PersonalData.class.getClassLoader());
        this.insuranceData = in.readParcelable(InsuranceData.class.getClassLoader());
    }

    public static final Parcelable.Creator<GermanHealthCard> CREATOR = new Parcelable.Creator<GermanHealthCard>() {
        @Override
        public GermanHealthCard createFromParcel(Parcel source) {
            return new GermanHealthCard(source);
        }

        @Override
        public GermanHealthCard[] newArray(int size) {
            return new GermanHealthCard[size];
        }
    };
}
