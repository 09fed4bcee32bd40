/*
 * Checks MainActivity's startup and its WebView wiring under Robolectric: the bundled page, the
 * keep-screen-on flag, storage and vibration through the Android bridge, window insets sent to the
 * page in dp, back handling that asks the page first, the pause notice, and which link loads leave
 * the app. Each test instance builds a fresh activity in its field initializers, and the page side
 * is played by reading the last evaluated script and by invoking its callback by hand.
 */
package com.melveVo.melveVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Field initializers run once per test instance, so every test starts from a newly set-up
     * activity.
     */
    private final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final WebView webView = webViewOf(activity);

    private static WebView webViewOf(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private MainActivity.Bridge bridge() {
        // The bridge is registered under the name Android, separately from the GoodsNative
        // interface of Goods.
        return (MainActivity.Bridge) shadowOf(webView).getJavascriptInterface("Android");
    }

    @Test
    public void startLoadsBundledPageKeepsScreenOnAndAttachesInterfaces() {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof MainActivity.Bridge);
        assertTrue(shadowOf(webView).getJavascriptInterface("GoodsNative") instanceof Goods);
    }

    @Test
    public void saveThenLoadReturnsTheValue() {
        bridge().save("best", "7");
        assertEquals("7", bridge().load("best"));
        // A key that was never saved loads as null rather than as an empty string.
        assertNull(bridge().load("never"));
    }

    @Test
    public void vibrateClampsTheDuration() {
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        // Durations are clamped to 10 through 600 ms: a request of 1 becomes 10 and a request of
        // 5000 becomes 600.
        bridge().vibrate(1);
        assertEquals(10, vibrator.getMilliseconds());
        bridge().vibrate(5000);
        assertEquals(600, vibrator.getMilliseconds());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void insetsReachThePageInDp() {
        ViewCompat.dispatchApplyWindowInsets(webView, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 72, 0, 48)).build());
        assertEquals("window.App && App.setInsets(24.0,16.0,0.0,0.0)",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void backFinishesOnlyWhenThePageAnswersExitOrNothing() {
        // Back does not finish at once; it evaluates App.back() and acts only on the value that
        // script returns.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("App.back()", shadowOf(webView).getLastEvaluatedJavascript());
        // The result arrives JSON-encoded, so any string other than exit, such as closed, keeps
        // the activity open.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"closed\"");
        assertFalse(activity.isFinishing());
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
        assertTrue(activity.isFinishing());
        // A second activity is needed because the first is already finishing; it checks that a
        // null result also finishes.
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        other.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(webViewOf(other)).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(other.isFinishing());
    }

    @Test
    public void pauseTellsThePage() {
        // The pause script is guarded with window.App, so nothing fails if the page has not
        // defined App yet.
        controller.pause();
        assertEquals("window.App && App.pause()", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void onlyNonFileLinksGoToAnotherApp() {
        // A file URL stays in the WebView: the client returns false and starts no activity.
        assertFalse(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, link("file:///android_asset/index.html")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Any other URL goes to an ACTION_VIEW intent, and the client returns true so the WebView
        // does not load it itself.
        assertTrue(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, link("http://127.0.0.1:18482/ads/phone_banner-1")));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://127.0.0.1:18482/ads/phone_banner-1", started.getDataString());
    }

    private static WebResourceRequest link(String url) {
        // A hand-built request in which only the URL varies; every other getter describes a
        // main-frame GET with a user gesture.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
