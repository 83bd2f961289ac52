// Stand-in for the outside Modrinth web service: holds only what this project calls.
// It answers search, project and version requests from its own project list and serves the
// files from its own bytes. Loopback only.
package host.modrinth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ModrinthServer {
    /** One file of a project for one game version and loader; deps are required project ids. */
    public record Version(String gameVersion, String loader, String fileName, byte[] bytes, List<String> deps) {}

    public static final class Project {
        public final String id, slug, type, title, author, description;
        public final long downloads;
        public final List<String> categories;
        public final List<Version> versions = new CopyOnWriteArrayList<>();
        /** When set, the listed SHA-1 is this instead of the bytes' own. */
        public volatile String sha1;

        Project(String id, String slug, String type, String title, String author, String description, long downloads, List<String> categories) {
            this.id = id; this.slug = slug; this.type = type; this.title = title; this.author = author;
            this.description = description; this.downloads = downloads; this.categories = categories;
        }
    }

    private final List<Project> projects = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;

    /** Adds a project; type is "resourcepack", "datapack" or "mod". */
    public Project add(String id, String type, String title, String description, long downloads, String... categories) {
        // Every project gets the fixed author name and a slug made from its title, whereas the
        // real service reports the owner's username and the slug the project chose.
        Project p = new Project(id, title.toLowerCase().replace(' ', '-'), type, title, "Autor", description, downloads, List.of(categories));
        projects.add(p);
        return p;
    }

    public void version(Project p, String gameVersion, String loader, String fileName, byte[] bytes, String... deps) {
        p.versions.addFirst(new Version(gameVersion, loader, fileName, bytes, List.of(deps)));
    }

    /** Starts on the loopback address (port 0: any free one) and returns the API base address. */
    public String start(int port) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(lo, port), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://" + lo.getHostAddress() + ":" + server.getAddress().getPort() + "/v2";
        return base;
    }

    /** Points the mod's Modrinth address at this server. */
    public void use() { System.setProperty("vulkanmods.api.modrinth", base); }

    public void stop() { if (server != null) server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String[] parts = path.split("/");
        byte[] body = null;
        if (path.equals("/v2/search")) body = search(q).toString().getBytes(StandardCharsets.UTF_8);
        else if (parts.length == 4 && parts[2].equals("project")) {
            Project p = find(parts[3]);
            if (p != null) body = project(p).toString().getBytes(StandardCharsets.UTF_8);
        } else if (parts.length == 5 && parts[2].equals("project") && parts[4].equals("version")) {
            Project p = find(parts[3]);
            if (p != null) body = versions(p, q).toString().getBytes(StandardCharsets.UTF_8);
        } else if (parts.length == 4 && parts[2].equals("version_file")) {
            for (Project p : projects)
                for (Version v : p.versions)
                    if (sha1(v.bytes()).equals(parts[3])) {
                        JsonObject o = new JsonObject();
                        o.addProperty("project_id", p.id);
                        body = o.toString().getBytes(StandardCharsets.UTF_8);
                    }
        } else if (parts.length == 5 && parts[1].equals("files")) {
            Project p = find(parts[2]);
            int i = Integer.parseInt(parts[3]);
            if (p != null && i < p.versions.size()) body = p.versions.get(i).bytes();
        }
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
        ex.close();
    }

    private Project find(String idOrSlug) {
        for (Project p : projects) if (p.id.equals(idOrSlug) || p.slug.equals(idOrSlug)) return p;
        return null;
    }

    /** Facets: every outer group must match, any "key:value" within a group. */
    private JsonObject search(Map<String, String> q) {
        String text = q.getOrDefault("query", "").toLowerCase();
        JsonArray facets = JsonParser.parseString(q.getOrDefault("facets", "[]")).getAsJsonArray();
        List<Project> hits = new ArrayList<>();
        for (Project p : projects) {
            boolean ok = text.isEmpty() || (p.title + " " + p.description).toLowerCase().contains(text);
            for (JsonElement group : facets) {
                boolean any = false;
                for (JsonElement f : group.getAsJsonArray()) any |= facet(p, f.getAsString());
                ok &= any;
            }
            if (ok) hits.add(p);
        }
        if ("downloads".equals(q.get("index"))) hits.sort(Comparator.comparingLong((Project p) -> p.downloads).reversed());
        JsonArray out = new JsonArray();
        int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
        for (Project p : hits.subList(0, Math.min(limit, hits.size()))) {
            JsonObject o = project(p);
            o.addProperty("project_id", p.id);
            o.addProperty("author", p.author);
            o.addProperty("downloads", p.downloads);
            out.add(o);
        }
        JsonObject r = new JsonObject();
        // Only hits is returned, and offset is not honoured, whereas the real search response also
        // carries offset, limit and total_hits.
        r.add("hits", out);
        return r;
    }

    private static boolean facet(Project p, String f) {
        String k = f.substring(0, f.indexOf(':')), v = f.substring(f.indexOf(':') + 1);
        return switch (k) {
            case "project_type" -> p.type.equals(v);
            case "versions" -> p.versions.stream().anyMatch(x -> x.gameVersion().equals(v));
            case "categories" -> p.categories.contains(v);
            default -> false;
        };
    }

    private static JsonObject project(Project p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("slug", p.slug);
        o.addProperty("title", p.title);
        o.addProperty("description", p.description);
        o.addProperty("project_type", p.type);
        return o;
    }

    /** The versions for the asked loaders and game versions, newest first. */
    private JsonArray versions(Project p, Map<String, String> q) {
        JsonArray loaders = JsonParser.parseString(q.getOrDefault("loaders", "[]")).getAsJsonArray();
        JsonArray games = JsonParser.parseString(q.getOrDefault("game_versions", "[]")).getAsJsonArray();
        JsonArray out = new JsonArray();
        for (int i = 0; i < p.versions.size(); i++) {
            Version v = p.versions.get(i);
            // With no loaders or game_versions parameter these lists are empty and nothing
            // matches, whereas the real endpoint then returns every version.
            if (!loaders.contains(new JsonPrimitive(v.loader())) || !games.contains(new JsonPrimitive(v.gameVersion()))) continue;
            JsonObject file = new JsonObject();
            file.addProperty("filename", v.fileName());
            // Download addresses point back at this server's /files path rather than at the real
            // file host.
            file.addProperty("url", base.substring(0, base.length() - 3) + "/files/" + p.id + "/" + i + "/" + v.fileName());
            file.addProperty("primary", true);
            JsonObject hashes = new JsonObject();
            hashes.addProperty("sha1", p.sha1 != null ? p.sha1 : sha1(v.bytes()));
            file.add("hashes", hashes);
            JsonArray files = new JsonArray();
            files.add(file);
            JsonArray deps = new JsonArray();
            for (String d : v.deps()) {
                JsonObject dep = new JsonObject();
                dep.addProperty("project_id", d);
                dep.addProperty("dependency_type", "required");
                deps.add(dep);
            }
            JsonObject o = new JsonObject();
            o.addProperty("project_id", p.id);
            o.add("files", files);
            o.add("dependencies", deps);
            out.add(o);
        }
        return out;
    }

    private static String sha1(byte[] b) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(b)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
