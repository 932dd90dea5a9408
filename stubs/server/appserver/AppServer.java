/*
 * Dispatches each request by its first path segment under one lock. Signup, login, maps and the
 * policy page need no token; every other call needs an x-access-token matching a logged-in user.
 * Users and squads live in maps keyed by name and by squad id, and one counter hands out ids to
 * both. Map downloads are zips built anew on each request from the map's folder, with file entry
 * times set to 0, and the map list reports the size of that same zip.
 */
package appserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's server (its api host and its maps host), which can't be had here. Runs
 * in-process on a free port on 127.0.0.1 with its state in memory; serves the map folders under
 * stubs/maps. Answers {"result": 0, "message": ...} for success, any other result with its message.
 */
public class AppServer {
    private static final Gson GSON = new Gson();

    private final File mapsDir;
    private final HttpServer http;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, Squad> squads = new LinkedHashMap<>();
    private int nextId = 1;

    public static class User {
        public final int id;
        public final String name;
        final String password;
        public String token;
        public String pushToken;
        public final List<JsonObject> sharedRoutes = new ArrayList<>();

        User(int id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
        }
    }

    static class Squad {
        final int id;
        final String name;
        User owner;
        final Set<User> members = new LinkedHashSet<>();
        final Set<User> invited = new LinkedHashSet<>();

