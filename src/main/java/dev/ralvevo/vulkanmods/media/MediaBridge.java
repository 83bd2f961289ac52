/*
 * Runs a helper script in a hidden powershell.exe process on Windows and keeps the latest
 * media-session state it reports. ensure copies the bundled script into the game directory and
 * starts it, at most once per 10 seconds; a daemon thread reads its stdout, parses each JSON line
 * into an immutable State and publishes it through a volatile field. send writes command lines to
 * the process's stdin, and stop tears it down. cover turns the image file in the same directory
 * into a GUI texture, reloading it only when the reported key changes.
 */
package dev.ralvevo.vulkanmods.media;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import dev.ralvevo.vulkanmods.VulkanMods;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import dev.ralvevo.vulkanmods.compat.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Nativer Sidecar-Prozess: eine lang laufende PowerShell (media_bridge.ps1)
 * liefert den Zustand der laufenden Medien-Anwendung (Titel, Position,
 * Cover). Antworten kommen als JSON-Zeilen (stdout), Befehle als Zeilen
 * (stdin). Läuft nur auf Windows.
 */
public final class MediaBridge {
    private MediaBridge() {}

    public static boolean supported() {
        // True for any os.name containing "win", ignoring case; ensure and MediaKeys return early
        // otherwise.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /** Ein Statusabzug der Brücke (letzter JSON-Stand). */
    public record State(boolean ok, String app, String title, String artist,
            String album, boolean playing, double pos, double dur, boolean art,
            String key, boolean canNext, boolean canPrev, boolean canSeek, long at) {
        /** Position inklusive Schätzung zwischen zwei Brücken-Antworten. */
        public double position() {
            // While playing, adds the seconds since at: pos 30.0 reported 2500 ms ago gives 32.5;
            // the result is capped at dur only when dur is positive.
            double p = playing ? pos + (System.currentTimeMillis() - at) / 1000.0 : pos;
            return dur > 0 ? Math.min(p, dur) : p;
        }
    }

    /**
     * Empty snapshot with ok false, published whenever there is no valid report; cover returns
     * null for it.
     */
    private static final State NONE = new State(false, "", "", "", "",
            false, 0, 0, false, "", false, false, false, 0);

    /**
     * Volatile because the reader thread writes state and error while other threads read them;
     * each State is replaced whole, never modified.
     */
    private static volatile State state = NONE;
    private static volatile String error;

    /**
     * Set by ensure and cleared by stop; read compares it with its own process so only the current
     * bridge's exit reports an error.
     */
    private static Process proc;
    private static OutputStream stdin;
    /**
     * Time of the last start attempt; stop resets it to 0 so a start right after stop is not held
     * back.
     */
    private static long lastStart;

    private static final Identifier COVER_ID = VulkanMods.id("media/cover");
    private static DynamicTexture coverTex;
    /**
     * Key of the state whose cover was last loaded; null forces a reload attempt on the next cover
     * call.
     */
    private static String coverKey;

    public static State state() {
        return state;
    }

    public static String error() {
        return error;
    }

    public static boolean running() {
        Process p = proc;
        return p != null && p.isAlive();
    }

    /** Startet die Brücke, falls sie nicht läuft (mit Neustart-Sperre). */
    public static synchronized void ensure() {
        if (!supported() || running()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Counted from the last attempt, whether or not it succeeded.
        if (now - lastStart < 10000) {
            return; // schnelles Neustart-Looping vermeiden
        }
        lastStart = now;
        try {
            Path dir = FabricLoader.getInstance().getGameDir()
                    .resolve("vulkanmods").resolve("media");
            Files.createDirectories(dir);
            Path script = dir.resolve("media_bridge.ps1");
            try (InputStream in = MediaBridge.class
                    .getResourceAsStream("/vulkanmods/media_bridge.ps1")) {
                if (in == null) {
                    throw new IOException("media_bridge.ps1 fehlt im Mod");
                }
                // Rewritten on every start so the file on disk matches the one bundled with the
                // mod.
                Files.write(script, in.readAllBytes());
            }
            // The media directory is passed as the script's argument; cover reads cover.png from
            // the same directory.
            ProcessBuilder pb = new ProcessBuilder("powershell.exe",
                    "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
                    "-WindowStyle", "Hidden", "-File", script.toString(),
                    dir.toString());
            // stderr is merged into stdout so one reader drains both; non-JSON lines are dropped
            // in read.
            pb.redirectErrorStream(true);
            Process p = pb.start();
            proc = p;
            stdin = p.getOutputStream();
            error = null;
            // Daemon so it does not keep the JVM alive; it ends when the process's output closes.
            Thread t = new Thread(() -> read(p), "VulkanMods media bridge");
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            error = "PowerShell konnte nicht gestartet werden";
            System.err.println("[VulkanMods] media bridge: " + e);
        }
    }

    private static void read(Process p) {
        // Ausgabe der Brücke explizit als UTF-8 lesen.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.startsWith("{")) {
                    continue; // PowerShell-Konsolenreste ignorieren
                }
                try {
                    JsonObject o = JsonParser.parseString(line).getAsJsonObject();
                    // A line without ok true resets to NONE; a parse or type error skips only that
                    // line and keeps the previous state. playing is true only for status "Playing"
                    // in any case, and at is the moment the line was read, which position()
                    // extrapolates from.
                    if (o.has("ok") && o.get("ok").getAsBoolean()) {
                        state = new State(true,
                                str(o, "app"), str(o, "title"), str(o, "artist"),
                                str(o, "album"),
                                "Playing".equalsIgnoreCase(str(o, "status")),
                                num(o, "pos"), num(o, "dur"),
                                bool(o, "art"), str(o, "key"),
                                bool(o, "next"), bool(o, "prev"), bool(o, "seek"),
                                System.currentTimeMillis());
                    } else {
                        state = NONE;
                    }
                } catch (RuntimeException ignored) {
                    // Zeile unparsbar
                }
            }
        } catch (IOException ignored) {
            // Stream zu - Prozess endet gleich
        }
        // After stop (proc null) or a restart, the old reader exits without touching the new
        // state.
        if (proc == p) {
            state = NONE;
            error = "Medien-Brücke beendet";
        }
    }

    private static String str(JsonObject o, String k) {
        // Missing or JSON-null fields become empty strings.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static double num(JsonObject o, String k) {
        try {
            // Missing or non-numeric fields become 0.
            return o.has(k) ? o.get(k).getAsDouble() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static boolean bool(JsonObject o, String k) {
        // A missing field gives false; a non-boolean value throws and makes read skip the whole
        // line.
        return o.has(k) && o.get(k).getAsBoolean();
    }

    /** Schickt einen Befehl als Zeile an die Brücke. */
    public static synchronized void send(String cmd) {
        // Commands are dropped while no bridge runs; write failures are ignored because the reader
        // reports the exit.
        if (!running() || stdin == null) {
            return;
        }
        try {
            stdin.write((cmd + "\n").getBytes(StandardCharsets.UTF_8));
            stdin.flush();
        } catch (IOException ignored) {
            // Brücke stirbt gerade - der Reader meldet das
        }
    }

    /** Beendet die Brücke und setzt ihren Zustand zurück. */
    public static synchronized void stop() {
        Process p = proc;
        // Cleared before destroying so the reader sees it is no longer current and sets no error.
        proc = null;
        state = NONE;
        if (p != null) {
            try {
                if (stdin != null) {
                    stdin.close();
                }
            } catch (IOException ignored) {
            }
            p.destroy();
        }
        stdin = null;
        error = null;
        lastStart = 0;
    }

    /** Cover der laufenden Anwendung als GUI-Textur (64x64 aus der Brücke). */
    public static Identifier cover(Minecraft mc) {
        State s = state;
        if (!s.ok() || !s.art()) {
            return null;
        }
        // Reloads only when the state's key changes; a failed load or wrong size clears coverKey
        // so the next call retries.
        if (!s.key().equals(coverKey)) {
            coverKey = s.key();
            Path f = FabricLoader.getInstance().getGameDir()
                    .resolve("vulkanmods").resolve("media").resolve("cover.png");
            try (InputStream in = Files.newInputStream(f);
                 NativeImage img = NativeImage.read(in)) {
                // Only 64x64 images are accepted, matching the texture allocated below.
                if (img.getWidth() != 64 || img.getHeight() != 64) {
                    coverKey = null; // beim nächsten Aufruf erneut versuchen
                    return null;
                }
                // The texture is created and registered once, then refilled and re-uploaded for
                // each new cover.
                if (coverTex == null) {
                    coverTex = new DynamicTexture(() -> "VulkanMods media cover", 64, 64, true);
                    mc.getTextureManager().register(COVER_ID, coverTex);
                }
                coverTex.getPixels().copyFrom(img);
                coverTex.upload();
            } catch (IOException | RuntimeException e) {
                coverKey = null;
                return null;
            }
        }
        // With an unchanged key the already uploaded texture is returned without reading the file.
        return coverTex == null ? null : COVER_ID;
    }

    /** Bereinigter Anzeigename eines AUMID/App-Bezeichners. */
    public static String appName(String app) {
        // Known identifiers are matched case-insensitively by substring and mapped to fixed
        // labels.
        String a = app.toLowerCase();
        if (a.contains("spotify")) {
            return "Spotify";
        }
        if (a.contains("applemusic") || a.contains("itunes")) {
            return "Apple Music";
        }
        if (a.contains("chrome") || a.contains("msedge") || a.contains("firefox")
                || a.contains("brave") || a.contains("opera") || a.contains("vivaldi")) {
            return "Browser";
        }
        if (a.contains("vlc")) {
            return "VLC";
        }
        if (a.contains("zunemusic") || a.contains("media.player")) {
            return "Media Player";
        }
        // Exe-Name als Fallback: "C:\...\foo.exe!App" -> "foo"
        int i = app.indexOf('!');
        // Fallback keeps the part after the first '!' and drops a trailing ".exe":
        // "Pkg!Player.exe" gives "Player", "tool.exe" gives "tool", and an empty result gives
        // "System".
        String n = i >= 0 ? app.substring(i + 1) : app;
        if (n.toLowerCase().endsWith(".exe")) {
            n = n.substring(0, n.length() - 4);
        }
        return n.isEmpty() ? "System" : n;
    }
}
