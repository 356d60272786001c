/*
 * The start: launches the app as Android does, under Robolectric (its host on these machines),
 * with the stand-in server of stubs/server up. Not part of the test run: mvn test -Dtest=StartApp
 */
package com.ixdeno.client;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        StubServer server = new StubServer(StubServer.appPort(), new File("stubs/server"));
        try {
            Context c = RuntimeEnvironment.getApplication();
            Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
            ActivityController<RanActivity> app = Robolectric.buildActivity(RanActivity.class, launch).setup();
            // the main looper runs while the background work goes on
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(100);
            }
            app.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }
}
