package com.brametro.android.id100.library.card;

import android.os.Parcel;
import android.os.Parcelable;

import com.brametro.android.id100.library.ccid.Atr;

/**
 * Result of card detection: the ATR and one of the CARD_TYPE_* constants. Parcelable so it can be
 * passed between Android components.
 */
public class CardInfo implements Parcelable {

    /**
     * If the card type could not be determined
     */
    public static final int CARD_TYPE_UNKNOWN = 0x00;

    /**
     * A German health card
     */
    public static final int CARD_TYPE_GERMAN_HEALTH = 0x01;

    /**
     * An Austrian health card
     */
    public static final int CARD_TYPE_AUSTRIAN_HEALTH = 0x02;

    public static final int CARD_TYPE_BELGIAN_EID = 0x03;


    /**
     * The ATR of the card, it's kind of the card's fingerprint
     */
    public final Atr atr;

    /**
     * The card type: One of the values defined in the constants {@link #CARD_TYPE_UNKNOWN}, {@link
     * #CARD_TYPE_GERMAN_HEALTH}, {@link #CARD_TYPE_AUSTRIAN_HEALTH} or {@link #CARD_TYPE_BELGIAN_EID}
     */
    public final int cardType;

    /**
     * Package-private: instances come from CardHelper.prepareCard() or from a Parcel.
     */
    CardInfo(Atr atr, int cardType) {
        this.atr = atr;
        this.cardType = cardType;
    }

    /**
     * Field read order must match writeToParcel: ATR first, then card type.
     */
    private CardInfo(Parcel in) {
        this.atr = in.readParcelable(Atr.class.getClassLoader());
        this.cardType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(atr, flags);
        dest.writeInt(cardType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CardInfo> CREATOR = new Creator<CardInfo>() {

        @Override
        public CardInfo createFromParcel(Parcel in) {
            return new CardInfo(in);
        }

        @Override
        public CardInfo[] newArray(int size) {
            return new CardInfo[size];
        }
    };


}
