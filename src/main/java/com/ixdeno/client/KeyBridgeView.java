/*
 * A focusable view that claims the soft keyboard and turns the keyboard's text edits into ordinary
 * key events for the rest of the app. onCreateInputConnection hands the keyboard a Conn, a
 * BaseInputConnection whose edit methods let the base class change its editable first and then
 * call sync. sync compares the editable with the text it sent last and emits DEL keys plus
 * character keys for the difference. While a composition is open the editable keeps the composed
 * word so the next update can be compared with it. Once the composition closes the editable is
 * emptied and the sent text reset.
 */
package com.ixdeno.client;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.io.File;

/* View that takes focus so the soft keyboard opens for it; its
   InputConnection turns the keyboard's edits into plain key events. */
final class KeyBridgeView extends View {

    private static final String TAG = "ixdeno";

    /**
     * Both focus flags are set so the view can still hold focus after touch input, which an input
     * method needs before it can attach to the view.
     */
    KeyBridgeView(Context ctx) {
        super(ctx);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first check runs one second after attach, and the runnable posts itself again every
        // second for as long as the view stays attached.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                /* A kb-selftest file in the files dir plays a fake keyboard
                   session once: a composed word, a space, then a suggested
                   word committed whole. */
                File trigger = new File(getContext().getFilesDir(), "kb-selftest");
                // The script plays only when the trigger file was actually deleted, so one file
                // gives exactly one run and a file that cannot be removed gives none.
                if (trigger.exists() && trigger.delete()) {
                    // A fresh Conn starts with nothing recorded as sent, so the first letter goes
                    // out as one key.
                    Conn c = new Conn(KeyBridgeView.this);
                    c.setComposingText("r", 1);
                    c.setComposingText("ro", 1);
                    c.setComposingText("rod", 1);
                    c.setComposingText("rodi", 1);
                    c.setComposingText("rodij", 1);
                    c.setComposingText("rodijj", 1);
                    // The editable now holds "rodijj", which matches what was sent, so no keys go
                    // out; with the composition closed, sync then clears the editable and resets
                    // sent to empty.
                    c.finishComposingText();               /* word boundary commits */
                    c.commitText(" ", 1);                  /* the spacebar */
                    /* A suggested word committed whole through composition. */
                    c.setComposingText("r", 1);
                    c.setComposingText("ro", 1);
                    c.setComposingText("rod", 1);
                    c.setComposingText("rodi", 1);
                    // At this point sent is "rodi" and the capital R shares no prefix with it, so
                    // sync sends four DEL keys and then all six letters R, o, d, i, t, o.
                    c.setComposingText("Rodito", 1);
                    // The commit replaces the composed word with the same text, so sync finds
                    // nothing new to send and only clears the editable.
                    c.commitText("Rodito", 1);             /* the suggestion tap */
                    Log.i(TAG, "key bridge: self-test sent (the box should end with \"rodijj Rodito\")");
                }
                /* Keep ticking while attached so a trigger can come later. */
                if (isAttachedToWindow()) postDelayed(this, 1000);
            }
        }, 1000);
    }

    @Override
    protected void onFocusChanged(boolean gained, int direction, Rect previouslyFocused) {
        super.onFocusChanged(gained, direction, previouslyFocused);
        Log.i(TAG, "key bridge: focus " + (gained ? "taken" : "lost"));
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        /* Visible-password text with no suggestions, so the keyboard sends
           plain characters. */
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        /* A kb-suggest file switches to plain text with suggestions. */
        if (new File(getContext().getFilesDir(), "kb-suggest").exists()) {
            // The kb-suggest file is checked each time a connection is created, so it takes effect
            // the next time the keyboard attaches.
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
        }
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE
                | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // A cursor at 0 matches the empty editable that the connection holds between words.
        outAttrs.initialSelStart = 0;
        outAttrs.initialSelEnd = 0;
        Log.i(TAG, "key bridge: the keyboard is on the game's editor");
        return new Conn(this);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true tells the framework that this view accepts text, so a soft keyboard can
        // be shown for it.
        return true;
    }

    private static final class Conn extends BaseInputConnection {

        /**
         * getEvents returns the key sequence that types one character on this map, such as a shift
         * press around a capital letter, or null when the map cannot type it; sync skips such
         * characters.
         */
        private final KeyCharacterMap vmap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        /* What the last sync left in the editable; what was already sent. */
        private String sent = "";
        /**
         * Per-connection flags, so each log line appears at most once for each Conn.
         */
        private boolean announced = false;
        private boolean announcedComposing = false;

        Conn(View v) {
            // Full-editor mode makes the base class keep an editable that the edit methods change
            // and getEditable returns.
            super(v, true);
        }

        private void key(int keyCode) {
            // The key goes through super.sendKeyEvent, past this class's override, so it never
            // closes a composition and re-enters sync while sync is running.
            super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }

        /* Turn the difference between the editable and what was already sent
           into keystrokes: delete keys back to the common prefix, then the
           new characters. Outside a composition the editable is cleared. */
        private void sync() {
            Editable e = getEditable();
            String cur = e.toString();
            int common = 0;
            int max = Math.min(cur.length(), sent.length());
            while (common < max && cur.charAt(common) == sent.charAt(common)) common++;
            // The prefix count is compared against the old sent text: with sent "rod" and cur "ro"
            // the common part is 2, so one DEL goes out and no characters.
            for (int i = sent.length(); i > common; i--) key(KeyEvent.KEYCODE_DEL);
            for (int i = common; i < cur.length(); i++) {
                char c = cur.charAt(i);
                KeyEvent[] evs = vmap.getEvents(new char[]{ c });
                if (evs != null) for (KeyEvent ev : evs) {
                    // This also uses the base method, for the same reason key() does.
                    super.sendKeyEvent(ev);
                }
            }
            if (!announced && cur.length() > 0) {
                announced = true;
                Log.i(TAG, "key bridge: the keyboard's text arrives as keys");
            }
            if (!announcedComposing && getComposingSpanStart(e) >= 0) {
                announcedComposing = true;
                Log.i(TAG, "key bridge: the keyboard composes words");
            }
            // Outside a composition the text has already gone out as keys, so the editable is
            // emptied and the next edit is compared against nothing. During a composition the
            // current text is kept as the new baseline.
            if (getComposingSpanStart(e) < 0) {
                if (e.length() > 0) {
                    e.clear();
                    Selection.setSelection(e, 0);
                }
                sent = "";
            } else {
                sent = cur;
            }
        }

        /**
         * Each edit override lets the base class apply the change before sync reads the result;
         * the base class's return value is passed back unchanged.
         */
        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            boolean ok = super.commitText(text, newCursorPosition);
            sync();
            return ok;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            boolean ok = super.setComposingText(text, newCursorPosition);
            sync();
            return ok;
        }

        @Override
        public boolean finishComposingText() {
            boolean ok = super.finishComposingText();
            sync();
            return ok;
        }

        @Override
        public boolean setComposingRegion(int start, int end) {
            boolean ok = super.setComposingRegion(start, end);
            sync();
            return ok;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            /* The part of the deletion reaching past the editable's cursor
               covers text already sent, so it goes out as delete keys. */
            Editable e = getEditable();
            // getSelectionStart gives -1 when there is no selection, which is treated as a cursor
            // at 0.
            int cursorBefore = Math.max(0, Selection.getSelectionStart(e));
            // After a committed word the editable is empty with the cursor at 0, so a request of
            // deleteSurroundingText(1, 0) gives byRepeat 1. The base class removes nothing, sync
            // sends nothing, and one DEL key goes out for the character already sent.
            int byRepeat = Math.max(0, beforeLength - cursorBefore);
            boolean ok = super.deleteSurroundingText(beforeLength, afterLength);
            sync();
            // The repeat DELs follow sync, so the keys for changes inside the editable go out
            // first.
            for (int i = 0; i < byRepeat; i++) key(KeyEvent.KEYCODE_DEL);
            return ok;
        }

        @Override
        public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
            // The counts are passed on unchanged to the char-based method above.
            return deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            /* A pressed key finishes any open composition first. */
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                Editable e = getEditable();
                // Closing the composition runs sync, which sends any unsent composed text and
                // empties the editable, so the key lands after that text and the next edit starts
                // from nothing. Only the down event does this; the up event passes straight
                // through.
                if (getComposingSpanStart(e) >= 0) finishComposingText();
            }
            return super.sendKeyEvent(event);
        }
    }
}
