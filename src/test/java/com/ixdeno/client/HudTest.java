/*
 * Drives RanActivity's page side through Robolectric. Static push methods and HudBridge calls are
 * checked against the last JavaScript the shadow WebView evaluated. Requests are handed straight
 * to the activity's WebViewClient, so no page or network is involved. Other checks read the
 * overlay's window layout params, the shadow InputMethodManager, the activities started, the
 * clipboard and debugInfo, which shows what reached the engine side. Most calls post work to the
 * main looper, so each step idles it before asserting.
 */
package com.ixdeno.client;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HudTest extends AppCase {

    /**
     * Only the last evaluated script is kept, so coalescing shows up as which value won.
     */
    static String lastScript(RanActivity a) {
        return shadowOf(web(a)).getLastEvaluatedJavascript();
    }

    /**
     * A minimal GET with no headers, passed to shouldInterceptRequest as the WebView would pass a
     * load. The answer is the activity's own response, or null.
     */
    static WebResourceResponse get(RanActivity a, String url) {
        WebView w = web(a);
        return shadowOf(w).getWebViewClient().shouldInterceptRequest(w, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /**
     * Reads the whole response stream as UTF-8.
     */
    static String body(WebResourceResponse r) throws Exception {
        return new String(r.getData().readAllBytes(), "UTF-8");
    }

    /** the Play build: the manifest's meta-data ran.store = play. */
    static void playBuild() throws Exception {
        Bundle meta = new Bundle();
        meta.putString("ran.store", "play");
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName())
            .applicationInfo.metaData = meta;
    }

    @Test
    public void engineStateAndLobbyReachThePageCoalesced() throws Exception {
        RanActivity a = launch();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Ten pushes before the looper runs: a single task evaluates only the last state,
        // {"n":10}, and leaves the looper idle. Pushes posted before that one task ran were
        // dropped.
        for (int i = 1; i <= 10; i++) RanActivity.pushState("{\"n\":" + i + "}");
        main.runOneTask();
        // The JSON arrives as an escaped JavaScript string literal, guarded by window.__hud&& so
        // that a page without the hud object gets no error.
        assertEquals("window.__hud&&window.__hud.state(\"{\\\"n\\\":10}\")", lastScript(a));
        assertTrue(main.isIdle());
        RanActivity.pushLobby("{\"rooms\":[]}");
        RanActivity.pushState("{\"n\":11}");
        RanActivity.pushLobby("{\"rooms\":[1]}");
        idle();
        // With lobbies and a state pending together, the state's script is the last one evaluated.
        assertEquals("window.__hud&&window.__hud.state(\"{\\\"n\\\":11}\")", lastScript(a));
        RanActivity.pushLobby("{\"rooms\":[2]}");
        idle();
        assertEquals("window.__hud&&window.__hud.lobby&&window.__hud.lobby(\"{\\\"rooms\\\":[2]}\")",
            lastScript(a));
        RanActivity.lobbyResult(7, "{\"ok\":true}");
        idle();
        assertEquals("window.__hud&&window.__hud.lobbyResult&&window.__hud.lobbyResult(7,"
            + "\"{\\\"ok\\\":true}\")", lastScript(a));
        // A null result reaches the page as a bare null, not as a quoted string.
        RanActivity.lobbyResult(8, null);
        idle();
        assertTrue(lastScript(a).endsWith("lobbyResult(8,null)"));
    }

    @Test
    public void pageIntentDebugInfoAndCopyReachEngineAndClipboard() throws Exception {
        RanActivity a = launch();
        RanActivity.HudBridge page = new RanActivity.HudBridge();
        page.intent("{\"name\":\"open\",\"args\":[\"bag\"]}");
        File crash = new File(a.getFilesDir(), "crash");
        crash.mkdirs();
        // Two waiting .txt files are planted, but debugInfo counts only one of them as a crash
        // report waiting.
        new File(crash, "report-1.txt").createNewFile();
        new File(crash, "user-1.txt").createNewFile();
        String info = page.debugInfo();
        assertTrue(info, info.startsWith("app 1.0 (1)\nbuild free\n"));
        assertTrue(info, info.contains("lang en\n"));
        assertTrue(info, info.contains("engine: stand-in"));
        assertTrue(info, info.contains("nativeIntent {\"name\":\"open\",\"args\":[\"bag\"]}\n"));
        assertTrue(info, info.endsWith("crash reports waiting 1\n"));
        page.copyText(info);
        // copyText acts only once the main looper runs, so idle comes before the clipboard is
        // read.
        idle();
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(info, cb.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void onlyTheSitesOwnLinksOpenAndThePlayBuildOpensNoTopUp() throws Exception {
        RanActivity a = launch();
        RanActivity.HudBridge page = new RanActivity.HudBridge();
        // The free build reports an empty store.
        assertEquals("", page.store());
        page.openUrl("https://ranforever.com/#topup");
        idle();
        assertEquals(Uri.parse("https://ranforever.com/#topup"), shadowOf(a).getNextStartedActivity().getData());
        // Neither a look-alike host nor plain http opens anything, whether it comes through
        // openUrl or openExternal.
        page.openUrl("https://ranforever.com.example/");
        RanActivity.openExternal("http://ranforever.com/news");
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        RanActivity.openExternal("https://ranforever.com/news");
        idle();
        assertEquals(Uri.parse("https://ranforever.com/news"), shadowOf(a).getNextStartedActivity().getData());

        playBuild();
        UpdateCheck.sPlay = null;
        assertEquals("play", page.store());
        // In the Play build the top-up link is refused while other site links still open; the null
        // that follows shows only the guide was started.
        page.openUrl("https://ranforever.com/#topup");
        page.openUrl("https://ranforever.com/guide");
        idle();
        assertEquals(Uri.parse("https://ranforever.com/guide"), shadowOf(a).getNextStartedActivity().getData());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void bundledFilesAreServedWithTheirTypesAndNothingElse() throws Exception {
        RanActivity a = launch();
        // A query string on START_URL does not change what is served, and the host's root serves
        // the same page.
        WebResourceResponse page = get(a, RanActivity.START_URL + "?lang=th");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("utf-8", page.getEncoding());
        assertTrue(body(page).contains("window.__hud"));
        assertTrue(body(get(a, "https://" + RanActivity.HOST + "/")).contains("window.__hud"));
        WebResourceResponse pack = get(a, "https://" + RanActivity.HOST + "/lang/gametext.th.json");
        assertEquals("application/json", pack.getMimeType());
        assertEquals("utf-8", pack.getEncoding());
        // A foreign host or a plain-http scheme gets a 403 before any path lookup. A path
        // containing .. or a missing file gets a 404, so asset-source.txt is not reachable through
        // the hud path.
        assertEquals(403, get(a, "https://example.com/hud/index.html").getStatusCode());
        assertEquals(403, get(a, "http://" + RanActivity.HOST + "/hud/index.html").getStatusCode());
        assertEquals(404, get(a, "https://" + RanActivity.HOST + "/hud/../asset-source.txt").getStatusCode());
        assertEquals(404, get(a, "https://" + RanActivity.HOST + "/hud/missing.js").getStatusCode());
        WebView w = web(a);
        WebViewClient client = shadowOf(w).getWebViewClient();
        // Returns true even for a null request, so the WebView loads no navigation on its own.
        assertTrue(client.shouldOverrideUrlLoading(w, (WebResourceRequest) null));
    }

    @Test
    public void rankingsAreProxiedToTheConfiguredSource() throws Exception {
        RanActivity a = launch();
        String rankings = "https://" + RanActivity.HOST + "/api/web/rankings?top=2";
        // With no api-source.txt present, rankings answer 503.
        assertEquals(503, get(a, rankings).getStatusCode());
        File source = new File(a.getFilesDir(), "ixdeno/api-source.txt");
        source.getParentFile().mkdirs();
        // The value is written with a leading space and a trailing newline. The 404 that follows,
        // rather than a 503, shows it was accepted as the source; the 404 lasts until the file is
        // served.
        Files.writeString(source.toPath(), " http://127.0.0.1:" + StubServer.appPort() + "\n");
        assertEquals(404, get(a, rankings).getStatusCode());
        serve("api/web/rankings");
        WebResourceResponse r = get(a, rankings);
        assertEquals(200, r.getStatusCode());
        assertTrue(body(r).contains("\"Rodito\""));
        server.stop();
        // A source that no longer answers gives 502.
        assertEquals(502, get(a, rankings).getStatusCode());
    }

    @Test
    public void hudVisibilityFocusKeyboardBackKeyAndInsets() throws Exception {
        RanActivity a = launch();
        WebView w = web(a);
        View overlay = (View) w.getParent();
        // The overlay window's layout params, read by reflection so the touch and focus flags can
        // be checked.
        WindowManager.LayoutParams lp = org.robolectric.util.ReflectionHelpers.getField(a, "mLp");
        RanActivity.setHudVisible(true);
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        RanActivity.setHudVisible(false);
        idle();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        // A hidden hud also lets touches through to what lies beneath and tells the page that it
        // is hidden.
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals("window.__hud&&window.__hud.visible(false)", lastScript(a));
        RanActivity.setHudVisible(true);
        idle();
        assertEquals("window.__hud&&window.__hud.visible(true)", lastScript(a));

        RanActivity.setOverlayFocusable(true);
        idle();
        assertEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        RanActivity.showPageKeyboard();
        // A plain idle would not run this step; the 150 ms of looper time is what lets the
        // keyboard request take effect.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        RanActivity.setOverlayFocusable(false);
        idle();
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        // Making the overlay unfocusable again also hides the soft keyboard.
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // Back key down is consumed without any script being sent; only key up calls the page's
        // back().
        assertTrue(overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("window.__hud&&window.__hud.visible(true)", lastScript(a));
        assertTrue(overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals("window.__hud&&window.__hud.back&&window.__hud.back()", lastScript(a));

        WindowInsets ime = new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
            .setVisible(WindowInsets.Type.ime(), true)
            .setInsetsIgnoringVisibility(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 48, 0))
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 30, 0, 0))
            .build();
        // Insets on the decor view pass the IME height, 300, to the engine.
        a.getWindow().getDecorView().dispatchApplyWindowInsets(ime);
        assertTrue(engine(), engine().contains("nativeImeHeight 300\n"));
        // The overlay pads itself by the status bar top (30) and the navigation bar right (48),
        // and consumes the IME inset, so it is not visible in the insets returned.
        WindowInsets out = overlay.dispatchApplyWindowInsets(ime);
        assertEquals(30, overlay.getPaddingTop());
        assertEquals(48, overlay.getPaddingRight());
        assertFalse(out.isVisible(WindowInsets.Type.ime()));
    }
}
