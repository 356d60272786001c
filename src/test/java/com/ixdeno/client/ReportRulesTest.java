/*
 * Checks the pure rules behind crash and connection reports. They decide which net-event lines
 * count as trouble, cut a log tail, build a crash signature, remember signatures for a limited
 * span in a name:time list, sort report files by kind, read a server hold time, and decide when a
 * connection report is due.
 */
package com.ixdeno.client;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class ReportRulesTest {
    /**
     * SIG_WINDOW_MS is the span a remembered signature lasts; the tests call it DAY.
     */
    static final long DAY = ReportRules.SIG_WINDOW_MS;

    @Test
    public void troubleLines() {
        // Socket and reconnect-fail lines are always trouble. A login probe counts only when its
        // last result is not answered. An exit counts for anr or init-failure whatever fg says,
        // and for low-memory only when fg=1.
        for (String t : new String[] {"kind=socket fg=1", "kind=reconnect-fail fg=0",
                "kind=login_probe result=timeout", "kind=login_probe result=answered result=lost",
                "kind=exit reason=anr fg=0", "kind=exit reason=init-failure fg=0", "kind=exit reason=low-memory fg=1"}) {
            assertTrue(t, ReportRules.troubleLine(t));
        }
        for (String q : new String[] {"kind=login_probe result=timeout result=answered", "kind=online w=1",
                "kind=exit reason=low-memory fg=0", "kind=exit reason=exit-self fg=1", null}) {
            assertFalse(q, ReportRules.troubleLine(q));
        }
        assertTrue(ReportRules.hasTrouble("kind=online\nkind=socket fg=1\n"));
        assertFalse(ReportRules.hasTrouble(null));
        // Taking three lines back from the end of a, b, blank, c reaches b; the blank line is not
        // kept, and a count of zero gives an empty string.
        assertEquals("b\nc\n", ReportRules.tail("a\nb\n\nc\n", 3));
        assertEquals("", ReportRules.tail("a\n", 0));
    }

    @Test
    public void signaturesTakeTheLogTheKindAndFourFrames() {
        String frames = "native crash: SIGSEGV libranp3.so+0x1 libranp3hud.so+0x2 libranp3.so+0x3 libranp3.so+0x4";
        // The signature uses the log name, the signal and only the first four frames, so frames
        // five and later do not change it.
        String sig = ReportRules.signature("log", frames);
        assertEquals(sig, ReportRules.signature("log", frames + " libranp3.so+0x5 libc.so+0x9"));
        assertNotEquals(sig, ReportRules.signature("log2", frames));
        assertNotEquals(sig, ReportRules.signature("log", frames.replace("0x4", "0x7")));
        assertNotEquals(sig, ReportRules.signature("log", frames.replace("SIGSEGV", "SIGABRT")));
    }

    @Test
    public void seenSignaturesLastADay() {
        long now = 10 * DAY;
        // remember drops an entry older than a day, one with a future time, one with an empty
        // name, and one whose time does not parse, leaving only a:now-5.
        String seen = ReportRules.remember("old:" + (now - 5 - DAY) + ",future:" + (now + 1) + ",:5,bad:x", "a", now - 5);
        assertEquals("a:" + (now - 5), seen);
        // A signature counts as seen until exactly DAY after it was stored; at that point it no
        // longer does.
        assertTrue(ReportRules.seen(seen, "a", now));
        assertFalse(ReportRules.seen(seen, "a", now - 5 + DAY));
        assertFalse(ReportRules.seen(seen, "b", now));
        StringBuilder many = new StringBuilder();
        // With 200 entries all at now, adding one drops the oldest, s0, and appends the new entry
        // at the end; pruning fresh entries leaves the list unchanged.
        for (int i = 0; i < 200; i++) many.append("s").append(i).append(':').append(now).append(',');
        String kept = ReportRules.remember(many.toString(), "new", now);
        assertFalse(kept.startsWith("s0:"));
        assertTrue(kept.startsWith("s1:") && kept.endsWith(",new:" + now));
        assertEquals(ReportRules.prune(many.toString(), now), many.toString());
    }

    @Test
    public void kindsHoldsAndDueTimes() {
        // Only user-, report- and net- files ending in .txt have a kind; the net-events log and
        // .tmp files give -1, which maps to a plain crash header.
        assertEquals(0, ReportRules.kindOf("user-1.txt"));
        assertEquals(1, ReportRules.kindOf("report-1.txt"));
        assertEquals(2, ReportRules.kindOf("net-1.txt"));
        assertEquals(-1, ReportRules.kindOf("net-events.txt"));
        assertEquals(-1, ReportRules.kindOf("report-1.tmp"));
        assertEquals("user crash conn crash", ReportRules.headerType(0) + " " + ReportRules.headerType(1)
            + " " + ReportRules.headerType(2) + " " + ReportRules.headerType(-1));
        // A hold is read in seconds, with spaces trimmed, and capped at a day: 200000 s gives
        // 86400000 ms. Zero or text falls back to RETRY_MS.
        assertEquals(3600000L, ReportRules.holdMs(" 3600 "));
        assertEquals(86400000L, ReportRules.holdMs("200000"));
        assertEquals(ReportRules.RETRY_MS, ReportRules.holdMs("0"));
        assertEquals(ReportRules.RETRY_MS, ReportRules.holdMs("soon"));
        long six = ReportRules.CONN_EVERY_MS, now = 100 * six;
        // A connection report needs the flag set. It is due when none was sent (0), when the last
        // time lies in the future, or when at least CONN_EVERY_MS has passed.
        assertFalse(ReportRules.connDue(false, 0, now));
        assertTrue(ReportRules.connDue(true, 0, now));
        assertTrue(ReportRules.connDue(true, now + 1, now));
        assertFalse(ReportRules.connDue(true, now - six + 1, now));
        assertTrue(ReportRules.connDue(true, now - six, now));
    }
}
