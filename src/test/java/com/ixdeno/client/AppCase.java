package com.ixdeno.client;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: the stand-in server on the app's port over an empty folder, the app launched as
 *  Android launches it, and waits that run the main looper while background threads work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    StubServer server;
    ActivityController<RanActivity> app;

    @Before
    public void startServer() throws Exception {
        // the app's static state outlives a test under Robolectric
        ShadowLog.clear();
        UpdateCheck.sPlay = null;
        UpdateCheck.sShown = null;
        UpdateCheck.sBusy = false;
        UpdateCheck.sReceiver = false;
        UpdateCheck.sAwaitPerm = false;
        server = new StubServer(StubServer.appPort(), Files.createTempDirectory("server").toFile());
    }

    @After
    public void stop() {
        if (app != null && !app.get().isDestroyed()) app.pause().stop().destroy();
        server.stop();
    }

    /** copies files of stubs/server into the server's folder. */
    void serve(String... paths) throws Exception {
        for (String p : paths) {
            File to = new File(server.dir, p);
            to.getParentFile().mkdirs();
            Files.copy(new File("stubs/server", p).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    RanActivity launch() {
        return launch(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
    }

    RanActivity launch(Intent intent) {
        app = Robolectric.buildActivity(RanActivity.class, intent).setup();
        idle();
        return app.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** runs the main looper until the condition holds, at most ten seconds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(50);
        }
        assertTrue("waited ten seconds", done.getAsBoolean());
    }

    /** what reached the engine stand-in, as the page reads it. */
    static String engine() {
        return new RanActivity.HudBridge().debugInfo();
    }

    static WebView web(RanActivity a) {
        return ReflectionHelpers.getField(a, "mWeb");
    }

    static String read(File f) throws Exception {
        return f.isFile() ? Files.readString(f.toPath()) : "";
    }
}
