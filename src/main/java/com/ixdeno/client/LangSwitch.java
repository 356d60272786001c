/*
 * Decides the game language at each launch and lets the player change it. decide reads the saved
 * pick from userdata/lang.txt, falls back to the phone's locale, writes the result to lang-now.txt
 * and copies the bundled language packs into userdata. chip adds a small panel window over the
 * activity listing the languages. A tap opens a single-choice dialog; its pick is saved through
 * keep and applied by restart, which relaunches the app and ends the current process. IDS, SHORT
 * and NAMES are parallel arrays in which one index names the same language in each.
 */
package com.ixdeno.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

/* Game language pick: remembered in userdata/lang.txt and applied by
   starting the app again. */
final class LangSwitch {

    private static final String TAG = "ranp3hud";

    /**
     * Index 0 is English, which chip and ask also show when the language is unknown.
     */
    static final String[] IDS = {"en", "th", "zh-Hant", "zh-Hans", "vi"};
    static final String[] SHORT = {"EN", "ไทย", "繁中", "简中", "VI"};
    /* Each name in its own language, findable whatever the phone's
       language. */
    static final String[] NAMES = {"English", "ไทย (Thai)", "繁體中文", "简体中文",
            "Tiếng Việt"};

    /**
     * Non-null exactly while a chip window has been added, so chip adds at most one and can remove
     * it later.
     */
    private static TextView sChip;

    private LangSwitch() { }

    static File userdata(Context ctx) {
        // Every reader and writer goes through here, so the directory exists before any file in it
        // is opened; the mkdirs result is not checked.
        File d = new File(ctx.getFilesDir(), "userdata");
        d.mkdirs();
        return d;
    }

