/*
 * Covers editing a card through the IME actions, restoring the shown card and its side across a
 * restart, and the repository's rules. These rules are: insert, update and merge in
 * addOrUpdateCard; duplicate rows collapsed on load; random selection with one excluded card; and
 * the side's length limit and the removal of pasted formatting.
 */
package net.soldarix.braincards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.URLSpan;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 6 and 7: editing and saving a card, and the shown card kept across starts.
 */
@RunWith(RobolectricTestRunner.class)
public class EditTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a serialized card with both sides at side version 1. An id of -1 stands for a card
     * not yet stored.
     */
    static CardRepo.SerializedCard card(long id, String flip, String flop) {
        CardRepo.SerializedCard card = new CardRepo.SerializedCard();
        card.id = id;
        card.flip = new CardRepo.SerializedCardSide();
        card.flip.version = CardFactory.SIDE_VERSION_1;
        card.flip.data = flip;
        card.flop = new CardRepo.SerializedCardSide();
        card.flop.version = CardFactory.SIDE_VERSION_1;
        card.flop.data = flop;
        return card;
    }

    @Test
    public void longPressEditsBothSidesAndDoneSavesTheCard() {
        AppDriver app = new AppDriver();
        Card card = app.master();
        app.longPress(card);
        assertEquals(BraincardsContext.Mode.EDIT_MODE, BraincardsContext.instance.mode);
        CardSide front = card.getFront();
        assertTrue(front.hasFocus());
        front.setText("Question");
        // The NEXT action turns the card to its flop side and moves focus there.
        front.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        app.settle();
        // getFront returns whichever side now faces up, so after the turn it is the flop side.
        CardSide back = card.getFront();
        assertSame(card.getFlopSide(), back);
        assertTrue(back.hasFocus());
        assertEquals(EditorInfo.IME_ACTION_DONE, back.getImeOptions());
        back.setText("Answer");
        // DONE saves the card, returns to learning mode and turns the card flip side up again.
        back.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.settle();
        assertEquals(BraincardsContext.Mode.LEARNING_MODE, BraincardsContext.instance.mode);
        assertSame(card, app.master());
        assertTrue(card.isFlipSideUp());
        CardRepo.SerializedCard stored = new DbHelper(context).getCard(card.getCardId());
        assertEquals("Question", stored.flip.data);
        assertEquals("Answer", stored.flop.data);
        // The count stays at 5 because the edit updated the card in place.
        assertEquals(5, BraincardsContext.instance.cardRepo.size());
    }

    @Test
    public void theShownCardAndItsSideComeBackOnTheNextStart() {
        AppDriver app = new AppDriver();
        // A slide brings a random card and a tap turns it flop side up. Pausing then saves both
        // facts, which the next launch reads back.
        app.drag(app.master(), 0.5f, -200, 0);
        Card shown = app.master();
        app.tap(shown);
        app.controller.pause().stop().destroy();
        Card again = new AppDriver().master();
        assertEquals(shown.getCardId(), again.getCardId());
        assertFalse(again.isFlipSideUp());
    }

    @Test
    public void aSavedCardThatIsGoneFallsBackToTheFirstCard() {
        // Id 99 is not in the store, so the launch falls back to the first card, flip side up.
        new Settings(context).setMasterCardId(99);
        Card shown = new AppDriver().master();
        assertEquals(BraincardsContext.instance.cardRepo.getFirstCard().id, shown.getCardId());
        assertTrue(shown.isFlipSideUp());
    }

    /**
     * Trace of the calls: inserting a/b gives a new id and sets it on the passed card (5 to 6
     * cards). Updating that id to a/c keeps 6. Inserting a/b again gets a different id (7).
     * Updating id to the first card's texts merges into the first card: its id is returned, the
     * row for id is deleted, and the count drops back to 6.
     */
    @Test
    public void addOrUpdateCardInsertsUpdatesAndMerges() {
        CardRepo repo = new CardRepo(context);
        CardRepo.SerializedCard added = card(-1, "a", "b");
        long id = repo.addOrUpdateCard(added);
        assertEquals(id, added.id);
        assertEquals(6, repo.size());

        assertEquals(id, repo.addOrUpdateCard(card(id, "a", "c")));
        assertEquals("c", new DbHelper(context).getCard(id).flop.data);
        assertEquals(6, repo.size());
        // the old texts are free again
        assertNotEquals(id, repo.addOrUpdateCard(card(-1, "a", "b")));
        assertEquals(7, repo.size());

        CardRepo.SerializedCard first = repo.getFirstCard();
        // A reloaded store also counts 6, so the merge reached the database and not only memory.
        assertEquals(first.id, repo.addOrUpdateCard(card(id, first.flip.data, first.flop.data)));
        assertEquals(6, repo.size());
        assertNull(new DbHelper(context).getCard(id));
        assertEquals(6, new CardRepo(context).size());
    }

    @Test
    public void identicalRowsCollapseToOneOnLoad() {
        DbHelper db = new DbHelper(context);
        db.insertCard(card(-1, "x", "y"));
        db.insertCard(card(-1, "x", "y"));
        assertEquals(6, new CardRepo(context).size());
        assertEquals(6, db.numberOfRows());
    }

    @Test
    public void randomCardIsNeverTheExcludedOneAndNullWhenItIsTheOnlyOne() {
        // Fifty draws never return the excluded card. After the other cards are removed, excluding
        // the only card yields null, and -1 excludes nothing, so that card is returned.
        CardRepo repo = new CardRepo(context);
        long first = repo.getFirstCard().id;
        for (int i = 0; i < 50; i++) {
            assertNotEquals(first, repo.getRandomCard(first).id);
        }
        for (CardRepo.SerializedCard card : new DbHelper(context).getAllCards()) {
            if (card.id != first) {
                repo.removeCard(card.id);
            }
        }
        assertNull(repo.getRandomCard(first));
        assertEquals(first, repo.getRandomCard(-1).id);
    }

    @Test
    public void sideTextIsCutAtTextLengthAndLosesPastedFormatting() {
        // Launches the app first so that the shared context exists before a side is built.
        new AppDriver();
        CardSide side = new CardSide(R.attr.flipSideStyle);
        side.setFocus();
        // Text exactly at the length limit is kept as typed.
        String full = "x".repeat(side.getResources().getInteger(R.integer.text_length));
        Editable text = side.getText();
        text.append(full);
        assertEquals(full, side.getText().toString());
        // Two more characters are cut off and the text ends in "..." instead; for a limit of n, n
        // x's plus "yz" show as n x's followed by "...".
        side.getText().append("yz");
        assertEquals(full + "...", side.getText().toString());
        // Deleting one character from the ellipsis removes it whole, giving back exactly the n
        // x's.
        text = side.getText();
        text.delete(text.length() - 1, text.length());
        assertEquals(full, side.getText().toString());
        side.getText().append("yz");
        text = side.getText();
        // Selecting all and deleting must empty the side, even when the text was cut.
        side.setSelection(0, text.length());
        text.delete(0, text.length());
        assertEquals("", side.getText().toString());

        // Colour, size and link spans on pasted text are all dropped, leaving only the plain
        // characters.
        side.setText("");
        SpannableString pasted = new SpannableString("pasted");
        pasted.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        pasted.setSpan(new RelativeSizeSpan(2f), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        pasted.setSpan(new URLSpan("http://localhost/"), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        side.getText().append(pasted);
        text = side.getText();
        assertEquals("pasted", text.toString());
        assertEquals(0, text.getSpans(0, 6, ForegroundColorSpan.class).length);
        assertEquals(0, text.getSpans(0, 6, MetricAffectingSpan.class).length);
        assertEquals(0, text.getSpans(0, 6, URLSpan.class).length);
    }
}
