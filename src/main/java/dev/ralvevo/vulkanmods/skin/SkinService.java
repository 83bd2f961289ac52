/*
 * Manages the player's own skin and capes through the account web services, writes the local cape
 * files, and live-syncs other players' skins. Account actions run through task off the game thread
 * and report through the status and statusError pair. refreshSelf pushes changes to the own
 * profile into the game at once. tick counts client ticks and starts pass, which looks online
 * players up one at a time on the SYNC thread. show downloads textures on that thread, then
 * registers them on the client thread and records them in LIVE and LIVE_TEX until the world is
 * left.
 */
package dev.ralvevo.vulkanmods.skin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import dev.ralvevo.vulkanmods.VulkanMods;
import dev.ralvevo.vulkanmods.compat.DynamicTexture;
import dev.ralvevo.vulkanmods.gui.SkinScreen;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.slf4j.LoggerFactory;

/**
 * Skin und Cape des eigenen Kontos über den Kontodienst des Spiels, eigene Cape-Dateien für
 * CustomCape und Live-Sync der Skins anderer Spieler.
 */
public final class SkinService {
    private SkinService() {}

    /** Status line of the skin screen: German, shown through L. */
    public static volatile String status = "";
    /**
     * Written together with status by ok and fail; true marks the line as an error.
     */
    public static volatile boolean statusError;

    public record OfficialCape(String id, String alias, String url, boolean active) {}

    /** Texture URLs of one profile; null where it has none. */
    private record Textures(String skin, boolean slim, String cape) {}

