package com.ixdeno.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/** Crash and connection reporting. Off the main thread: the last process exit goes into the net
 *  event log, a crash, native crash or ANR becomes a crash report (once per signature), a log with
 *  trouble becomes a connection report when one is due, and the queued reports in files/crash are
 *  POSTed to the report source. The rules are ReportRules'; failures are logged, never thrown into
 *  the game. */
final class CrashReporter {
    static final String TAG = "ranp3crash";
    /** log lines at the end of each report. */
    static final int TAIL_LINES = 200;

    /** the screen and graphics the engine last gave to online(). */
    static volatile String sScreen = "not reported yet";
    /** the net event log's lock. */
    private static final Object LOG_LOCK = new Object();
    /** one round of reporting at a time, so no report is sent twice. */
    private static final Object WORK_LOCK = new Object();

    private CrashReporter() { }

    /** a system property, "" when unset or unreadable. */
    static String prop(String key) {
        try {
            Object v = Class.forName("android.os.SystemProperties")
                .getMethod("get", String.class).invoke(null, key);
            return v == null ? "" : v.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /** the stream's bytes, at most max. */
    static byte[] readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; out.size() < max
                && (n = in.read(buf, 0, Math.min(buf.length, max - out.size()))) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String deviceInfo(Context c) {
        String name = "?";
        try {
            name = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception ignored) { }
        return "app " + name + " (" + UpdateCheck.myVersionCode(c) + ")\n"
            + "build " + (UpdateCheck.playBuild(c) ? "play" : "free") + "\n"
            + "android " + Build.VERSION.RELEASE + " (sdk " + Build.VERSION.SDK_INT + ")\n"
            + "device " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
            + "lang " + RanActivity.sLang + "\n"
            + "screen " + sScreen + "\n";
    }

    static void netEvent(Context c, String code, boolean fg, long pausedMs) {
        log(c, "kind=" + code + " fg=" + (fg ? 1 : 0) + " paused=" + pausedMs);
    }

    /** the engine is online: keeps its screen and graphics, and sends what is queued. */
    static void online(Context c, int w, int h, String gfx, boolean denied) {
        sScreen = w + "x" + h + ", graphics " + gfx;
        log(c, "kind=online w=" + w + " h=" + h + " gfx=" + gfx + " denied=" + (denied ? 1 : 0));
        inBackground(c, false);
    }

    static void startInBackground(Activity activity) {
        inBackground(activity.getApplicationContext(), true);
    }

    /** the player's report from the page: "empty" for a blank note, else "queued" or "failed". */
    static String userReport(Activity activity, String note, String engine) {
        if (note == null || note.trim().isEmpty()) return "empty";
        Context c = activity.getApplicationContext();
        if (!queue(c, "user-", "note:\n" + note.trim() + "\n\n" + engine)) return "failed";
        inBackground(c, false);
        return "queued";
    }

    private static File dir(Context c) {
        File d = new File(c.getFilesDir(), "crash");
        d.mkdirs();
        return d;
    }

    private static File logFile(Context c) {
        return new File(dir(c), "net-events.txt");
    }

    private static void log(Context c, String line) {
        synchronized (LOG_LOCK) {
            try (OutputStream o = new FileOutputStream(logFile(c), true)) {
                o.write((line + " t=" + System.currentTimeMillis() + "\n").getBytes(UpdateCheck.UTF8));
            } catch (IOException e) {
                Log.w(TAG, "net log: " + e);
            }
        }
    }

    private static String read(File f) {
        try (InputStream in = new FileInputStream(f)) {
            return new String(readAll(in, 1 << 20), UpdateCheck.UTF8);
        } catch (IOException e) {
            return "";
        }
    }

    /** writes a report file named for its kind: its type, the device info, the body and the log's
     *  tail. */
    private static boolean queue(Context c, String prefix, String body) {
        try {
            // written under a .part name, which sending passes over, and renamed when whole
            File part = File.createTempFile(prefix, ".part", dir(c));
            File f = new File(part.getParent(), part.getName().replace(".part", ".txt"));
            String text = "type " + ReportRules.headerType(ReportRules.kindOf(f.getName())) + "\n"
                + deviceInfo(c) + "\n" + body + "\n\nlog:\n"
                + ReportRules.tail(read(logFile(c)), TAIL_LINES);
            try (OutputStream o = new FileOutputStream(part)) {
                o.write(text.getBytes(UpdateCheck.UTF8));
            }
            if (!part.renameTo(f)) throw new IOException("not renamed: " + part.getName());
            Log.i(TAG, "report queued: " + f.getName());
            return true;
        } catch (IOException e) {
            Log.w(TAG, "report not written: " + e);
            return false;
        }
    }

    private static void inBackground(final Context c, final boolean launch) {
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                synchronized (WORK_LOCK) {
                    try {
                        if (launch && Build.VERSION.SDK_INT >= 30) lastExit(c);
                        connection(c);
                        send(c);
                    } catch (Throwable t) {
                        Log.w(TAG, "reporting: " + t);
                    }
                }
            }
        }, "ixdeno-crash");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /** the last process exit into the log, and a crash report for a crash, native crash or ANR
     *  whose signature was not seen within a day. */
    private static void lastExit(Context c) {
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(c.getPackageName(), 0, 1);
        if (exits.isEmpty()) return;
        ApplicationExitInfo e = exits.get(0);
        SharedPreferences sp = c.getSharedPreferences(TAG, 0);
        // each exit record is taken once
        if (e.getTimestamp() <= sp.getLong("exitAt", -1)) return;
        sp.edit().putLong("exitAt", e.getTimestamp()).apply();
        int r = e.getReason();
        log(c, "kind=exit reason=" + reasonName(r) + " fg="
            + (e.getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ? 1 : 0));
        String kind = r == ApplicationExitInfo.REASON_CRASH ? "Java crash"
            : r == ApplicationExitInfo.REASON_CRASH_NATIVE ? "native crash"
            : r == ApplicationExitInfo.REASON_ANR ? "ANR" : null;
        if (kind == null) return;
        String trace = "";
        try (InputStream in = e.getTraceInputStream()) {
            if (in != null) trace = new String(readAll(in, 1 << 16), UpdateCheck.UTF8);
        } catch (IOException x) {
            Log.w(TAG, "exit trace: " + x);
        }
        String record = "description: " + e.getDescription() + "\n" + trace;
        String signal = r == ApplicationExitInfo.REASON_CRASH_NATIVE ? signal(e.getStatus()) : null;
        String crash = "system exit record: " + kind + "\n"
            + (signal != null ? "native crash: SIG" + signal + "\n" : "") + record;
        String sig = ReportRules.signature(record, crash);
        long now = System.currentTimeMillis();
        String seen = sp.getString("seen", "");
        if (ReportRules.seen(seen, sig, now)) {
            Log.i(TAG, "crash " + sig + " was reported already");
            return;
        }
        if (queue(c, "report-", crash)) {
            sp.edit().putString("seen", ReportRules.remember(seen, sig, now)).apply();
        }
    }

