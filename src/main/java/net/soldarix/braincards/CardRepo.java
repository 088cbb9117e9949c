package net.soldarix.braincards;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Database wrapper for cards with caching
 */
public class CardRepo {
    public static class SerializedCardSide {
        public String data;
        public int version;
    }
    public static class SerializedCard {
        public long id;
        public SerializedCardSide flip;
        public SerializedCardSide flop;

    }
    private final Random random = new Random();
    private final DbHelper db_;
    /**
     * Every id in cards_ has exactly one entry in index_, keyed by its (flip text, flop text), so
     * no two stored cards share both texts.
     */
    private Map<Long, SerializedCard> cards_ = new HashMap<Long, SerializedCard>();
    private Map<Pair<String, String>, Long> index_ = new HashMap<Pair<String, String>, Long>();

    public CardRepo(Context context)  {
        db_ = new DbHelper(context);
        // When two rows share a key, the later row replaces the earlier in both maps below.
        for (SerializedCard card : db_.getAllCards()) {
            Pair<String, String> key = createIndexKey(card);
            if (index_.containsKey(key)) {
                // in case db contains two identical cards, remove the one loaded earlier
                removeCard(index_.get(key));
            }
            cards_.put(card.id, card);
            index_.put(key, card.id);
        }
    }
    public int size() {
        return cards_.size();
    }
    private static Pair<String, String> createIndexKey(SerializedCard card) {
        return Pair.create(card.flip.data, card.flop.data);
    }
    /**
     * Returns the id of the stored card with the same texts, and writes that id into card.id. Id
     * -1 means a card not stored yet.
     */
    public long addOrUpdateCard(SerializedCard card) {
        long res;
        Pair<String, String> key = createIndexKey(card);
        if (index_.containsKey(key)) {
            // if card already exists, do nothing, just return the correct card id
            res = index_.get(key);
            // The edited card's texts now match another card, so the edited card's row is deleted
            // and the caller receives the other card's id.
            if (card.id != -1 && card.id != res) {
                // if two different IDs have the same key, then we need to remove one.
                // in this case - the existing card is kept
                removeCard(card.id);
            }
            card.id = res;
        } else {
            // card.id must hold the new row id after insertCard, since it keys both maps below.
            if (card.id == -1) {
                // new card - insert into DB
                db_.insertCard(card);
            } else {
                // card exists - update same entry that was already edited and saved before
                SerializedCard existCard = cards_.get(card.id);
                index_.remove(createIndexKey(existCard));  // the index might change, so remove the old key and add new one after this if block
                db_.updateCard(card);
            }
            cards_.put(card.id, card);
            index_.put(key, card.id);
            res = card.id;
        }
        return res;
    }
    public interface AddCardsUpdateListener {
        public void onPrepare(int cardCount);
        public void onProgressUpdate(int progress);
    }
    /**
     * Forwards DB insert progress to whichever listener addNewCards was last given.
     */
    private class DbInsertCardUpdateListener implements DbHelper.InsertCardsUpdateListener {
        AddCardsUpdateListener listener_;
        public void setListener(AddCardsUpdateListener listener) {listener_ = listener;}
        @Override
        public void onProgressUpdate(int progress) {
            if (listener_ != null) {
                listener_.onProgressUpdate(progress);
            }
        }
    }
    private DbInsertCardUpdateListener listener_ = new DbInsertCardUpdateListener();
    /**
     * Cards whose texts are already stored are not inserted; they only get the existing id written
     * into them. Cards with the same texts in the list are inserted once. Returns the result of
     * db_.insertCards for the remaining cards.
     */
    public int addNewCards(List<SerializedCard> cardsToAdd, AddCardsUpdateListener listener) {
        int res;
        List<SerializedCard> submit = new ArrayList<SerializedCard>();
        Set<Pair<String, String>> submitKeys = new HashSet<Pair<String, String>>();
        for (SerializedCard card : cardsToAdd) {
            Pair<String, String> key = createIndexKey(card);
            if (index_.containsKey(key)) {
                // if card already exists, do not insert it, just take the existing card id
                card.id = index_.get(key);
            } else if (submitKeys.add(key)) {
                submit.add(card);
            }
        }
        if (listener != null) {
            listener_.setListener(listener);
            // The count covers only cards to be inserted, e.g. 10 given with 3 already stored
            // reports 3.
            listener.onPrepare(submit.size());
            res = db_.insertCards(submit, listener_);
        } else {
            res = db_.insertCards(submit, null);
        }
        // The maps are updated only after the DB insert, using the ids now set on the submitted
        // cards.
        for (SerializedCard card : submit) {
            Pair<String, String> key = createIndexKey(card);
            cards_.put(card.id, card);
            index_.put(key, card.id);
        }
        return res;
    }
    /**
     * cardId must be in cards_, because its key is built from the cached card.
     */
    public void removeCard(long cardId) {
        db_.deleteCard(cardId);
        index_.remove(createIndexKey(cards_.get(cardId)));
        cards_.remove(cardId);
    }
    public SerializedCard getRandomCard(long exceptId) {
        SerializedCard res;
        // Returns null when there are no cards, or when the only card is the excluded one.
        if (cards_.isEmpty() || (exceptId != -1 && size() == 1)) {
            res = null;
        } else {
            final int shift; // we next draw based on reduced size
            if (exceptId == -1) {
                shift = random.nextInt(size());  // random pick is simple when all cards are valid
            } else {
                // The excluded card takes one slot out of the draw, e.g. 5 cards minus one gives
                // shift 0 to 3 over the 4 others, in map iteration order.
                shift = random.nextInt(size() - 1);
            }
            int i = 0;
            res = null;
            for (Map.Entry<Long, SerializedCard> entry : cards_.entrySet()) {
                long id = entry.getKey();
                if (exceptId != -1 && exceptId == id) {
                    continue;
                }
                if (i == shift) {
                    res = entry.getValue();
                    break;
                }
                ++i;
            }
        }
        return res;
    }
    /**
     * Returns the card with the lowest id, or null when the repo is empty.
     */
    public SerializedCard getFirstCard() {
        long minId = Long.MAX_VALUE;
        for (Map.Entry<Long, SerializedCard> entry : cards_.entrySet()) {
            long id = entry.getKey();
            minId = Math.min(minId, id);
        }
        return minId == Long.MAX_VALUE ? null : cards_.get(minId);
    }
    public SerializedCard getCard(long id) {
        SerializedCard res;
        if (cards_.containsKey(id)) {
            res = cards_.get(id);
        } else {
            res = null;
        }
        return res;
    }
    /**
     * This is a live view of the cache, so later adds and removes show through it.
     */
    public Collection<SerializedCard> getAllCards() {
        return cards_.values();
    }
}
