// Stand-in for the game's net.minecraft.server.MinecraftServer: holds only what this project calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer {
    private final Path worldRoot;
    private final WorldData worldData;
    private final PackRepository packRepository;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean difficultyLocked;

    public MinecraftServer(Path worldRoot, WorldData worldData, PackRepository packRepository) {
        this.worldRoot = worldRoot; this.worldData = worldData; this.packRepository = packRepository;
    }

    /** Runs the task; the stand-in has no separate server thread. */
    public void execute(Runnable task) { task.run(); }

    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(false); }
    public WorldData getWorldData() { return worldData; }
    public Path getWorldPath(LevelResource r) { return worldRoot.resolve(r.id()); }
    public PackRepository getPackRepository() { return packRepository; }
    public Difficulty getDifficulty() { return difficulty; }
    public boolean isDifficultyLocked() { return difficultyLocked; }

    /**
     * Kept only in this object and sent to no one, while the game stores it in the world data and
     * sends it to players.
     */
    public void setDifficulty(Difficulty d, boolean force) {
        if (force || !difficultyLocked) difficulty = d;
    }

    /**
     * Only rereads and reselects packs and returns a finished future, while the game's server also
     * reloads the packs' data asynchronously.
     */
    public CompletableFuture<Void> reloadResources(Collection<String> selectedIds) {
        packRepository.reload();
        packRepository.setSelected(selectedIds);
        return CompletableFuture.completedFuture(null);
    }
}
