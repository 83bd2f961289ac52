package dev.ralvevo.vulkanmods;

import com.google.gson.JsonObject;

import dev.ralvevo.vulkanmods.module.Modules;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

/**
 * Closes the game on request so the launcher can start it again.
 *
 * Only runs when the launcher set {@code RALVEVO_RELAUNCH}. The request is a
 * {@code relaunch-request} file in the launcher directory; before stopping, the current world or
 * server is written to {@code relaunch.json} there.
 */
public final class Relaunch {
    private Relaunch() {}

    /**
     * Both relaunch-request and relaunch.json live in this directory under the game directory.
     */
    private static final Path DIR = FabricLoader.getInstance().getGameDir().resolve("ralvevo");

    private static int ticks;
    private static boolean pending;
    private static int waited;

    public static boolean available() {
        return "1".equals(System.getenv("RALVEVO_RELAUNCH"));
    }

    /**
     * Record where the player is, leave the current world and let {@link #tick} stop the game.
     */
    public static void restart(Minecraft mc) {
        // pending stops a second request from writing again while the first is still winding down.
        if (!available() || pending) return;
        pending = true;

        JsonObject where = new JsonObject();
        IntegratedServer server = mc.getSingleplayerServer();
        if (server != null) {
            // normalize removes a trailing "." from the path, so getFileName gives the world
            // folder's name.
            Path root = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            where.addProperty("singleplayer", root.getFileName().toString());
        } else if (mc.getCurrentServer() != null && !mc.isLocalServer()) {
            where.addProperty("multiplayer", mc.getCurrentServer().ip);
        }
        try {
            Files.createDirectories(DIR);
            Files.writeString(DIR.resolve("relaunch.json"), where.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Without the file the launcher cannot find the world again, so do not leave.
            pending = false;
            LoggerFactory.getLogger("vulkanmods").warn("relaunch request could not be written", e);
            return;
        }

        Modules.save();

        if (mc.level != null) mc.disconnectWithSavingScreen();
        // tick() stops the game once the world is left, or after 200 ticks at most.
        waited = 0;
    }

    public static void tick(Minecraft mc) {
        if (pending) {
            // Stops once the world is gone and no overlay is showing, or after 200 ticks (10 s at
            // 20 ticks/s) regardless.
            if (++waited >= 200 || (mc.level == null && mc.gui.overlay() == null)) {
                mc.stop();
            }
            return;
        }
        // The request file is checked every 20 ticks, starting with the first call.
        if (ticks++ % 20 != 0) return;
        Path req = DIR.resolve("relaunch-request");
        if (!Files.exists(req)) return;

        // Deleted before restarting so it is not picked up again. If the delete fails, pending
        // still blocks a repeat.
        try { Files.deleteIfExists(req); } catch (Exception ignored) {}
        restart(mc);
    }
}
