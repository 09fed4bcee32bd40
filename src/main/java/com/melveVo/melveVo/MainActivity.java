/*
 * Hosts the game as a bundled page in an edge-to-edge, full-screen WebView and connects it to
 * native code. It exposes two JavaScript objects: Android, with string storage in shared
 * preferences and vibration, and GoodsNative, backed by Goods. System-bar and cutout insets reach
 * the page in density-independent pixels when they change and after each page load. Back presses
 * and pauses are forwarded to the page's App object, and navigation off the file scheme opens in
 * another app.
 */
package com.melveVo.melveVo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * Raw pixel insets, kept so onPageFinished can resend them after a reload.
     */
    private int insetTop = 0, insetBottom = 0, insetLeft = 0, insetRight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the screen awake and go edge-to-edge.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Content draws behind the system bars, which is why the page receives insets to pad
        // itself.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Allow chrome://inspect debugging of the WebView in debug builds only.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView = new WebView(this);
        // Areas the page has not painted yet show black.
        webView.setBackgroundColor(Color.BLACK);
        setContentView(webView);
        goFullScreen();

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // Lets the page start sound and video without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);

        // No long-press menus, haptics or scroll bars.
        webView.setLongClickable(false);
        // Returning true consumes the long press, so no selection or context menu appears.
        webView.setOnLongClickListener(v -> true);
        webView.setHapticFeedbackEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Methods marked @JavascriptInterface become callable as window.Android and
        // window.GoodsNative.
        webView.addJavascriptInterface(new Bridge(), "Android");
        webView.addJavascriptInterface(new Goods(this, webView), "GoodsNative");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                Log.i("GalacticPinball", m.messageLevel() + " " + m.message()
                        + " @" + m.sourceId() + ":" + m.lineNumber());
                // Returning true marks the message handled, so the WebView does not log it itself.
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Anything that is not the bundled game opens in the system browser.
                Uri url = r.getUrl();
                // Only file URLs stay in the WebView; if no app can view another URL, the
                // exception is swallowed and the navigation is still cancelled.
                if ("file".equals(url.getScheme())) return false;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, url));
                } catch (Exception ignored) { }
                return true;
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                sendInsets();
            }
        });

        ViewCompat.setOnApplyWindowInsetsListener(webView, (v, insets) -> {
            // The cutout is included so notch areas count as unsafe space.
            Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            insetTop = i.top; insetBottom = i.bottom;
            insetLeft = i.left; insetRight = i.right;
            sendInsets();
            // The insets are passed on unconsumed.
            return insets;
        });

        // Back is handled by the page; the activity closes when it answers "exit" or nothing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                webView.evaluateJavascript("App.back()", result -> {
                    // result is the JSON-encoded value of App.back(), so a returned string exit
                    // arrives quoted and still matches contains, and nothing arrives as null.
                    if (result == null || result.equals("null")
                            || result.contains("exit")) finish();
                });
            }
        });

        webView.loadUrl("file:///android_asset/index.html");
    }

    private void sendInsets() {
        // The listener or page callbacks can fire after onDestroy has cleared webView.
        if (webView == null) return;
        // Insets are divided by density to get CSS pixels; for example, 72 px at density 3.0
        // becomes 24.0.
        float d = getResources().getDisplayMetrics().density;
        String js = "window.App && App.setInsets("
                + (insetTop / d) + "," + (insetBottom / d) + ","
                + (insetLeft / d) + "," + (insetRight / d) + ")";
        webView.evaluateJavascript(js, null);
    }

    private void goFullScreen() {
        WindowInsetsControllerCompat c =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        c.hide(WindowInsetsCompat.Type.systemBars());
        // Hidden bars reappear briefly on a swipe, then hide again.
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the bars again when focus returns, for example after a dialog.
        if (hasFocus) goFullScreen();
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            // The page is told to pause before the WebView itself is paused.
            webView.evaluateJavascript("window.App && App.pause()", null);
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            // Nulling the field makes the later null checks skip the destroyed view.
            webView = null;
        }
        super.onDestroy();
    }

    public class Bridge {
        /**
         * This file is separate from the license data that Goods keeps.
         */
        private final SharedPreferences prefs =
                getSharedPreferences("melvevo", MODE_PRIVATE);

        @JavascriptInterface
        public String load(String key) {
            // Returns null for a key that was never saved.
            return prefs.getString(key, null);
        }

        @JavascriptInterface
        public void save(String key, String value) {
            prefs.edit().putString(key, value).apply();
        }

        @JavascriptInterface
        public void vibrate(int millis) {
            try {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (v == null || !v.hasVibrator()) return;
                // Clamps the duration to 10..600 ms: 2000 becomes 600, and 0 or a negative value
                // becomes 10.
                int ms = Math.max(10, Math.min(millis, 600));
                // VibrationEffect exists only from API 26; older devices use the plain duration
                // call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(ms);
                }
            } catch (Exception ignored) { }
        }
    }
}
