// Stand-in for the game's net.minecraft.client.server.IntegratedServer: holds only what this project calls.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldRoot, WorldData worldData, PackRepository packRepository) { super(worldRoot, worldData, packRepository); }
}
