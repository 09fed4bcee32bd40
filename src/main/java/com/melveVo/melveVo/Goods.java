/*
 * Serves asynchronous requests from the page: each request runs on a three-thread pool, is
 * dispatched by action name in handle, and its JSON result, or an error object, is posted to the
 * main thread and evaluated as a GoodsUI.reply call. A non-empty token in shared preferences is
 * what makes the user count as licensed. While the user is unlicensed, banner, fullscreen and
 * price data are prefetched into volatile fields by background jobs. The busy set lets only one
 * job per key be queued or running at a time. The state action starts those prefetches and a daily
 * token recheck, ad and full hand out the cached object and queue the next fetch, and a successful
 * verify stores the token and drops cached ads.
 */
package com.melveVo.melveVo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Bridge between the page (fullscreen ads, the license dialog), the license server
 * and the ad server.
 *
 * The page calls GoodsNative.request(id, action, jsonParams) and gets the reply via
 * GoodsUI.reply(id, data) evaluated back in the page.
 *
 * Slots: fullscreen = phone_video, then phone_full; banner = phone_banner.
 * Banners are prefetched; prices come from the license server.
 *
 * Actions:
 *   state                          -> { ok, licensed, email, name, buy_url, price_text }
 *   ad    {}                       -> { ok, ad: {...}|null, licensed }
 *   full  {}                       -> { ok, ad: {...}|null }             // one-shot: consumed on read
 *   license {action:'request_code'|'verify', email, code}
 *   forget {}
 */
final class Goods {
    static final String LICENSE_SERVER = System.getProperty("license.server", "https://license-host.example");
    static final String ADS_SERVER = System.getProperty("ads.server", "https://ads-host.example");
    static final String PRODUCT = "melvevo";
    /**
     * PRODUCT goes with every license request and into the default buy link built in state; SOURCE
     * identifies the app to the ad server.
     */
    static final String SOURCE = "melvevo_android";
    static final String NAME = "melveVo";

    private final WebView view;
    private final SharedPreferences prefs;
    /**
     * Page requests and background fetches share these three threads, so while all three are
     * blocked on the network, queued replies wait.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    /**
     * The WebView must be called on its UI thread, so replies built on pool threads are posted
     * through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds the keys of background jobs that are queued or running; every access synchronizes on
     * the set itself.
     */
    private final Set<String> busy = new HashSet<>();

    /**
     * These fields are volatile so values written by pool threads are seen by handle on other
     * threads; price is only ever replaced whole, never changed in place.
     */
    private volatile JSONObject banner;                                    // last prefetched banner
    private volatile JSONObject full;                                      // last prefetched fullscreen
    private volatile JSONObject price = new JSONObject();                  // price text and buy link

    Goods(Context context, WebView webView) {
        // The token, email and checked time live in this file, separate from the game's own save
        // data.
        prefs = context.getSharedPreferences("goods_license", Context.MODE_PRIVATE);
        view = webView;
    }

    /**
     * Called from JavaScript off the main thread; it returns at once and does the work on the
     * pool, and id is echoed back unchanged so the page can match each reply to its call. A null
     * params is treated as an empty object.
     */
    @JavascriptInterface
    public void request(final String id, final String action, final String params) {
        pool.execute(() -> {
            String data;
            try {
                JSONObject in = new JSONObject(params == null ? "{}" : params);
                data = handle(action, in).toString();
            } catch (Throwable t) {
                // Any throwable, such as unparsable params or a null action, becomes an error
                // reply; double quotes in the message become single quotes before it is quoted,
                // and a null message is sent as the text null.
                data = "{\"ok\":false,\"error\":"
                        + JSONObject.quote(String.valueOf(t.getMessage()).replace("\"", "'")) + "}";
            }
            // data is spliced in as a raw JSON literal while id is quoted as a string; the
            // window.GoodsUI guard makes this a no-op if the page has not defined it.
            String js = "window.GoodsUI && GoodsUI.reply(" + JSONObject.quote(id) + "," + data + ")";
            main.post(() -> view.evaluateJavascript(js, null));
        });
    }

    boolean licensed() {
        // Only the presence of a token is checked here; whether the server still accepts it is
        // decided in recheck.
        return !prefs.getString("token", "").isEmpty();
    }

