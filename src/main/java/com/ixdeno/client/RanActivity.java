/*
 * Runs the native game engine under NativeActivity and lays a transparent WebView HUD over it in a
 * separate panel window that is attached to the activity window's token. Engine-side static
 * methods can be called from any thread: they post to the main looper and reach the live instance
 * through sActivity, while the page calls back through HudBridge and gets its files from
 * AssetClient, which serves bundled assets and proxies one rankings endpoint. onCreate builds the
 * key bridge, the telemetry listeners and the WebView, and onAttachedToWindow then attaches the
 * overlay. applyVisibility and applyFocus switch the overlay's touch and key flags from wishes
 * stored in statics, so a wish made before the overlay exists still takes effect. Refresh-rate
 * choice, cutout margins, soft-keyboard height and on-screen geometry are reported to the engine
 * through the native methods.
 */
package com.ixdeno.client;

import android.app.NativeActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * RAN Forever for Android: the game runs in NativeActivity underneath, and the web HUD sits in
 * its own transparent window on top. A physical keyboard reaches the engine through a bridge
 * view that holds input focus.
 */
public class RanActivity extends NativeActivity {

    private static final String TAG = "ranp3hud";
    /**
     * AssetClient serves only https requests to this host, and START_URL is built on it, so the
     * page and its assets share one origin.
     */
    static final String HOST = "appassets.ixdeno";
    static final String START_URL = "https://" + HOST + "/hud/index.html";

    /**
     * Set in onCreate from LangSwitch.decide and changed by setLanguage; it is added to the page
     * URL as ?lang= and picks the language of the refresh-rate tip.
     */
    static String sLang = "en";
    /**
     * Content of the overlay window: it holds the WebView, takes inset padding on API 30+, and
     * turns the back key into a page call.
     */
    private FrameLayout mRoot;
    /**
     * Created on the first acquire and made non-reference-counted, so a single release undoes any
     * number of acquires.
     */
    private WifiManager.WifiLock mWifiLock;
    /**
     * Last default network reported by onAvailable; it stays null until the first callback, so
     * that first callback is not reported as a change.
     */
    private Network mNet;
    /**
     * Kept so that onDestroy can unregister the callback; the same holds for mThermal.
     */
    private ConnectivityManager.NetworkCallback mNetCb;
    private PowerManager.OnThermalStatusChangedListener mThermal;
    /**
     * Null after onDestroy and briefly during renderer replacement, so every use checks it first.
     */
    private WebView mWeb;
    /**
     * Null until attachOverlay builds it; applyFocus and applyVisibility then edit its flags in
     * place and push them to the window manager.
     */
    private WindowManager.LayoutParams mLp;
    /**
     * True only between addView and removeViewImmediate; updateViewLayout is called only while it
     * is set, because the window manager rejects views it does not hold.
     */
    private boolean mAttached;
    /**
     * The instance that the engine-side statics reach. onCreate sets it, and onDestroy clears it
     * only while it still points at that instance, so an older instance's late destroy cannot null
     * out a newer one.
     */
    private static RanActivity sActivity;

    // One coalesced main-looper post at a time: the engine thread pushes JSON here and only
    // the latest value reaches the page.
    private static String sPendingState;
    /**
     * Latest lobby JSON that has not been delivered yet, handled the same way as sPendingState.
     */
    private static String sPendingLobby;
    /**
     * True from the moment a post is queued until SEND_STATE takes the value; while it is true,
     * pushState only replaces the pending value and queues nothing.
     */
    private static boolean sStatePosted;
    private static boolean sLobbyPosted;
    private static final Handler sMain = new Handler(Looper.getMainLooper());
    /**
     * Guards all four pending/posted fields of both channels, because the engine writes them from
     * its own thread while the main thread reads them.
     */
    private static final Object sStateLock = new Object();
    /**
     * Takes and clears the pending value under the lock, then calls the page outside it. Example:
     * the engine pushes A, B and C before the main thread runs, so there is one post and the page
     * sees only C.
     */
    private static final Runnable SEND_STATE = new Runnable() {
        public void run() {
            String s;
            synchronized (sStateLock) {
                s = sPendingState;
                sPendingState = null;
                sStatePosted = false;
            }
            RanActivity a = sActivity;
            if (s != null && a != null) {
                // JSONObject.quote turns the JSON text into a JavaScript string literal, escaping
                // quotes and line breaks, so the page gets a string that it must parse itself; the
                // && guard makes the call a no-op until the page defines window.__hud.
                a.eval("window.__hud&&window.__hud.state(" + JSONObject.quote(s) + ")");
            }
        }
    };
    private static final Runnable SEND_LOBBY = new Runnable() {
        public void run() {
            String s;
            synchronized (sStateLock) {
                s = sPendingLobby;
                sPendingLobby = null;
                sLobbyPosted = false;
            }
            RanActivity a = sActivity;
            if (s != null && a != null) {
                // Guards the lobby function as well, so a page without a lobby handler ignores
                // these pushes.
                a.eval("window.__hud&&window.__hud.lobby&&window.__hud.lobby("
                    + JSONObject.quote(s) + ")");
            }
        }
    };

    // Overlay flags while it has no key focus, and its soft-input mode then.
    private static final int WORLD_IME_FLAGS = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    /**
     * applyFocus adds or clears these bits together with WORLD_IME_FLAGS and compares both against
     * the current params before it updates the window.
     */
    private static final int WORLD_SOFT_INPUT = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;

    static {
        // Loaded when the class initializes, so the native methods below resolve before onCreate
        // runs.
        System.loadLibrary("ranp3hud");
    }

    /**
     * Several call sites catch UnsatisfiedLinkError around these methods, so a library that lacks
     * an entry point only logs and does not crash.
     */
    private static native void nativeSurfaceOrigin(int x, int y);
    private static native String nativeDebugInfo();
    private static native void nativeIntent(String json);
    private static native void nativeUnmetered(int state);
    private static native void nativeNetwork(int state);
    private static native void nativeThermal(int level);
    private static native void nativeDisplayHz(float hz);
    private static native void nativeImeHeight(int px);
    /**
     * Arguments in order: the HUD rectangle, the game view rectangle, both in screen px, and the
     * display density; they are filled in by reportGeometry.
     */
    private static native void nativeOverlay(int x, int y, int w, int h, int gx, int gy, int gw,
                                             int gh, float density);

    /** The engine hands the HUD state to the page. */
    static void pushState(String json) {
        // Safe to call from any thread: the newest value always replaces the pending one, and a
        // post is queued only when none is outstanding, outside the lock.
        synchronized (sStateLock) {
            sPendingState = json;
            if (sStatePosted) return;
            sStatePosted = true;
        }
        sMain.post(SEND_STATE);
    }

