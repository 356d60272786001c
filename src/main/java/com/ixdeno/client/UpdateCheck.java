package com.ixdeno.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Client updater. After the menu comes up, ask the update manifest whether a newer build is up; if so,
 *  show a dialog (offered or required). The free build downloads the apk itself, checks its sha256 and
 *  installs it through PackageInstaller; a store build (meta-data ran.store = "play") only opens the
 *  store listing. */
final class UpdateCheck {
    static final String TAG = "ranp3update";
    // the installer status broadcast; the intent is bound to our package (setPackage)
    static final String ACTION_STATUS = "com.ixdeno.client.UPDATE_STATUS";

    /** what to tell the open activity. */
    static final int NONE = 0, OFFER = 1, REQUIRED = 2;
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final int TRIES = 3;
    /** "Later" sleeps for a day. */
    static final long LATER_MS = 86400000L;
    /** re-check on resume after six hours. */
    static final long RECHECK_MS = 21600000L;

    /** the activity the installer status and its dialogs go to. */
    static java.lang.ref.WeakReference<Activity> sAct = new java.lang.ref.WeakReference<>(null);
    /** only one download at a time. */
    static volatile boolean sBusy;
    /** abort flag for the running fetch loop (cancel/quit): read by the loop, set on the UI thread. */
    static volatile boolean sCancel;

    // state for the installer status receiver and for the update waiting on the install permission
    // screen (picked up again in onResume).
    static boolean sReceiver;
    static Latest sRxLatest;
    static int sRxWhat;
    static Latest sPending;
    static int sPendingWhat;
    static java.io.File sPendingFile;

    static boolean sAwaitPerm;
    /** Lazy: read once from the manifest meta-data. */
    static Boolean sPlay;

    static AlertDialog sShown; // the update dialog on screen, so another check does not stack a second one

    /** what to tell the open activity: NONE, OFFER or REQUIRED. Required when minVersionCode is above the
     *  installed build; a newer version is offered unless it is the one put off with "Later". Pure. */
    static int decide(int currentCode, Latest l, int seenCode) {
        // A manifest without versionCode, or one that failed to parse, yields 0 and so NONE, even
        // if minVersionCode is set.
        if (l == null || l.versionCode <= 0) return NONE;
        // REQUIRED ignores the "Later" mark: seenCode only suppresses OFFER. Example: installed
        // 40, min 42, latest 45, put off 45 gives REQUIRED.
        if (l.minVersionCode > currentCode) return REQUIRED;
        // An offer is made only for a build newer than the installed one. A put-off version blocks
        // only that exact versionCode, so a later build (46 after putting off 45) is offered at
        // once.
        return (l.versionCode > currentCode && l.versionCode != seenCode) ? OFFER : NONE;
    }

    /** in-app download only from our own hosts over https (plain http only on loopback). Pure. */
    static boolean allowedApkUrl(String apk) {
        if (apk == null) return false;
        return apk.startsWith("https://dl.updates.example/") || apk.startsWith("https://updates.example/")
            || apk.startsWith("http://127.0.0.1:") || apk.startsWith("http://localhost:");
    }

    /** in-app download possible: needs a sha256 we can verify and our own link. Pure. */
    static boolean inAppPossible(Latest l) {
        // The sha256 must be exactly 64 hex characters. Anything else sends the free build to the
        // browser instead of the in-app download.
        return l != null && l.versionCode > 0 && allowedApkUrl(l.apk)
            && l.sha256.matches("[0-9a-fA-F]{64}");
    }

    /** the file name of an update, keyed on its versionCode, so different updates never share a file
     *  and a partial download shows which version it belongs to. Pure, used by the download and the
     *  cleanup. */
    static String apkFileName(int versionCode) {
        return "ranforever-" + versionCode + ".apk";
    }

    /** whether a file in the updates folder may go: anything that is not an update file of ours, and
     *  our update files no newer than the installed version. Pure. */
    static boolean staleUpdateFile(String name, int installedVersion) {
        // \d{1,9} keeps parseInt inside int range. A ten-digit name does not match and is deleted
        // as foreign, along with any other file in the folder, such as .part files of any version.
        Matcher m = Pattern.compile("ranforever-(\\d{1,9})\\.apk(\\.part)?").matcher(name);
        // An update equal to the installed version counts as stale, because it is already
        // installed. A .part of a newer version is kept for resuming.
        return !m.matches() || Integer.parseInt(m.group(1)) <= installedVersion;
    }

