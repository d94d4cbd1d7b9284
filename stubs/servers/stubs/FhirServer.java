// Stand-in for the H&FS FHIR observation server: capability exchange (hData root, Atom feed, OAuth
// descriptor), a client-credentials token endpoint and transaction bundles, whose resources it keeps.
package stubs;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FhirServer {
    public static final String HOST = "hfs.prod.portal.example";
    /** The stored resources by "Type/id"; each has its "id". */
    public final Map<String, JsonObject> stored = new ConcurrentHashMap<>();
    /** Each request as "METHOD /path" (the path after the host), in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Answers every request with 503. */
    public volatile boolean down;
    /** Answers transaction bundles with 400. */
    public volatile boolean rejectBundles;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static FhirServer register(LocalServer server) {
        FhirServer fhir = new FhirServer();
        String base = server.url() + "/" + HOST;
        server.host(HOST, exchange -> {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(HOST.length() + 1);
            fhir.requests.add(request);
            if (fhir.down) {
                LocalServer.reply(exchange, 503, "text/plain", "");
            } else if (request.equals("GET /root")) {
                LocalServer.reply(exchange, 200, "application/xml", "<root xmlns=\"http://hl7.org/schemas/hdata/2013/08/hrf\"><section>"
                        + "<profileID>FHIR-Observation-Server-4C</profileID><path>feed</path></section></root>");
            } else if (request.equals("GET /feed")) {
                LocalServer.reply(exchange, 200, "application/atom+xml",
                        "<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><link href=\"" + base + "/oauth\"/></entry></feed>");
            } else if (request.equals("GET /oauth")) {
                LocalServer.reply(exchange, 200, "application/json", new JsonObject().add("resourceServerURL", base + "/fhir")
                        .add("tokenEndpointURL", base + "/token").add("grantTypes", new JsonArray().add("client_credentials")).toString());
            } else if (request.equals("POST /token")) {
                fhir.token(exchange);
            } else if (request.equals("POST /fhir")) {
                fhir.transaction(exchange);
            } else if (request.startsWith("GET /fhir/") && fhir.stored.containsKey(request.substring(10))) {
                LocalServer.reply(exchange, 200, "application/fhir+json", fhir.stored.get(request.substring(10)).toString());
            } else {
                LocalServer.reply(exchange, 404, "text/plain", "");
            }
        });
        return fhir;
    }

    private void token(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ") || !LocalServer.body(exchange).equals("grant_type=client_credentials")) {
            LocalServer.reply(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        LocalServer.reply(exchange, 200, "application/json", new JsonObject().add("access_token", token).add("token_type", "bearer").toString());
    }

    /** Stores every entry's resource; references to an entry's fullUrl become "Type/id". */
    private void transaction(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
            LocalServer.reply(exchange, 401, "application/json", "");
            return;
        }
        if (rejectBundles) {
            LocalServer.reply(exchange, 400, "application/fhir+json", "{\"resourceType\":\"OperationOutcome\",\"issue\":[{\"severity\":\"error\",\"code\":\"invalid\"}]}");
            return;
        }
        String body = LocalServer.body(exchange);
        JsonArray responses = new JsonArray();
        // Every entry is created whatever its request method and URL, whereas a FHIR transaction
        // follows each entry's request (PUT, DELETE and so on).
        for (JsonValue entry : Json.parse(body).asObject().get("entry").asArray()) {
            String location = entry.asObject().get("resource").asObject().getString("resourceType", "") + "/" + (stored.size() + responses.size() + 1);
            String fullUrl = entry.asObject().getString("fullUrl", null);
            if (fullUrl != null) {
                // Any quoted occurrence of a fullUrl anywhere in the bundle is rewritten, not only
                // reference fields. Resources are also stored without the validation a FHIR server
                // applies.
                body = body.replace("\"" + fullUrl + "\"", "\"" + location + "\"");
            }
            responses.add(new JsonObject().add("response", new JsonObject().add("status", "201 Created").add("location", location + "/_history/1")));
        }
        for (JsonValue entry : Json.parse(body).asObject().get("entry").asArray()) {
            JsonObject resource = entry.asObject().get("resource").asObject();
            String id = String.valueOf(stored.size() + 1);
            stored.put(resource.getString("resourceType", "") + "/" + id, resource.set("id", id));
        }
        LocalServer.reply(exchange, 200, "application/fhir+json", new JsonObject().add("resourceType", "Bundle")
                .add("type", "transaction-response").add("entry", responses).toString());
    }
}