    /**
     * Same coalescing as pushState, but on its own pending field and flag, so a lobby update never
     * drops a state update or the reverse.
     */
    static void pushLobby(String json) {
        synchronized (sStateLock) {
            sPendingLobby = json;
            if (sLobbyPosted) return;
            sLobbyPosted = true;
        }
        sMain.post(SEND_LOBBY);
    }

    /**
     * Not coalesced: each result carries the id of its own request, so every call gets its own
     * post. A null json reaches the page as the JavaScript literal null.
     */
    static void lobbyResult(final int id, final String json) {
        sMain.post(new Runnable() {
            public void run() {
                RanActivity a = sActivity;
                if (a != null) {
                    a.eval("window.__hud&&window.__hud.lobbyResult&&window.__hud.lobbyResult("
                        + id + "," + (json == null ? "null" : JSONObject.quote(json)) + ")");
                }
            }
        });
    }

    /** Hand a ranforever.com page to the browser. */
    static void openExternal(final String url) {
        // The checks run on the main thread at delivery time. The prefix ends with a slash, so a
        // host that only begins with the same name does not pass.
        sMain.post(new Runnable() {
            public void run() {
                RanActivity a = sActivity;
                if (a == null || url == null || !url.startsWith("https://ranforever.com/")) {
                    Log.w(TAG, "openExternal refused");
                    return;
                }
                try {
                    a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Log.w(TAG, "openExternal: no browser: " + e);
                }
            }
        });
    }

    /** Back from the sign-up page: "ranforever://login?user=NAME" logs the new account in
     *  inside the game. */
    private void takeDeepLink(Intent i) {
        // Accepts a null intent. Anything other than the custom scheme with host "login" is
        // ignored without a log.
        Uri u = i == null ? null : i.getData();
        if (u == null || !"ranforever".equals(u.getScheme()) || !"login".equals(u.getHost())) return;
        String user = u.getQueryParameter("user");
        // The pattern allows 1 to 20 letters, digits or underscores, so the name cannot contain a
        // quote or backslash; for example a\"b or a 21-character name is rejected, and the JSON
        // built below stays well formed.
        if (user == null || !user.matches("[A-Za-z0-9_]{1,20}")) {
            Log.w(TAG, "deep link: no usable account name");
            return;
        }
        nativeIntent("{\"name\":\"__deepLogin\",\"args\":[\""
            + user + "\"]}");
        Log.i(TAG, "deep link: back from the sign-up with a new account");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so a later getIntent returns this one and not the intent
        // that first launched the activity.
        setIntent(intent);
        takeDeepLink(intent);
    }

    /** Passes an online report from the engine on to CrashReporter. */
    static void reportOnline(int w, int h, String gfx, boolean denied) {
        RanActivity a = sActivity;
        // Does nothing while no activity exists.
        if (a != null) CrashReporter.online(a.getApplicationContext(), w, h, gfx, denied);
    }

    // --- Language: the engine sends the chosen language here ---

    static void setLanguage(final String lang, final boolean restart) {
        // Runs on the main thread. Codes that LangSwitch.known rejects are dropped before anything
        // is stored.
        sMain.post(new Runnable() { public void run() {
            RanActivity a = sActivity;
            if (a == null || !LangSwitch.known(lang)) return;
            LangSwitch.keep(a, lang);
            // With restart, LangSwitch.restart handles the switch; without it, only the HUD page
            // reloads with the new ?lang= and sLang is updated for later text.
            if (restart) {
                LangSwitch.restart(a);
            } else {
                sLang = lang;
                if (a.mWeb != null) a.mWeb.loadUrl(START_URL + "?lang=" + lang);
            }
        } });
    }

    static void setLangChip(final boolean show) {
        sMain.post(new Runnable() { public void run() {
            RanActivity a = sActivity;
            // Passes the current sLang along, so the chip shows the language now in use.
            if (a != null) LangSwitch.chip(a, show, sLang);
        } });
    }

    // --- Display refresh rate ---