    private static String reasonName(int r) {
        switch (r) {
            case ApplicationExitInfo.REASON_CRASH: return "crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "native-crash";
            case ApplicationExitInfo.REASON_ANR: return "anr";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "init-failure";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "low-memory";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "excessive-resource";
            case ApplicationExitInfo.REASON_SIGNALED: return "killed-signal";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "exit-self";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "user-requested";
            default: return "other-" + r;
        }
    }

    private static String signal(int status) {
        switch (status) {
            case 4: return "ILL";
            case 5: return "TRAP";
            case 6: return "ABRT";
            case 7: return "BUS";
            case 8: return "FPE";
            case 11: return "SEGV";
            default: return null;
        }
    }

    /** a connection report when the log has trouble and one is due; a quiet log is cut short. */
    private static void connection(Context c) {
        SharedPreferences sp = c.getSharedPreferences(TAG, 0);
        long now = System.currentTimeMillis();
        synchronized (LOG_LOCK) {
            String log = read(logFile(c));
            boolean trouble = ReportRules.hasTrouble(log);
            if (ReportRules.connDue(trouble, sp.getLong("connAt", 0), now)) {
                if (queue(c, "net-", "connection trouble in the net event log")) {
                    sp.edit().putLong("connAt", now).apply();
                    // the report holds the log; the next one starts afresh
                    logFile(c).delete();
                }
            } else if (!trouble) {
                String kept = ReportRules.tail(log, ReportRules.QUIET_KEEP);
                if (kept.length() < log.length()) {
                    try (OutputStream o = new FileOutputStream(logFile(c))) {
                        o.write(kept.getBytes(UpdateCheck.UTF8));
                    } catch (IOException e) {
                        Log.w(TAG, "net log: " + e);
                    }
                }
            }
        }
    }

    /** POSTs each queued report to /app/report on the report source; a 2xx deletes it, a
     *  Retry-After holds all sending for that long, any other failure for RETRY_MS. */
    private static void send(Context c) {
        SharedPreferences sp = c.getSharedPreferences(TAG, 0);
        long now = System.currentTimeMillis();
        if (now < sp.getLong("holdUntil", 0)) {
            Log.i(TAG, "sending held");
            return;
        }
        String source = UpdateCheck.readAsset(c, "asset-source.txt");
        // https, or plain http on loopback only, as UpdateCheck.get allows
        if (source == null || !(source.startsWith("https://") || source.startsWith("http://127.0.0.1:")
                || source.startsWith("http://localhost:"))) return;
        File[] files = dir(c).listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            int kind = ReportRules.kindOf(f.getName());
            if (kind < 0) continue;
            HttpURLConnection conn = null;
            long hold = ReportRules.RETRY_MS;
            try {
                conn = (HttpURLConnection) new URL(source.replaceAll("/+$", "")
                    + "/app/report?type=" + ReportRules.headerType(kind)).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                try (OutputStream o = conn.getOutputStream()) {
                    o.write(read(f).getBytes(UpdateCheck.UTF8));
                }
                int code = conn.getResponseCode();
                if (code / 100 == 2) {
                    f.delete();
                    Log.i(TAG, "report sent: " + f.getName());
                    continue;
                }
                String after = conn.getHeaderField("Retry-After");
                if (after != null) hold = ReportRules.holdMs(after);
                Log.w(TAG, "report source answered " + code + "; sending waits " + hold / 1000 + " s");
            } catch (IOException e) {
                Log.w(TAG, "report not sent: " + e + "; sending waits " + hold / 1000 + " s");
            } finally {
                if (conn != null) conn.disconnect();
            }
            sp.edit().putLong("holdUntil", now + hold).apply();
            return;
        }
    }
}