    static String read(File f) {
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            // Only the first line counts, trimmed. A missing or unreadable file gives "", which
            // known rejects, so decide then falls back to the phone's language.
            String s = r.readLine();
            return s == null ? "" : s.trim();
        } catch (Exception e) {
            return "";
        }
    }

    static void write(File f, String s) {
        try (FileOutputStream o = new FileOutputStream(f)) {
            // The file is overwritten with one UTF-8 line. Failures are logged and not thrown, so
            // a failed save leaves the earlier pick in place.
            o.write((s + "\n").getBytes("UTF-8"));
        } catch (Exception e) {
            Log.w(TAG, "lang: " + f.getName() + " not written: " + e);
        }
    }

    static boolean known(String v) {
        return index(v) >= 0;
    }

    static int index(String v) {
        // An unknown value, null included, matches no entry and gives -1.
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(v)) return i;
        return -1;
    }

    /* A pick from the phone's locale. Chinese without a script reads
       traditional in Taiwan, Hong Kong and Macau. */
    static String fromLocale(Locale l) {
        String lang = l.getLanguage();
        if ("th".equals(lang)) return "th";
        if ("vi".equals(lang)) return "vi";
        // The script is checked before the country, so zh-Hans-HK gives zh-Hans. zh-TW gives
        // zh-Hant, while zh-CN or a plain zh gives zh-Hans. Any language other than th, vi or zh
        // gives en.
        if ("zh".equals(lang)) {
            String script = l.getScript();
            if ("Hant".equals(script)) return "zh-Hant";
            if ("Hans".equals(script)) return "zh-Hans";
            String c = l.getCountry();
            if ("TW".equals(c) || "HK".equals(c) || "MO".equals(c)) return "zh-Hant";
            return "zh-Hans";
        }
        return "en";
    }

    /* The language for this launch: the player's pick if it is known, else
       the phone's language. The result goes to lang-now.txt and the language
       packs are copied to userdata. */
    static String decide(Context ctx) {
        File d = userdata(ctx);
        String pick = read(new File(d, "lang.txt"));
        Locale os = Locale.getDefault();
        // The result is always one of IDS, because both branches only produce listed ids.
        String lang = known(pick) ? pick : fromLocale(os);
        write(new File(d, "lang-now.txt"), lang);
        // The gametext packs start at index 1, so English gets none. The classes packs start at
        // index 2, so they cover only zh-Hant, zh-Hans and vi.
        for (int i = 1; i < IDS.length; i++)
            copyAsset(ctx, "lang/gametext." + IDS[i] + ".json",
                      new File(d, "gametext." + IDS[i] + ".json"));
        for (int i = 2; i < IDS.length; i++)
            copyAsset(ctx, "lang/classes." + IDS[i] + ".json",
                      new File(d, "classes." + IDS[i] + ".json"));
        Log.i(TAG, "lang: " + lang
                + (known(pick) ? " (the player's pick)"
                  : " (the phone's language: " + os.toLanguageTag() + ")"));
        return lang;
    }

    /* Copy one language pack asset to userdata, only when the file there
       has a different size. */
    private static void copyAsset(Context ctx, String src, File dst) {
        try (InputStream in = ctx.getAssets().open(src)) {
            // The buffer starts at available() or 64 KiB, whichever is larger, and doubles
            // whenever it fills. A 150000-byte asset with a small available() grows from 65536 to
            // 131072 to 262144 bytes.
            byte[] data = new byte[Math.max(in.available(), 64 * 1024)];
            int len = 0, n;
            while ((n = in.read(data, len, data.length - len)) > 0)
                if ((len += n) == data.length)
                    data = Arrays.copyOf(data, data.length * 2);
            // Only the byte count is compared: a destination of the same size is left as it is,
            // and any other size is rewritten with the whole asset.
            if (dst.length() != len) try (FileOutputStream o = new FileOutputStream(dst)) {
                o.write(data, 0, len);
            }
        } catch (FileNotFoundException e) {
            // An asset missing from the package is logged at info level, and other errors at warn
            // level; neither stops decide from copying the rest.
            Log.i(TAG, "lang: no " + src + " in this build");
        } catch (Exception e) {
            Log.w(TAG, "lang: " + src + " not copied: " + e);
        }
    }

    static void keep(Context ctx, String lang) {
        write(new File(userdata(ctx), "lang.txt"), lang);
    }

    /* A small chip in the top-left corner of the game window, showing the
       current language first and then the others; a tap opens the picker. */
    static void chip(Activity act, boolean enabled, String lang) {
        // Turning the chip off removes its window and forgets it even when the removal throws, so
        // a later enabled call can add a new one.
        if (!enabled) {
            if (sChip != null) {
                try { act.getWindowManager().removeViewImmediate(sChip); }
                catch (RuntimeException ignored) { }
                sChip = null;
            }
            return;
        }
        if (sChip != null || act.isFinishing()) return;
        IBinder token = act.getWindow().getDecorView().getWindowToken();
        // The call has no effect then, so the caller must call again once the window is attached.
        if (token == null) return;   /* no window yet: come back later */
        float dp = act.getResources().getDisplayMetrics().density;

        final TextView chip = new TextView(act);
        // An unknown language puts EN first, and the loop below then lists all five, EN included.
        // For "th" the text reads "ไทย  ·  EN  ·  繁中  ·  简中  ·  VI".
        int cur = Math.max(index(lang), 0);
        StringBuilder sb = new StringBuilder(SHORT[cur]);
        for (int i = 0; i < IDS.length; i++)
            if (!IDS[i].equals(lang)) sb.append("  ·  ").append(SHORT[i]);
        chip.setText(sb.toString());
        chip.setTextColor(Color.rgb(242, 226, 176));
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        int ph = (int) (14 * dp), pv = (int) (7 * dp);
        chip.setPadding(ph, pv, ph, pv);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.argb(200, 20, 18, 14));
        // The border is at least 1 pixel wide: 1.5 dp gives 1 pixel at density 1 and 3 pixels at
        // density 2.
        bg.setStroke((int) Math.max(1, 1.5f * dp), Color.rgb(184, 150, 74));
        bg.setCornerRadius(16 * dp);
        chip.setBackground(bg);
        chip.setOnClickListener(new View.OnClickListener() {
            // The listener keeps the language the chip was built with; a later call does not
            // rebuild an existing chip.
            public void onClick(View v) { ask(act, lang); }
        });

        // Not focusable, so key input stays with the game window. Not touch-modal, so touches
        // outside the chip reach the windows behind it. The panel type ties the chip to the
        // activity's window through its token.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.token = token;
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        // The safe left inset moves the chip clear of a display cutout on the left edge.
        lp.x = (int) (16 * dp) + safeLeft(act);
        lp.y = (int) (12 * dp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        lp.setTitle("IxdeNo language");
        try {
            // sChip is set only after addView succeeds, so a failed attempt can be repeated by a
            // later call.
            act.getWindowManager().addView(chip, lp);
            sChip = chip;
            Log.i(TAG, "lang: the language chip is up");
        } catch (RuntimeException e) {
            Log.w(TAG, "lang: chip not shown: " + e);
        }
    }

    private static int safeLeft(Activity act) {
        // Cutout insets exist only from API 28. Before that, or when the decor view has no root
        // insets yet, no offset is added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return 0;
        DisplayCutout c = act.getWindow().getDecorView()
                .getRootWindowInsets() == null ? null
                : act.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
        return c == null ? 0 : c.getSafeInsetLeft();
    }

    private static void ask(final Activity act, final String lang) {
        final int cur = Math.max(index(lang), 0);
        new AlertDialog.Builder(act)
                .setTitle("Language / ภาษา / 語言 / Ngôn ngữ")
                .setSingleChoiceItems(NAMES, cur,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        // Choosing the language already in use just closes the dialog, without
                        // saving or restarting.
                        if (which == cur) return;
                        // The pick is saved before the restart, so decide finds it in lang.txt on
                        // the next launch.
                        keep(act, IDS[which]);
                        restart(act);
                    }
                })
                .setNegativeButton("Cancel / ยกเลิก / 取消 / Hủy", null)
                .show();
    }

    /* Start the app again with the new pick in place and end this process. */
    static void restart(Activity act) {
        Intent launch = act.getPackageManager()
                .getLaunchIntentForPackage(act.getPackageName());
        // Without a launch intent nothing restarts, but the saved pick still takes effect at the
        // next launch.
        if (launch == null) return;
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.i(TAG, "lang: the app starts again");
        act.startActivity(launch);
        // The process ends right after the new task is requested, so the relaunch starts from a
        // fresh process and all static state, sChip included, starts over.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
