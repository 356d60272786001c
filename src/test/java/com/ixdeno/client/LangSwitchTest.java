/*
 * Checks how the launch language is chosen and stored, how game text packs in userdata are copied,
 * and how engine calls and the on-screen chip change the language. The tests use lang.txt to hold
 * the saved pick and lang-now.txt to hold the language in use, and read both through
 * LangSwitch.read. Each language change is checked three ways: the stored file, the lang query on
 * the start URL, and whether the task restarts.
 */
package com.ixdeno.client;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LangSwitchTest extends AppCase {

    /**
     * Resolves a name under the app's userdata folder; an empty name gives the folder itself,
     * which the first test creates.
     */
    static File userdata(String name) {
        return new File(context().getFilesDir(), "userdata/" + name);
    }

    static String lang(String name) {
        return LangSwitch.read(userdata(name));
    }

    @Test
    public void launchTakesThePickOrThePhoneLanguageAndCopiesChangedPacks() throws Exception {
        userdata("").mkdirs();
        // A saved pick of th must win over the phone locale, land in lang-now.txt, and reach the
        // start page as ?lang=th.
        Files.writeString(userdata("lang.txt").toPath(), "th\n");
        RanActivity a = launch();
        assertEquals("th", lang("lang-now.txt"));
        assertEquals(RanActivity.START_URL + "?lang=th", shadowOf(web(a)).getLastLoadedUrl());
        // After launch the th game text holds {}, a vi classes file exists, and no th classes file
        // appears.
        assertEquals("{}\n", read(userdata("gametext.th.json")));
        assertTrue(userdata("classes.vi.json").isFile());
        assertFalse(userdata("classes.th.json").exists());
        // Local edits made between launches: after the relaunch, the th file keeps its [] while
        // the vi file is brought back to {}.
        Files.writeString(userdata("gametext.th.json").toPath(), "[]\n");
        Files.writeString(userdata("gametext.vi.json").toPath(), "{\"old\":1}\n");
        app.pause().stop().destroy();

        // An unknown pick, xx, falls back to the phone locale, where zh-TW maps to zh-Hant; the
        // finally block restores US so later tests see a fixed default.
        Files.writeString(userdata("lang.txt").toPath(), "xx\n");
        Locale.setDefault(Locale.forLanguageTag("zh-TW"));
        try {
            launch();
        } finally {
            Locale.setDefault(Locale.US);
        }
        assertEquals("zh-Hant", lang("lang-now.txt"));
        assertEquals("[]\n", read(userdata("gametext.th.json")));
        assertEquals("{}\n", read(userdata("gametext.vi.json")));
    }

    @Test
    public void theEngineAndTheChipSetTheLanguage() throws Exception {
        RanActivity a = launch();
        // Setting zh-Hans without a restart stores it and reloads the page, and the later unknown
        // xx with a restart changes nothing and starts no activity.
        RanActivity.setLanguage("zh-Hans", false);
        RanActivity.setLanguage("xx", true);
        idle();
        assertEquals("zh-Hans", lang("lang.txt"));
        assertEquals(RanActivity.START_URL + "?lang=zh-Hans", shadowOf(web(a)).getLastLoadedUrl());
        assertNull(shadowOf(a).getNextStartedActivity());
        // A known language with restart true stores it and relaunches the main action with
        // clear-task and new-task flags.
        RanActivity.setLanguage("vi", true);
        idle();
        assertEquals("vi", lang("lang.txt"));
        Intent again = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, again.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
            again.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));

        // Showing the chip twice still adds only one window, so the window manager holds three
        // views and the chip is the last one.
        RanActivity.setLangChip(true);
        RanActivity.setLangChip(true);
        idle();
        ShadowWindowManagerImpl wm = Shadow.extract(a.getWindowManager());
        List<android.view.View> windows = wm.getViews();
        TextView chip = (TextView) windows.get(windows.size() - 1);
        assertEquals(3, windows.size());
        assertEquals("简中  ·  EN  ·  ไทย  ·  繁中  ·  VI", chip.getText().toString());
        // In the pick dialog, item 3 starts nothing, while item 1 stores th and restarts the task.
        chip.performClick();
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(pick).clickOnItem(3);
        assertNull(shadowOf(a).getNextStartedActivity());
        chip.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("th", lang("lang.txt"));
        assertEquals(Intent.ACTION_MAIN, shadowOf(a).getNextStartedActivity().getAction());
        RanActivity.setLangChip(false);
        idle();
        assertFalse(wm.getViews().contains(chip));
    }

    @Test
    public void phoneLocalesMapToTheGameLanguages() {
        // Region and script both count: zh-Hant-CN stays Traditional, zh-Hans-HK stays Simplified,
        // bare zh is Simplified, and an unlisted language such as fr falls back to en.
        String[][] cases = {{"th-TH", "th"}, {"vi", "vi"}, {"zh-TW", "zh-Hant"}, {"zh-HK", "zh-Hant"},
            {"zh-Hant-CN", "zh-Hant"}, {"zh-Hans-HK", "zh-Hans"}, {"zh-CN", "zh-Hans"}, {"zh", "zh-Hans"},
            {"fr-FR", "en"}};
        for (String[] c : cases) assertEquals(c[0], c[1], LangSwitch.fromLocale(Locale.forLanguageTag(c[0])));
    }
}