    /* ----- network ----- */

    private JSONObject remote(String server, String path, JSONObject params, boolean post, int timeoutMs)
            throws Exception {
        StringBuilder form = new StringBuilder();
        // Every key becomes a URL-encoded key=value pair, with values read through optString; for
        // example, format phone_banner and an empty exclude give format=phone_banner&exclude=.
        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            String key = it.next();
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(params.optString(key, ""), "UTF-8"));
        }
        // GET requests carry the form as the query string and POST requests send it as the body;
        // an empty form adds no question mark.
        String url = server + path + ((post || form.length() == 0) ? "" : "?" + form);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setRequestProperty("User-Agent", NAME + " (Android; ExampleShop)");
        if (post) {
            byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        // getInputStream throws on an HTTP error status, so callers see such replies as
        // exceptions; the body must parse as a JSON object or that also throws.
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            return new JSONObject(buf.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }

    /** One ad slot from the server; null when licensed, when none is returned or on failure. */
    private JSONObject ad(String format, String excluding) {
        // Licensed users get no ad and no request is made.
        if (licensed()) return null;
        try {
            JSONObject body = new JSONObject();
            body.put("format", format);
            body.put("source", SOURCE);
            body.put("platform", "android");
            // exclude carries the id of an ad the server should avoid returning; empty means
            // nothing is excluded.
            body.put("exclude", excluding == null ? "" : excluding);
            JSONObject data = remote(ADS_SERVER, "/api/ad.py", body, false, 10000);
            // optJSONObject gives null when ad is missing or not an object, which callers treat
            // like a failed fetch.
            return data.optJSONObject("ad");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A job whose key is already busy is dropped, not deferred; the finally block frees the key
     * even when the job throws, so a failure never blocks later fetches.
     */
    private void background(String key, Runnable job) {
        synchronized (busy) {
            if (busy.contains(key)) return;
            busy.add(key);
        }
        pool.execute(() -> {
            try {
                job.run();
            } finally {
                synchronized (busy) {
                    busy.remove(key);
                }
            }
        });
    }

    private void fillBanner(String excluding) {
        JSONObject ad = ad("phone_banner", excluding);
        // A failed fetch keeps the previous banner instead of clearing it.
        if (ad != null) banner = ad;
    }

    /** Fullscreen: phone_video first, phone_full as the fallback. */
    private void fillFull() {
        JSONObject ad = ad("phone_video", "");
        if (ad == null) ad = ad("phone_full", "");
        // When both formats fail, full is left as it was, which after a full action means it stays
        // null.
        if (ad != null) synchronized (this) {
            full = ad;
        }
    }

    /** Fetches the price text and buy link from the license server. */
    private void fillPrice() {
        try {
            JSONObject body = new JSONObject();
            body.put("action", "price");
            body.put("product", PRODUCT);
            JSONObject data = remote(LICENSE_SERVER, "/api/license", body, true, 8000);
            // Only an ok reply replaces price, so failures keep the last cached text, which starts
            // as an empty object.
            if (data.optBoolean("ok")) {
                JSONObject p = new JSONObject();
                p.put("price_text", data.optString("price_text", ""));
                p.put("buy_url", data.optString("buy_url", ""));
                price = p;
            }
        } catch (Exception ignored) {
        }
    }

    /** Cached sessions are re-checked at most once a day, off the main thread. */
    private void recheck() {
        String token = prefs.getString("token", "");
        long last = prefs.getLong("checked", 0);
        // 86400000 ms is 24 hours; there is nothing to do without a token or when the last check
        // is newer than that.
        if (token.isEmpty() || System.currentTimeMillis() - last < 86400000L) return;
        try {
            JSONObject body = new JSONObject();
            body.put("action", "check");
            body.put("token", token);
            body.put("product", PRODUCT);
            JSONObject data = remote(LICENSE_SERVER, "/api/license", body, true, 10000);
            SharedPreferences.Editor editor = prefs.edit();
            // The session is dropped only when the server answers ok with licensed false; an
            // exception skips the update of checked, so the check is tried again on the next state
            // call.
            if (data.optBoolean("ok") && !data.optBoolean("licensed")) {
                editor.remove("token").remove("email");
            }
            editor.putLong("checked", System.currentTimeMillis()).apply();
        } catch (Exception ignored) {
        }
    }

    /* ----- actions ----- */

    private JSONObject handle(String action, JSONObject in) throws Exception {
        JSONObject ok = new JSONObject();
        switch (action) {
            case "state": {
                // recheck runs asynchronously, so this reply still reflects the token as it was
                // before any removal it makes.
                pool.execute(this::recheck);
                boolean paid = licensed();
                ok.put("ok", true);
                ok.put("licensed", paid);
                ok.put("email", prefs.getString("email", ""));
                ok.put("name", NAME);
                // These defaults are overwritten below by any non-empty cached value; an empty
                // cached buy_url therefore keeps this link.
                ok.put("buy_url", LICENSE_SERVER + "/app/" + PRODUCT + "/license");
                ok.put("price_text", "");
                JSONObject cached = price;
                for (Iterator<String> keys = cached.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!cached.optString(key).isEmpty()) ok.put(key, cached.optString(key));
                }
                // These prefetches finish after the reply is built, so a newly fetched price
                // appears only in a later state reply.
                if (!paid) {
                    background("price", this::fillPrice);
                    background("banner", () -> fillBanner(""));
                    background("full", this::fillFull);
                }
                return ok;
            }
            case "ad": {
                // Serve the cached banner instantly, then prefetch the next one for later.
                ok.put("ok", true);
                if (licensed()) {
                    ok.put("ad", JSONObject.NULL);
                    ok.put("licensed", true);
                    return ok;
                }
                JSONObject current = banner;
                // The shown banner's id is sent as exclude so the next banner differs from it;
                // with no banner the exclude is empty.
                final String currentId = current != null ? current.optString("id") : "";
                // If a banner fetch is already busy, this one is dropped along with its exclude
                // id.
                background("banner", () -> fillBanner(currentId));
                ok.put("ad", current == null ? JSONObject.NULL : current);
                ok.put("licensed", false);
                return ok;
            }
            case "full": {
                // One-shot: consume whatever fullscreen ad is cached, then prefetch the next.
                ok.put("ok", true);
                if (licensed()) {
                    ok.put("ad", JSONObject.NULL);
                    return ok;
                }
                JSONObject current;
                // Clearing before replying makes each cached fullscreen ad be handed out once;
                // until the refill lands, full calls get null.
                synchronized (this) {
                    current = full;
                    full = null;
                }
                background("full", this::fillFull);
                ok.put("ad", current == null ? JSONObject.NULL : current);
                return ok;
            }
            case "license": {
                // The page's sub-action is forwarded to the server whatever it is; other values
                // send only action and product.
                String op = in.optString("action", "");
                JSONObject body = new JSONObject();
                body.put("action", op);
                body.put("product", PRODUCT);
                if (op.equals("request_code") || op.equals("verify")) {
                    body.put("email", in.optString("email", "").trim().toLowerCase());
                }
                if (op.equals("verify")) {
                    body.put("code", in.optString("code", ""));
                    body.put("label", "Android (" + NAME + ")");
                }
                JSONObject data;
                try {
                    data = remote(LICENSE_SERVER, "/api/license", body, true, 20000);
                } catch (Exception e) {
                    ok.put("ok", false);
                    ok.put("error", "No connection to license-host.example. Please check the internet.");
                    return ok;
                }
                // A token is stored only after a verify that is ok and carries a non-empty token;
                // setting checked to now delays the first recheck by a day.
                if (op.equals("verify") && data.optBoolean("ok") && !data.optString("token").isEmpty()) {
                    prefs.edit()
                            .putString("token", data.optString("token"))
                            .putString("email", data.optString("email", ""))
                            .putLong("checked", System.currentTimeMillis())
                            .apply();
                    // Drops ads fetched while unlicensed; ad and full also return null from now
                    // on.
                    banner = null;
                    full = null;
                }
                // The token never reaches the page; the rest of the server reply is passed through
                // as is.
                data.remove("token");
                return data;
            }
            case "forget": {
                // checked is left in place, and apply writes to disk in the background while the
                // reply is sent.
                prefs.edit().remove("token").remove("email").apply();
                ok.put("ok", true);
                return ok;
            }
            default:
                ok.put("ok", false);
                ok.put("error", "unknown");
                return ok;
        }
    }
}