    /** A failure whose message is the whole status line. */
    private static final class Failed extends RuntimeException {
        /**
         * Suppression and the stack trace are turned off. fail shows this message as the whole
         * status line instead of putting it into its format.
         */
        Failed(String m) { super(m, null, false, false); }
    }

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    /** Sync passes look players up one after another here, never on the game thread. */
    private static final ExecutorService SYNC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VulkanMods skin sync");
        // A daemon thread, so a queued pass does not keep the JVM running on exit.
        t.setDaemon(true);
        return t;
    });
    /** A pass every minute; the first one 5 s after joining only records the current state. */
    private static final int SYNC_EVERY = 1200, SYNC_FIRST = 100;

    /**
     * Last textures fetched for each other player. A pass compares against this map to see whether
     * a skin changed, and leaving the world clears it.
     */
    private static final Map<UUID, Textures> SEEN = new ConcurrentHashMap<>();
    /** Skins put in place since joining, read by PlayerInfoSkinMixin. */
    private static final Map<UUID, PlayerSkin> LIVE = new ConcurrentHashMap<>();
    /** Textures behind LIVE. */
    private static final Map<UUID, List<Identifier>> LIVE_TEX = new ConcurrentHashMap<>();
    /**
     * ticks counts client ticks in a world and is reset on leaving. version is never reset, so
     * each registered texture gets a new identifier.
     */
    private static int ticks, version;
    /**
     * True while a pass is queued or running. pass returns at once when it is set, so passes never
     * overlap.
     */
    private static volatile boolean syncing;

    // Base addresses are read on every call, so a run or a test can point them at this machine.
    private static String services() {
        return System.getProperty("vulkanmods.api.services", "https://api.minecraftservices.com");
    }

    private static String session() {
        return System.getProperty("vulkanmods.api.session", "https://sessionserver.mojang.com");
    }

    private static String profiles() {
        return System.getProperty("vulkanmods.api.profiles", "https://api.mojang.com");
    }

    // ---- cape files ----------------------------------------------------------

    /** The launcher keeps its cape files beside the skin library. */
    public static Path capesDir(Path libraryDir) {
        return libraryDir.resolveSibling("capes");
    }

    private static Path gameCapeDir() {
        return FabricLoader.getInstance().getGameDir().resolve("ralvevo");
    }

    /** The file CustomCape shows (GIF before PNG, as it reads them), or null. */
    public static Path activeCustomCape() {
        for (String n : new String[]{"cape.gif", "cape.png"}) {
            Path p = gameCapeDir().resolve(n);
            if (Files.isRegularFile(p)) return p;
        }
        return null;
    }

    /** Copies the file to where CustomCape reads it and names it in active.txt; null removes it. */
    public static void setCustomCape(Path file) {
        try {
            // Clearing first means that switching between GIF and PNG never leaves the old file
            // behind, where activeCustomCape would still find a stale GIF first.
            clearCustomCape();
            if (file == null) {
                ok("Eigenes Cape entfernt.");
                return;
            }
            byte[] b = Files.readAllBytes(file);
            // Only the leading GIF signature is checked; any other content is stored as cape.png.
            boolean gif = b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F';
            Files.createDirectories(gameCapeDir());
            Files.write(gameCapeDir().resolve(gif ? "cape.gif" : "cape.png"), b);
            Files.writeString(file.resolveSibling("active.txt"), file.getFileName().toString());
            ok(String.format("Cape %s aktiv, nur für dich sichtbar.", file.getFileName()));
        } catch (Exception e) {
            fail("Cape nicht gesetzt: %s", e);
        }
    }

    private static void clearCustomCape() throws Exception {
        Files.deleteIfExists(gameCapeDir().resolve("cape.gif"));
        Files.deleteIfExists(gameCapeDir().resolve("cape.png"));
        Files.deleteIfExists(capesDir(SkinScreen.libraryDir()).resolve("active.txt"));
    }

    // ---- account ---------------------------------------------------------------

    public static CompletableFuture<List<OfficialCape>> officialCapes() {
        return task("Offizielle Capes nicht ladbar: %s", () -> {
            List<OfficialCape> out = new ArrayList<>();
            // Reads the capes array of the signed-in profile. A missing array gives an empty list,
            // and missing fields become empty strings through str.
            for (JsonElement e : array(json(send(auth("/minecraft/profile").GET().build(), false)), "capes")) {
                JsonObject o = e.getAsJsonObject();
                out.add(new OfficialCape(str(o, "id"), str(o, "alias"), str(o, "url"), "ACTIVE".equals(str(o, "state"))));
            }
            ok(String.format("%d offizielle Capes.", out.size()));
            return out;
        });
    }

    /** Shows an official cape for everyone (null takes it off); a custom cape file is dropped. */
    public static CompletableFuture<?> setOfficialCape(OfficialCape c) {
        // Set on the calling thread before the task starts, so the screen shows progress at once.
        ok("Cape wird geändert…");
        return task("Cape nicht geändert: %s", () -> {
            HttpRequest.Builder r = auth("/minecraft/profile/capes/active");
            send(c == null ? r.DELETE().build() : r.header("Content-Type", "application/json")
                    .PUT(HttpRequest.BodyPublishers.ofString("{\"capeId\":\"" + c.id() + "\"}")).build(), false);
            // Reached only after the service accepted the change, since send throws on any non-2xx
            // answer; a failed request leaves the custom cape in place.
            clearCustomCape();
            ok(c == null ? "Cape abgelegt." : String.format("Cape %s aktiv.", c.alias()));
            refreshSelf();
            return null;
        });
    }

    public static CompletableFuture<Void> uploadPng(byte[] png, boolean slim) {
        ok("Skin wird hochgeladen…");
        return task("Skin-Upload fehlgeschlagen: %s", () -> {
            upload(png, slim);
            ok(slim ? "Skin hochgeladen (Slim)." : "Skin hochgeladen (Classic).");
            refreshSelf();
            return null;
        });
    }

    /** Looks the player's current skin up by name and uploads it as the own one. */
    public static CompletableFuture<Void> copyFromPlayer(String name) {
        String n = name.strip();
        ok(String.format("Suche %s…", n));
        return task("Skin nicht übernommen: %s", () -> {
            // With missingOk, a 204 or 404 answer gives null, which is reported as no player of
            // that name.
            byte[] p = send(req(profiles() + "/users/profiles/minecraft/" + URLEncoder.encode(n, StandardCharsets.UTF_8))
                    .GET().build(), true);
            if (p == null) throw new Failed(String.format("Spieler %s nicht gefunden.", n));
            JsonObject o = json(p);
            // The profile id comes back undashed; uuid converts it before textures queries the
            // session service.
            Textures t = textures(uuid(str(o, "id")));
            if (t == null || t.skin() == null) throw new Failed(String.format("%s hat keinen eigenen Skin.", n));
            upload(get(t.skin()), t.slim());
            ok(String.format("Skin von %s übernommen.", str(o, "name")));
            refreshSelf();
            return null;
        });
    }

    public static CompletableFuture<byte[]> download(String url) {
        return task("Download fehlgeschlagen: %s", () -> get(url));
    }

    private static void upload(byte[] png, boolean slim) throws Exception {
        // The boundary gets a random suffix to keep it apart from the PNG bytes. The body is a
        // variant field followed by the file part, each opened by --boundary, and the whole is
        // closed by --boundary--.
        String b = "vulkanmods" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(("--" + b + "\r\nContent-Disposition: form-data; name=\"variant\"\r\n\r\n"
                + (slim ? "slim" : "classic") + "\r\n--" + b
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"skin.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(png);
        body.writeBytes(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        send(auth("/minecraft/profile/skins").header("Content-Type", "multipart/form-data; boundary=" + b)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), false);
    }

    /** Own changes show in game at once: the account's active skin and cape replace the own. */
    private static void refreshSelf() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // Outside a world there is nothing to update, so the account is not queried at all.
        if (mc.level == null) return;
        JsonObject o = json(send(auth("/minecraft/profile").GET().build(), false));
        String skin = null, cape = null;
        boolean slim = false;
        // With several ACTIVE skins the last one wins. With none, skin stays null and show falls
        // back to the default body and model.
        for (JsonElement e : array(o, "skins")) {
            JsonObject s = e.getAsJsonObject();
            if (!"ACTIVE".equals(str(s, "state"))) continue;
            skin = str(s, "url");
            slim = "SLIM".equalsIgnoreCase(str(s, "variant"));
        }
        for (JsonElement e : array(o, "capes"))
            if ("ACTIVE".equals(str(e.getAsJsonObject(), "state"))) cape = str(e.getAsJsonObject(), "url");
        show(mc.getUser().getProfileId(), new Textures(skin, slim, cape));
    }

    // ---- live sync -------------------------------------------------------------

    public static void tick(Minecraft mc, boolean syncEnabled) {
        if (mc.level == null || mc.getConnection() == null) {
            // Leaving the world drops every replaced skin and what was seen.
            if (ticks != 0) {
                ticks = 0;
                SEEN.clear();
                // Each entry's textures are released from the texture manager as the entry is
                // removed. LIVE is emptied afterwards, so live returns null for every player.
                for (UUID id : new ArrayList<>(LIVE_TEX.keySet())) release(mc, LIVE_TEX.remove(id));
                LIVE.clear();
            }
            return;
        }
        ticks++;
        // ticks is 1 on the first tick in a world, so passes fire at ticks 100, 1300, 2500 and so
        // on. With sync off, ticks still advances.
        if (syncEnabled && ticks % SYNC_EVERY == SYNC_FIRST) pass(false);
    }

    /** Looks every other player up now; a skin not seen before is put in place too. */
    public static void syncNow() {
        pass(true);
    }

    /** The skin live sync put in place of this player's, or null. */
    public static PlayerSkin live(UUID id) {
        return id == null ? null : LIVE.get(id);
    }

    private static void pass(boolean all) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.getConnection() == null || syncing) return;
        UUID self = mc.getUser().getProfileId();
        List<UUID> ids = new ArrayList<>();
        for (PlayerInfo p : mc.getConnection().getOnlinePlayers())
            if (!p.getProfile().id().equals(self)) ids.add(p.getProfile().id());
        // An automatic pass with nobody else online stops here, while syncNow goes on and reports
        // 0 of 0.
        if (ids.isEmpty() && !all) return;
        syncing = true;
        if (all) ok(String.format("Prüfe Skins von %d Spielern…", ids.size()));
        SYNC.execute(() -> {
            int changed = 0;
            Exception err = null;
            try {
                for (UUID id : ids) {
                    try {
                        Textures t = textures(id);
                        // Unknown to the session service (offline server): nothing to compare.
                        if (t == null) continue;
                        Textures old = SEEN.put(id, t);
                        // A first sighting is only recorded on automatic passes but is shown on
                        // syncNow. A known player is shown only when the textures differ from the
                        // recorded ones, compared by record equality.
                        if (old == null ? !all : t.equals(old)) continue;
                        show(id, t);
                        changed++;
                    } catch (Exception e) {
                        // One failing player does not stop the others. Only the last error is
                        // kept, and only syncNow reports it.
                        err = e;
                    }
                }
            } finally {
                // Cleared in finally so that a later pass can start even when the loop throws.
                syncing = false;
            }
            // Automatic passes never touch the status line.
            if (!all) return;
            if (err != null) fail("Skin-Sync fehlgeschlagen: %s", err);
            else ok(String.format("%d von %d Skins aktualisiert.", changed, ids.size()));
        });
    }

    /** Downloads the textures here and puts them in place on the client thread. */
    private static void show(UUID id, Textures t) throws Exception {
        // Downloads run on the calling worker thread; only the texture work below goes through
        // mc.execute onto the client thread.
        byte[] skin = t.skin() == null ? null : get(t.skin());
        byte[] cape = t.cape() == null ? null : get(t.cape());
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            List<Identifier> ids = new ArrayList<>();
            try {
                // Without a skin URL, the default skin body and model for that UUID are kept.
                PlayerSkin base = DefaultPlayerSkin.get(id);
                PlayerSkin s = PlayerSkin.insecure(
                        skin == null ? base.body() : texture(mc, skin, ids),
                        cape == null ? null : texture(mc, cape, ids),
                        null,
                        skin == null ? base.model() : t.slim() ? PlayerModelType.SLIM : PlayerModelType.WIDE);
                LIVE.put(id, s);
                // Putting the new list returns the previous one, whose textures are released only
                // after LIVE already points at the new skin.
                release(mc, LIVE_TEX.put(id, ids));
            } catch (Exception e) {
                // On failure, the textures registered so far are released and LIVE keeps the
                // earlier skin for this player.
                release(mc, ids);
                LoggerFactory.getLogger("vulkanmods").warn("live skin could not be loaded", e);
            }
        });
    }

    private static ClientAsset.Texture texture(Minecraft mc, byte[] png, List<Identifier> ids) throws Exception {
        NativeImage img = NativeImage.read(png);
        // ++version makes every registration a fresh identifier, so releasing an old texture never
        // touches a new one.
        Identifier id = VulkanMods.id("live_skin/" + (++version));
        mc.getTextureManager().register(id, new DynamicTexture(() -> "vulkanmods live skin", img));
        ids.add(id);
        return new ClientAsset.ResourceTexture(id, id);
    }

    private static void release(Minecraft mc, List<Identifier> ids) {
        if (ids != null) for (Identifier id : ids) mc.getTextureManager().release(id);
    }

    /** A profile's textures from the session service, or null when it does not know the id. */
    private static Textures textures(UUID id) throws Exception {
        byte[] b = send(req(session() + "/session/minecraft/profile/" + id.toString().replace("-", "")).GET().build(), true);
        // An empty 2xx body is treated like an unknown id.
        if (b == null || b.length == 0) return null;
        for (JsonElement e : array(json(b), "properties")) {
            JsonObject p = e.getAsJsonObject();
            if (!"textures".equals(str(p, "name"))) continue;
            // The property value is Base64-encoded JSON whose textures object holds optional SKIN
            // and CAPE entries.
            JsonObject t = json(Base64.getDecoder().decode(str(p, "value"))).getAsJsonObject("textures");
            JsonObject skin = t != null && t.has("SKIN") ? t.getAsJsonObject("SKIN") : null;
            JsonObject cape = t != null && t.has("CAPE") ? t.getAsJsonObject("CAPE") : null;
            // Only a SKIN metadata model of slim gives slim; anything else means the wide model.
            boolean slim = skin != null && skin.has("metadata") && "slim".equals(str(skin.getAsJsonObject("metadata"), "model"));
            return new Textures(skin == null ? null : str(skin, "url"), slim, cape == null ? null : str(cape, "url"));
        }
        // A known profile without a textures property gives all-null textures rather than null, so
        // a pass still records it in SEEN.
        return new Textures(null, false, null);
    }

    // ---- plumbing --------------------------------------------------------------

    /** Runs off the game thread; a failure sets the status line and fails the future. */
    private static <T> CompletableFuture<T> task(String failure, Callable<T> c) {
        // Runs on the common pool. The CompletionException fails the future with the original
        // exception as its cause.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return c.call();
            } catch (Exception e) {
                fail(failure, e);
                throw new CompletionException(e);
            }
        });
    }

    private static void ok(String s) {
        status = s;
        statusError = false;
    }

    private static void fail(String format, Exception e) {
        // A Failed message is shown as it is. Any other exception fills the format's %s with its
        // message, or with its class name when the message is null: a 500 answer from send gives
        // the format filled with HTTP 500.
        status = e instanceof Failed ? e.getMessage()
                : String.format(format, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        statusError = true;
    }

    private static HttpRequest.Builder req(String url) {
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20))
                .header("User-Agent", "RalveVo/VulkanMods");
    }

    /** Signed in with the game's own session token. */
    private static HttpRequest.Builder auth(String path) {
        return req(services() + path).header("Authorization", "Bearer " + Minecraft.getInstance().getUser().getAccessToken());
    }

    private static byte[] get(String url) throws Exception {
        return send(req(url).GET().build(), false);
    }

    /** The body of a 2xx answer; with missingOk, 204 and 404 give null. */
    private static byte[] send(HttpRequest r, boolean missingOk) throws Exception {
        HttpResponse<byte[]> res = HTTP.send(r, HttpResponse.BodyHandlers.ofByteArray());
        int code = res.statusCode();
        // Without missingOk, a 404 falls through and throws below, while a 204 is a 2xx code and
        // returns its body.
        if (missingOk && (code == 204 || code == 404)) return null;
        if (code == 401) throw new Failed("Nicht angemeldet: Sitzung ungültig.");
        // Any code outside 200 to 299, other than 401, fails with HTTP and the code.
        if (code / 100 != 2) throw new IllegalStateException("HTTP " + code);
        return res.body();
    }

    private static JsonObject json(byte[] b) {
        return JsonParser.parseString(new String(b, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonArray array(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    private static String str(JsonObject o, String k) {
        // Missing and JSON-null keys give an empty string, never null.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /** Accepts the services' undashed form too. */
    private static UUID uuid(String s) {
        // A 32-character string is taken as the undashed form and split 8-4-4-4-12; any other
        // length is parsed as it is.
        return UUID.fromString(s.length() == 32
                ? s.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5") : s);
    }
}