    /**
     * The total size from a Content-Range: "bytes 100-199/300" -> 300.
     * Everything else (missing, no slash, a star for an unknown total) -> -1.
     */
    static long contentRangeTotal(String value) {
        if (value == null) return -1;
        Matcher m = Pattern.compile("bytes\\s+\\d+-\\d+/(\\d+)").matcher(value.trim());
        return m.matches() ? Long.parseLong(m.group(1)) : -1;
    }

    /** is the finished file really the one the manifest promised? Only a full 64-character hex digest
     *  counts (case-insensitive); anything short, empty or non-hex never passes. Pure. */
    static boolean sha256Ok(String expectedHex, String actualHex) {
        return expectedHex != null && actualHex != null
            && expectedHex.matches("[0-9a-fA-F]{64}")
            && expectedHex.equalsIgnoreCase(actualHex);
    }

    /** bytes to lowercase hex, pure. */
    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b) {
            s.append(Character.forDigit((x >> 4) & 15, 16));
            s.append(Character.forDigit(x & 15, 16));
        }
        return s.toString();
    }

    /** "12.3" MB (units of 1048576 bytes), pure. Locale.US: always a dot as the decimal mark. */
    static String mb(long bytes) {
        return String.format(java.util.Locale.US, "%.1f", bytes / 1048576.0);
    }

    /** the progress line: "12.3 / 31.5 MB (39%)", pure. An unknown total shows no total. */
    static String progressText(long done, long total) {
        if (total <= 0) return mb(done) + " MB";
        return mb(done) + " / " + mb(total) + " MB (" + percent(done, total) + "%)";
    }

    /** percent done, clamped 0..100 with no divide by zero: done can overshoot the total, or the total
     *  is unknown (<= 0). Pure. */
    static int percent(long done, long total) {
        if (total <= 0) return 0;
        // done * 100 overflows only above about 92 PB, so long arithmetic is enough here.
        // Overshooting, as in 120 of 100, is clamped to 100.
        return (int) Math.max(0, Math.min(100, done * 100 / total));
    }

    /** the PackageInstaller status as text for the log; unknown numbers stay numeric. Pure. */
    static String statusName(int status) {
        switch (status) {
            case android.content.pm.PackageInstaller.STATUS_SUCCESS: return "success";
            case android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION: return "pending user action";
            case android.content.pm.PackageInstaller.STATUS_FAILURE: return "failure";
            case android.content.pm.PackageInstaller.STATUS_FAILURE_ABORTED: return "aborted";
            case android.content.pm.PackageInstaller.STATUS_FAILURE_BLOCKED: return "blocked";
            case android.content.pm.PackageInstaller.STATUS_FAILURE_CONFLICT: return "conflict";
            case android.content.pm.PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: return "incompatible";
            case android.content.pm.PackageInstaller.STATUS_FAILURE_INVALID: return "invalid";
            case android.content.pm.PackageInstaller.STATUS_FAILURE_STORAGE: return "storage";
            default: return "status " + status;
        }
    }

    /** the wait before attempt k: none for the first, then 1000 << (k - 1) ms (2 s, 4 s). Pure. */
    static long backoffMs(int priorFailures) {
        // Example: attempt 2 gives 1000 << 1 = 2000 ms and attempt 3 gives 1000 << 2 = 4000 ms.
        // Attempts 0 and 1 give no wait.
        return priorFailures <= 1 ? 0 : (1000L << (priorFailures - 1));
    }

    /** the version put off with "Later", if that is still valid: for a day, and lost when the clock was
     *  set back. Pure. */
    static int putOffNow(int putOffVersion, long putOffAt, long now) {
        // A put-off mark with the clock set back is dropped, so the offer comes again rather than
        // staying hidden until the clock catches up.
        if (putOffAt <= 0 || now < putOffAt) return 0; // unknown, or the clock jumped back: lost
        return now - putOffAt < LATER_MS ? putOffVersion : 0; // a day later: offered again
    }

    /** check again on resume? No mark, the clock set back (last check in the future) or six hours or
     *  more since the last check. Pure. */
    static boolean recheckDue(long lastCheckMs, long now) {
        // No mark (0) or a last check in the future counts as due, so a changed clock cannot block
        // checks for long.
        if (lastCheckMs <= 0 || now < lastCheckMs) return true; // no mark, or the clock jumped back: ask
        return now - lastCheckMs >= RECHECK_MS;
    }

    /** where the body starts: 206 = the range was accepted, go on from what we have; 200 = the whole
     *  file from 0; everything else is neither (-1). Pure. */
    static long resumeAt(int code, long have) {
        // A 206 to a request without Range, where have is 0, starts at 0 as well and is fine.
        return code == 206 ? have : code == 200 ? 0 : -1;
    }

    /** try again after a backoff, or show the error? Timeouts (408), 429 and 5xx are worth another
     *  try, other answers are fixed. code <= 0 counts as retryable too. Pure. */
    static boolean retryable(int code) {
        // 0 and negative codes are retried the same way as 5xx.
        return code <= 0 || code == 408 || code == 429 || code >= 500;
    }

    /** the update manifest: version name, codes, apk link, sha256 and notes. Parsed by regex, no JSON
     *  library; only the escapes \n, \", \/ and \\ are undone. */
    static final class Latest {
        String version = "", apk = "", notes = "";
        int versionCode, minVersionCode;
        /** the hex sha256 of the apk, "" if the manifest names none: then no in-app download,
         *  only our own apk link out into the system browser. */
        String sha256 = "";
        static Latest parse(String json) {
            Latest l = new Latest();
            l.version = str(json, "version");
            l.apk = str(json, "apk");
            l.notes = str(json, "notes");
            l.sha256 = str(json, "sha256").trim();
            l.versionCode = num(json, "versionCode");
            l.minVersionCode = num(json, "minVersionCode");
            return l;
        }
        static String str(String j, String key) {
            // The key is put into the pattern unquoted. This holds only for plain word keys like
            // these. The first match wins, anywhere in the text, nested objects included.
            Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(j);
            return !m.find() ? "" : m.group(1).replace("\\n", "\n").replace("\\\"", "\"")
                .replace("\\/", "/").replace("\\\\", "\\");
        }
        static int num(String j, String key) {
            // At most nine digits, so parseInt never overflows. A negative or longer number
            // matches only its first nine digits or not at all, and then gives 0.
            Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\\d{1,9})").matcher(j);
            return m.find() ? Integer.parseInt(m.group(1)) : 0;
        }
    }

    /** Starts the update check on a background thread, so the menu does not wait for it. */
    static void startInBackground(Activity activity) {
        String source = readAsset(activity, "asset-source.txt");
        // Without the asset, or with an empty first line, there is no check and no lastCheck
        // stamp. onResume then sees no mark and retries on every resume, at the cost of one asset
        // read.
        if (source == null || source.isEmpty()) return;

        // stamp the attempt now, even if the check goes wrong: the re-check throttle counts attempts,
        // not successes.
        activity.getSharedPreferences(TAG, 0).edit()
            .putLong("lastCheck", System.currentTimeMillis()).apply();

        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    int current = myVersionCode(activity);
                    // remove update files that are no longer needed, best effort
                    cleanUpdateFolder(activity, current);

                    // store builds read their own manifest
                    String url = source.replaceAll("/+$", "") + "/app/"
                        + (playBuild(activity) ? "latest-play.json" : "latest.json")
                        + "?t=" + (System.currentTimeMillis() / 60000); // changes every minute, against caches
                    String body = get(url);
                    // A non-200 answer, a timeout or a non-https source all end here without a
                    // dialog.
                    if (body == null) return;

                    final Latest l = Latest.parse(body);
                    final SharedPreferences sp = activity.getSharedPreferences(TAG, 0);
                    int seen = putOffNow(sp.getInt("putOff", 0), sp.getLong("putOffAt", 0),
                        System.currentTimeMillis());
                    final int what = decide(current, l, seen);
                    Log.i(TAG, "app " + current + ", latest " + l.versionCode
                        + " (min " + l.minVersionCode + "): "
                        + (what == REQUIRED ? "required" : what == OFFER ? "offered" : "up to date"));
                    if (what == NONE) return;

                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // free build back after the install permission screen: go straight to the
                            // download instead of the dialog
                            if (!playBuild(activity) && sp.getInt("awaitPerm", 0) == l.versionCode
                                    && inAppPossible(l)) {
                                sp.edit().remove("awaitPerm").apply();
                                download(activity, l, what);
                            } else {
                                show(activity, l, what, sp);
                            }
                        }
                    });
                } catch (Throwable t) {
                    // Any failure, including a parse or package error, ends the check quietly.
                    // lastCheck is already stamped, so the next try waits RECHECK_MS.
                    Log.i(TAG, "update check: " + t.getClass().getSimpleName());
                }
            }
        }, "ixdeno-update");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    static void show(final Activity activity, final Latest l, final int what, final SharedPreferences sp) {
        // The UI runnable may run after the activity closed. A dialog on a finishing activity
        // would throw.
        if (activity.isFinishing()) return;
        String name = l.version.isEmpty() ? String.valueOf(l.versionCode) : l.version;
        String body = (what == REQUIRED
            ? "This version can no longer connect. Please install version " : "Version ")
            + name + (what == REQUIRED ? "." : " is ready.")
            + (l.notes.isEmpty() ? "" : "\n\n" + l.notes);

        AlertDialog.Builder b = new AlertDialog.Builder(activity)
            .setTitle(what == REQUIRED ? "Update required" : "Update available")
            .setMessage(body)
            .setCancelable(what != REQUIRED)
            // play build: the store listing. Free build: the in-app download checked via sha256, or,
            // without a sha256 or with a foreign link, the system browser.
            .setPositiveButton(playBuild(activity) ? "Update" : "Download", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    if (playBuild(activity)) {
                        openStore(activity, what);
                    } else if (inAppPossible(l)) {
                        download(activity, l, what);
                    } else {
                        Log.i(TAG, "update: no sha256 in latest.json or link not ours: the browser");
                        openInBrowser(activity, l, what);
                    }
                }
            });

        if (what == REQUIRED) {
            // no "Later" here: a required update cannot be put off
            b.setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { activity.finish(); }
            });
        } else {
            b.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putInt("putOff", l.versionCode);
                    ed.putLong("putOffAt", System.currentTimeMillis());
                    ed.apply();
                }
            });
        }
        // already on screen? Do not stack a second one.
        if (sShown != null && sShown.isShowing()) return;
        sShown = b.show();
    }

    /** store builds carry the meta-data ran.store = "play"; the free build has none. Read once and
     *  cached; if it cannot be read, the free build is assumed. */
    static boolean playBuild(Context c) {
        // The cache is static and filled on first use. The flag cannot change while the process
        // runs, so it is never read again.
        if (sPlay == null) {
            boolean play = false;
            try {
                Bundle meta = c.getPackageManager().getApplicationInfo(c.getPackageName(),
                    android.content.pm.PackageManager.GET_META_DATA).metaData;
                play = meta != null && "play".equals(meta.getString("ran.store"));
            } catch (Exception e) { Log.w(TAG, "store: " + e); }
            sPlay = play;
        }
        return sPlay;
    }

    /** play build: the store listing (market://, else the Play web page); with neither, only a log
     *  line. Required: the activity finishes either way. */
    static void openStore(Activity activity, int what) {
        String pkg = activity.getPackageName();
        try {
            // NEW_TASK opens the store apart from the game task, and the finish() below for a
            // required update does not close it.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
            } catch (Exception e2) { Log.w(TAG, "no store, no browser: " + e2); }
        }
        if (what == REQUIRED) activity.finish();
    }

    /** hand the apk link to the system browser (download button, and the fallback from the in-app
     *  download). Links not on our hosts are never opened. */
    static void openInBrowser(Activity activity, Latest l, int what) {
        if (allowedApkUrl(l.apk)) {
            // This runs only for links that pass allowedApkUrl, the same rule as the in-app
            // download.
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(l.apk))); }
            catch (Exception e) { Log.w(TAG, "no browser: " + e); }
        } else {
            Log.w(TAG, "apk link not on the game's hosts: not opened");
        }
        if (what == REQUIRED) activity.finish();
    }

    /** where updates live: the app's external files dir "update", or the cache dir if there is none. */
    static java.io.File updateDir(Context c) {
        java.io.File d = c.getExternalFilesDir("update");
        // getExternalFilesDir returns null when shared storage is unavailable. The cache dir may
        // be cleared by the system, which only costs a new download.
        if (d == null) d = new java.io.File(c.getCacheDir(), "update");
        d.mkdirs();
        return d;
    }

    /** tidies the updates folder: removes every file staleUpdateFile lets go. Best effort. */
    static void cleanUpdateFolder(Context activity, int current) {
        try {
            java.io.File[] files = updateDir(activity).listFiles();
            if (files == null) return;
            for (java.io.File f : files) {
                if (staleUpdateFile(f.getName(), current)) {
                    Log.i(TAG, "update: removing " + f.getName());
                    f.delete();
                }
            }
        } catch (Throwable ignored) { }
    }

    /** downloads the apk with a progress dialog, checks its sha256, then installs it. */
    static void download(final Activity activity, final Latest l, final int what) {
        // A second call while one download runs is dropped silently, without a dialog. sBusy is
        // read and set on the UI thread only.
        if (activity.isFinishing() || sBusy) return;
        sBusy = true;
        // Resetting the flag here lets a new download run after an earlier cancel. It relies on
        // the previous worker having ended, which sBusy ensures.
        sCancel = false;
        sAct = new java.lang.ref.WeakReference<>(activity);

        // 20 dp converted to pixels for this screen's density.
        final int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f,
            activity.getResources().getDisplayMetrics());
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad / 2, pad, 0);
        final ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000); // permille
        // The bar stays indeterminate when the total is unknown. Only the text then shows
        // progress.
        bar.setIndeterminate(true); // only until the size is known
        final TextView text = new TextView(activity);
        text.setText("Connecting...");
        text.setPadding(0, pad / 2, 0, 0);
        box.addView(bar, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        box.addView(text);

        String name = l.version.isEmpty() ? "the update" : l.version;
        final AlertDialog dlg = new AlertDialog.Builder(activity)
            .setTitle("Downloading " + name)
            .setView(box)
            .setCancelable(false)
            .setNegativeButton(what == REQUIRED ? "Quit" : "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        sCancel = true; // fetch checks it before each try and in its read loop
                        if (what == REQUIRED) activity.finish();
                    }
                })
            .create();
        dlg.show();
        // keep the screen on while the download dialog shows
        if (dlg.getWindow() != null) dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        new Thread(new Runnable() {
            @Override public void run() {
                final java.io.File out = new java.io.File(updateDir(activity), apkFileName(l.versionCode));
                String error; // null = on disk and checked
                try {
                    // already on disk from an earlier try: not loaded again, but still checked below
                    error = out.isFile() ? null : fetch(activity, l, out, bar, text);
                    // A cancel while fetch runs makes fetch return null too, so sCancel is checked
                    // here before treating null as a finished file.
                    if (error == null && !sCancel) {
                        activity.runOnUiThread(new Runnable() { @Override public void run() {
                            bar.setIndeterminate(true);
                            text.setText("Checking the file...");
                        }});
                        // The whole file is hashed on this worker thread, so a large apk does not
                        // block the UI.
                        String got = sha256File(out);
                        if (sha256Ok(l.sha256, got)) {
                            Log.i(TAG, "update: sha256 ok");
                        } else {
                            // a file that fails the check never stays on disk
                            Log.w(TAG, "update: sha256 mismatch (" + got + ", want " + l.sha256 + ")");
                            // Deleting the file means "Try again" downloads it fresh instead of
                            // finding the same bad file.
                            out.delete();
                            error = "The download was damaged.";
                        }
                    }
                } catch (Throwable t) {
                    error = "The download failed (" + t.getClass().getSimpleName() + ").";
                    Log.w(TAG, "update: " + t);
                }
                final String failure = error;
                activity.runOnUiThread(new Runnable() { @Override public void run() {
                    // sBusy is cleared only on the UI thread, after the worker is done. Until
                    // then, a "Try again" or a second check cannot start a parallel download into
                    // the same .part.
                    sBusy = false;
                    try { dlg.dismiss(); } catch (Exception ignored) { } // may already be gone with the activity
                    // A cancel wins over a failure or a success, so after Cancel or Quit no error
                    // dialog and no install follows.
                    if (sCancel || activity.isFinishing()) {
                        Log.i(TAG, "update: download cancelled");
                    } else if (failure != null) {
                        failed(activity, l, what, failure, true);
                    } else {
                        install(activity, l, what, out);
                    }
                }});
            }
        }, "ixdeno-update-dl").start();
    }

    /** downloads l.apk into out through a ".part" file, resuming with a Range request and trying up to
     *  TRIES times. Returns null when done or cancelled, else the error text. Not on the UI thread. */
    static String fetch(Activity activity, Latest l, java.io.File out,
            ProgressBar bar, TextView text) throws Exception {
        java.io.File part = new java.io.File(out.getPath() + ".part");
        String err = "The download failed.";
        // a 416 on a stale .part starts over from 0, but only once
        boolean startedOver = false;
        // The loop counts attempts from 1, so backoffMs gives no wait on the first try, 2 s before
        // the second and 4 s before the third. The decrement on a 416 restart repeats the same
        // attempt number and so the same wait.
        for (int attempt = 1; attempt <= TRIES && !sCancel; attempt++) {
            long wait = backoffMs(attempt);
            if (wait > 0) {
                final String hold = "Retrying (" + attempt + "/" + TRIES + ")...";
                activity.runOnUiThread(new Runnable() { @Override public void run() { text.setText(hold); }});
                // sleep in small steps so a cancel is seen quickly
                for (long w = 0; w < wait && !sCancel; w += 100) Thread.sleep(100);
                if (sCancel) break;
            }
            long have = part.isFile() ? part.length() : 0;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(l.apk).openConnection();
                // no redirects: only the checked link is loaded
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);
                // With gzip, Content-Length and Range would count compressed bytes and no longer
                // match the file offsets.
                conn.setRequestProperty("Accept-Encoding", "identity"); // no compression: lengths are file bytes
                if (have > 0) conn.setRequestProperty("Range", "bytes=" + have + "-");
                int code = conn.getResponseCode();
                // the .part is past the end of the file: start over from 0, once
                if (code == 416 && have > 0 && !startedOver) {
                    startedOver = true;
                    Log.i(TAG, "update: range refused, starting over");
                    part.delete();
                    attempt--; // starting over does not count as a try
                    continue;
                }
                // A 200 answer to a Range request means the server sent the whole file. Then at is
                // 0, and the .part is opened without append and overwritten from the start, so the
                // bytes already there are not counted twice.
                long at = resumeAt(code, have);
                if (at < 0) {
                    Log.w(TAG, "update: HTTP " + code + " (try " + attempt + "/" + TRIES + ")");
                    err = "The server answered " + code + ".";
                    // a fixed answer: retrying changes nothing
                    if (!retryable(code)) return err;
                    continue;
                }

                // on 206 the total is in Content-Range, Content-Length is only the rest
                long total = code == 206 ? contentRangeTotal(conn.getHeaderField("Content-Range")) : -1;
                if (total <= 0) { long cl = conn.getContentLengthLong(); total = cl > 0 ? at + cl : -1; }
                // check the free space before reading a byte
                long needed = total > 0 ? total - at : 0;
                long usable = updateDir(activity).getUsableSpace();
                if (total > 0 && needed > usable) {
                    return "Not enough free space (" + mb(needed) + " MB needed).";
                }
                Log.i(TAG, "update: download from " + mb(at) + " MB (HTTP " + code
                    + ", try " + attempt + "/" + TRIES + ")");
                final long tot = total;
                InputStream in = conn.getInputStream();
                // Append only when the server resumed. For a 200, at is 0 and the old .part is
                // truncated.
                OutputStream os = new FileOutputStream(part, at > 0); // append when resuming
                try {
                    byte[] buf = new byte[65536];
                    long lastUi = 0, lastLog = 0;
                    // A read of 0 or -1 ends the loop, and so does a cancel. A cut body with a
                    // known total is caught by the at != total check below, and the next try
                    // resumes from the .part.
                    for (int n; !sCancel && (n = in.read(buf)) > 0; ) {
                        os.write(buf, 0, n);
                        at += n;
                        long now = SystemClock.uptimeMillis();
                        if (now - lastUi >= 200) { // at most five UI updates a second
                            final long done = at;
                            activity.runOnUiThread(new Runnable() { @Override public void run() {
                                if (tot > 0) {
                                    bar.setIndeterminate(false);
                                    // The bar runs in permille. For 12 MiB of 30 MiB this is
                                    // 12582912 * 1000 / 31457280 = 400. A long product cannot
                                    // overflow for any real file size.
                                    bar.setProgress((int) (done * 1000 / tot));
                                }
                                text.setText(progressText(done, tot));
                            }});
                            lastUi = now;
                        }
                        if (at - lastLog >= (2L << 20)) { // a log line every 2 MiB
                            Log.i(TAG, "update: download " + mb(at) + "/"
                                + (tot > 0 ? mb(tot) : "?") + " MB");
                            lastLog = at;
                        }
                    }
                } finally {
                    try { os.close(); } catch (Exception ignored) { }
                    try { in.close(); } catch (Exception ignored) { }
                }
                // A cancel keeps the .part on disk, so a later download resumes from it. The
                // caller sees null, which otherwise means success, and has to tell the two apart
                // through sCancel.
                if (sCancel) return null; // cancelled: the caller closes the dialog
                Log.i(TAG, "update: download " + mb(at) + "/" + (total > 0 ? mb(total) : "?") + " MB");

                // a known total that was not reached: the body was cut, the next try resumes from the .part
                if (total > 0 && at != total) {
                    err = "The download stopped early.";
                    continue;
                }
                // renameTo does not replace: drop an old file of that name first
                out.delete();
                if (!part.renameTo(out)) return "The file could not be saved.";
                return null;
            } catch (IOException e) {
                // a cut connection: the .part keeps what came, the next try resumes from there
                Log.w(TAG, "update: try " + attempt + "/" + TRIES + ": "
                    + e.getClass().getSimpleName() + " " + e.getMessage());
                err = "The download failed (" + e.getClass().getSimpleName() + "). Check the connection.";
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        // When all TRIES attempts run out, the last error text is returned. Its default, "The
        // download failed.", is only used if no attempt ever set err.
        return sCancel ? null : err;
    }

    static String sha256File(java.io.File f) throws Exception {
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        InputStream in = new java.io.FileInputStream(f);
        try {
            byte[] buf = new byte[65536];
            // Read returning 0 is treated as the end. FileInputStream returns 0 only for a
            // zero-length buffer, which does not occur here.
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        } finally { in.close(); }
        return hex(md.digest());
    }

    static void failed(final Activity activity, final Latest l, final int what,
            String why, boolean retry) {
        if (activity.isFinishing()) return;
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
            .setTitle("Update")
            .setMessage(why)
            .setCancelable(false)
            .setPositiveButton("Open in browser", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    openInBrowser(activity, l, what);
                }
            });
        // "Try again" only where a new download can help
        if (retry) {
            b.setNegativeButton("Try again", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    download(activity, l, what);
                }
            });
        }
        b.setNeutralButton(what == REQUIRED ? "Quit" : "Later", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                // "Later" only closes the dialog. It sets no put-off mark, so the next check
                // offers the update again.
                if (what == REQUIRED) activity.finish();
            }
        });
        b.show();
    }

    /** installs a checked apk through PackageInstaller. On Android 8+ without the permission to install
     *  apps, first sends the user to that switch; onResume picks the update up again. */
    static void install(Activity activity, Latest l, int what, java.io.File file) {
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                .setTitle("One more step")
                .setMessage("To update in the game, allow RAN Online: Forever to install "
                    + "apps - the switch opens next. Turn it on, then come back.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // The static fields hold the update only while the process lives. The
                        // awaitPerm preference covers a restart, where the next check downloads
                        // again from the kept file.
                        sPending = l; sPendingWhat = what; sPendingFile = file; sAwaitPerm = true;
                        // survives the process: the next check goes straight to the download
                        activity.getSharedPreferences(TAG, 0).edit().putInt("awaitPerm", l.versionCode).apply();
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception e) {
                            Log.w(TAG, "update: no unknown-apps settings: " + e);
                            // Clearing the flag keeps onResume on its normal check path, since no
                            // settings screen was opened.
                            sAwaitPerm = false;
                            failed(activity, l, what, "The install switch could not be opened.", false);
                        }
                    }
                })
                .setNegativeButton("Open in browser", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        openInBrowser(activity, l, what);
                    }
                })
                .show();
            return;
        }
        commitSession(activity, l, what, file);
    }

    /** Called from the menu on resume: finishes an install that waited for the install permission,
     *  otherwise checks again once RECHECK_MS has passed since the last check. */
    static void onResume(Activity activity) {
        // Normal resumes only re-check after RECHECK_MS. A resume after the permission screen goes
        // to the install instead.
        if (!sAwaitPerm) {
            if (recheckDue(activity.getSharedPreferences(TAG, 0).getLong("lastCheck", 0),
                    System.currentTimeMillis())) {
                Log.i(TAG, "update check: back after " + (RECHECK_MS / 3600000) + " h or more - asked again");
                startInBackground(activity);
            }
            return;
        }
        sAwaitPerm = false;
        // The preference is cleared whether or not the permission was granted, so a refusal is not
        // retried without a dialog at the next check.
        activity.getSharedPreferences(TAG, 0).edit().remove("awaitPerm").apply();
        Latest l = sPending; int what = sPendingWhat; java.io.File file = sPendingFile;
        sPending = null; sPendingFile = null;
        // After a process restart the static fields are empty. This returns here, and the next
        // check with awaitPerm handles it.
        if (l == null || file == null) return;
        boolean granted = Build.VERSION.SDK_INT < 26
            || activity.getPackageManager().canRequestPackageInstalls();
        Log.i(TAG, "update: install permission " + (granted ? "granted" : "refused"));
        // With the permission but no file, retry is offered so that a new download can bring it
        // back.
        if (granted && file.isFile()) commitSession(activity, l, what, file);
        else failed(activity, l, what,
            granted ? "The downloaded file is gone." : "Installing was not allowed.", granted);
    }

    static void commitSession(Activity activity, Latest l, int what, java.io.File file) {
        // The status receiver and its dialogs go to the activity of the latest install. A finished
        // activity is skipped by the null check in the receiver.
        sAct = new java.lang.ref.WeakReference<>(activity);
        registerReceiver(activity, l, what);
        new Thread(new Runnable() { @Override public void run() {
            android.content.pm.PackageInstaller.Session s = null;
            try {
                android.content.pm.PackageInstaller pi = activity.getPackageManager().getPackageInstaller();
                android.content.pm.PackageInstaller.SessionParams p =
                    new android.content.pm.PackageInstaller.SessionParams(
                        android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // The session only accepts an apk for this package. A different package fails on
                // commit.
                p.setAppPackageName(activity.getPackageName()); // our package only
                p.setSize(file.length());
                int id = pi.createSession(p);
                s = pi.openSession(id);
                long fileLen = file.length();
                OutputStream os = s.openWrite("base.apk", 0, fileLen);
                InputStream in = new java.io.FileInputStream(file);
                try {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
                    // flush the written apk to disk before the commit
                    s.fsync(os);
                } finally {
                    in.close();
                    os.close();
                }
                // setPackage limits the broadcast to this app. Together with the not-exported
                // receiver, the status comes only from this app's own PendingIntent.
                Intent cb = new Intent(ACTION_STATUS).setPackage(activity.getPackageName());
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                // The session id serves as the request code, so each session has its own
                // PendingIntent and the extras of one cannot replace another's.
                s.commit(PendingIntent.getBroadcast(activity, id, cb, flags).getIntentSender());
                Log.i(TAG, "update: installer session " + id + " committed (" + mb(fileLen) + " MB)");
            } catch (Throwable t) {
                Log.w(TAG, "update: installer status session failed: " + t);
                // Abandoning frees the staged session if it failed before commit. After a commit
                // the session stays with the installer.
                if (s != null) try { s.abandon(); } catch (Throwable ignored) { }
                activity.runOnUiThread(new Runnable() { @Override public void run() {
                    failed(activity, l, what,
                        "The update could not be installed (" + t.getClass().getSimpleName() + ").", false);
                }});
            } finally {
                // Closing the local handle does not cancel a committed session.
                if (s != null) try { s.close(); } catch (Throwable ignored) { }
            }
        }}, "ixdeno-update-install").start();
    }

    /** one receiver for the installer status, registered once on the application context; not
     *  exported on Android 13+. */
    static void registerReceiver(Activity activity, Latest l, int what) {
        // These are updated on every call, even when the receiver exists already, so a failure
        // status names the latest update.
        sRxLatest = l; sRxWhat = what; // the update the next status belongs to
        if (sReceiver) return;
        BroadcastReceiver rx = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                int status = intent.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS,
                    android.content.pm.PackageInstaller.STATUS_FAILURE);
                String msg = intent.getStringExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE);
                Log.i(TAG, "update: installer status " + statusName(status)
                    + (msg == null ? "" : " (" + msg + ")"));
                Activity a = sAct.get();
                if (status == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    // The installer asks for confirmation by sending this intent. Without an
                    // activity, it is started from the application context, which needs NEW_TASK.
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm == null) return;
                    try {
                        if (a != null && !a.isFinishing()) a.startActivity(confirm);
                        else c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e) { Log.w(TAG, "update: confirm screen: " + e); }
                } else if (status == android.content.pm.PackageInstaller.STATUS_SUCCESS) {
                    // installed: nothing to show
                } else if (a != null && sRxLatest != null) {
                    failed(a, sRxLatest, sRxWhat,
                        status == android.content.pm.PackageInstaller.STATUS_FAILURE_ABORTED
                            ? "The update was cancelled."
                            : "The update could not be installed" + (msg == null ? "." : " (" + msg + ")."), false);
                }
            }
        };
        android.content.IntentFilter f = new android.content.IntentFilter(ACTION_STATUS);
        // The receiver is never unregistered. It lives on the application context, so it survives
        // the activity and is registered only once.
        Context app = activity.getApplicationContext(); // lives as long as the process
        if (Build.VERSION.SDK_INT >= 33)
            app.registerReceiver(rx, f, Context.RECEIVER_NOT_EXPORTED);
        else
            app.registerReceiver(rx, f);
        sReceiver = true;
    }

    static int myVersionCode(Context c) {
        try {
            // versionCode is deprecated in newer APIs but gives the low 32 bits. 0 on failure
            // makes every update file look stale and any manifest version newer.
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Exception e) { return 0; }
    }

    static String readAsset(Context c, String name) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getAssets().open(name), UTF8))) {
            // Only the first line is read, and it is trimmed. An empty asset yields null.
            String s = r.readLine();
            return s == null ? null : s.trim();
        } catch (Exception e) {
            return null; // no such asset: no update source
        }
    }

    static String get(String url) {
        // https only; plain http only on loopback (127.0.0.1/localhost)
        if (!(url.startsWith("https://") || url.startsWith("http://127.0.0.1:")
                || url.startsWith("http://localhost:"))) return null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            c.setUseCaches(false);
            // Redirects are followed by default here. Any final status but 200 counts as no
            // answer.
            if (c.getResponseCode() != 200) return null;
            // The manifest is read through CrashReporter.readAll with a limit of 16384.
            return new String(CrashReporter.readAll(c.getInputStream(), 16384), UTF8);
        } catch (Exception e) {
            return null; // offline or no answer: no update check this time
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
