/*
 * A stand-in for the licence server, on this machine. It always refuses: POST /api/license with
 * action=price gives a price and a buy link on this machine, request_code and verify are refused
 * with an error the page can show, check answers licensed false, and it never hands out a token.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

public final class LicenseServerStub {
    public static HttpServer start(int port) throws IOException {
        return Http.serve(port, "/api/license", exchange -> {
            Map<String, String> in = Http.form(exchange);
            String product = in.getOrDefault("product", "");
            String email = in.getOrDefault("email", "");
            JSONObject out = new JSONObject();
            try {
                switch (in.getOrDefault("action", "")) {
                    case "price":
                        out.put("ok", true).put("price_text", "A licence for " + product + ": 2.99 EUR")
                                .put("buy_url", Http.base(exchange) + "/app/" + product + "/license");
                        break;
                    case "request_code":
                        out.put("ok", false).put("error", email.isEmpty()
                                ? "An email is needed." : "There is no licence for " + email + ".");
                        break;
                    case "verify":
                        out.put("ok", false).put("error", "The code for " + email + " is wrong.");
                        break;
                    case "check":
                        out.put("ok", true).put("licensed", false);
                        break;
                    default:
                        out.put("ok", false).put("error", "unknown action");
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
            Http.reply(exchange, 200, out.toString());
        });
    }

    public static void main(String[] args) throws IOException {
        System.out.println("licence server stand-in on " + start(Integer.parseInt(args[0])).getAddress());
    }
}
