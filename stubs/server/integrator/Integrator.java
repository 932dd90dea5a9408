package integrator;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the integrator program on the pilot's PC, which can't be had here: listens on
 * 127.0.0.1:8080 and answers the app's commands (services, campaigns, next_mission) from the data
 * it ships (stubs/integrator/data.json). Each next_mission moves a campaign on by one mission;
 * after its last one there is no route.
 */
public class Integrator {
    private static final Gson GSON = new Gson();
    private final JsonObject data;
    private final Map<String, Integer> progress = new HashMap<>();
    private final HttpServer http;

    public Integrator(File dataFile) throws IOException {
        data = GSON.fromJson(Files.readString(dataFile.toPath()), JsonObject.class);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        http.createContext("/", exchange -> {
            JsonObject request = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            byte[] body = GSON.toJson(answer(request)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized JsonObject answer(JsonObject request) {
        JsonObject response = new JsonObject();
        response.addProperty("result", 0);
        String command = request.get("command").getAsString();
        if (command.equals("services")) {
            response.add("services", summary(data.getAsJsonArray("services"), "key", "name"));
            return response;
        }
        JsonObject service = find(data.getAsJsonArray("services"), "key", request.get("service").getAsString());
        if (service == null) return error("Unknown service");
        if (command.equals("campaigns")) {
            response.add("campaigns", summary(service.getAsJsonArray("campaigns"), "id", "name"));
            return response;
        }
        if (!command.equals("next_mission")) return error("Unknown command " + command);
        String id = request.getAsJsonArray("args").get(0).getAsString();
        JsonObject campaign = find(service.getAsJsonArray("campaigns"), "id", id);
        if (campaign == null) return error("Unknown campaign " + id);
        JsonArray missions = campaign.getAsJsonArray("missions");
        int next = progress.merge(id, 1, Integer::sum) - 1;
        if (next < missions.size()) response.add("route", missions.get(next));
        return response;
    }

    /** Each object of the array with only the given keys. */
    private static JsonArray summary(JsonArray array, String... keys) {
        JsonArray result = new JsonArray();
        for (JsonElement e : array) {
            JsonObject o = new JsonObject();
            for (String key : keys) o.add(key, e.getAsJsonObject().get(key));
            result.add(o);
        }
        return result;
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", 1);
        o.addProperty("message", message);
        return o;
    }
}
