/*
 * Launches the real activity under Robolectric and feeds it finger-like touch sequences through
 * the test driver. Each test then checks the board's views, the in-memory card store, the database
 * rows and the tracker log together. Where a test needs a board with only one card, it trims the
 * database before launch, because the store loads from the database when it is created.
 */
package net.soldarix.braincards;

import static net.soldarix.braincards.AppDriver.tracked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 1 to 5: the launched board, with touches as a finger gives them.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    private static CardRepo repo() {
        return BraincardsContext.instance.cardRepo;
    }

    /**
     * Must run before the app starts; it works on the database directly, leaving only the row with
     * id 1 for the store to load.
     */
    private static void keepOnlyFirstCard() {
        DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
        for (CardRepo.SerializedCard card : db.getAllCards()) {
            if (card.id != 1) {
                db.deleteCard(card.id);
            }
        }
    }

    /**
     * A peeking card straddles the board's top edge: its top is above 0 and its bottom is below 0.
     * Its empty front marks it as the blank new card.
     */
    private static void assertPeeks(Card card) {
        assertTrue(card.getY() < 0 && card.getY() + card.getHeight() > 0);
        assertEquals("", card.getFront().getText().toString());
    }

    @Test
    public void firstLaunchFillsTheStoreAndShowsTheFirstCardFlipSideUp() {
        AppDriver app = new AppDriver();
        assertEquals(5, repo().size());
        assertEquals(5, new DbHelper(app.activity).numberOfRows());
        Card master = app.master();
        assertEquals(repo().getFirstCard().id, master.getCardId());
        assertTrue(master.isFlipSideUp());
        assertEquals("Tap the card to turn it over", master.getFront().getText().toString());
        // Of the cards other than the master, the one whose corner lies nearest the master's x at
        // the top edge is the peeking card.
        assertPeeks(app.cardNear(master.getX(), 0));
        assertTrue(tracked("action=create db"));
    }

    @Test
    public void aChangedStoreVersionDropsTheTableAndLoadsTheInitialSetAgain() {
        DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
        db.deleteCard(1);
        db.insertCard(EditTest.card(-1, "x", "y"));
        // Marking the file one version ahead makes the store's next open see a version mismatch.
        // The test expects the table to be rebuilt with the initial five cards, the inserted x/y
        // row to be gone, and both the upgrade and downgrade actions to appear in the log.
        db.getWritableDatabase().setVersion(DbHelper.DATABASE_VERSION + 1);
        db.close();
        CardRepo repo = new CardRepo(RuntimeEnvironment.getApplication());
        assertEquals(5, repo.size());
        assertEquals("Tap the card to turn it over", repo.getCard(1).flip.data);
        assertTrue(tracked("action=upgrade db"));
        assertTrue(tracked("action=downgrade db"));
    }

    @Test
    public void tapTurnsTheCardOverAndBack() {
        AppDriver app = new AppDriver();
        Card master = app.master();
        app.tap(master);
        assertFalse(master.isFlipSideUp());
        // The driver's tap settles animations, so the alphas checked here are end values: flop
        // side fully shown and flip side hidden.
        assertEquals(1f, master.getFlopSide().getAlpha(), 0);
        assertEquals(0f, master.getFlipSide().getAlpha(), 0);
        app.tap(master);
        assertTrue(master.isFlipSideUp());
        assertTrue(tracked("action=swap"));
    }

    @Test
    public void slidingLeftBringsTheRightCardAndANewOneWaits() {
        AppDriver app = new AppDriver();
        Card old = app.master();
        Card right = app.cardNear(old.getX() + old.getWidth(), old.getY());
        // The horizontal spacing between neighbours, which the card that newly waits on the right
        // must keep once the slide ends.
        float gap = right.getX() - old.getX();
        app.drag(old, 0.5f, -200, 0);
        assertSame(right, app.master());
        assertEquals(old.getY(), right.getY(), 0.5);
        assertNull(old.getParent());
        assertEquals(5, repo().size());
        Card next = app.cardNear(right.getX() + gap, right.getY());
        assertEquals(gap, next.getX() - right.getX(), 0.5);
        assertTrue(next.getCardId() >= 0 && next.getCardId() != right.getCardId());
        assertTrue(tracked("action=slide, label=random"));
    }

    @Test
    public void withOneCardTheLeftSlideSpringsBack() {
        // With one card, the store has no other card to offer, so the slide cannot bring a new one
        // and the card must return to where it started.
        keepOnlyFirstCard();
        AppDriver app = new AppDriver();
        Card only = app.master();
        float x = only.getX();
        app.drag(only, 0.5f, -200, 0);
        assertSame(only, app.master());
        assertEquals(x, only.getX(), 0.5);
        assertFalse(tracked("label=random"));
    }

    @Test
    public void slidingDownDeletesTheCardAndTheNextTakesItsPlace() {
        AppDriver app = new AppDriver();
        Card old = app.master();
        Card right = app.cardNear(old.getX() + old.getWidth(), old.getY());
        // The hint view is found among the board's children by type, so the test does not depend
        // on its position among them.
        DeletionHintView hint = null;
        for (int i = 0; i < app.board.getChildCount(); i++) {
            if (app.board.getChildAt(i) instanceof DeletionHintView) {
                hint = (DeletionHintView) app.board.getChildAt(i);
            }
        }
        float hintY = hint.getY();
        app.grab(old, 0.5f);
        // The finger stays down so the mid-drag state can be checked: the card fades and the hint
        // rises. The release that follows completes the delete.
        app.moveBy(0, 200);
        assertTrue(old.getAlpha() < 1f);
        assertTrue(hint.getY() < hintY);
        app.release();
        assertSame(right, app.master());
        assertNull(old.getParent());
        assertNull(repo().getCard(old.getCardId()));
        assertNull(new DbHelper(app.activity).getCard(old.getCardId()));
        assertEquals(4, repo().size());
        assertTrue(tracked("action=slide, label=delete"));
    }

    @Test
    public void deletingTheLastCardLeavesAnEmptyBoardWhereANewCardCanBeMade() {
        keepOnlyFirstCard();
        AppDriver app = new AppDriver();
        app.drag(app.master(), 0.5f, 0, 200);
        assertNull(app.master());
        assertEquals(0, repo().size());
        Card peeking = app.cardNear(0, 0);
        // The peeking card is grabbed low, at 0.8 of its height, because that part lies on the
        // board. Pulling it down makes it the master even when the board holds no cards.
        app.drag(peeking, 0.8f, 0, 150);
        assertSame(peeking, app.master());
    }

    @Test
    public void pullingTheNewCardDownOpensItForEditing() {
        AppDriver app = new AppDriver();
        Card old = app.master();
        Card peeking = app.cardNear(old.getX(), 0);
        // The grab point is 8 px above the card's bottom edge; for a card 400 px tall, that is a
        // fraction of 0.98.
        app.drag(peeking, 1 - 8f / peeking.getHeight(), 0, 150);
        assertSame(peeking, app.master());
        assertEquals(old.getY(), peeking.getY(), 0.5);
        assertNull(old.getParent());
        assertEquals(-1, peeking.getCardId());
        assertTrue(peeking.isFlipSideUp());
        assertTrue(peeking.getFront().hasFocus());
        assertEquals(EditorInfo.IME_ACTION_NEXT, peeking.getFront().getImeOptions());
        assertEquals(BraincardsContext.Mode.EDIT_MODE, BraincardsContext.instance.mode);
        Card next = app.cardNear(old.getX(), 0);
        assertNotSame(peeking, next);
        assertPeeks(next);
        assertTrue(tracked("action=slide, label=new"));
    }
}
