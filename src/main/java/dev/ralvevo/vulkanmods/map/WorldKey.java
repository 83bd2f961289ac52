/*
 * Builds the file key for the current world: "sp_" plus the singleplayer save folder name, "mp_"
 * plus the lowercased server address, or "unknown", each passed through MapStore.safe.
 */
package dev.ralvevo.vulkanmods.map;

import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.storage.LevelResource;

public final class WorldKey {
    public static String get(Minecraft mc) {
        IntegratedServer server = mc.getSingleplayerServer();
        if (server != null) {
            // getFileName gives null for a filesystem root, hence the fallback name.
            Path root = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getFileName();
            return "sp_" + MapStore.safe(root == null ? "world" : root.toString());
        }
        ServerData data = mc.getCurrentServer();
        if (data != null) return "mp_" + MapStore.safe(data.ip.toLowerCase(Locale.ROOT));
        return "unknown";
    }

    private WorldKey() {}
}
