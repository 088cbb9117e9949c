/*
 * Drives export and import through the options menu, stands in for the system picker by returning
 * a temporary file's URI, and checks the toasts, the progress dialog, the store and the database.
 * The parser and the repository's bulk add are also tested directly, without the activity.
 */
package net.soldarix.braincards;

import static net.soldarix.braincards.EditTest.card;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Xml;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 8 and 9: the card set exported to and imported from a file that the user picks.
 */
@RunWith(RobolectricTestRunner.class)
public class CardSetTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Clicks the menu item, checks the action and MIME type of the intent the activity started,
     * then sends back a successful result that carries the file's URI, which runs
     * onActivityResult.
     */
    private static void pick(AppDriver app, int menuItem, String action, File file) {
        ShadowActivity activity = shadowOf(app.activity);
        activity.clickMenuItem(menuItem);
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        assertEquals("text/xml", request.intent.getType());
        activity.receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * Matches a card by both texts rather than by id, since a re-imported card may be stored under
     * a new id.
     */
    private static boolean stored(String flip, String flop) {
        for (CardRepo.SerializedCard card : BraincardsContext.instance.cardRepo.getAllCards()) {
            if (card.flip.data.equals(flip) && card.flop.data.equals(flop)) {
                return true;
            }
        }
        return false;
    }

    private static List<CardRepo.SerializedCard> parse(String xml) throws Exception {
        XmlPullParser xpp = Xml.newPullParser();
        xpp.setInput(new StringReader(xml));
        return new CardXmlParser().parse(xpp);
    }

    @Test
    public void exportedCardsComeBackOnImport() throws Exception {
        AppDriver app = new AppDriver();
        File file = folder.newFile("cards.xml");
        // Export runs on the UI thread, so its toast can be checked straight away.
        pick(app, R.id.action_export, Intent.ACTION_CREATE_DOCUMENT, file);
        assertEquals(app.activity.getString(R.string.export_done), ShadowToast.getTextOfLatestToast());

        // The master card's texts are saved before it is deleted by a downward drag, so the
        // exported file now holds exactly one card that the store lacks.
        CardRepo.SerializedCard deleted = BraincardsContext.instance.cardRepo.getCard(app.master().getCardId());
        app.drag(app.master(), 0.5f, 0, 200);
        assertFalse(stored(deleted.flip.data, deleted.flop.data));

        pick(app, R.id.action_import, Intent.ACTION_OPEN_DOCUMENT, file);
        // The other four cards in the file are already stored and are skipped, so the import is
        // expected to report exactly one added card.
        String said = app.activity.getString(R.string.cards_added, 1);
        // The cards are stored on a background thread, so the test polls, letting the main looper
        // run what the task posts, until the final toast appears.
        AppDriver.waitFor(() -> said.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(said, ShadowToast.getTextOfLatestToast());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertFalse(dialog.isShowing());
        // After onPrepare(1) and one progress update, both the maximum and the progress are 1.
        assertEquals(1, dialog.getMax());
        assertEquals(1, dialog.getProgress());
        assertTrue(stored(deleted.flip.data, deleted.flop.data));
        assertEquals(5, BraincardsContext.instance.cardRepo.size());
        assertEquals(5, new DbHelper(context).numberOfRows());
    }

    @Test
    public void aFileThatIsNotACardSetIsRefused() throws Exception {
        AppDriver app = new AppDriver();
        File file = folder.newFile("other.xml");
        // Everything but the version number is well formed, so this checks that the version alone
        // causes the file to be refused.
        Files.writeString(file.toPath(),
                "<cards version=\"2\"><card><flip>a</flip><flop>b</flop></card></cards>");
        pick(app, R.id.action_import, Intent.ACTION_OPEN_DOCUMENT, file);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.activity.getString(R.string.not_a_card_set), ShadowToast.getTextOfLatestToast());
        assertEquals(5, BraincardsContext.instance.cardRepo.size());
        assertFalse(stored("a", "b"));
    }

    @Test
    public void theParserRefusesWhatIsNotAVersionOneCardSet() throws Exception {
        // Refused in order: the wrong root element, version 2, no version attribute, a cards
        // element that is not the root, and a card without a flop side.
        String[] refused = {
                "<deck><card><flip>a</flip><flop>b</flop></card></deck>",
                "<cards version=\"2\"></cards>",
                "<cards></cards>",
                "<deck><cards version=\"1\"></cards></deck>",
                "<cards version=\"1\"><card><flip>a</flip></card></cards>",
        };
        for (String xml : refused) {
            try {
                parse(xml);
                fail(xml);
            } catch (XmlPullParserException expected) {
            }
        }
        // An empty version 1 set is valid and yields an empty list.
        assertEquals(0, parse("<cards version=\"1\"></cards>").size());
    }

    @Test
    public void specialCharactersComeBackTheSameAfterExportAndImport() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // XML-special characters on both sides must survive writing and parsing unchanged, and the
        // card read back keeps id -1.
        new CardXmlParser().generateXml(List.of(card(-1, "a & b < c", "\"d\" > 'e'")), out);
        List<CardRepo.SerializedCard> cards = parse(out.toString("UTF-8"));
        assertEquals(1, cards.size());
        assertEquals("a & b < c", cards.get(0).flip.data);
        assertEquals("\"d\" > 'e'", cards.get(0).flop.data);
        assertEquals(-1, cards.get(0).id);
    }

    /**
     * The first card is a duplicate of a stored card, so only two cards are inserted. onPrepare
     * receives 2, the progress goes 1 then 2, and the store grows from 5 to 7.
     */
    @Test
    public void addNewCardsSkipsStoredCardsAndReportsOnlyTheInsertedOnes() {
        CardRepo repo = new CardRepo(context);
        CardRepo.SerializedCard first = repo.getFirstCard();
        List<CardRepo.SerializedCard> cards = List.of(
                card(-1, first.flip.data, first.flop.data), card(-1, "n1", "m1"), card(-1, "n2", "m2"));
        int[] prepared = {-1};
        List<Integer> progress = new ArrayList<>();
        int added = repo.addNewCards(cards, new CardRepo.AddCardsUpdateListener() {
            @Override
            public void onPrepare(int cardCount) {
                prepared[0] = cardCount;
            }

            @Override
            public void onProgressUpdate(int count) {
                progress.add(count);
            }
        });
        assertEquals(2, added);
        assertEquals(2, prepared[0]);
        assertEquals(List.of(1, 2), progress);
        // A skipped duplicate has its id set to the id of the matching stored card.
        assertEquals(first.id, cards.get(0).id);
        assertEquals(7, repo.size());
        assertEquals(7, new CardRepo(context).size());
    }
}
