// Stand-in for the game's account service and session (profile) service: holds only what this project calls.
// A sign-in service: it answers any session token as the one signed-in account, stores what is
// uploaded and answers profile lookups with it. Loopback only.
package host.accounts;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unlike the game's real services, nothing here is checked against a stored login, the session
 * profile's textures property never carries a signature field, and every texture address points
 * back at this server.
 */
public final class AccountServer {
    public static final class Account {
        public final UUID id;
        public final String name;
        public volatile String skin, cape;
        public volatile boolean slim;
        /** Cape id to texture hash and alias. */
        public final Map<String, String[]> capes = new ConcurrentHashMap<>();

        Account(UUID id, String name) { this.id = id; this.name = name; }
    }

    private final Map<UUID, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, byte[]> textures = new ConcurrentHashMap<>();
    private final UUID self;
    private HttpServer server;
    private String base;

    /** The signed-in account: every session token belongs to it. */
    public AccountServer(UUID self, String name) {
        this.self = self;
        account(self, name);
    }

    public Account account(UUID id, String name) {
        return accounts.computeIfAbsent(id, k -> new Account(id, name));
    }

    public Account account(UUID id) { return accounts.get(id); }

    public void skin(UUID id, byte[] png, boolean slim) {
        Account a = accounts.get(id);
        a.skin = store(png);
        a.slim = slim;
    }

    public void addCape(UUID id, String capeId, String alias, byte[] png) {
        accounts.get(id).capes.put(capeId, new String[]{store(png), alias});
    }

