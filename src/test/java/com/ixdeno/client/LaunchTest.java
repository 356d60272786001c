package com.ixdeno.client;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppCase {

    @Test
    public void launchSetsUpTheGameAndTheLifecycleHoldsAndFreesItsParts() throws Exception {
        RanActivity a = launch();
        assertEquals("en", LangSwitch.read(new File(context().getFilesDir(), "userdata/lang-now.txt")));
        assertTrue(a.getWindow().getDecorView().findFocus() instanceof KeyBridgeView);
        WebView w = web(a);
        assertEquals(RanActivity.START_URL + "?lang=en", shadowOf(w).getLastLoadedUrl());
        View overlay = (View) w.getParent();
        ShadowWindowManagerImpl wm = Shadow.extract(a.getWindowManager());
        assertTrue(wm.getViews().contains(overlay));
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        PowerManager pm = (PowerManager) a.getSystemService(Context.POWER_SERVICE);
        assertEquals(1, shadowOf(pm).getThermalStatusListeners().size());
        assertTrue(context().getSharedPreferences(UpdateCheck.TAG, 0).getLong("lastCheck", 0) > 0);
        waitFor(() -> new File(context().getFilesDir(), "crash").isDirectory());
        WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        shadowOf(cm).getNetworkCallbacks().iterator().next().onLost(null);
        assertTrue(engine().contains("nativeNetwork 1\n"));
        app.pause();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        assertTrue(shadowOf(w).wasOnPauseCalled());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        app.resume();
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        assertTrue(shadowOf(w).wasOnResumeCalled());
        assertTrue(engine().contains("nativeNetwork 2\n"));

        RanActivity.setLangChip(true);
        idle();
        assertEquals(3, wm.getViews().size());
        app.pause().stop().destroy();
        assertTrue(wm.getViews().isEmpty());
        assertTrue(shadowOf(w).wasDestroyCalled());
        assertEquals("", engine());
    }

    @Test
    public void deepLoginReachesTheEngineAtLaunchAndWhileRunning() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ranforever://login?user=Rodito_1"));
        assertEquals(1, context().getPackageManager().queryIntentActivities(link, 0).size());
        launch(link);
        assertTrue(engine().contains("nativeIntent {\"name\":\"__deepLogin\",\"args\":[\"Rodito_1\"]}\n"));
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ranforever://login?user=bad%22name")));
        assertTrue(engine().contains("\"args\":[\"Rodito_1\"]"));
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ranforever://login?user=rodijj")));
        assertTrue(engine().contains("\"args\":[\"rodijj\"]"));
    }
}
