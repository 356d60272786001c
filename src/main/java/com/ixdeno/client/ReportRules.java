/*
 * Pure rules for crash and connection reporting: which log lines count as trouble, a short tail of
 * the log, a hashed signature for deduplicating crashes, a comma-separated record of seen
 * signatures, report kinds by file name, and hold and due-time arithmetic. Nothing here does I/O.
 * The caller keeps the seen string and passes it through prune, seen and remember with the current
 * time.
 */
package com.ixdeno.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ReportRules {

    private ReportRules() { }

    /* A log line is trouble when it is a socket or reconnect event, a login
       probe that was not answered, or an exit by crash, ANR or init failure;
       a normal exit or an answered probe is quiet. */
    static final Pattern EXIT = Pattern.compile("kind=exit reason=([a-z0-9-]+)");
    /**
     * The greedy ".*" makes the last result= on the line the one that counts.
     */
    static final Pattern PROBE = Pattern.compile("kind=login_probe .*result=([a-z_]+)");

    static boolean troubleLine(String line) {
        if (line == null) return false;
        if (line.contains("kind=socket") || line.contains("kind=reconnect-"))
            return true;
        Matcher p = PROBE.matcher(line);
        // A matched probe line settles the answer: any result other than "answered" is trouble,
        // and the exit rules are not checked for it.
        if (p.find()) return !"answered".equals(p.group(1));
        Matcher e = EXIT.matcher(line);
        if (e.find()) {
            String r = e.group(1);
            if (r.equals("crash") || r.equals("native-crash") ||
                    r.equals("anr") || r.equals("init-failure"))
                return true;
            /* A memory or signal kill counts only while in the foreground. */
            if (r.equals("low-memory") || r.equals("excessive-resource") ||
                    r.equals("killed-signal"))
                return line.contains(" fg=1");
        }
        return false;
    }

    static boolean hasTrouble(String fgLog) {
        if (fgLog == null) return false;
        for (String l : fgLog.split("\n"))
            if (troubleLine(l)) return true;
        return false;
    }

    /* The non-empty lines among the last maxLines log lines. */
    static String tail(String fgLog, int maxLines) {
        if (fgLog == null || fgLog.isEmpty() || maxLines <= 0) return "";
        String[] ls = fgLog.split("\n");
        StringBuilder sb = new StringBuilder();
        for (int i = Math.max(0, ls.length - maxLines); i < ls.length; i++)
            if (!ls[i].isEmpty()) sb.append(ls[i]).append('\n');
        return sb.toString();
    }

    /* Crash signature for dedup: the log, the stop kind and the first few
       frames in our own libraries, hashed. */
    static final Pattern KIND =
            Pattern.compile("(native crash: SIG[A-Z]+|system exit record: (ANR|Java crash|native crash))");
    static final Pattern FRAME = Pattern.compile("lib(ranp3|ranp3hud)\\.so\\+0x[0-9a-f]+");

    static String signature(String fgLog, String crash) {
        // The whole log goes into the hash, so the same crash with a different log gives a
        // different signature. A null log or crash text is read as empty.
        StringBuilder sb = new StringBuilder(fgLog == null ? "" : fgLog);
        Matcher k = KIND.matcher(crash == null ? "" : crash);
        // "?" stands in when no stop kind is found, and at most four matching frames follow, in
        // the order they appear.
        sb.append('|').append(k.find() ? k.group(1) : "?");
        Matcher f = FRAME.matcher(crash == null ? "" : crash);
        for (int i = 0; i < 4 && f.find(); i++)
            sb.append('|').append(f.group());
        return Integer.toHexString(sb.toString().hashCode());
    }

    /* Seen signatures as a comma list of "sig:lastSeenMillis", held for a
       day; older entries drop on every read. */
    static final long SIG_WINDOW_MS = 24L * 60 * 60 * 1000;

    static String prune(String seen, long nowMs) {
        StringBuilder out = new StringBuilder();
        if (seen != null) for (String e : seen.split(",")) {
            int c = e.indexOf(':');
            // Entries with no colon, or with a colon first, are skipped, as are stamps that fail
            // to parse. Every kept entry ends with a comma.
            if (c <= 0) continue;
            try {
                long t = Long.parseLong(e.substring(c + 1));
                /* entries stamped in the future are dropped */
                if (nowMs >= t && nowMs - t < SIG_WINDOW_MS) out.append(e).append(',');
            } catch (NumberFormatException ignored) { }
        }
        return out.toString();
    }

    static boolean seen(String seen, String sig, long nowMs) {
        for (String s : prune(seen, nowMs).split(","))
            if (s.startsWith(sig + ":")) return true;
        return false;
    }

    /* Remember one signature; past 1800 chars the oldest entry is dropped. */
    static String remember(String seen, String sig, long nowMs) {
        String kept = prune(seen, nowMs);
        // Only the first entry, the oldest appended, is dropped on each call, and only when the
        // kept text is over 1800 chars.
        if (kept.length() > 1800) kept = kept.substring(kept.indexOf(',') + 1);
        // prune leaves a trailing comma, so "a:5," plus b at 9 gives "a:5,b:9".
        return kept + sig + ":" + nowMs;
    }

    /* Report kind by file name: 0 user, 1 crash report, 2 connection log,
       -1 anything else. */
    static int kindOf(String fileName) {
        if (fileName == null || !fileName.endsWith(".txt")) return -1;
        // net-events.txt is ruled out before the net- prefix test, which would otherwise make it
        // kind 2.
        if (fileName.equals("net-events.txt")) return -1;
        if (fileName.startsWith("user-")) return 0;
        if (fileName.startsWith("report-")) return 1;
        if (fileName.startsWith("net-")) return 2;
        return -1;
    }

    /* A hold in seconds, capped at a day; the retry gap when missing or
       not a positive number. */
    static long holdMs(String seconds) {
        long holdMs = RETRY_MS;                   /* default retry gap: 30 min */
        if (seconds != null) try {
            long s = Long.parseLong(seconds.trim());
            // "3600" gives 3600000 and "200000" is capped at 86400000. Zero, negative or
            // non-numeric input keeps 1800000.
            if (s > 0) holdMs = Math.min(s, 86400L) * 1000L;
        } catch (NumberFormatException ignored) { }
        return holdMs;
    }

    /* A connection report is due with no last stamp, a stamp in the future,
       or once CONN_EVERY_MS has passed since it. */
    static boolean connDue(boolean trouble, long lastAt, long now) {
        // With CONN_EVERY_MS of six hours, a stamp at t is due again at t plus 21600000. A stamp
        // later than now is due at once, and a log without trouble is never due.
        return trouble && (lastAt <= 0 || now < lastAt
                || now - lastAt >= CONN_EVERY_MS);
    }

    static final int QUIET_KEEP = 40;
    static final long CONN_EVERY_MS = 6L * 60 * 60 * 1000;

    static final long RETRY_MS = 30L * 60 * 1000;


    static String headerType(int kind) {
        // Any kind other than 0 or 2, including -1, gives "crash".
        return kind == 0 ? "user" : kind == 2 ? "conn" : "crash";
    }
}
