/*
 * A stand-in for the ad server, on this machine: GET /api/ad.py?format=...&exclude=ID answers
 * {"ad": {id, format, title, url}} with one of a few ads of that format, never the excluded one
 * while another exists, and {"ad": null} for an unknown format.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AdServerStub {
    private static final String[] FORMATS = {"phone_banner", "phone_video", "phone_full"};
    private static final int PER_FORMAT = 3;

    public static HttpServer start(int port) throws IOException {
        return Http.serve(port, "/api/ad.py", exchange -> {
            Map<String, String> in = Http.form(exchange);
            String format = in.getOrDefault("format", "");
            String exclude = in.getOrDefault("exclude", "");
            List<JSONObject> ads = new ArrayList<>();
            for (String known : FORMATS) {
                if (!known.equals(format)) continue;
                for (int i = 1; i <= PER_FORMAT; i++) {
                    String id = format + "-" + i;
                    if (id.equals(exclude)) continue;
                    JSONObject ad = new JSONObject();
                    try {
                        ad.put("id", id).put("format", format)
                                .put("title", "Stand-in " + format.substring(6) + " ad " + i)
                                .put("url", Http.base(exchange) + "/ads/" + id);
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                    ads.add(ad);
                }
            }
            Object ad = ads.isEmpty() ? JSONObject.NULL : ads.get(0);
            Http.reply(exchange, 200, "{\"ad\":" + ad + "}");
        });
    }

    public static void main(String[] args) throws IOException {
        System.out.println("ad server stand-in on " + start(Integer.parseInt(args[0])).getAddress());
    }
}
