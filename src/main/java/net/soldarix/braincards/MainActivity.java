/*
 * Creates the shared context before inflating the board. On pause it saves the shown card and
 * which side faces up. It also moves the card set to and from an XML file the user picks through
 * the system document picker. Export writes every stored card on the UI thread. Import parses the
 * file on the UI thread, then passes the parsed cards to a background task that stores them behind
 * a progress dialog and refreshes the board. Both picker requests come back through
 * onActivityResult, told apart by their request codes.
 */
package net.soldarix.braincards;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The launcher activity: the board in a scroll view, and the card set's export and import.
 */
public class MainActivity extends Activity {
    private static final int REQUEST_EXPORT = 1;
    private static final int REQUEST_IMPORT = 2;
    /**
     * One MIME type serves both the create and the open requests, so the picker offers the same
     * kind of file for export and import.
     */
    private static final String CARD_SET_TYPE = "text/xml";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The board reads the context while it is inflated, so the context comes first.
        BraincardsContext.instance = new BraincardsContext(this);
        setContentView(R.layout.activity_main);
        BraincardsContext.instance.scrollView = findViewById(R.id.scroll_view);
        BraincardsContext.instance.board = findViewById(R.id.board);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With an empty board there is no master card, and the previously saved id and side are
        // left as they were.
        Card card = BraincardsContext.instance.board.getMasterCard();
        if (card != null) {
            BraincardsContext.instance.settings.setMasterCardId(card.getCardId());
            BraincardsContext.instance.settings.setMasterCardFlipSide(card.isFlipSideUp());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_export:
                pickCardSet(Intent.ACTION_CREATE_DOCUMENT, REQUEST_EXPORT);
                return true;
            case R.id.action_import:
                pickCardSet(Intent.ACTION_OPEN_DOCUMENT, REQUEST_IMPORT);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void pickCardSet(String action, int requestCode) {
        startActivityForResult(new Intent(action)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(CARD_SET_TYPE), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, or a result without data, does nothing, so neither failure toast is
        // shown.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_EXPORT) {
            exportCards(data.getData());
        } else if (requestCode == REQUEST_IMPORT) {
            importCards(data.getData());
        }
    }

    private void exportCards(Uri uri) {
        // The stream is closed when the block ends. On an IOException the failure toast is shown
        // and the method returns early, so the done toast appears only after a write that did not
        // throw.
        try (OutputStream os = getContentResolver().openOutputStream(uri)) {
            new CardXmlParser().generateXml(BraincardsContext.instance.cardRepo.getAllCards(), os);
        } catch (IOException e) {
            Toast.makeText(this, R.string.export_failed, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.export_done, Toast.LENGTH_SHORT).show();
    }

    private void importCards(Uri uri) {
        List<CardRepo.SerializedCard> cards;
        // Any parse or read error is caught here, before the task starts, so a refused file never
        // opens the progress dialog or touches the store.
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(is, null);
            cards = new CardXmlParser().parse(xpp);
        } catch (XmlPullParserException | IOException e) {
            Toast.makeText(this, R.string.not_a_card_set, Toast.LENGTH_LONG).show();
            return;
        }
        new ImportTask(cards).execute();
    }

    /**
     * Adds the parsed cards off the UI thread, with a progress dialog.
     */
    private class ImportTask extends AsyncTask<Void, Integer, Integer> {
        /**
         * The parsed list is handed over whole; the task only reads it.
         */
        private final List<CardRepo.SerializedCard> cards_;
        private ProgressDialog dialog_;

        ImportTask(List<CardRepo.SerializedCard> cards) {
            cards_ = cards;
        }

        @Override
        protected void onPreExecute() {
            dialog_ = new ProgressDialog(MainActivity.this);
            dialog_.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog_.setMessage(getString(R.string.importing));
            dialog_.setCancelable(false);
            dialog_.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The listener's callbacks run on the background thread, and publishProgress carries
            // their values to onProgressUpdate on the UI thread. The result is the number of cards
            // actually added.
            return BraincardsContext.instance.cardRepo.addNewCards(cards_,
                    new CardRepo.AddCardsUpdateListener() {
                        @Override
                        public void onPrepare(int cardCount) {
                            // progress, then the maximum
                            publishProgress(0, cardCount);
                        }

                        @Override
                        public void onProgressUpdate(int progress) {
                            publishProgress(progress);
                        }
                    });
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Two values come only from onPrepare. For example, onPrepare(2) publishes (0, 2),
            // which sets the maximum to 2 and the progress to 0; later single values such as (1)
            // and then (2) move only the progress.
            if (values.length > 1) {
                dialog_.setMax(values[1]);
            }
            dialog_.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Integer added) {
            dialog_.dismiss();
            Toast.makeText(MainActivity.this, getString(R.string.cards_added, added),
                    Toast.LENGTH_LONG).show();
            // Rebuilds the board's cards so that it draws from the store as it is after the
            // import.
            BraincardsContext.instance.board.resetCards();
        }
    }
}
