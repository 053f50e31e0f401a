package com.brametro.android.id100.library.card;

/**
 * Base of the results of reading a card; {@link CardHelper#readCard()} gives the subclass of the card type.
 */
public abstract class Card {
}
