/*
 * Checks the pure update rules: deciding between no dialog, an offer and a required update, how
 * long a put-off lasts, when to check again, which update files are stale, how downloads resume
 * and retry, parsing Content-Range and sha256, and reading the update manifest.
 */
package com.ixdeno.client;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UpdateRulesTest {
    /**
     * NOW is a thousand put-off spans ahead, so NOW - DAY and NOW - RECHECK_MS stay positive.
     */
    static final long DAY = UpdateCheck.LATER_MS, NOW = 1000 * DAY;

    static UpdateCheck.Latest latest(int code, int min) {
        return UpdateCheck.Latest.parse("{\"versionCode\":" + code + ",\"minVersionCode\":" + min + "}");
    }

    @Test
    public void offersRequirementsAndPutOffs() {
        // A put-off at 45 hides only version 45, so 46 is offered again. A minimum above the app
        // forces the required dialog even when put off. The same version, a versionCode of 0, or
        // no manifest gives nothing.
        assertEquals(UpdateCheck.OFFER, UpdateCheck.decide(40, latest(45, 0), 0));
        assertEquals(UpdateCheck.NONE, UpdateCheck.decide(40, latest(45, 0), 45));
        assertEquals(UpdateCheck.OFFER, UpdateCheck.decide(40, latest(46, 0), 45));
        assertEquals(UpdateCheck.REQUIRED, UpdateCheck.decide(40, latest(45, 42), 45));
        assertEquals(UpdateCheck.NONE, UpdateCheck.decide(45, latest(45, 0), 0));
        assertEquals(UpdateCheck.NONE, UpdateCheck.decide(40, latest(0, 42), 0));
        assertEquals(UpdateCheck.NONE, UpdateCheck.decide(40, null, 0));
        // A put-off holds only while it is younger than LATER_MS; at exactly DAY old, a future
        // time, or 0, it reads as 0.
        assertEquals(45, UpdateCheck.putOffNow(45, NOW - DAY + 1, NOW));
        assertEquals(0, UpdateCheck.putOffNow(45, NOW - DAY, NOW));
        assertEquals(0, UpdateCheck.putOffNow(45, NOW + 1, NOW));
        assertEquals(0, UpdateCheck.putOffNow(45, 0, NOW));
        long six = UpdateCheck.RECHECK_MS;
        // A recheck is due with no last time, a future time, or at exactly RECHECK_MS, but not one
        // millisecond sooner.
        assertTrue(UpdateCheck.recheckDue(0, NOW));
        assertTrue(UpdateCheck.recheckDue(NOW + 1, NOW));
        assertFalse(UpdateCheck.recheckDue(NOW - six + 1, NOW));
        assertTrue(UpdateCheck.recheckDue(NOW - six, NOW));
    }

    @Test
    public void downloadRules() {
        // Files for versions up to the current one, a ten-digit version and foreign names are
        // stale; only a part for a newer version is kept.
        assertTrue(UpdateCheck.staleUpdateFile("ranforever-40.apk", 40));
        assertTrue(UpdateCheck.staleUpdateFile("ranforever-12.apk.part", 40));
        assertTrue(UpdateCheck.staleUpdateFile("ranforever-1234567890.apk", 40));
        assertTrue(UpdateCheck.staleUpdateFile("other.apk", 40));
        assertFalse(UpdateCheck.staleUpdateFile("ranforever-41.apk.part", 40));
        // 206 resumes at the current length, 200 restarts at 0, and 416 gives -1 so the caller
        // starts over.
        assertEquals(100, UpdateCheck.resumeAt(206, 100));
        assertEquals(0, UpdateCheck.resumeAt(200, 100));
        assertEquals(-1, UpdateCheck.resumeAt(416, 100));
        // No response (0 or -1), a timeout, too many requests and 5xx are retried; 403, 404 and
        // 416 are not.
        for (int code : new int[] {0, -1, 408, 429, 500, 503}) assertTrue(UpdateCheck.retryable(code));
        for (int code : new int[] {403, 404, 416}) assertFalse(UpdateCheck.retryable(code));
        // The total after the slash is read with spaces trimmed; an unknown total (*) or a missing
        // header gives -1.
        assertEquals(300, UpdateCheck.contentRangeTotal(" bytes 100-199/300 "));
        assertEquals(-1, UpdateCheck.contentRangeTotal("bytes 100-199/*"));
        assertEquals(-1, UpdateCheck.contentRangeTotal(null));
        // Hashes compare without regard to case but must be 64 hex chars, so a 62-char match,
        // empty strings or null all fail.
        String hex = "ab".repeat(32);
        assertTrue(UpdateCheck.sha256Ok(hex.toUpperCase(), hex));
        assertFalse(UpdateCheck.sha256Ok(hex.substring(2), hex.substring(2)));
        assertFalse(UpdateCheck.sha256Ok("", ""));
        assertFalse(UpdateCheck.sha256Ok(hex, null));
    }

    @Test
    public void manifestParsing() {
        // Parsing unescapes quotes, newlines and slashes, clamps a negative minimum to 0, trims
        // the hash, and ignores the nested versionCode; text that is not JSON gives versionCode 0.
        UpdateCheck.Latest l = UpdateCheck.Latest.parse("{\"version\":\"1.2 \\\"beta\\\"\",\"versionCode\":12,"
            + "\"minVersionCode\":-3,\"notes\":\"a\\nb\",\"apk\":\"https:\\/\\/updates.example\\/a.apk\","
            + "\"sha256\":\" " + "0f".repeat(32) + " \",\"extra\":{\"versionCode\":99}}");
        assertEquals("1.2 \"beta\"", l.version);
        assertEquals(12, l.versionCode);
        assertEquals(0, l.minVersionCode);
        assertEquals("a\nb", l.notes);
        assertEquals("https://updates.example/a.apk", l.apk);
        assertEquals("0f".repeat(32), l.sha256);
        assertTrue(UpdateCheck.inAppPossible(l));
        assertEquals(0, UpdateCheck.Latest.parse("not json").versionCode);
    }
}
