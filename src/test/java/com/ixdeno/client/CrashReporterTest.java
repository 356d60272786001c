/*
 * Runs CrashReporter end to end under Robolectric. Exit records are planted in the shadow
 * ActivityManager before a launch, and reports travel through files/crash to the StubServer, whose
 * reports folder the tests read back. Reporting runs on a background thread, so checks wait with
 * waitFor, or sleep where they must show that nothing more arrives. The SharedPreferences under
 * CrashReporter.TAG (exitAt, seen, connAt and holdUntil) carry state from one launch to the next
 * within a test.
 */
package com.ixdeno.client;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CrashReporterTest extends AppCase {

    /**
     * Files whose names begin with the type and a dash in the server's reports folder. While that
     * folder does not exist, listFiles gives null, so this returns an empty array.
     */
    File[] received(String type) {
        File[] got = new File(server.dir, "reports").listFiles((d, n) -> n.startsWith(type + "-"));
        return got == null ? new File[0] : got;
    }

    /**
     * Used inside waitFor lambdas, which cannot throw. A missing or unreadable file reads as no
     * bytes, so the condition is simply false for now.
     */
    static byte[] readBytes(File f) {
        try { return Files.readAllBytes(f.toPath()); } catch (Exception e) { return new byte[0]; }
    }

    /**
     * lastExit takes a record only when its timestamp is past the stored exitAt, so tests pass
     * rising timestamps (1000, 2000, 3000). Foreground importance gives fg=1 in the exit log line.
     */
    static void exit(int reason, int status, long at, String trace) {
        ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
            .setProcessName("com.ixdeno.client").setPid(100).setReason(reason).setStatus(status)
            .setTimestamp(at).setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            .setDescription("crashed").setTraceInputStream(new ByteArrayInputStream(trace.getBytes())).build());
    }

    void relaunch() {
        app.pause().stop().destroy();
        launch();
    }

    @Test
    public void oneCrashReportPerCrashSignature() throws Exception {
        exit(ApplicationExitInfo.REASON_CRASH, 0, 1000, "java.lang.IllegalStateException: boom");
        launch();
        waitFor(() -> received("crash").length == 1);
        String report = read(received("crash")[0]);
        assertTrue(report, report.startsWith("type crash\napp 1.0 (1)\n"));
        assertTrue(report, report.contains("system exit record: Java crash\ndescription: crashed\n"
            + "java.lang.IllegalStateException: boom"));
        assertTrue(report, report.contains("kind=exit reason=crash fg=1"));

        // The same trace at a later time passes the exitAt check, but its signature is already
        // remembered under seen, so no second Java crash report is queued; the count of two below
        // shows this.
        exit(ApplicationExitInfo.REASON_CRASH, 0, 2000, "java.lang.IllegalStateException: boom");
        relaunch();
        // CrashReporter.signal maps status 11 to SEGV, which gives the report its "native crash:
        // SIGSEGV" line.
        exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 11, 3000, "#00 pc libranp3.so+0x1f00");
        relaunch();
        waitFor(() -> Arrays.stream(received("crash")).anyMatch(f -> new String(readBytes(f)).contains("system exit record: native crash\nnative crash: SIGSEGV\n")));
        assertEquals(2, received("crash").length);
        String log = read(new File(context().getFilesDir(), "crash/net-events.txt"));
        assertTrue(log, log.contains("kind=exit reason=native-crash fg=1"));
        // No report- file remains in files/crash, because each one was POSTed, answered with a 2xx
        // and deleted.
        assertEquals(0, new File(context().getFilesDir(), "crash").list((d, n) -> n.startsWith("report-")).length);
    }

    @Test
    public void theProblemReportIsQueuedAndSentAndABlankNoteIsRefused() throws Exception {
        launch();
        RanActivity.HudBridge page = new RanActivity.HudBridge();
        // A note of blanks trims to nothing, so userReport returns empty before anything is
        // queued.
        assertEquals("empty", page.reportProblem("  "));
        assertEquals("queued", page.reportProblem("The map froze"));
        waitFor(() -> received("user").length == 1);
        String report = read(received("user")[0]);
        assertTrue(report, report.startsWith("type user\n"));
        assertTrue(report, report.contains("note:\nThe map froze\n\nengine: stand-in"));
    }

    @Test
    public void troubleInTheNetLogGivesOneConnectionReportAndAQuietLogIsCut() throws Exception {
        launch();
        RanActivity.netEvent("login_probe result=timeout");
        RanActivity.reportOnline(1280, 720, "gles3", true);
        waitFor(() -> received("conn").length == 1);
        assertTrue(read(received("conn")[0]).contains("kind=login_probe result=timeout fg=1"));
        RanActivity.netEvent("socket");
        RanActivity.reportOnline(1280, 720, "gles3", true);
        for (int i = 0; i < 60; i++) RanActivity.netEvent("login_probe result=answered");
        File log = new File(context().getFilesDir(), "crash/net-events.txt");
        ShadowLog.clear();
        RanActivity.reportOnline(1280, 720, "gles3", true);
        // This is a sleep, not waitFor, because the check is that nothing arrives. The log still
        // holds kind=socket afterwards, so it was neither sent nor cut.
        Thread.sleep(1500);
        assertEquals(1, received("conn").length);
        assertTrue(read(log).contains("kind=socket"));

        // Backdating connAt to 1 lets a second connection report fall due. Once it is queued,
        // connection deletes the log, which the next wait checks.
        context().getSharedPreferences(CrashReporter.TAG, 0).edit().putLong("connAt", 1).commit();
        RanActivity.reportOnline(1280, 720, "gles3", true);
        waitFor(() -> received("conn").length == 2);
        waitFor(() -> !log.exists());
        for (int i = 0; i < 60; i++) RanActivity.netEvent("login_probe result=answered");
        RanActivity.reportOnline(1280, 720, "gles3", true);
        // With sixty quiet lines plus the online line, connection rewrites the log to its last
        // QUIET_KEEP lines.
        waitFor(() -> new String(readBytes(log)).split("\n").length == ReportRules.QUIET_KEEP);
    }

    @Test
    public void aRetryAfterAnswerHoldsAllSending() throws Exception {
        Files.writeString(new File(server.dir, "hold").toPath(), "120");
        launch();
        RanActivity.HudBridge page = new RanActivity.HudBridge();
        page.reportProblem("first");
        long now = System.currentTimeMillis();
        waitFor(() -> context().getSharedPreferences(CrashReporter.TAG, 0).getLong("holdUntil", 0) > 0);
        long until = context().getSharedPreferences(CrashReporter.TAG, 0).getLong("holdUntil", 0);
        // holdUntil is the send's start time plus the hold, so a 120 s hold must land inside a 110
        // to 130 s window measured from the test's own clock.
        assertTrue(until - now > 110000 && until - now < 130000);
        new File(server.dir, "hold").delete();
        page.reportProblem("second");
        // Deleting the hold file does not lift the hold. send returns with "sending held" before
        // it lists files, so both user- reports stay queued and none reaches the server.
        waitFor(() -> ShadowLog.getLogsForTag(CrashReporter.TAG).stream().anyMatch(l -> l.msg.equals("sending held")));
        assertEquals(0, received("user").length);
        assertEquals(2, new File(context().getFilesDir(), "crash").list((d, n) -> n.startsWith("user-")).length);
    }
}
