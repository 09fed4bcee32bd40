/*
 * Drives Goods through the GoodsNative interface that MainActivity attaches to its WebView, with
 * local licence and ad HTTP servers on fixed loopback ports started before each test and stopped
 * after it. Each check calls request, which passes a fresh id to Goods.request, pumps the main
 * looper until the matching GoodsUI.reply script appears, and parses the JSON inside it.
 * Background work that Goods queues, such as the price fetch and ad refills, is awaited by idle,
 * which reads the private pool of Goods by reflection. Several tests stop and restart a server
 * mid-run to check offline behaviour, and they seed or inspect the goods_license preferences to
 * check token handling.
 */
package com.melveVo.melveVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.AdServerStub;
import stubs.LicenseServerStub;

/** Goods as MainActivity joins it, against the stand-ins on the ports the build sets. */
@RunWith(RobolectricTestRunner.class)
public class GoodsTest {
    /**
     * Fixed rather than taken from port 0 because the app reaches the servers at preset addresses;
     * the buy_url asserted below carries LICENSE_PORT, since the licence server builds it from the
     * Host it was called on.
     */
    private static final int LICENSE_PORT = 18481, ADS_PORT = 18482;
    /**
     * Either may be null after a test stops its server on purpose and clears the field.
     */
    private HttpServer licenseServer, adServer;
    private MainActivity activity;
    private WebView webView;
    private Goods goods;
    private SharedPreferences prefs;
    /**
     * Counter behind the request ids, so each wait looks for its own reply prefix and an earlier
     * reply cannot satisfy a later wait.
     */
    private int calls;

    @Before
    public void start() throws Exception {
        // Both servers listen before the activity is built, so nothing the activity does during
        // setup finds them closed.
        licenseServer = LicenseServerStub.start(LICENSE_PORT);
        adServer = AdServerStub.start(ADS_PORT);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Fetched from the WebView's registered interfaces rather than constructed, so the tests
        // exercise the same instance MainActivity wires up.
        goods = (Goods) shadowOf(webView).getJavascriptInterface("GoodsNative");
        // The same file that holds the token, email and checked time, as the tests that seed and
        // inspect it rely on.
        prefs = activity.getSharedPreferences("goods_license", Context.MODE_PRIVATE);
    }

    @After
    public void stop() {
        // The null checks cover tests that stopped a server themselves and set its field to null.
        if (licenseServer != null) licenseServer.stop(0);
        if (adServer != null) adServer.stop(0);
    }

