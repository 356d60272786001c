/*
 * Checks what launching the game activity sets up and what the lifecycle holds and frees: focus on
 * the key bridge, the hidden WebView overlay, network and thermal listeners, the Wi-Fi lock, the
 * update check and the crash folder. The engine log read through engine() is the shared record
 * that most assertions search. The tests also cover deep-login links, the net-event log, replacing
 * a dead renderer, placing the game view clear of the display cutout, and choosing a display
 * refresh mode.
 */
package com.ixdeno.client;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.graphics.Insets;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.Display;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowInsets;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
        // Launch registers exactly one network callback and one thermal listener; destroy must
        // unregister the callback again.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        PowerManager pm = (PowerManager) a.getSystemService(Context.POWER_SERVICE);
        assertEquals(1, shadowOf(pm).getThermalStatusListeners().size());
        // A non-zero lastCheck shows the update check ran at launch.
        assertTrue(context().getSharedPreferences(UpdateCheck.TAG, 0).getLong("lastCheck", 0) > 0);
        // The crash folder is created off the main thread, so the test polls for it instead of
        // asserting at once.
        waitFor(() -> new File(context().getFilesDir(), "crash").isDirectory());
        WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        // The Wi-Fi lock is held only while resumed: one lock now, none after pause, and one again
        // after resume.
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        // A lost network logs nativeNetwork 1; resuming after a pause of more than a minute logs
        // nativeNetwork 2.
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
        // The language chip adds a third window, and destroy must leave the window manager empty,
        // destroy the WebView, and clear the engine log.
        assertEquals(3, wm.getViews().size());
        app.pause().stop().destroy();
        assertTrue(wm.getViews().isEmpty());
        assertTrue(shadowOf(w).wasDestroyCalled());
        assertEquals(0, shadowOf(cm).getNetworkCallbacks().size());
        assertEquals("", engine());
    }

    @Test
    public void deepLoginReachesTheEngineAtLaunchAndWhileRunning() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ranforever://login?user=Rodito_1"));
        // The manifest must route the ranforever login link to exactly one activity.
        assertEquals(1, context().getPackageManager().queryIntentActivities(link, 0).size());
        launch(link);
        // The user parameter reaches the engine as a __deepLogin intent with the name as its
        // single JSON argument, both at launch and through onNewIntent.
        assertTrue(engine().contains("nativeIntent {\"name\":\"__deepLogin\",\"args\":[\"Rodito_1\"]}\n"));
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ranforever://login?user=bad%22name")));
        assertTrue(engine().contains("\"args\":[\"Rodito_1\"]"));
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ranforever://login?user=rodijj")));
        assertTrue(engine().contains("\"args\":[\"rodijj\"]"));
    }

    @Test
    public void telemetryReachesTheEngineAndTheNetEventLog() throws Exception {
        RanActivity a = launch();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback cb = shadowOf(cm).getNetworkCallbacks().iterator().next();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        // Capability and network changes map to engine calls: not-metered gives nativeUnmetered 1,
        // a lost network gives -1, an available network gives nativeNetwork 1, and a severe
        // thermal status gives nativeThermal 3.
        cb.onCapabilitiesChanged(null, caps);
        assertTrue(engine().contains("nativeUnmetered 1\n"));
        cb.onLost(null);
        assertTrue(engine().contains("nativeUnmetered -1\n"));
        cb.onAvailable(ShadowNetwork.newInstance(1));
        assertTrue(engine().contains("nativeNetwork 1\n"));
        PowerManager pm = (PowerManager) a.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        assertTrue(engine().contains("nativeThermal 3\n"));

        // Each net event records fg and paused flags, so the event after pause logs fg=0.
        // reportOnline writes an online line and also feeds the screen and graphics values into
        // the crash device info.
        RanActivity.netEvent("socket");
        app.pause();
        RanActivity.netEvent("reconnect-fail");
        RanActivity.reportOnline(1920, 1080, "vulkan", false);
        String log = read(new File(a.getFilesDir(), "crash/net-events.txt"));
        assertTrue(log, log.contains("kind=socket fg=1 paused=0 t="));
        assertTrue(log, log.contains("kind=reconnect-fail fg=0 paused="));
        assertTrue(log, log.contains("kind=online w=1920 h=1080 gfx=vulkan denied=0"));
        assertTrue(CrashReporter.deviceInfo(a).contains("screen 1920x1080, graphics vulkan\n"));
    }

    @Test
    public void aGoneRendererGetsAFreshPageInTheSameOverlay() {
        RanActivity a = launch();
        WebView old = web(a);
        ViewGroup overlay = (ViewGroup) old.getParent();
        // Returning true marks the crash as handled. A new WebView must take the old one's place
        // in the same overlay, with exactly one child, the old view destroyed, and the start URL
        // loaded again.
        boolean handled = shadowOf(old).getWebViewClient().onRenderProcessGone(old, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        });
        assertTrue(handled);
        WebView fresh = web(a);
        assertNotSame(old, fresh);
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertSame(overlay, fresh.getParent());
        assertEquals(1, overlay.getChildCount());
        assertEquals(RanActivity.START_URL + "?lang=en", shadowOf(fresh).getLastLoadedUrl());
    }

    @Test
    public void theGameDrawsClearOfTheCutoutAndTheEngineGetsTheGeometry() throws Exception {
        RanActivity a = launch();
        // The game view is read from its private field. Before any insets arrive, the overlay line
        // starts with six zeros followed by the full game width.
        SurfaceView game = ReflectionHelpers.getField(a, "mGameView");
        assertTrue(engine(), engine().contains("nativeOverlay 0 0 0 0 0 0 " + game.getWidth() + " "));
        ViewGroup world = (ViewGroup) game.getParent();
        // An 80 px left cutout becomes an 80 px left margin on the game view.
        world.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsetsIgnoringVisibility(WindowInsets.Type.displayCutout(), Insets.of(80, 0, 0, 0)).build());
        ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) game.getLayoutParams();
        assertEquals(80, m.leftMargin);
        world.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        world.layout(0, 0, 800, 400);
        // Laid out at 800x400, the surface starts at x 80 and the overlay reports 80 0 720 400,
        // because 800 - 80 = 720.
        assertTrue(engine(), engine().contains("nativeSurfaceOrigin 80 0\n"));
        assertTrue(engine(), engine().contains("nativeOverlay 0 0 0 0 80 0 720 400 "));
    }

    @Test
    public void theRefreshPickAsksForTheRightModeAndTellsTheEngine() throws Exception {
        Display.Mode cur = ShadowDisplay.getDefaultDisplay().getMode();
        int w = cur.getPhysicalWidth(), h = cur.getPhysicalHeight();
        // Modes 1 to 3 offer 60, 90 and 120 Hz at the current size, and mode 4 offers 144 Hz at
        // double size, so choosing by rate alone would pick the wrong mode.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, w, h, 60f),
            new Display.Mode(2, w, h, 90f), new Display.Mode(3, w, h, 120f), new Display.Mode(4, w * 2, h * 2, 144f));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRefreshRate(60f);
        RanActivity a = launch();
        // Asking for 90 selects mode 2 and asking for 60 selects mode 1; three seconds later the
        // engine gets the display rate, 60.0, and no toast appears.
        RanActivity.setRefreshRate(90, true);
        idle();
        assertEquals(2, a.getWindow().getAttributes().preferredDisplayModeId);
        RanActivity.setRefreshRate(60, true);
        idle();
        assertEquals(1, a.getWindow().getAttributes().preferredDisplayModeId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(engine().contains("nativeDisplayHz 60.0\n"));
        assertNull(ShadowToast.getLatestToast());
        // Asking for 0 takes the fastest mode at the current size, mode 3 at 120 Hz, not the
        // double-size 144 Hz mode.
        RanActivity.setRefreshRate(0, false);
        idle();
        assertEquals(3, a.getWindow().getAttributes().preferredDisplayModeId);
        assertEquals(120f, a.getWindow().getAttributes().preferredRefreshRate, 0f);
        // The display still runs at 60, so a tip toast names 60 Hz and the 144 Hz maximum, and
        // refresh-tip.txt records 60/120; a later call with -1 shows no toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your phone holds this game at 60 Hz (the screen can do 144 Hz)"));
        assertEquals("60/120", LangSwitch.read(new File(a.getFilesDir(), "userdata/refresh-tip.txt")));
        ShadowToast.reset();
        RanActivity.setRefreshRate(-1, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(ShadowToast.getLatestToast());
    }
}
