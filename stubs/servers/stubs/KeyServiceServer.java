// Stand-in for the key service: createKey (bearer required) makes an AES key guarded by a secret
// and a long secret; key and longKey hand it out for the right one. A key locks after 3 wrong secrets.
package stubs;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class KeyServiceServer {
    private static final int ATTEMPTS = 3;
    private static final Map<String, JsonObject> keys = new ConcurrentHashMap<>();
    /** While set, every request is answered 503. */
    public static volatile boolean unavailable;

    public static void register(LocalServer server) {
        for (String host : new String[] {"keyservice.prod.portal.example", "keyservice.test.portal.example"}) {
            server.host(host, exchange -> {
                String path = exchange.getRequestURI().getPath();
                if (unavailable || path.endsWith("/createKey") && BffServer.bearerUser(exchange) == null) {
                    LocalServer.reply(exchange, unavailable ? 503 : 401, "text/plain", "");
                    return;
                }
                JsonObject request = Json.parse(LocalServer.body(exchange)).asObject();
                JsonObject answer;
                if (path.endsWith("/createKey")) {
                    answer = new JsonObject().add("keyId", UUID.randomUUID().toString())
                            .add("keyValue", random(32)).add("longSecret", random(32));
                    keys.put(answer.getString("keyId", null), Json.parse(answer.toString()).asObject()
                            .add("secret", request.getString("secret", null)).add("fails", 0));
                } else {
                    answer = key(request, path.endsWith("/longKey") ? "longSecret" : "secret");
                }
                LocalServer.reply(exchange, 200, "application/json", answer.toString());
            });
        }
    }

    private static synchronized JsonObject key(JsonObject request, String secretName) {
        String keyId = request.getString("keyId", null);
        JsonObject key = keys.get(keyId);
        JsonObject answer = new JsonObject().add("keyId", keyId);
        if (key == null) {
            return answer.add("status", "KeyNotFound");
        } else if (key.getInt("fails", 0) >= ATTEMPTS) {
            return answer.add("status", "KeyIsLocked");
        } else if (!key.getString(secretName, "").equals(request.getString(secretName, null))) {
            key.set("fails", key.getInt("fails", 0) + 1);
            return answer.add("status", "WrongSecret");
        }
        key.set("fails", 0);
        return answer.add("status", "OK").add("keyValue", key.get("keyValue")).add("longSecret", key.get("longSecret"));
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        return Base64.getEncoder().encodeToString(value);
    }
}
