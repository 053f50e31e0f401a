/*
 * Carries a Belgian card's PersonalData and Address and flattens them into a Parcel as two nested
 * Parcelables, which the private constructor called by CREATOR reads back in the same order.
 */
package com.brametro.android.id100.library.card.belgiumeid;

import android.os.Parcel;
import android.os.Parcelable;

import com.brametro.android.id100.library.card.Card;

/**
 * Holds the parsed identity and address files of one Belgian eID card; it is built only by the helper in
 * this package, or restored from a Parcel.
 */
public final class BelgianCard extends Card implements Parcelable {

    private final PersonalData personalData;
    private final Address address;

    BelgianCard(PersonalData personalData, Address address) {
        this.personalData = personalData;
        this.address = address;
    }

    public PersonalData getPersonalData() {
        return personalData;
    }

    public Address getAddress() {
        return address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor: personal data first,
        // then address.
        dest.writeParcelable(this.personalData, flags);
        dest.writeParcelable(this.address, flags);
    }

    private BelgianCard(Parcel in) {
        // Each field is read with its own class's loader, so the Parcel can find that type's
        // CREATOR.
        this.personalData = in.readParcelable(PersonalData.class.getClassLoader());
        this.address = in.readParcelable(Address.class.getClassLoader());
    }

    /**
     * Android looks up this public static field by name to rebuild the card.
     */
    public static final Parcelable.Creator<BelgianCard> CREATOR = new Parcelable.Creator<BelgianCard>() {
        @Override
        public BelgianCard createFromParcel(Parcel source) {
            return new BelgianCard(source);
        }

        @Override
        public BelgianCard[] newArray(int size) {
            return new BelgianCard[size];
        }
    };
}
