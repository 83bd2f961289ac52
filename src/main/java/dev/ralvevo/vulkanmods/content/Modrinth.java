/*
 * Wraps the Modrinth HTTP API for two jobs: searching projects of one Kind for a game version, and
 * installing a project's first listed matching file into a folder. All requests share one
 * HttpClient and the req builder. install runs installRec on a background thread, and installRec
 * blocks on each lookup in turn. It downloads through a .part file with an optional SHA-1 check,
 * and for mods it walks required dependencies depth-first. Missing JSON fields are read through
 * str as empty strings.
 */
package dev.ralvevo.vulkanmods.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Durchsucht Modrinth (offene API, kein Key) und lädt Mods/Pakete direkt in
 * den Spielordner.
 */
public final class Modrinth {
    private Modrinth() {}

    /**
     * The base URL can be overridden with the system property vulkanmods.api.modrinth. It is read
     * once at class load, so changing the property later has no effect.
     */
    private static final String API = System.getProperty("vulkanmods.api.modrinth", "https://api.modrinth.com/v2");
    /**
     * The 10-second limit covers only connecting; per-request timeouts are set separately in get
     * (20 s) and download (5 min).
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /**
     * title is the label shown to users, projectType is the value of the project_type search
     * facet, and loader goes into the version query. Only MOD adds a fabric category facet and
     * follows dependencies.
     */
    public enum Kind {
        RESOURCEPACK("Resourcepacks", "resourcepack", "minecraft"),
        DATAPACK("Datapacks", "datapack", "datapack"),
        MOD("Mods", "mod", "fabric");

        public final String title;
        public final String projectType;
        /** Modrinth-Loader-Tag für die Versionsabfrage. */
        public final String loader;

        Kind(String title, String projectType, String loader) {
            this.title = title;
            this.projectType = projectType;
            this.loader = loader;
        }
    }

    public record Project(
            String id, String slug, String title, String author, String description, long downloads) {}

    /** Sucht Projekte passend zur Art und zur Minecraft-Version. */
    public static CompletableFuture<List<Project>> search(Kind kind, String query, String mcVersion) {
        // Each condition gets its own inner array, e.g.
        // [["project_type:mod"],["versions:<mcVersion>"],["categories:fabric"]].
        JsonArray facets = new JsonArray();
        facets.add(facet("project_type:" + kind.projectType));
        facets.add(facet("versions:" + mcVersion));
        if (kind == Kind.MOD) facets.add(facet("categories:fabric"));
        // A blank query sorts by downloads, otherwise by relevance. At most 40 hits are requested,
        // and both query and facets are URL-encoded.
        String url = API + "/search?limit=40&index=" + (query.isBlank() ? "downloads" : "relevance")
                + "&query=" + enc(query.strip()) + "&facets=" + enc(facets.toString());
        return get(url).thenApply(body -> {
            List<Project> out = new ArrayList<>();
            // Parsing happens in the continuation, so malformed JSON or a missing hits array
            // completes the returned future exceptionally.
            for (JsonElement e : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("hits")) {
                JsonObject o = e.getAsJsonObject();
                out.add(new Project(
                        str(o, "project_id"), str(o, "slug"), str(o, "title"),
                        str(o, "author"), str(o, "description"),
                        o.has("downloads") ? o.get("downloads").getAsLong() : 0));
            }
            return out;
        });
    }

    /**
     * Lädt ein Projekt mit Abhängigkeiten in {@code dir}. Gibt die Dateinamen
     * zurück (Hauptpaket zuerst).
     */
    public static CompletableFuture<List<String>> install(
            Kind kind, String projectId, String mcVersion, Path dir) {
        // supplyAsync without an executor runs on the common ForkJoinPool, so the blocking joins
        // inside installRec stay off the caller's thread. Any exception thrown there fails the
        // returned future.
        return CompletableFuture.supplyAsync(() -> {
            List<String> written = new ArrayList<>();
            // The seen set is shared by the whole recursion, so each project is visited at most
            // once even when several mods require it. top=true marks the project the user asked
            // for.
            installRec(kind, projectId, mcVersion, dir, ConcurrentHashMap.newKeySet(), written, true);
            return written;
        });
    }