    /** Sends one request as the page does and returns the data of its GoodsUI.reply call. */
    private JSONObject request(String action, String params) throws Exception {
        String id = "r" + (++calls);
        goods.request(id, action, params);
        // For id r3 the reply script begins window.GoodsUI && GoodsUI.reply("r3", and the data
        // object follows the comma.
        String prefix = "window.GoodsUI && GoodsUI.reply(\"" + id + "\",";
        // Polls for up to 30 seconds, because replies come from background threads and reach the
        // WebView only through the main looper.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            // Runs the tasks posted to the main thread, where the reply script gets evaluated.
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                // Drops the prefix and the last character, the closing parenthesis, which leaves
                // only the data object.
                return new JSONObject(js.substring(prefix.length(), js.length() - 1));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + action);
    }

    /** Waits until the background jobs that Goods queued have run. */
    private void idle() throws Exception {
        // Reading the private pool field means that renaming or retyping it in Goods breaks every
        // test that calls idle.
        Field field = Goods.class.getDeclaredField("pool");
        field.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(goods);
        // Needs three consecutive empty readings 20 ms apart, and any busy reading resets the
        // count to zero, so a job that is submitted just after one empty reading is still waited
        // for.
        for (int quiet = 0; quiet < 3; Thread.sleep(20)) {
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
        }
    }

    private static String adId(JSONObject reply) throws Exception {
        // Returns null when the reply's ad is JSON null, which these tests treat as no ad served.
        return reply.isNull("ad") ? null : reply.getJSONObject("ad").getString("id");
    }

    @Test
    public void stateWhenUnlicensedThenCarriesThePrefetchedPrice() throws Exception {
        JSONObject state = request("state", "{}");
        assertTrue(state.getBoolean("ok"));
        assertFalse(state.getBoolean("licensed"));
        assertEquals("melveVo", state.getString("name"));
        assertEquals("http://127.0.0.1:18481/app/melvevo/license", state.getString("buy_url"));
        // The first reply comes before the price fetch finishes, so the text is still empty; after
        // idle it holds the licence server's price answer for product melvevo.
        assertEquals("", state.getString("price_text"));
        idle();
        assertEquals("A licence for melvevo: 2.99 EUR", request("state", "{}").getString("price_text"));
    }

    @Test
    public void adServesTheBannerAndTheNextFetchExcludesIt() throws Exception {
        // The state request starts the ad prefetch, so the banner is ready once idle returns.
        request("state", "{}");
        idle();
        JSONObject first = request("ad", "{}");
        assertFalse(first.getBoolean("licensed"));
        assertEquals("phone_banner-1", adId(first));
        // Serving phone_banner-1 queues a refill that excludes it, and the server answers with the
        // first remaining id, phone_banner-2.
        idle();
        assertEquals("phone_banner-2", adId(request("ad", "{}")));
    }

    @Test
    public void fullIsOneShotUntilTheRefillLands() throws Exception {
        request("state", "{}");
        idle();
        // With the ad server down, the video that was prefetched during state must still be served
        // exactly once.
        adServer.stop(0);
        adServer = null;
        assertEquals("phone_video-1", adId(request("full", "{}")));
        idle();
        // The served video was consumed and its refill could not connect, so nothing is left to
        // serve.
        assertEquals(null, adId(request("full", "{}")));
        idle();
        adServer = AdServerStub.start(ADS_PORT);
        // Restarting the server does not fill the slot by itself; this empty request triggers a
        // new fetch, which lands by the next idle.
        assertEquals(null, adId(request("full", "{}")));
        idle();
        assertEquals("phone_video-1", adId(request("full", "{}")));
    }

    @Test
    public void licenseRefusalsPassThroughAndStoreNoToken() throws Exception {
        JSONObject code = request("license", "{\"action\":\"request_code\",\"email\":\" A@B.c \"}");
        assertFalse(code.getBoolean("ok"));
        assertEquals("There is no licence for a@b.c.", code.getString("error"));
        JSONObject verify = request("license", "{\"action\":\"verify\",\"email\":\"a@b.c\",\"code\":\"1\"}");
        assertFalse(verify.getBoolean("ok"));
        assertEquals("The code for a@b.c is wrong.", verify.getString("error"));
        assertFalse(prefs.contains("token"));
        licenseServer.stop(0);
        licenseServer = null;
        // With the server unreachable, Goods answers with its own connection message instead of a
        // server error.
        assertEquals("No connection to license-host.example. Please check the internet.",
                request("license", "{\"action\":\"verify\",\"email\":\"a@b.c\",\"code\":\"1\"}").getString("error"));
    }

    @Test
    public void licensedGetsNoAdsAndForgetRemovesTokenAndEmail() throws Exception {
        // A token, an email and a current checked time together make state report licensed.
        prefs.edit().putString("token", "t").putString("email", "a@b.c")
                .putLong("checked", System.currentTimeMillis()).commit();
        JSONObject state = request("state", "{}");
        assertTrue(state.getBoolean("licensed"));
        assertEquals("a@b.c", state.getString("email"));
        JSONObject ad = request("ad", "{}");
        assertTrue(ad.getBoolean("licensed"));
        assertEquals(null, adId(ad));
        // Licensed users get no full-screen ad either, even though the ad server is running.
        assertEquals(null, adId(request("full", "{}")));
        assertTrue(request("forget", "{}").getBoolean("ok"));
        assertFalse(prefs.contains("token"));
        assertFalse(prefs.contains("email"));
        assertFalse(request("state", "{}").getBoolean("licensed"));
    }

    @Test
    public void recheckDropsAnOldTokenOnlyWhenTheServerSaysUnlicensed() throws Exception {
        // Two days in milliseconds, used to age the checked time past the point that triggers a
        // recheck.
        long twoDays = 2 * 86400000L;
        prefs.edit().putString("token", "t").putLong("checked", System.currentTimeMillis()).commit();
        request("state", "{}");
        idle();
        assertTrue("a fresh token is not checked", prefs.contains("token"));

        // The backdated time makes the next state request recheck, but with the server down the
        // check fails and the token must stay.
        prefs.edit().putLong("checked", System.currentTimeMillis() - twoDays).commit();
        licenseServer.stop(0);
        licenseServer = null;
        request("state", "{}");
        idle();
        assertTrue("a failed check keeps the token", prefs.contains("token"));

        // The restarted server answers check with licensed false, and only that answer removes the
        // token.
        licenseServer = LicenseServerStub.start(LICENSE_PORT);
        request("state", "{}");
        idle();
        assertFalse(prefs.contains("token"));
    }

    @Test
    public void errorsAnswerOkFalse() throws Exception {
        JSONObject unknown = request("nothing", "{}");
        assertFalse(unknown.getBoolean("ok"));
        assertEquals("unknown", unknown.getString("error"));
        // Malformed params still produce an ok false reply with some error text rather than an
        // exception.
        JSONObject broken = request("state", "{");
        assertFalse(broken.getBoolean("ok"));
        assertFalse(broken.getString("error").isEmpty());
        // A null params string is accepted for forget.
        assertTrue(request("forget", null).getBoolean("ok"));
    }
}
