/*
 * Builds Card views and converts them to and from CardRepo.SerializedCard records. Every side is
 * made by createCardSide with the width, height and typeface given to the constructor, in the flip
 * or flop style. Deserializing rebuilds each side from its stored text, and serializing writes
 * each side's plain text as version SIDE_VERSION_1.
 */
package net.soldarix.braincards;

import android.graphics.Typeface;

/**
 * Creates cards and stores card layout metrics
 */
public class CardFactory {
    /**
     * The only side format written or read; any other version makes deserializeCardSide throw an
     * AssertionError.
     */
    public static final int SIDE_VERSION_1 = 1;
    public final float CARD_WIDTH;
    public final float CARD_HEIGHT;
    private Typeface cardTypeface_;

    public CardFactory(float cardWidth, float cardHeight, Typeface typeface) {
        cardTypeface_ = typeface;
        CARD_WIDTH = cardWidth;
        CARD_HEIGHT = cardHeight;
    }
    public Card createEmptyCard() {
        // Id -1 marks the card as not yet stored.
        return createCard(-1, createCardSide(true), createCardSide(false));
    }
    public Card deserializeCard(CardRepo.SerializedCard card) {
        // A null record gives a null card, but a record must have both sides, since each side's
        // version is read.
        return (card == null) ? null :
                createCard(card.id, deserializeCardSide(card.flip, true),
                        deserializeCardSide(card.flop, false));
    }
    public CardRepo.SerializedCard serializeCard(Card card) {
        CardRepo.SerializedCard res;
        if (card == null) {
            res = null;
        } else {
            res = new CardRepo.SerializedCard();
            res.id = card.getCardId();
            res.flip = serializeCardSide(card.getFlipSide());
            res.flop = serializeCardSide(card.getFlopSide());
        }
        return res;
    }
    /**
     * Flip is set before flop, and each setter throws if its side is already set, so a Card gets
     * its sides only here.
     */
    private Card createCard(long id, CardSide flip,CardSide flop) {
        Card card = new Card();
        card.setCardId(id);
        card.setFlipSide(flip);
        card.setFlopSide(flop);
        return card;
    }
    private CardSide createCardSide(boolean isFlip) {
        CardSide cardSide;
        if (isFlip) {
            cardSide = new CardSide(R.attr.flipSideStyle);
        } else {
            cardSide = new CardSide(R.attr.flopSideStyle);
        }
        // The float sizes are truncated, so 320.7 becomes 320.
        cardSide.setWidth((int) CARD_WIDTH);
        cardSide.setHeight((int) CARD_HEIGHT);
        cardSide.setTypeface(cardTypeface_);
        return cardSide;
    }
    private CardSide deserializeCardSide(CardRepo.SerializedCardSide serialized, boolean isFlip) {
        CardSide res;
        if (serialized.version == SIDE_VERSION_1) {
            res = createCardSide(isFlip);
            res.setText(serialized.data);
        }
        else {
            throw new AssertionError("Unknown side version " + serialized.version);
        }
        return res;
    }

    private CardRepo.SerializedCardSide serializeCardSide(CardSide cardSide) {
        CardRepo.SerializedCardSide res = new CardRepo.SerializedCardSide();
        res.version = SIDE_VERSION_1;
        // toString keeps only the characters, dropping any spans.
        res.data = cardSide.getText().toString();
        return res;
    }
}