    private static int sRefreshHz = -1;
    /**
     * The supported-mode list is logged once per process, not on every pick.
     */
    private static boolean sModesLogged;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        // Kept so that applyRefresh can also vote for the rate on the game's surface.
        sHolder = holder;
        // NativeActivity's swapchain surface is ready: the in-game refresh pick can now
        // forward its frame rate to the surface itself.
        if (sRefreshHz >= 0) applyRefresh(this, sRefreshHz, false);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared only when it is the stored holder, so the late destroy of an old surface does
        // not drop a newer one.
        if (sHolder == holder) sHolder = null;
        super.surfaceDestroyed(holder);
    }

    /** A network event for CrashReporter, with whether the game is in the foreground and how
     *  long it has been paused. */
    static void netEvent(String code) {
        // Does nothing without an activity.
        RanActivity a = sActivity;
        if (a == null) return;
        long p = a.mPausedAt;
        // mPausedAt 0 means the game is in the foreground, and the last argument is then 0.
        // Example: paused at 10000 ms and reported at 25000 ms, the game counts as in the
        // background for 15000 ms.
        CrashReporter.netEvent(a.getApplicationContext(), code, p == 0, p != 0
            ? SystemClock.elapsedRealtime() - p : 0);
    }

    /**
     * Static, so the refresh code can reach the holder from the static applyRefresh; set and
     * cleared by the surface callbacks above.
     */
    private static SurfaceHolder sHolder;
    /**
     * Limits the refresh-rate tip to at most one toast per process.
     */
    private static boolean sTipThisRun;

    /** The in-game frame-rate pick: 0 or less asks for the fastest display mode, a Hz target
     *  for the slowest mode that reaches it. The phone may still override the choice; the
     *  check afterwards tells whether it took. */
    static void setRefreshRate(final int hz, final boolean picked) {
        // sRefreshHz is stored before the apply, so the delayed check can tell whether a newer
        // pick replaced this one.
        sMain.post(new Runnable() { public void run() {
            RanActivity a = sActivity;
            if (a == null) return;
            sRefreshHz = hz;
            applyRefresh(a, hz, picked);
        } });
    }

    /**
     * Picks a display mode for the frame cap, records it in the window attributes, votes on the
     * game surface, and schedules checkRefresh 2.5 s later.
     */
    private static void applyRefresh(final RanActivity a, int hz, boolean picked) {
        Display d = a.getWindowManager().getDefaultDisplay();
        Display.Mode cur = d.getMode();
        Display.Mode best = null;
        StringBuilder modes = new StringBuilder();
        // Builds the full mode list for the one-time log, before the resolution filter skips any
        // modes.
        for (Display.Mode m : d.getSupportedModes()) {
            modes.append(modes.length() == 0 ? "" : ", ").append(m.getRefreshRate())
                .append(" Hz ").append(m.getPhysicalWidth()).append('x')
                .append(m.getPhysicalHeight()).append(" (").append(m.getModeId()).append(')');
            // Only modes at the current physical resolution count, so a rate change never switches
            // resolution. Example with 120, 60 and 90 Hz modes: for hz 60, 120 is taken first,
            // then 60 replaces it (at least 59.5 and lower), and 90 does not, giving 60; for hz
            // 144, nothing reaches 143.5, so the fastest, 120, wins; for hz 0 or less, the fastest
            // always wins.
            if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                    || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
            // Explicit cap: prefer the lowest rate that is at least the target, so a 60 Hz
            // choice on a 90 Hz panel actually lowers the mode; with no such mode, the
            // fastest one is taken.
            if (best == null
                || (hz <= 0 ? m.getRefreshRate() > best.getRefreshRate()
                    : (best.getRefreshRate() < hz - 0.5f
                        ? m.getRefreshRate() > best.getRefreshRate()
                        : m.getRefreshRate() >= hz - 0.5f
                            && m.getRefreshRate() < best.getRefreshRate()))) best = m;
        }
        if (!sModesLogged) {
            sModesLogged = true;
            Log.i(TAG, "display modes: " + modes + "; now " + cur.getRefreshRate()
                + " Hz (mode " + cur.getModeId() + ")");
        }
        // Null only when no supported mode matches the current resolution; nothing is changed
        // then, and no check is scheduled.
        if (best == null) return;
        final float rate = best.getRefreshRate();
        WindowManager.LayoutParams lp = a.getWindow().getAttributes();
        // The attributes are written only when the mode or rate differs, so a repeated pick with
        // the same result makes no window update and no log line.
        if (lp.preferredDisplayModeId != best.getModeId()
                || lp.preferredRefreshRate != rate) {
            lp.preferredDisplayModeId = best.getModeId();
            lp.preferredRefreshRate = rate;
            a.getWindow().setAttributes(lp);
            Log.i(TAG, "display: " + rate + " Hz (mode " + best.getModeId()
                + ") for the frame cap " + (hz <= 0 ? "Max" : hz));
        }
        // Android 15+: opt the window out of the balanced frame-rate power savings (looked
        // up by reflection).
        if (Build.VERSION.SDK_INT >= 35) {
            // Any failure, including a missing method on a given build, is ignored, so the rest of
            // the refresh setup still runs.
            try {
                a.getWindow().getClass()
                    .getMethod("setFrameRatePowerSavingsBalanced", boolean.class)
                    .invoke(a.getWindow(), false);
            } catch (Exception ignored) {
            }
        }
        // Also vote for the rate on the game's own surface, when NativeActivity has one.
        SurfaceHolder holder = sHolder;
        // Surface.setFrameRate exists from API 30; the overload with a change strategy exists from
        // API 31 and asks for the switch even when it would not be seamless.
        if (Build.VERSION.SDK_INT >= 30 && holder != null) {
            try {
                Surface s = holder.getSurface();
                if (s != null && s.isValid()) {
                    if (Build.VERSION.SDK_INT >= 31) {
                        s.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT,
                            Surface.CHANGE_FRAME_RATE_ALWAYS);
                    } else {
                        s.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
                    }
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "display: the surface's frame rate not set: " + e);
            }
        }
        // The Display object and the chosen rate are captured, so the check compares against what
        // was asked here.
        sMain.postDelayed(new Runnable() { public void run() {
            checkRefresh(a, d, rate, hz, picked);
        } }, 2500);
    }

    private static void checkRefresh(RanActivity a, Display d, float target, int hz,
                                     boolean picked) {
        // Skips the check if the activity was replaced, a newer pick arrived, or the activity is
        // finishing. Example: a pick of 60 and then 120 within 2.5 s; the first check sees
        // sRefreshHz 120, not 60, and returns.
        if (sActivity != a || sRefreshHz != hz || a.isFinishing()) return;
        // Reads the rate the display actually runs at, which may differ from the one requested.
        float got = d.getRefreshRate();
        // Tell the engine the rate the display actually runs at.
        try { nativeDisplayHz(got); } catch (UnsatisfiedLinkError ignored) {}
        // The highest supported rate at any resolution, used only in the log and in the tip text.
        float max = 0;
        for (Display.Mode m : d.getSupportedModes()) {
            max = Math.max(max, m.getRefreshRate());
        }
        // A shortfall of up to 1 Hz still counts as success; for example, asked 60 and got 59.94.
        if (got >= target - 1f) {
            Log.i(TAG, "display: the phone gives " + got + " Hz (asked " + target + ")");
            return;
        }
        Log.w(TAG, "display: asked " + target + " Hz, the phone gives " + got
            + " Hz (its fastest mode " + max + " Hz): the phone's refresh-rate settings hold the app");
        // Example key: got 59.94 and asked 120 gives "60/120". The file keeps the last mismatch
        // shown, and the same mismatch is shown again only on an explicit pick; sTipThisRun still
        // allows only one tip per run.
        String key = Math.round(got) + "/" + Math.round(target);
        File f = new File(LangSwitch.userdata(a), "refresh-tip.txt");
        if (sTipThisRun || (key.equals(LangSwitch.read(f)) && !picked)) return;
        sTipThisRun = true;
        LangSwitch.write(f, key);
        // The escaped text is the tip shown when sLang is "th"; every other language gets the
        // English text. Both show the rounded current and fastest rates.
        Toast.makeText(a, "th".equals(sLang)
            ? "\u0e42\u0e17\u0e23\u0e28\u0e31\u0e1e\u0e17\u0e4c\u0e08\u0e33\u0e01\u0e31\u0e14\u0e40\u0e01\u0e21\u0e19\u0e35\u0e49\u0e44\u0e27\u0e49\u0e17\u0e35\u0e48 "
                + Math.round(got) + " Hz (\u0e2b\u0e19\u0e49\u0e32\u0e08\u0e2d\u0e17\u0e33\u0e44\u0e14\u0e49 " + Math.round(max)
                + " Hz) \u0e16\u0e49\u0e32\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e25\u0e37\u0e48\u0e19\u0e02\u0e36\u0e49\u0e19: \u0e01\u0e32\u0e23\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32 > \u0e2d\u0e31\u0e15\u0e23\u0e32\u0e23\u0e35\u0e40\u0e1f\u0e23\u0e0a\u0e2b\u0e19\u0e49\u0e32\u0e08\u0e2d > \u0e01\u0e33\u0e2b\u0e19\u0e14\u0e2d\u0e31\u0e15\u0e23\u0e32\u0e23\u0e35\u0e40\u0e1f\u0e23\u0e0a\u0e02\u0e2d\u0e07\u0e41\u0e2d\u0e1b"
                + " > RAN Forever > \u0e2a\u0e39\u0e07"
            : "Your phone holds this game at " + Math.round(got) + " Hz (the screen can do "
                + Math.round(max) + " Hz). For more: phone Settings > Screen refresh rate"
                + " > Customize App Refresh Rate > RAN Forever > High", Toast.LENGTH_LONG).show();
    }

    // --- HUD visibility / keyboard driven from the engine ---

    static void setHudVisible(final boolean visible) {
        // The wish is stored first, so attachOverlay can apply it even when this arrives before
        // the overlay window exists.
        sMain.post(new Runnable() { public void run() {
            sWantVisible = visible;
            RanActivity a = sActivity;
            if (a == null) return;
            a.applyVisibility();
            a.eval("window.__hud&&window.__hud.visible(" + visible + ")");
            Log.i(TAG, "overlay " + (visible ? "shown (takes touches)" : "hidden (touches go to the game)"));
        } });
    }

    /**
     * Static wishes, applied by applyVisibility and applyFocus whenever an overlay is attached,
     * including one belonging to a new instance.
     */
    private static boolean sWantVisible;
    /**
     * Also read by the overlay's insets listener, which hides the IME inset while this is false.
     */
    private static boolean sWantFocus;

    static void setOverlayFocusable(final boolean f) {
        sMain.post(new Runnable() { public void run() {
            sWantFocus = f;
            RanActivity a = sActivity;
            if (a != null) a.applyFocus();
        } });
    }

    /** Focus the page and ask for the soft keyboard, a moment after the request. */
    static void showPageKeyboard() {
        // The WebView is focused first, because showSoftInput acts on the view that holds focus;
        // SHOW_IMPLICIT makes it a soft request that the system may ignore.
        sMain.postDelayed(new Runnable() { public void run() {
            RanActivity a = sActivity;
            if (a == null || a.mWeb == null) return;
            a.mWeb.requestFocus();
            InputMethodManager imm = (InputMethodManager) a.getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(a.mWeb, InputMethodManager.SHOW_IMPLICIT);
            Log.i(TAG, "page text field: soft keyboard asked");
        } }, 120);
    }

    // Toggle the overlay's key focus: lobby panels want the IME (text entry); otherwise the
    // overlay stays non-focusable so the physical keyboard keeps reaching the game.
    private void applyFocus() {
        // Before attachOverlay, mLp is null and the wish stays in sWantFocus; attachOverlay calls
        // this again once the window exists.
        if (mLp == null) return;
        boolean f = sWantFocus;
        // With focus, both the not-focusable and alt-IME bits are cleared and soft-input mode
        // becomes 0; without focus, both bits are set again together with WORLD_SOFT_INPUT.
        int flags = f ? (mLp.flags & ~WORLD_IME_FLAGS) : (mLp.flags | WORLD_IME_FLAGS);
        int soft = f ? 0 : WORLD_SOFT_INPUT;
        // Returns early when nothing changes, so repeated calls do not hide the keyboard or update
        // the layout.
        if (flags == mLp.flags && soft == mLp.softInputMode) return;
        if (!f) {
            // Taking the IME back: dismiss the keyboard and let focus fall to the game.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // mRoot's token is the overlay window's token, so this hides a keyboard that was
            // opened for the page.
            if (imm != null) imm.hideSoftInputFromWindow(mRoot.getWindowToken(), 0);
            if (mWeb != null) mWeb.clearFocus();
        }
        mLp.flags = flags;
        mLp.softInputMode = soft;
        if (mAttached) getWindowManager().updateViewLayout(mRoot, mLp);
        Log.i(TAG, f ? "overlay takes key focus (lobby panels)" : "overlay gives key focus back to the game (below the keyboard)");
    }

    private void applyVisibility() {
        boolean visible = sWantVisible;
        // The view visibility follows the wish even before the overlay is attached; the touch flag
        // waits for mLp.
        mRoot.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        // While hidden, FLAG_NOT_TOUCHABLE lets every touch through to the game.
        if (mLp != null) {
            // Example: visible clears FLAG_NOT_TOUCHABLE, so the page takes touches; hidden sets
            // it, and touches pass through to the game window below.
            int flags = visible ? (mLp.flags & ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                : (mLp.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            if (flags != mLp.flags) {
                mLp.flags = flags;
                if (mAttached) getWindowManager().updateViewLayout(mRoot, mLp);
            }
        }
    }

    /** The SurfaceView the game draws into when the cutout wrapper is in use; null otherwise. */
    private SurfaceView mGameView;

    /** On Android 15+ at targetSdk 35 (or with debug.ixdeno.cutoutinset=1), the game draws
     *  into a SurfaceView kept clear of the display cutout. */
    private void cutoutInset() {
        // The insets API used below needs API 30, so older devices keep the window's own surface.
        if (Build.VERSION.SDK_INT < 30) return;
        // forced is true only when the property reads exactly "1".
        boolean forced = "1".equals(CrashReporter.prop("debug.ixdeno.cutoutinset"));
        if (!forced && !(Build.VERSION.SDK_INT >= 35 && getApplicationInfo().targetSdkVersion >= 35)) return;
        try {
            FrameLayout world = new FrameLayout(this);
            world.setBackgroundColor(Color.BLACK);
            SurfaceView sv = new SurfaceView(this);
            // The game gets this SurfaceView's surface through NativeActivity's own callbacks.
            sv.getHolder().addCallback(this);
            world.addView(sv, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            world.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // Cutout insets are read ignoring visibility, so the margins stay put while
                    // the system bars are hidden.
                    Insets c = insets.getInsetsIgnoringVisibility(
                        WindowInsets.Type.displayCutout());
                    FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams) sv.getLayoutParams();
                    // The layout params are set only on a change, so a repeated dispatch with the
                    // same cutout does not request another layout.
                    if (fp.leftMargin != c.left || fp.topMargin != c.top
                            || fp.rightMargin != c.right || fp.bottomMargin != c.bottom) {
                        fp.setMargins(c.left, c.top, c.right, c.bottom);
                        sv.setLayoutParams(fp);
                        Log.i(TAG, String.format(
                            "cutout: the game kept clear of it by %d,%d,%d,%d px (l,t,r,b)",
                            c.left, c.top, c.right, c.bottom));
                    }
                    return insets;
                }
            });
            sv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot,
                        int orr, int ob) {
                    // Tell the engine where its surface sits in the window.
                    int[] loc = new int[2];
                    // Window coordinates, because the window may extend into the cutout. Example:
                    // an 80 px cutout on the left gives a left margin of 80 and an origin x of 80.
                    v.getLocationInWindow(loc);
                    try {
                        nativeSurfaceOrigin(loc[0], loc[1]);
                    } catch (UnsatisfiedLinkError e) {
                        Log.w(TAG, "nativeSurfaceOrigin: " + e);
                    }
                    reportGeometry();
                }
            });
            // The window itself may draw into the cutout; the SurfaceView's margins keep the
            // game clear of it.
            WindowManager.LayoutParams cp = getWindow().getAttributes();
            cp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            getWindow().setAttributes(cp);
            // Only the adjust bits are replaced with ADJUST_NOTHING, so the soft keyboard does not
            // resize the window and its SurfaceView; the state bits are kept.
            getWindow().setSoftInputMode((cp.softInputMode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            // Stop NativeActivity from using the window's own surface; the SurfaceView's
            // callback above drives the game instead.
            getWindow().takeSurface(null);
            // Added on top of NativeActivity's content, filling the window.
            addContentView(world, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mGameView = sv;
            Log.i(TAG, "cutout: the game draws in a SurfaceView"
                + (forced ? " (debug.ixdeno.cutoutinset)"
                    : " (Android " + Build.VERSION.SDK_INT + ", targetSdk "
                        + getApplicationInfo().targetSdkVersion + ")"));
        } catch (Throwable t) {
            // mGameView is set only as the last step, so null here means setup did not finish, and
            // the window's surface goes back to the activity's callbacks.
            Log.w(TAG, "cutout inset: " + t);
            // Fall back to the window's own surface.
            if (mGameView == null) getWindow().takeSurface(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Decide the display language before anything builds UI text.
        sLang = LangSwitch.decide(this);
        // cutoutInset runs after super.onCreate, so its takeSurface(null) replaces the surface
        // callback that NativeActivity installs there.
        super.onCreate(savedInstanceState);
        cutoutInset();
        // Set before the deep link and the background starts, so engine calls made from here on
        // reach this instance.
        sActivity = this;
        takeDeepLink(getIntent());
        // Off the main thread.
        CrashReporter.startInBackground(this);
        UpdateCheck.startInBackground(this);
        // The hardware-key bridge: a focusable view that holds input focus and passes
        // physical keys to the engine; see KeyBridgeView.
        try {
            KeyBridgeView bridge = new KeyBridgeView(this);
            // A 1x1 view: large enough to hold focus without covering anything.
            addContentView(bridge, new ViewGroup.LayoutParams(1, 1));
            View decor = getWindow().getDecorView();
            // FOCUS_AFTER_DESCENDANTS lets the bridge, a descendant, keep focus instead of the
            // decor view taking it.
            if (decor instanceof ViewGroup) {
                ((ViewGroup) decor).setDescendantFocusability(
                    ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            // Hardware keys never need the IME: keep it hidden for the game window.
            int imeFlags = getWindow().getAttributes().softInputMode;
            // Only the state bits change, so the ADJUST_NOTHING set by cutoutInset is kept.
            getWindow().setSoftInputMode((imeFlags & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE)
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            bridge.requestFocus();
            // Focus is requested again on the next message-loop turn, after the view has been
            // added, in case the first request did not stick.
            bridge.post(new Runnable() {
                public void run() { bridge.requestFocus(); }
            });
            // Pull focus back to the bridge whenever it moves elsewhere in this window.
            decor.getViewTreeObserver().addOnGlobalFocusChangeListener(
                new ViewTreeObserver.OnGlobalFocusChangeListener() {
                    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                        // The request is posted rather than made immediately, so focus is not
                        // changed again in the middle of the focus-change dispatch.
                        if (newFocus != bridge) {
                            bridge.post(new Runnable() { public void run() {
                                bridge.requestFocus(); } });
                        }
                    }
                });
        } catch (Throwable t) {
            Log.w("ixdeno", "key bridge: " + t);
        }
        // Telemetry only: the default network's metered state, seeded now and streamed on
        // changes, plus a note whenever the default network changes.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Seed value: -1 when there is no active network, 0 when it is metered, 1 when it
                // is unmetered. Failures are ignored.
                try { nativeUnmetered(cm.getActiveNetworkInfo() == null
                    ? -1 : cm.isActiveNetworkMetered() ? 0 : 1); } catch (Throwable ignored) {}
            }
            if (cm != null) cm.registerDefaultNetworkCallback(
                    mNetCb = new ConnectivityManager.NetworkCallback() {
                        public void onAvailable(Network n) {
                            // Only a switch from a network already seen counts as a change.
                            if (mNet != null && !mNet.equals(n)) {
                                try { nativeNetwork(1); } catch (Throwable ignored) {}
                            }
                            mNet = n;
                        }

                        public void onLost(Network n) {
                            // Code 1 reports a network change; onResume uses code 2 after a long
                            // time in the background.
                            try { nativeNetwork(1); } catch (Throwable ignored) {}
                            // No network now: the metered state is unknown.
                            try { nativeUnmetered(-1); } catch (Throwable ignored) {}
                        }

                        public void onCapabilitiesChanged(Network n, NetworkCapabilities caps) {
                            // Each capability update sends the metered state again: 1 for not
                            // metered, 0 otherwise.
                            try { nativeUnmetered(caps.hasCapability(
                                NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ? 1 : 0); }
                            catch (Throwable ignored) {}
                        }
                    });
        } catch (Throwable t) {
            Log.w("ixdeno", "network callback: " + t);
        }
        // Telemetry only: the thermal status, now and on every change.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) {
                    // The current status is sent first, so the engine has a value before any
                    // change arrives.
                    nativeThermal(pm.getCurrentThermalStatus());
                    pm.addThermalStatusListener(mThermal = new PowerManager.OnThermalStatusChangedListener() {
                        public void onThermalStatusChanged(int status) {
                            try { nativeThermal(status); } catch (Throwable ignored) {}
                        }
                    });
                }
            } catch (Throwable t) {
                Log.w("ixdeno", "thermal status: " + t);
            }
        }
        // Remote debugging of the page is enabled only in debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // The back key is consumed on both press and release, but the page handler runs only on an
        // uncanceled release, so a single tap calls it once.
        mRoot = new FrameLayout(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // The back key goes to the page's own back handler, on release.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                        eval("window.__hud&&window.__hud.back&&window.__hud.back()");
                    }
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };
        // Hidden until setHudVisible asks otherwise; attachOverlay also starts the window
        // untouchable.
        mRoot.setVisibility(View.INVISIBLE);
        mRoot.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b,
                                       int ol, int ot, int orr, int ob) {
                reportGeometry();
            }
        });
        // Needs mRoot to exist, because the WebView is added into it.
        createWebView();
        if (Build.VERSION.SDK_INT >= 30) {
            mRoot.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // Keep the page clear of the navigation bar, the cutout and the status bar.
                    Insets c = insets.getInsetsIgnoringVisibility(
                        WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
                    Insets s = insets.getInsets(WindowInsets.Type.statusBars());
                    c = Insets.max(c, s);
                    if (v.getPaddingLeft() != c.left || v.getPaddingTop() != c.top
                            || v.getPaddingRight() != c.right || v.getPaddingBottom() != c.bottom) {
                        v.setPadding(c.left, c.top, c.right, c.bottom);
                        Log.i(TAG, String.format("overlay: page kept clear of the system bars / cutout"
                            + " by %d,%d,%d,%d px (l,t,r,b)", c.left, c.top, c.right, c.bottom));
                    }
                    // Swallow the IME inset while the overlay has no key focus, so the soft
                    // keyboard slides over the page instead of shrinking it.
                    if (!sWantFocus && insets.isVisible(WindowInsets.Type.ime())) {
                        // The copy handed on to the children marks the IME as hidden with no
                        // inset, so the WebView does not shrink while the game owns the keyboard.
                        return new WindowInsets.Builder(insets)
                            .setInsets(WindowInsets.Type.ime(), Insets.NONE)
                            .setVisible(WindowInsets.Type.ime(), false)
                            .build();
                    }
                    return insets;
                }
            });
        }
        // HUD moves and resizes send the geometry to the engine again, just as mRoot's listener
        // does.
        mWeb.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b,
                                       int ol, int ot, int orr, int ob) {
                reportGeometry();
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The overlay needs the decor view's window token; attachOverlay retries until it
        // exists.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() { attachOverlay(); }
        });
        // Tell the engine the soft keyboard's height whenever it changes.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener(
                new View.OnApplyWindowInsetsListener() {
                    // Starts at -1, so the first dispatch always reports, even a height of 0.
                    private int mLast = -1;

                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        // Example: a visible keyboard with a 900 px bottom inset sends 900; a
                        // hidden one sends 0, and only changes are sent.
                        int h = insets.isVisible(WindowInsets.Type.ime())
                            ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
                        if (h != mLast) {
                            mLast = h;
                            try { nativeImeHeight(h); }
                            catch (UnsatisfiedLinkError e) {
                                Log.w(TAG, "nativeImeHeight: " + e);
                            }
                        }
                        // Setting a listener replaces the decor view's own insets handling, so it
                        // is called here to keep that handling.
                        return v.onApplyWindowInsets(insets);
                    }
                });
        }
    }

    /**
     * Called on resume and whenever the window regains focus, because system bars can come back
     * while the game is in use.
     */
    private void immersive() {
        // Hide the system bars: the insets controller from API 30, the UI visibility flags
        // before that.
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                WindowInsetsController c = getWindow().getInsetsController();
                if (c != null) {
                    c.hide(WindowInsets.Type.systemBars());
                    c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "immersive: " + e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) immersive();
    }

    /**
     * Hold a Wi-Fi low-latency lock while the app is in the foreground (API 29+; high-perf
     * before that) and release it in the background. A lock failure must never kill the game.
     */
    private void wifiLock(boolean acquire) {
        try {
            if (acquire) {
                // Created only once; later calls reuse the same lock.
                if (mWifiLock == null) {
                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    if (wm == null) return;
                    // Low-latency mode needs API 29; older devices get the high-performance mode.
                    int mode = Build.VERSION.SDK_INT >= 29
                        ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                    mWifiLock = wm.createWifiLock(mode, "ixdeno:game");
                    mWifiLock.setReferenceCounted(false);
                }
                // isHeld prevents a second acquire on resume, and the lock is not
                // reference-counted in any case.
                if (!mWifiLock.isHeld()) { mWifiLock.acquire(); Log.i(TAG, "wifi: low-latency lock held"); }
            } else if (mWifiLock != null && mWifiLock.isHeld()) {
                mWifiLock.release();
                Log.i(TAG, "wifi: low-latency lock released");
            }
        } catch (Throwable t) {
            Log.w(TAG, "wifi lock: " + t);
        }
    }

    /**
     * 0 means in the foreground. onPause stores the elapsedRealtime, which keeps counting during
     * sleep, and onResume resets it.
     */
    private long mPausedAt;

    @Override
    protected void onResume() {
        super.onResume();
        immersive();
        wifiLock(true);
        // Back after more than a minute in the background: tell the engine.
        if (mPausedAt > 0 && (SystemClock.elapsedRealtime() - mPausedAt)
                > 60000L) {
            try { nativeNetwork(2); } catch (Throwable ignored) {}
        }
        mPausedAt = 0;
        // pauseTimers in onPause stops JavaScript timers for every WebView in the process, so they
        // are resumed here with the page.
        if (mWeb != null) { mWeb.onResume(); mWeb.resumeTimers(); }
        UpdateCheck.onResume(this);
    }

    @Override
    protected void onPause() {
        // The timestamp is taken before anything else, so the background time covers the whole
        // pause.
        mPausedAt = SystemClock.elapsedRealtime();
        wifiLock(false);
        if (mWeb != null) { mWeb.onPause(); mWeb.pauseTimers(); }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Killed while the chip is up must not strand it over other apps.
        LangSwitch.chip(this, false, sLang);
        if (mAttached) {
            // The overlay is removed before its WebView is destroyed; any failure is logged and
            // the flag is cleared either way.
            try { getWindowManager().removeViewImmediate(mRoot); }
            catch (RuntimeException e) { Log.w(TAG, "overlay removal: " + e); }
            mAttached = false;
        }
        if (mWeb != null) { mWeb.destroy(); mWeb = null; }
        // Both hold this instance and would keep calling the engine; a new instance registers its own.
        try {
            // Both are unregistered in one try, so a failure in the first skips the second and is
            // logged.
            if (mNetCb != null) ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                .unregisterNetworkCallback(mNetCb);
            if (mThermal != null) ((PowerManager) getSystemService(POWER_SERVICE))
                .removeThermalStatusListener(mThermal);
        } catch (Throwable t) {
            Log.w("ixdeno", "telemetry removal: " + t);
        }
        // Cleared only if no newer instance has replaced it.
        if (sActivity == this) sActivity = null;
        super.onDestroy();
    }

    /**
     * Reposts itself until the decor view has a token; mAttached keeps the overlay from being
     * added twice, and a finishing activity never adds it.
     */
    private void attachOverlay() {
        if (mAttached || isFinishing()) return;
        View decor = getWindow().getDecorView();
        IBinder token = decor.getWindowToken();
        if (token == null) {
            decor.post(new Runnable() {
                @Override
                public void run() { attachOverlay(); }
            });
            return;
        }
        // A panel window over the activity's window: it starts without key focus and
        // untouchable, until applyFocus / applyVisibility open it up; the layout flags
        // follow the activity's window.
        WindowManager.LayoutParams a = getWindow().getAttributes();
        // Only the four layout flags come from the activity window. Example: a full-screen
        // activity with LAYOUT_NO_LIMITS passes both on, so the overlay covers the same area as
        // the game.
        mLp = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            | WORLD_IME_FLAGS | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | (a.flags & (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR)), PixelFormat.TRANSLUCENT);
        mLp.softInputMode = WORLD_SOFT_INPUT;
        // The activity window's token makes this a panel attached to that window.
        mLp.token = token;
        // Top-left gravity with MATCH_PARENT keeps the overlay's origin at the window's origin,
        // which the geometry report relies on.
        mLp.gravity = Gravity.LEFT | Gravity.TOP;
        mLp.setTitle("IxdeNo HUD");
        if (Build.VERSION.SDK_INT >= 28) {
            // The overlay copies the activity's cutout mode and fit-insets settings, so its inset
            // padding matches the game window.
            mLp.layoutInDisplayCutoutMode = a.layoutInDisplayCutoutMode;
        }
        if (Build.VERSION.SDK_INT >= 30) {
            mLp.setFitInsetsTypes(a.getFitInsetsTypes());
            mLp.setFitInsetsSides(a.getFitInsetsSides());
            mLp.setFitInsetsIgnoringVisibility(a.isFitInsetsIgnoringVisibility());
        }
        Log.i(TAG, String.format("activity window: flags 0x%08x, cutout mode %d%s", a.flags,
            Build.VERSION.SDK_INT >= 28 ? a.layoutInDisplayCutoutMode : -1,
            Build.VERSION.SDK_INT >= 30
                ? String.format(", fit insets types 0x%x sides 0x%x", a.getFitInsetsTypes(),
                    a.getFitInsetsSides()) : ""));
        getWindowManager().addView(mRoot, mLp);
        mAttached = true;
        // Applies the visibility and focus wishes that were stored before the window existed.
        applyVisibility();
        applyFocus();
        Log.i(TAG, "overlay window added over the game window");
    }

    /** Where the HUD page and the game's view sit on screen and how big they are, in physical
     *  px, with the display density, for the engine's touch handling. */
    private void reportGeometry() {
        // The game rectangle is the cutout SurfaceView when there is one, otherwise the whole
        // decor view.
        View game = mGameView != null ? mGameView : getWindow().getDecorView();
        if (mWeb == null) return;
        int[] a = new int[2];
        int[] g = new int[2];
        // Screen coordinates for both views. Example: a HUD at 0,0 and a game view shifted by a 90
        // px cutout send a gx of 90.
        mWeb.getLocationOnScreen(a);
        game.getLocationOnScreen(g);
        nativeOverlay(a[0], a[1], mWeb.getWidth(), mWeb.getHeight(),
            g[0], g[1], game.getWidth(), game.getHeight(),
            getResources().getDisplayMetrics().density);
    }

    private void createWebView() {
        // Used both by onCreate and by the renderer-loss handler; in both cases it adds the view
        // to mRoot and makes it mWeb.
        WebView web = new WebView(this);
        web.setBackgroundColor(Color.TRANSPARENT);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setLongClickable(false);
        web.setHapticFeedbackEnabled(false);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        // File and content access are off, so the page can load only what AssetClient serves.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        web.setWebViewClient(new AssetClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                Log.i(TAG, "js " + m.messageLevel() + ": " + m.message()
                      + " (" + m.sourceId() + ":" + m.lineNumber() + ")");
                // Returning true marks the message as handled after it goes to the app log.
                return true;
            }
        });
        // The page reaches this object as window.RanNative.
        web.addJavascriptInterface(new HudBridge(), "RanNative");
        mRoot.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mWeb = web;
        // Loads through AssetClient, which maps this URL to the bundled hud/index.html.
        web.loadUrl(START_URL + "?lang=" + sLang);
    }

    /**
     * WebView calls must run on the main thread; the engine-side statics post to sMain before
     * calling this. It does nothing while there is no WebView.
     */
    void eval(final String script) {
        if (mWeb != null) mWeb.evaluateJavascript(script, null);
    }

    /** The JS->native bridge, {@code window.RanNative} on the page. */
    static final class HudBridge {
        // The bridge just forwards; the engine does the checking.
        @JavascriptInterface
        public void intent(String json) {
            // Bridge methods run on a WebView background thread, so the engine call runs there
            // too.
            RanActivity.nativeIntent(json);
        }

        /** Device and engine info plus the number of queued crash reports. */
        @JavascriptInterface
        public String debugInfo() {
            RanActivity a = RanActivity.sActivity;
            // Returns an empty string while no activity exists.
            if (a == null) return "";
            String engine;
            // If the engine call fails, the result carries a line with the error's class name
            // instead.
            try { engine = nativeDebugInfo(); } catch (Throwable t) {
                engine = "engine: " + t.getClass().getSimpleName() + "\n"; }
            // listFiles returns null when the crash directory does not exist; only files named
            // report-* are counted.
            File[] reports = new File(a.getFilesDir(), "crash").listFiles();
            int queued = 0;
            if (reports != null) {
                for (File f : reports) if (f.getName().startsWith("report-")) queued++;
            }
            return CrashReporter.deviceInfo(a) + engine
                + "crash reports waiting " + queued + "\n";
        }

        /** Hands the user's problem report, with the engine's debug info, to CrashReporter. */
        @JavascriptInterface
        public String reportProblem(String note) {
            RanActivity a = RanActivity.sActivity;
            // "empty" is returned while no activity exists; otherwise CrashReporter's answer goes
            // back to the page.
            if (a == null) return "empty";
            String engine = "";
            try { engine = nativeDebugInfo(); } catch (Throwable ignored) {}
            return CrashReporter.userReport(a, note, engine);
        }

        @JavascriptInterface
        public void copyText(String text) {
            RanActivity a = RanActivity.sActivity;
            if (a == null || text == null) return;
            // The clipboard is set on the main thread, because bridge calls arrive on a background
            // thread.
            a.runOnUiThread(new Runnable() { public void run() {
                ClipboardManager cm = (ClipboardManager) a.getSystemService(CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("RanForever debug info", text));
            } });
        }

        /** "play" in the Play build, "" otherwise. */
        @JavascriptInterface
        public String store() {
            RanActivity a = RanActivity.sActivity;
            // Returns "" while no activity exists.
            return a != null && UpdateCheck.playBuild(a) ? "play" : "";
        }

        /** Only ranforever.com links leave the page this way; the Play build opens no
         *  top-up links. */
        @JavascriptInterface
        public void openUrl(final String url) {
            // Same slash-terminated prefix check as openExternal.
            if (url == null || !url.startsWith("https://ranforever.com/")) {
                Log.w(TAG, "openUrl refused"); return;
            }
            // Any URL that contains "#topup" is refused when UpdateCheck.playBuild is true.
            if (url.contains("#topup") && RanActivity.sActivity != null
                    && UpdateCheck.playBuild(RanActivity.sActivity)) {
                Log.w(TAG, "openUrl: no top-up link in the Play build"); return;
            }
            final RanActivity a = RanActivity.sActivity;
            if (a == null) return;
            a.runOnUiThread(new Runnable() { public void run() {
                try {
                    a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) { Log.w(TAG, "no browser: " + e); }
            } });
        }
    }

    /** Serves only the same-origin bundled assets; anything else dies here. */
    private final class AssetClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            Uri u = req.getUrl();
            // Any other scheme or host, including outside hosts the page might reference, gets an
            // empty 403.
            if (!"https".equals(u.getScheme()) || !HOST.equals(u.getHost())) {
                Log.w(TAG, "refused " + u);
                return status(403, "Forbidden");
            }
            String path = u.getPath();
            // The rankings API is proxied; everything else comes from the bundled assets.
            if ("/api/web/rankings".equals(path)) {
                // The query string goes to accountApi unchanged.
                return accountApi(path, u.getQuery());
            }
            // Example: "/" becomes "hud/index.html", "/hud/" becomes "hud/index.html", and
            // "/hud/app.js" becomes "hud/app.js".
            String rel = (path == null || path.length() <= 1) ? "/hud/index.html" : path;
            rel = rel.substring(1);
            if (rel.endsWith("/")) rel += "index.html";
            // Any path containing "..", such as "/hud/../x", gets 404 before the asset manager
            // sees it.
            if (rel.contains("..")) return status(404, "Not Found");
            try {
                // A missing asset throws IOException, which becomes a 404; the WebView takes the
                // stream and reads it.
                InputStream in = getAssets().open(rel, AssetManager.ACCESS_STREAMING);
                String mime = mimeOf(rel);
                Map<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-store");
                // A charset is given only to text and JSON types; binary types get null.
                return new WebResourceResponse(mime, mime.startsWith("text/")
                    || mime.endsWith("json") ? "utf-8" : null, 200, "OK", headers, in);
            } catch (IOException e) {
                Log.w(TAG, "no asset " + rel);
                return status(404, "Not Found");
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i(TAG, "page loaded: " + url);
        }

        @Override
        public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
            Log.w(TAG, "load error " + e.getErrorCode() + " " + e.getDescription() + ": " + r.getUrl());
        }

        // A renderer death must not take the app down with it: keep the process and put a
        // fresh page in the same container.
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail d) {
            // Returning true keeps the app process alive; only the current WebView is replaced,
            // and the new one loads START_URL afresh.
            Log.w(TAG, "HUD renderer gone (crashed: " + d.didCrash() + "); making a new WebView");
            if (view == mWeb) {
                mRoot.removeView(view);
                view.destroy();
                mWeb = null;
                createWebView();
            }
            return true;
        }

        // The page never navigates away from the bundled HUD.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            // Every navigation the page starts is cancelled, so it stays on the HUD; loadUrl calls
            // from this class still load.
            return true;
        }
    }

    /** Proxies an account API request to the configured source with a hard timeout; with
     *  no source it answers 503. */
    private WebResourceResponse accountApi(String path, String query) {
        // Runs on the WebView's request thread, called from shouldInterceptRequest, so the
        // blocking request stays off the main thread.
        String base = null;
        // A local override file first; the Play build falls back to ranforever.com.
        try (BufferedReader rd = new BufferedReader(
                new FileReader(new File(getFilesDir(), "ixdeno/api-source.txt")))) {
            // Only the first line of the override file is used; a missing file leaves base null.
            base = rd.readLine();
        } catch (IOException ignored) {}
        if (base == null && UpdateCheck.playBuild(this)) base = "https://ranforever.com";
        if (base == null || !(base = base.trim()).startsWith("http")) {
            return status(503, "No account API");
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base + path
                + (query != null ? "?" + query : "")).openConnection();
            // At most 5 s to connect and 6 s for each read; a timeout throws and becomes 502.
            c.setConnectTimeout(5000);
            c.setReadTimeout(6000);
            c.setRequestProperty("Accept", "application/json");
            int code = c.getResponseCode();
            // Status 400 and above returns the error body with the upstream code and the reason
            // "Error".
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            return new WebResourceResponse("application/json", "utf-8", code,
                code < 400 ? "OK" : "Error", headers, in);
        } catch (IOException e) {
            Log.w(TAG, "account API: " + e);
            return status(502, "Bad Gateway");
        }
    }

    /** True when the bundled asset-source.txt names an https:// source. */
    private boolean playBuild() {
        try (BufferedReader rd = new BufferedReader(
                new InputStreamReader(getAssets().open("asset-source.txt"), "UTF-8"))) {
            String line = rd.readLine();
            return line != null && line.trim().startsWith("https://");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * An empty body with the given status, used for every refusal and failure.
     */
    private static WebResourceResponse status(int code, String reason) {
        return new WebResourceResponse("text/plain", "utf-8", code, reason,
            null, new ByteArrayInputStream(new byte[0]));
    }

    private static String mimeOf(String rel) {
        // Lower-cased, so ".PNG" matches too; ".map" files are served as JSON.
        String r = rel.toLowerCase();
        if (r.endsWith(".html") || r.endsWith(".htm")) return "text/html";
        if (r.endsWith(".js") || r.endsWith(".mjs")) return "text/javascript";
        if (r.endsWith(".css")) return "text/css";
        if (r.endsWith(".json") || r.endsWith(".map")) return "application/json";
        if (r.endsWith(".png")) return "image/png";
        if (r.endsWith(".jpg") || r.endsWith(".jpeg")) return "image/jpeg";
        if (r.endsWith(".webp")) return "image/webp";
        if (r.endsWith(".svg")) return "image/svg+xml";
        if (r.endsWith(".woff2")) return "font/woff2";
        if (r.endsWith(".woff")) return "font/woff";
        if (r.endsWith(".ttf")) return "font/ttf";
        // Any extension not listed is served as generic binary, without a charset.
        return "application/octet-stream";
    }
}
