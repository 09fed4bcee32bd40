/*
 * The host's part of the start command: it stands in for the Android system and its WebView
 * engine. It starts the ad and licence server stand-ins on loopback ports, points the app's
 * server settings at them, launches the manifest's launcher activity under Robolectric, finishes
 * the page load as the WebView would, passes the page's first GoodsNative requests (state, then
 * ad), prints what the app did, then pauses and destroys the activity.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

public final class AppHost {
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("license.server", "http://127.0.0.1:" + LicenseServerStub.start(0).getAddress().getPort());
        System.setProperty("ads.server", "http://127.0.0.1:" + AdServerStub.start(0).getAddress().getPort());
        System.out.println("licence server stand-in: " + System.getProperty("license.server"));
        System.out.println("ad server stand-in: " + System.getProperty("ads.server"));
        Result result = new JUnitCore().run(Launch.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void run() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup();
            WebView webView = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
            ShadowWebView shadow = shadowOf(webView);
            System.out.println("loaded: " + shadow.getLastLoadedUrl());
            shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
            System.out.println("evaluated: " + shadow.getLastEvaluatedJavascript());

            Object goods = shadow.getJavascriptInterface("GoodsNative");
            Method request = goods.getClass().getMethod("request", String.class, String.class, String.class);
            request.setAccessible(true);
            request.invoke(goods, "1", "state", "{}");
            System.out.println("reply: " + reply(shadow, "\"1\""));
            // The state request starts the ad prefetch; the page asks for its banner once it is shown.
            Thread.sleep(1000);
            request.invoke(goods, "2", "ad", "{}");
            System.out.println("reply: " + reply(shadow, "\"2\""));

            controller.pause();
            System.out.println("evaluated: " + shadow.getLastEvaluatedJavascript());
            controller.stop().destroy();
            System.out.println("destroyed");
        }

        private static String reply(ShadowWebView shadow, String id) throws InterruptedException {
            for (int i = 0; i < 200; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                String js = shadow.getLastEvaluatedJavascript();
                if (js != null && js.contains("GoodsUI.reply(" + id)) return js;
                Thread.sleep(50);
            }
            throw new AssertionError("no reply " + id);
        }
    }
}