    /** Starts on the loopback address (port 0: any free one) and returns the base address. */
    public String start(int port) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(lo, port), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://" + lo.getHostAddress() + ":" + server.getAddress().getPort();
        return base;
    }

    /** Points the mod's service addresses at this server. */
    public void use() {
        for (String k : new String[]{"services", "session", "profiles"}) System.setProperty("vulkanmods.api." + k, base);
    }

    public void stop() { if (server != null) server.stop(0); }

    private String store(byte[] b) {
        try {
            String h = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
            textures.put(h, b);
            return h;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String url(String hash) { return base + "/texture/" + hash; }

    private void handle(HttpExchange x) throws IOException {
        try (x) {
            String m = x.getRequestMethod(), p = x.getRequestURI().getPath();
            byte[] body = x.getRequestBody().readAllBytes();
            if (p.startsWith("/texture/")) {
                byte[] t = textures.get(p.substring(9));
                send(x, t == null ? 404 : 200, t == null ? new byte[0] : t);
            } else if (p.startsWith("/users/profiles/minecraft/")) {
                String n = p.substring(26);
                Account a = accounts.values().stream().filter(c -> c.name.equalsIgnoreCase(n)).findFirst().orElse(null);
                if (a == null) { send(x, 404, new byte[0]); return; }
                JsonObject o = new JsonObject();
                o.addProperty("id", plain(a.id));
                o.addProperty("name", a.name);
                json(x, 200, o);
            } else if (p.startsWith("/session/minecraft/profile/")) {
                Account a = accounts.get(uuid(p.substring(27)));
                if (a == null) { send(x, 204, new byte[0]); return; }
                json(x, 200, sessionProfile(a));
            } else if (p.startsWith("/minecraft/profile")) {
                String auth = x.getRequestHeaders().getFirst("Authorization");
                // Any header starting with Bearer is accepted and treated as the signed-in
                // account, whereas the real service rejects tokens it did not issue.
                if (auth == null || !auth.startsWith("Bearer")) { send(x, 401, new byte[0]); return; }
                account(x, m, p.substring(18), body, x.getRequestHeaders().getFirst("Content-Type"));
            } else {
                send(x, 404, new byte[0]);
            }
        } catch (RuntimeException e) {
            send(x, 400, new byte[0]);
        }
    }

    private void account(HttpExchange x, String m, String p, byte[] body, String type) throws IOException {
        Account a = accounts.get(self);
        if (p.isEmpty() && m.equals("GET")) {
            json(x, 200, profile(a));
        } else if (p.equals("/skins") && m.equals("POST")) {
            Map<String, byte[]> parts = multipart(body, type);
            byte[] png = parts.get("file");
            // Only the PNG signature letters are checked here, whereas the real service also
            // rejects images that are not a valid skin.
            if (png == null || png.length < 8 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
                send(x, 400, new byte[0]);
                return;
            }
            skin(self, png, "slim".equals(new String(parts.getOrDefault("variant", new byte[0]), StandardCharsets.UTF_8)));
            json(x, 200, profile(a));
        } else if (p.equals("/capes/active") && m.equals("PUT")) {
            String id = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("capeId").getAsString();
            if (!a.capes.containsKey(id)) { send(x, 400, new byte[0]); return; }
            a.cape = id;
            json(x, 200, profile(a));
        } else if (p.equals("/capes/active") && m.equals("DELETE")) {
            a.cape = null;
            json(x, 200, profile(a));
        } else {
            send(x, 404, new byte[0]);
        }
    }

    /** The account service's view: skins and capes with their state. */
    private JsonObject profile(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", plain(a.id));
        o.addProperty("name", a.name);
        JsonArray skins = new JsonArray(), capes = new JsonArray();
        if (a.skin != null) {
            JsonObject s = new JsonObject();
            s.addProperty("id", a.skin);
            s.addProperty("state", "ACTIVE");
            s.addProperty("url", url(a.skin));
            s.addProperty("variant", a.slim ? "SLIM" : "CLASSIC");
            skins.add(s);
        }
        for (var e : a.capes.entrySet()) {
            JsonObject c = new JsonObject();
            c.addProperty("id", e.getKey());
            c.addProperty("state", e.getKey().equals(a.cape) ? "ACTIVE" : "INACTIVE");
            c.addProperty("url", url(e.getValue()[0]));
            c.addProperty("alias", e.getValue()[1]);
            capes.add(c);
        }
        o.add("skins", skins);
        o.add("capes", capes);
        return o;
    }

    /** The session service's view: a textures property, base64 JSON as the game reads it. */
    private JsonObject sessionProfile(Account a) {
        JsonObject tex = new JsonObject();
        if (a.skin != null) {
            JsonObject s = new JsonObject();
            s.addProperty("url", url(a.skin));
            if (a.slim) {
                JsonObject meta = new JsonObject();
                meta.addProperty("model", "slim");
                s.add("metadata", meta);
            }
            tex.add("SKIN", s);
        }
        String[] cape = a.cape == null ? null : a.capes.get(a.cape);
        if (cape != null) {
            JsonObject c = new JsonObject();
            c.addProperty("url", url(cape[0]));
            tex.add("CAPE", c);
        }
        JsonObject v = new JsonObject();
        v.addProperty("timestamp", System.currentTimeMillis());
        v.addProperty("profileId", plain(a.id));
        v.addProperty("profileName", a.name);
        v.add("textures", tex);
        JsonObject prop = new JsonObject();
        prop.addProperty("name", "textures");
        prop.addProperty("value", Base64.getEncoder().encodeToString(v.toString().getBytes(StandardCharsets.UTF_8)));
        JsonArray props = new JsonArray();
        props.add(prop);
        JsonObject o = new JsonObject();
        o.addProperty("id", plain(a.id));
        o.addProperty("name", a.name);
        o.add("properties", props);
        return o;
    }

    /** Form fields of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(byte[] body, String type) {
        Map<String, byte[]> out = new ConcurrentHashMap<>();
        String b = type == null || !type.contains("boundary=") ? null : type.substring(type.indexOf("boundary=") + 9);
        if (b == null) return out;
        // ISO-8859-1 maps bytes to chars one to one, so binary parts survive the round trip.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + b)) {
            int h = part.indexOf("\r\n\r\n"), n = part.indexOf("name=\"");
            if (h < 0 || n < 0 || n > h || !part.endsWith("\r\n")) continue;
            String name = part.substring(n + 6, part.indexOf('"', n + 6));
            out.put(name, part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return out;
    }

    private static String plain(UUID id) { return id.toString().replace("-", ""); }

    private static UUID uuid(String s) {
        return UUID.fromString(s.length() == 32 ? s.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5") : s);
    }

    private static void json(HttpExchange x, int code, JsonObject o) throws IOException {
        x.getResponseHeaders().set("Content-Type", "application/json");
        send(x, code, o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, byte[] b) throws IOException {
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
    }

    /** Runs on its own: {@code AccountServer <port> <name> [uuid]}; prints the base address. */
    public static void main(String[] a) throws IOException {
        UUID id = a.length > 2 ? UUID.fromString(a[2]) : UUID.nameUUIDFromBytes(a[1].getBytes(StandardCharsets.UTF_8));
        System.out.println(new AccountServer(id, a[1]).start(Integer.parseInt(a[0])));
    }
}