        Squad(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public AppServer(File mapsDir) throws IOException {
        this.mapsDir = mapsDir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, result(1, e.toString()));
            }
        });
        http.start();
    }

    /** The address both hosts stand at, ending in a slash. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public synchronized User user(String name) {
        return users.get(name);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().substring(1).split("/", -1);
        String query = ex.getRequestURI().getQuery();
        JsonObject body = ex.getRequestMethod().equals("POST") && ex.getRequestHeaders().containsKey("Content-Length")
                ? GSON.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class)
                : null;
        switch (path[0]) {
            case "signup": {
                String name = body.get("username").getAsString();
                if (users.containsKey(name)) {
                    send(ex, 200, result(1, "User " + name + " exists"));
                } else {
                    users.put(name, new User(nextId++, name, body.get("password").getAsString()));
                    send(ex, 200, result(0, "Registered"));
                }
                return;
            }
            case "login": {
                User user = users.get(body.get("username").getAsString());
                if (user == null || !user.password.equals(body.get("password").getAsString())) {
                    send(ex, 200, result(1, "Wrong user name or password"));
                } else {
                    user.token = UUID.randomUUID().toString();
                    send(ex, 200, result(0, user.token));
                }
                return;
            }
            case "maps":
                maps(ex, path, query);
                return;
            case "privacy_policy.html":
                send(ex, 200, "<html><body><h1>Privacy policy</h1><p>The app keeps your user name and squads.</p></body></html>",
                        "text/html");
                return;
            default:
        }
        User caller = null;
        String token = ex.getRequestHeaders().getFirst("x-access-token");
        for (User u : users.values()) {
            if (u.token != null && u.token.equals(token)) caller = u;
        }
        if (caller == null) {
            send(ex, 200, result(1, "Not logged in"));
        } else if (path[0].equals("user") && path[1].equals("update_token")) {
            caller.pushToken = body.get("gcmtoken").getAsString();
            send(ex, 200, result(0, "Token updated"));
        } else if (path[0].equals("squads")) {
            send(ex, 200, squads(caller, path, body));
        } else {
            send(ex, 404, result(1, "Not found"));
        }
    }

    private void maps(HttpExchange ex, String[] path, String query) throws IOException {
        File[] folders = mapsDir.listFiles(File::isDirectory);
        if (path[1].equals("list")) {
            List<JsonObject> values = new ArrayList<>();
            for (File folder : folders) {
                JsonObject info = GSON.fromJson(Files.readString(new File(folder, "info.json").toPath()), JsonObject.class);
                JsonObject map = new JsonObject();
                map.addProperty("key", folder.getName());
                map.addProperty("name", info.get("name").getAsString());
                map.addProperty("version", info.get("version").getAsInt());
                map.addProperty("size", zip(folder).length);
                map.addProperty("thumbnail", folder.getName() + ".png");
                values.add(map);
            }
            send(ex, 200, values(values));
        } else if (path[1].equals("thumbnail")) {
            File file = new File(mapsDir, path[2].replace(".png", "") + "/thumbnail.png");
            send(ex, 200, Files.readAllBytes(file.toPath()), "image/png");
        } else {
            String key = query == null ? "" : query.replace("map=", "");
            File folder = new File(mapsDir, key);
            if (key.isEmpty() || key.contains("/") || !folder.isDirectory()) {
                send(ex, 404, result(1, "Unknown map " + key));
            } else {
                send(ex, 200, zip(folder), "application/zip");
            }
        }
    }

    private JsonObject squads(User caller, String[] path, JsonObject body) {
        if (path[1].equals("list")) {
            List<JsonObject> values = new ArrayList<>();
            for (Squad s : squads.values()) {
                if (!s.members.contains(caller) && !s.invited.contains(caller)) continue;
                JsonObject o = new JsonObject();
                o.addProperty("id", s.id);
                o.addProperty("name", s.name);
                o.addProperty("is_owner", s.owner == caller ? 1 : 0);
                o.addProperty("is_invite", s.invited.contains(caller) ? 1 : 0);
                o.addProperty("count", s.members.size());
                values.add(o);
            }
            return values(values);
        }
        if (path[1].equals("create")) {
            if (path[2].isEmpty()) return result(1, "A squad needs a name");
            Squad s = new Squad(nextId++, path[2]);
            s.owner = caller;
            s.members.add(caller);
            squads.put(s.id, s);
            return result(0, "Squad " + s.name + " created");
        }
        Squad s = squads.get(Integer.parseInt(path[1]));
        if (s == null) return result(1, "No such squad");
        boolean member = s.members.contains(caller);
        boolean owner = s.owner == caller;
        switch (path[2]) {
            case "users": {
                if (!member) return result(1, "Not a member");
                List<JsonObject> values = new ArrayList<>();
                for (Set<User> set : List.of(s.members, s.invited)) {
                    for (User u : set) {
                        JsonObject o = new JsonObject();
                        o.addProperty("id", u.id);
                        o.addProperty("name", u.name);
                        o.addProperty("is_owner", s.owner == u ? 1 : 0);
                        o.addProperty("is_invited", set == s.invited ? 1 : 0);
                        values.add(o);
                    }
                }
                return values(values);
            }
            case "invite": {
                User invitee = users.get(path[3]);
                if (!owner) return result(1, "Only the owner can invite");
                if (invitee == null) return result(1, "No user named '" + path[3] + "'");
                if (s.members.contains(invitee)) return result(1, path[3] + " is a member already");
                s.invited.add(invitee);
                return result(0, "Invited " + path[3]);
            }
            case "join":
            case "reject":
                if (!s.invited.remove(caller)) return result(1, "Not invited");
                if (path[2].equals("join")) s.members.add(caller);
                return result(0, path[2].equals("join") ? "Joined " + s.name : "Invitation rejected");
            case "leave":
                if (!member) return result(1, "Not a member");
                if (owner) return result(1, "The owner can't leave; disband or hand over first");
                s.members.remove(caller);
                return result(0, "Left " + s.name);
            case "disband":
                if (!owner) return result(1, "Only the owner can disband");
                squads.remove(s.id);
                return result(0, "Disbanded " + s.name);
            case "kick":
            case "make_owner": {
                if (!owner) return result(1, "Only the owner can do that");
                User target = null;
                for (User u : s.members) if (u.id == Integer.parseInt(path[3])) target = u;
                if (target == null || target == caller) return result(1, "Not another member");
                if (path[2].equals("kick")) s.members.remove(target);
                else s.owner = target;
                return result(0, "Done");
            }
            case "share":
                if (!member) return result(1, "Not a member");
                for (User u : s.members) if (u != caller) u.sharedRoutes.add(body);
                return result(0, "Route shared with " + s.name);
            default:
                return result(1, "Unknown call");
        }
    }

    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, folder, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                zip.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
                addToZip(zip, f, prefix + f.getName() + "/");
            } else {
                ZipEntry entry = new ZipEntry(prefix + f.getName());
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(f.toPath()));
            }
        }
    }

    /** A success answer listing the values. */
    private static JsonObject values(List<JsonObject> values) {
        JsonObject response = result(0, "");
        response.add("values", GSON.toJsonTree(values));
        return response;
    }

    private static JsonObject result(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", code);
        o.addProperty("message", message);
        return o;
    }

    private static void send(HttpExchange ex, int status, JsonObject json) throws IOException {
        send(ex, status, GSON.toJson(json), "application/json");
    }

    private static void send(HttpExchange ex, int status, String text, String type) throws IOException {
        send(ex, status, text.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void send(HttpExchange ex, int status, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
