/*
 * An EditText for one card side that stays unfocusable until setFocus is called and that limits
 * how long its text can grow. Gaining focus switches the app to edit mode. On the keyboard's Next
 * action, editing moves to the card's back side and the card swaps. On Done, learning mode returns
 * and the card swaps. A text watcher cuts text past the configured length down to that length plus
 * an ellipsis, removes the ellipsis when the user deletes into it, and strips spans that change
 * size, color or add links.
 */
package net.soldarix.braincards;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

public class CardSide extends EditText {
    private Card card_;
    private final int maxLen_;

    public CardSide(int defStyle) {
        super(BraincardsContext.instance.activityContext, null, defStyle);
        this.maxLen_ = BraincardsContext.instance.activityContext.getResources().getInteger(R.integer.text_length);
        // Each side starts unfocusable with its cursor hidden, so it becomes editable only through
        // setFocus.
        removeFocus();
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus changes mode; losing it leaves the mode as is.
                if (hasFocus) {
                    BraincardsContext.instance.setEditMode();
                }
            }
        });
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                CardSide cardSide = (CardSide)v;
                Card card = cardSide.getCard();
                cardSide.removeFocus();
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    // The back side gets Done, so the second action finishes editing. Scrolling
                    // stays off until enableScrolling_ runs, which happens once the swap animation
                    // ends.
                    card.getBack().setActionDone();
                    BraincardsContext.instance.scrollView.setEnableScrolling(false);
                    card.getBack().setFocus();
                    card.swapCard(enableScrolling_);
                }
                else if (actionId == EditorInfo.IME_ACTION_DONE) {
                    BraincardsContext.instance.setLearningMode();
                    card.swapCard(null);
                }
                // Every action is reported as handled.
                return true;
            }
        });
        addTextChangedListener(new TextWatcher() {
            private final String ellipsis_ = "...";
            // True while the current text ends with the ellipsis this watcher appended.
            private boolean hasEllipsis_ = false;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                final int selectionEnd = getSelectionEnd();
                // The text had an ellipsis and is now shorter, e.g. with maxLen_ 10 a 13-character
                // text drops to 12. If the cursor is at or past maxLen_, the first maxLen_
                // characters are kept; otherwise the last three characters are dropped, and fewer
                // than three left are kept as they are.
                if (s.length() < maxLen_ + ellipsis_.length() && hasEllipsis_) { // from with ellipsis to no ellipsis
                    String replace = s.subSequence(0, selectionEnd >= maxLen_ ? maxLen_
                            : (s.length() < ellipsis_.length() ? s.length() : s.length() - ellipsis_.length())).toString();
                    hasEllipsis_ = false;
                    // setText fires this watcher again; the shortened text is at most maxLen_ long
                    // with hasEllipsis_ false, so the nested call takes the middle branch and
                    // stops.
                    setText(replace);
                    setSelection(Math.min(selectionEnd, replace.length()));
                }
                else if (s.length() <= maxLen_ + ellipsis_.length() && (s.length() <= maxLen_ || hasEllipsis_)) {  // text from 0-maxLen_+ellipsis_.length() without touching the ellipsis_
                    removeRichTextFormatting(s);
                }
                else {  // text exceeding maxLen_.. reduce to maxLen_ and add ellipsis_
                    String replace = s.subSequence(0, maxLen_) + ellipsis_;
                    hasEllipsis_ = true;
                    // The nested call sees 13 characters with hasEllipsis_ true and takes the
                    // middle branch, so the rewrite happens once.
                    setText(replace);
                    // A cursor that was beyond maxLen_ moves to after the ellipsis; otherwise it
                    // stays where it was.
                    setSelection(selectionEnd > maxLen_ ? replace.length() : selectionEnd);
                }
            }
            private void removeRichTextFormatting(Editable s) {
                // Size, color and link spans are removed, so the text shows only the side's own
                // style.
                CharacterStyle cs[] = s.getSpans(0, s.length(), MetricAffectingSpan.class);
                for(CharacterStyle remove : cs) {
                    s.removeSpan(remove);
                }
                cs = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for(CharacterStyle remove : cs) {
                    s.removeSpan(remove);
                }
                cs = s.getSpans(0, s.length(), URLSpan.class);
                for(CharacterStyle remove : cs) {
                    s.removeSpan(remove);
                }
            }
        });
    }
    /**
     * Passed to swapCard on Next so scrolling comes back only after the swap animation has
     * finished.
     */
    private Runnable enableScrolling_ = new Runnable() {
        @Override
        public void run() {
            BraincardsContext.instance.scrollView.setEnableScrolling(true);
        }
    };
    public Card getCard() {
        return card_;
    }
    public void setCard(Card card) {
        card_ = card;
    }
    public void setFocus() {
        // The view must be focusable before requestFocus, since an unfocusable view cannot take
        // focus; the cursor is placed at the end of the text.
        setFocusableInTouchMode(true);
        setTextIsSelectable(true);
        setCursorVisible(true);
        setSelection(getText().length());
        requestFocus();
    }
    public void removeFocus() {
        setCursorVisible(false);
        setTextIsSelectable(false);
        setFocusable(false);
        // Resetting the text to a plain String drops its spans, and it also runs the length
        // watcher once more.
        setText(getText().toString());
    }
    public void setActionNext() {
        setImeOptions(EditorInfo.IME_ACTION_NEXT);
    }
    public void setActionDone() {
        setImeOptions(EditorInfo.IME_ACTION_DONE);
    }
    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection inputConnection = super.onCreateInputConnection(editorInfo);
        // Clearing this flag lets the keyboard's Enter key send the Next or Done action that the
        // editor action listener handles.
        editorInfo.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return inputConnection;
    }
    @Override
    public boolean isSuggestionsEnabled() {
        return false;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While unfocused, touches are left unhandled and pass on to the card's own handling.
        return hasFocus() && super.onTouchEvent(event);  // if not focus, will return false
    }
}
