/*
 * Checks the in-app update flow from start to end, against a local server that serves the update
 * manifest and APK. Helpers poll the log and the latest dialog, because the check and the download
 * run in the background and show their results on the main thread. The tests cover offers,
 * put-offs and required updates, resumed and retried downloads, hash checks, installing through
 * PackageInstaller, opening the browser or the store, and clearing old update files.
 */
package com.ixdeno.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateCheckTest extends AppCase {

    /**
     * True when any log line under the update tag contains text; the tests use it to follow
     * background steps.
     */
    static boolean logged(String text) {
        return ShadowLog.getLogsForTag(UpdateCheck.TAG).stream().anyMatch(l -> l.msg.contains(text));
    }

    /**
     * Polls until the latest dialog is showing with exactly this title, then returns it.
     */
    static AlertDialog waitForDialog(String title) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
            && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling after the click lets the handlers the button posts to the main thread run before the
     * next assertion.
     */
    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    /** serves the stand-in update manifest with one change. */
    void latest(String from, String to) throws Exception {
        serve("app/ranforever-2.apk", "app/latest.json");
        File f = new File(server.dir, "app/latest.json");
        Files.writeString(f.toPath(), Files.readString(f.toPath()).replace(from, to));
    }

    File updateFile(String name) {
        return new File(UpdateCheck.updateDir(context()), name);
    }

    @Test
    public void theOfferCanBePutOffARequiredUpdateQuitsAndAnUpToDateAppHearsNothing() throws Exception {
        latest("", "");
        RanActivity a = launch();
        AlertDialog offer = waitForDialog("Update available");
        assertEquals("Version 1.1 is ready.\n\nFaster loading.", shadowOf(offer).getMessage().toString());
        click(offer, DialogInterface.BUTTON_NEGATIVE);
        // Putting the offer off stores the offered version code, 2, so the next check logs up to
        // date and shows no dialog.
        assertEquals(2, a.getSharedPreferences(UpdateCheck.TAG, 0).getInt("putOff", 0));
        ShadowAlertDialog.reset();
        UpdateCheck.startInBackground(a);
        waitFor(() -> logged("app 1, latest 2 (min 1): up to date"));
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Raising the minimum above the app's version gives the required dialog, and declining it
        // finishes the activity.
        latest("\"minVersionCode\": 1", "\"minVersionCode\": 2");
        UpdateCheck.startInBackground(a);
        AlertDialog required = waitForDialog("Update required");
        assertTrue(shadowOf(required).getMessage().toString().startsWith("This version can no longer connect."));
        click(required, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void anUpToDateAppHearsNothingAndAResumeSixHoursOnAsksAgain() throws Exception {
        latest("\"versionCode\": 2", "\"versionCode\": 1");
        launch();
        waitFor(() -> logged("app 1, latest 1 (min 1): up to date"));
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Seven hours back is past the six-hour recheck span, so the resume asks again and moves
        // lastCheck forward.
        long hoursAgo = System.currentTimeMillis() - 7 * 3600000L;
        context().getSharedPreferences(UpdateCheck.TAG, 0).edit().putLong("lastCheck", hoursAgo).commit();
        app.pause().resume();
        assertTrue(logged("asked again"));
        assertTrue(context().getSharedPreferences(UpdateCheck.TAG, 0).getLong("lastCheck", 0) > hoursAgo);
    }

    @Test
    public void theDownloadResumesIsCheckedAndInstallsAfterThePermissionScreen() throws Exception {
        shadowOf(context().getPackageManager()).setCanRequestPackageInstalls(false);
        latest("", "");
        byte[] apk = Files.readAllBytes(new File("stubs/server/app/ranforever-2.apk").toPath());
        // A part file holding the first 100 bytes makes the download resume with HTTP 206, and the
        // final file must match the full APK after the sha256 check.
        Files.write(updateFile("ranforever-2.apk.part").toPath(), Arrays.copyOf(apk, 100));
        RanActivity a = launch();
        click(waitForDialog("Update available"), DialogInterface.BUTTON_POSITIVE);
        AlertDialog step = waitForDialog("One more step");
        assertTrue(logged("HTTP 206"));
        assertTrue(logged("sha256 ok"));
        assertArrayEquals(apk, Files.readAllBytes(updateFile("ranforever-2.apk").toPath()));
        // Without install permission the flow opens the unknown-sources settings for this package,
        // and the install is committed on the resume after permission is granted.
        click(step, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.ixdeno.client"), settings.getData());

        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        app.pause().resume();
        waitFor(() -> logged("committed (0.0 MB)"));
        PackageInstaller pi = a.getPackageManager().getPackageInstaller();
        assertEquals("com.ixdeno.client", pi.getAllSessions().get(0).getAppPackageName());
        // The status broadcast drives the final dialog: an abort reads as cancelled, and other
        // failures include the status message in parentheses.
        a.sendBroadcast(new Intent(UpdateCheck.ACTION_STATUS).setPackage(a.getPackageName())
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        waitFor(() -> "The update was cancelled.".equals(
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        a.sendBroadcast(new Intent(UpdateCheck.ACTION_STATUS).setPackage(a.getPackageName())
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no room"));
        waitFor(() -> "The update could not be installed (no room).".equals(
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void a5xxIsRetriedA416StartsOverAndADamagedFileIsRefused() throws Exception {
        int[] calls = {0};
        server.http.createContext("/flaky/", x -> {
            byte[] apk = Files.readAllBytes(new File("stubs/server/app/ranforever-2.apk").toPath());
            // The first call answers 503 with no body, and later calls return the whole APK with
            // status 200, so one retry is expected and two calls in all.
            x.sendResponseHeaders(calls[0]++ == 0 ? 503 : 200, calls[0] == 1 ? -1 : apk.length);
            if (calls[0] > 1) x.getResponseBody().write(apk);
            x.close();
        });
        latest("/app/ranforever-2.apk", "/flaky/ranforever-2.apk");
        shadowOf(context().getPackageManager()).setCanRequestPackageInstalls(true);
        launch();
        click(waitForDialog("Update available"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> logged("committed"));
        assertEquals(2, calls[0]);
        assertTrue(logged("update: HTTP 503 (try 1/3)"));

        updateFile("ranforever-2.apk").delete();
        // A 4096-byte part of zeros makes the server refuse the range, and the download starts
        // over from zero.
        Files.write(updateFile("ranforever-2.apk.part").toPath(), new byte[4096]);
        latest("", "");
        UpdateCheck.sShown = null;
        ShadowLog.clear();
        UpdateCheck.startInBackground(app.get());
        click(waitForDialog("Update available"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> logged("committed"));
        assertTrue(logged("range refused, starting over"));

        updateFile("ranforever-2.apk").delete();
        // Changing the first character of the manifest hash makes the check fail: the file is
        // deleted and the dialog offers Try again.
        latest("\"sha256\": \"2", "\"sha256\": \"3");
        UpdateCheck.startInBackground(app.get());
        click(waitForDialog("Update available"), DialogInterface.BUTTON_POSITIVE);
        AlertDialog damaged = waitForDialog("Update");
        assertEquals("The download was damaged.", shadowOf(damaged).getMessage().toString());
        assertFalse(updateFile("ranforever-2.apk").exists());
        assertEquals("Try again", damaged.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void withoutSha256TheBrowserGetsOurLinkAndThePlayBuildOpensTheStore() throws Exception {
        // Without a hash, the Update button opens the APK link in a browser; once the link points
        // to another host, nothing is started.
        latest("\"sha256\"", "\"nosha\"");
        RanActivity a = launch();
        click(waitForDialog("Update available"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("http://127.0.0.1:" + StubServer.appPort() + "/app/ranforever-2.apk"),
            shadowOf(a).getNextStartedActivity().getData());
        latest("\"apk\": \"http://127.0.0.1:" + StubServer.appPort(), "\"apk\": \"https://elsewhere.example");
        UpdateCheck.startInBackground(a);
        click(waitForDialog("Update available"), DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(a).getNextStartedActivity());

        // A Play build reads latest-play.json and sends the Update button to the store page for
        // this package.
        HudTest.playBuild();
        UpdateCheck.sPlay = null;
        new File(server.dir, "app/latest.json").delete();
        serve("app/latest-play.json");
        UpdateCheck.startInBackground(a);
        AlertDialog store = waitForDialog("Update available");
        assertEquals("Update", store.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(store, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=com.ixdeno.client"), shadowOf(a).getNextStartedActivity().getData());
    }

    @Test
    public void theCheckClearsOldAndForeignUpdateFilesAndKeepsANewerPart() throws Exception {
        // The launch check removes update files for version 1 and names that do not match, but
        // keeps a part file for version 3; cleanup runs in the background, so the test waits for
        // it.
        for (String n : new String[] {"ranforever-1.apk", "ranforever-1.apk.part", "notes.txt", "ranforever-3.apk.part"}) {
            updateFile(n).createNewFile();
        }
        launch();
        waitFor(() -> !updateFile("notes.txt").exists());
        assertFalse(updateFile("ranforever-1.apk").exists());
        assertFalse(updateFile("ranforever-1.apk.part").exists());
        assertTrue(updateFile("ranforever-3.apk.part").exists());
    }
}
