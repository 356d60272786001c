/*
 * Checks that the focused key-bridge view turns its self-test trigger file and input-method
 * editing into key events. A listener replays those events into typed, so each assertion compares
 * plain text. Each test calls bridge() first, because the listener must be attached before any key
 * is sent.
 */
package com.ixdeno.client;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.io.File;
import java.time.Duration;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class KeyBridgeViewTest extends AppCase {

    /** the bridge, with what its key events type into the game collected in typed. */
    final StringBuilder typed = new StringBuilder();

    /**
     * Launches the activity, takes the view that holds focus, and reports window focus to the
     * activity before attaching the recording listener.
     */
    View bridge() {
        View v = launch().getWindow().getDecorView().findFocus();
        app.windowFocusChanged(true);
        v.setOnKeyListener((view, code, ev) -> {
            // Only key-down events change typed; key-ups are consumed as well, so a press is never
            // counted twice.
            if (ev.getAction() != KeyEvent.ACTION_DOWN) return true;
            // A delete trims one char, and the max clamps at zero, so a delete on an empty buffer
            // leaves it empty.
            if (code == KeyEvent.KEYCODE_DEL) typed.setLength(Math.max(0, typed.length() - 1));
            else if (ev.getUnicodeChar(ev.getMetaState()) > 0) typed.append((char) ev.getUnicodeChar(ev.getMetaState()));
            return true;
        });
        return v;
    }

    @Test
    public void theSelfTestTypesItsWordsOnce() throws Exception {
        View v = bridge();
        File trigger = new File(v.getContext().getFilesDir(), "kb-selftest");
        trigger.createNewFile();
        // 1100 ms of main-looper time gives the bridge room to notice the trigger file and type
        // its fixed words.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("rodijj Rodito", typed.toString());
        // The trigger is gone after the first run, so two more seconds of idling must not type the
        // words a second time.
        assertFalse(trigger.exists());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("rodijj Rodito", typed.toString());
    }

    @Test
    public void composedCommittedAndDeletedTextBecomesKeys() throws Exception {
        View v = bridge();
        EditorInfo info = new EditorInfo();
        InputConnection ic = v.onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, info.inputType);
        // Composing rod, then ro, then rob must end as "rob": the shrink to ro arrives as a delete
        // and the b as one more key.
        ic.setComposingText("rod", 1);
        ic.setComposingText("ro", 1);
        ic.setComposingText("rob", 1);
        idle();
        assertEquals("rob", typed.toString());
        // Committing robe over the composed rob adds an e, and deleting one char before the cursor
        // removes it, so the text returns to "rob".
        ic.commitText("robe", 1);
        ic.deleteSurroundingText(1, 0);
        idle();
        assertEquals("rob", typed.toString());
        // A space key in the middle of composing keeps x, then yz replaced by Y and finished adds
        // " Y", giving "robx Y".
        ic.setComposingText("x", 1);
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        ic.setComposingText("yz", 1);
        ic.setComposingText("Y", 1);
        ic.finishComposingText();
        idle();
        assertEquals("robx Y", typed.toString());

        // With a kb-suggest file present, a new input connection drops the visible-password
        // variation and the no-suggestions flag, leaving the plain text class.
        new File(v.getContext().getFilesDir(), "kb-suggest").createNewFile();
        v.onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_TEXT, info.inputType);
    }
}