    private static void installRec(
            Kind kind, String projectId, String mc, Path dir,
            Set<String> seen, List<String> out, boolean top) {
        // A project is marked seen before any other check, so dependency cycles end here.
        if (!seen.add(projectId)) return;
        // Bereits vorhandene Mod-Abhängigkeiten nicht erneut laden.
        if (!top && kind == Kind.MOD && alreadyPresent(projectId, dir)) return;
        JsonArray loaders = new JsonArray();
        loaders.add(kind.loader);
        JsonArray versions = new JsonArray();
        versions.add(mc);
        String url = API + "/project/" + enc(projectId) + "/version"
                + "?loaders=" + enc(loaders.toString())
                + "&game_versions=" + enc(versions.toString());
        // Blocks until the version list arrives; an HTTP error surfaces from join as a
        // CompletionException.
        JsonArray list = JsonParser.parseString(get(url).join()).getAsJsonArray();
        // Only the requested project must have a matching version; a dependency without one is
        // skipped silently.
        if (list.isEmpty()) {
            if (top) throw new IllegalStateException("Keine Version für " + mc + " verfügbar");
            return; // fehlende Abhängigkeit bricht nicht ab
        }
        JsonObject version = list.get(0).getAsJsonObject();
        JsonObject file = null;
        // Keeps the first file unless a later one is flagged primary. With files [a, b(primary)]
        // the loop ends on b; with no primary flag it stays on a.
        for (JsonElement f : version.getAsJsonArray("files")) {
            JsonObject fo = f.getAsJsonObject();
            if (file == null || (fo.has("primary") && fo.get("primary").getAsBoolean())) {
                file = fo;
            }
        }
        if (file == null) throw new IllegalStateException("Version ohne Datei");
        // getFileName drops any directory part of the server-supplied name, so the file is
        // resolved directly under dir.
        String name = Path.of(str(file, "filename")).getFileName().toString();
        Path target = dir.resolve(name);
        // The hash is optional; when hashes or sha1 is absent, download skips the checksum
        // comparison.
        String sha1 = file.has("hashes") && file.getAsJsonObject("hashes").has("sha1")
                ? file.getAsJsonObject("hashes").get("sha1").getAsString() : null;
        // An existing file of the same name counts as installed and is not fetched again, but its
        // name is still reported.
        if (!Files.exists(target)) {
            download(str(file, "url"), target, sha1);
        }
        out.add(name);
        // Only mods follow dependencies, and only entries typed required with a non-null
        // project_id.
        if (kind == Kind.MOD && version.has("dependencies")) {
            for (JsonElement d : version.getAsJsonArray("dependencies")) {
                JsonObject dep = d.getAsJsonObject();
                if ("required".equals(str(dep, "dependency_type"))
                        && dep.has("project_id") && !dep.get("project_id").isJsonNull()) {
                    // Recursion is depth-first, so out lists the main file first and then
                    // dependencies in the order they are reached.
                    installRec(kind, dep.get("project_id").getAsString(), mc, dir, seen, out, false);
                }
            }
        }
    }

    /** Ist diese Mod (per Modrinth-Slug) schon geladen oder im Ordner vorhanden? */
    private static boolean alreadyPresent(String projectId, Path dir) {
        // Costs one extra request per dependency to learn its slug. The lowercased slug is
        // compared with Fabric's loaded mod ids, and a failure of this request is not caught here.
        String slug = str(JsonParser.parseString(
                get(API + "/project/" + enc(projectId)).join()).getAsJsonObject(), "slug").toLowerCase();
        // An empty slug would make the prefix test below match every file name, so the mod is
        // treated as not present.
        if (slug.isEmpty()) return false;
        if (FabricLoader.getInstance().isModLoaded(slug)) return true;
        // Sonst am Dateinamen im Ordner erkennen.
        try (Stream<Path> files = Files.list(dir)) {
            // The match is a case-insensitive prefix, e.g. slug "sodium" matches
            // "Sodium-fabric-1.0.jar", confirmed by looking up the file's hash on Modrinth.
            return files.anyMatch(f -> f.getFileName().toString().toLowerCase().startsWith(slug)
                    && fileBelongsTo(f, projectId));
        } catch (Exception e) {
            // A folder that cannot be listed, including one that does not exist yet, counts as not
            // present.
            return false;
        }
    }

    /**
     * Identifies a local file by its SHA-1 through the version_file lookup. Any failure, such as a
     * non-200 answer for an unknown hash, yields false.
     */
    private static boolean fileBelongsTo(Path f, String projectId) {
        try {
            JsonObject v = JsonParser.parseString(
                    get(API + "/version_file/" + sha1(f) + "?algorithm=sha1").join()).getAsJsonObject();
            return projectId.equals(str(v, "project_id"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the body to a sibling name.part file and moves it onto the target only after the
     * status and checksum pass. A failed download therefore leaves nothing under the target name
     * for the Files.exists check in installRec to find.
     */
    private static void download(String url, Path target, String sha1) {
        try {
            Files.createDirectories(target.getParent());
            Path tmp = target.resolveSibling(target.getFileName() + ".part");
            HttpResponse<Path> r = HTTP.send(
                    req(url).timeout(Duration.ofMinutes(5)).build(),
                    HttpResponse.BodyHandlers.ofFile(tmp));
            if (r.statusCode() != 200) {
                Files.deleteIfExists(tmp);
                throw new IllegalStateException("Download fehlgeschlagen (HTTP " + r.statusCode() + ")");
            }
            if (sha1 != null) {
                if (!sha1(tmp).equalsIgnoreCase(sha1)) {
                    Files.deleteIfExists(tmp);
                    throw new IllegalStateException("Prüfsumme stimmt nicht");
                }
            }
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static String sha1(Path f) throws Exception {
        // Reads the whole file into memory and returns lowercase hex, which download compares
        // case-insensitively.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f)));
    }

    /**
     * A non-200 answer fails the future with the status in its message. Callers that join see it
     * wrapped in a CompletionException.
     */
    private static CompletableFuture<String> get(String url) {
        return HTTP.sendAsync(req(url).timeout(Duration.ofSeconds(20)).build(),
                        HttpResponse.BodyHandlers.ofString())
                .thenApply(r -> {
                    if (r.statusCode() != 200) {
                        throw new IllegalStateException("Modrinth: HTTP " + r.statusCode());
                    }
                    return r.body();
                });
    }

    private static HttpRequest.Builder req(String url) {
        return HttpRequest.newBuilder(URI.create(url))
                .header("User-Agent", "RalveVo/VulkanMods");
    }

    private static JsonArray facet(String s) {
        JsonArray array = new JsonArray();
        array.add(s);
        return array;
    }

    private static String str(JsonObject o, String k) {
        // Missing keys and JSON null both become an empty string, so callers test isEmpty instead
        // of null.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
