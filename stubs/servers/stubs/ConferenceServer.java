// Stand-in for the Pexip conference server's client API (/api/client/v2/conferences/): rooms with a pin,
// tokens, participants, a call answered with an SDP answer, and the events stream.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ConferenceServer {
    private static final String BASE = "/api/client/v2/conferences/";
    private static final Gson GSON = new Gson();
    private final Map<String, String> pins = new HashMap<>();
    private final Map<String, List<Participant>> rooms = new HashMap<>();
    private final List<String> requests = new ArrayList<>();

    private static class Participant {
        final String uuid = UUID.randomUUID().toString();
        final String name;
        String token = UUID.randomUUID().toString();
        String call;
        HttpExchange events;

        Participant(String name) {
            this.name = name;
        }
    }

    public ConferenceServer(LocalServer server, String host) {
        server.host(host, exchange -> {
            synchronized (this) {
                handle(exchange);
            }
        });
    }

    public synchronized void room(String id, String pin) {
        pins.put(id, pin);
        rooms.put(id, new ArrayList<>());
    }

    /** Another participant joins (as its own client would); returns its uuid. */
    public synchronized String join(String room, String name) throws IOException {
        Participant participant = new Participant(name);
        rooms.get(room).add(participant);
        event(room, "participant_create", participant);
        return participant.uuid;
    }

    public synchronized void leave(String room, String uuid) throws IOException {
        Participant participant = find(room, p -> p.uuid.equals(uuid));
        rooms.get(room).remove(participant);
        event(room, "participant_delete", participant);
        end(participant);
    }

    public synchronized List<String> participants(String room) {
        List<String> names = new ArrayList<>();
        rooms.get(room).forEach(p -> names.add(p.name));
        return names;
    }

    /** "METHOD room/path" of each request, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.substring(path.indexOf(BASE) + BASE.length()).split("/");
        requests.add(exchange.getRequestMethod() + " " + String.join("/", parts));
        List<Participant> room = rooms.get(parts[0]);
        if (room == null) {
            reply(exchange, 404, "failed", "Neither conference nor gateway found");
            return;
        }
        String action = parts[parts.length - 1];
        if (action.equals("request_token")) {
            if (!pins.get(parts[0]).equals(exchange.getRequestHeaders().getFirst("pin"))) {
                reply(exchange, 403, "success", "Invalid PIN");
                return;
            }
            Participant participant = new Participant(
                    JsonParser.parseString(LocalServer.body(exchange)).getAsJsonObject().get("display_name").getAsString());
            room.add(participant);
            event(parts[0], "participant_create", participant);
            reply(exchange, 200, "success", Map.of("token", participant.token, "expires", 120, "role", "GUEST",
                    "participant_uuid", participant.uuid));
            return;
        }
        String token = exchange.getRequestHeaders().getFirst("token");
        // Tokens here never expire: nothing checks the 120-second expires value, whereas the real
        // client API drops a token that is not refreshed in time.
        Participant self = find(parts[0], p -> p.token.equals(token));
        if (self == null) {
            reply(exchange, 403, "success", "Invalid token");
            return;
        }
        switch (action) {
            case "refresh_token":
                self.token = UUID.randomUUID().toString();
                reply(exchange, 200, "success", Map.of("token", self.token, "expires", 120, "role", "GUEST"));
                return;
            case "release_token":
                room.remove(self);
                reply(exchange, 200, "success", true);
                event(parts[0], "participant_delete", self);
                end(self);
                return;
            case "participants":
                List<Map<String, Object>> result = new ArrayList<>();
                // Each participant carries only display_name and uuid here; the real participants
                // list returns many more fields per participant.
                room.forEach(p -> result.add(Map.of("display_name", p.name, "uuid", p.uuid)));
                reply(exchange, 200, "success", result);
                return;
            case "calls":
                self.call = UUID.randomUUID().toString();
                String offer = JsonParser.parseString(LocalServer.body(exchange)).getAsJsonObject().get("sdp").getAsString();
                reply(exchange, 200, "success", Map.of("call_uuid", self.call, "sdp", answer(offer)));
                return;
            case "ack":
            case "disconnect":
                boolean known = parts[parts.length - 2].equals(self.call);
                if (known && action.equals("disconnect")) {
                    self.call = null;
                }
                reply(exchange, known ? 200 : 404, known ? "success" : "failed", known ? true : "Call not found");
                return;
            case "events":
                exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
                exchange.sendResponseHeaders(200, 0);
                self.events = exchange;
                for (Participant p : room) {
                    send(self, "participant_create", p);
                }
                return;
            default:
                reply(exchange, 404, "failed", "Unknown request");
        }
    }

    private Participant find(String room, java.util.function.Predicate<Participant> match) {
        return rooms.get(room).stream().filter(match).findFirst().orElse(null);
    }

    private void event(String room, String type, Participant about) throws IOException {
        for (Participant p : rooms.get(room)) {
            send(p, type, about);
        }
    }

    private void send(Participant to, String type, Participant about) {
        if (to.events == null) {
            return;
        }
        try {
            to.events.getResponseBody().write(("event: " + type + "\ndata: "
                    + GSON.toJson(Map.of("uuid", about.uuid, "display_name", about.name)) + "\n\n").getBytes(StandardCharsets.UTF_8));
            to.events.getResponseBody().flush();
        } catch (IOException gone) {
            end(to);
        }
    }

    /** Ends the participant's events stream. */
    private static void end(Participant participant) {
        if (participant.events != null) {
            participant.events.close();
            participant.events = null;
        }
    }

    // Mirrors each offered m-section: what the client sends, the room sends back, and the other way round.
    private static String answer(String offer) {
        // The answer has only m=, c=, mid, rtpmap and direction lines. It has no ICE credentials,
        // candidates or DTLS fingerprint, which a real WebRTC answer from the conference server
        // carries.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("m=") || line.startsWith("c=") || line.startsWith("a=mid:") || line.startsWith("a=rtpmap:")) {
                sdp.append(line).append("\r\n");
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                String direction = line.substring(2);
                sdp.append("a=").append(direction.equals("recvonly") ? "sendonly"
                        : direction.equals("sendonly") ? "recvonly" : direction).append("\r\n");
            }
        }
        return sdp.toString();
    }

    private static void reply(HttpExchange exchange, int status, String outcome, Object result) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("status", outcome);
        body.put("result", result);
        LocalServer.reply(exchange, status, "application/json", GSON.toJson(body));
    }
}
