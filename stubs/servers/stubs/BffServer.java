// Stand-in for the citizen BFF: POST /token {"episodeOfCareId"} with a user's access token as
// bearer answers an access token for that episode of care (an unsigned JWT for the same user).
package stubs;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BffServer {
    public static void register(LocalServer server) {
        for (String host : new String[] {"citizen-bff.prod.portal.example", "citizen-bff.test.portal.example"}) {
            server.host(host, exchange -> {
                String user = bearerUser(exchange);
                if (user == null || !exchange.getRequestURI().getPath().endsWith("/token")) {
                    LocalServer.reply(exchange, 401, "text/plain", "");
                    return;
                }
                String episode = Json.parse(LocalServer.body(exchange)).asObject().getString("episodeOfCareId", null);
                String token = jwt(new JsonObject().add("sub", user).add("episodeOfCareId", episode));
                LocalServer.reply(exchange, 200, "application/json", new JsonObject().add("access_token", token)
                        .add("token_type", "Bearer").add("expires_in", 300).toString());
            });
        }
    }

    /** The `sub` of the request's bearer JWT, or null when there is none. */
    static String bearerUser(HttpExchange exchange) {
        try {
            String payload = exchange.getRequestHeaders().getFirst("Authorization").substring("Bearer ".length()).split("\\.")[1];
            return Json.parse(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8)).asObject().getString("sub", null);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String jwt(JsonObject claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
