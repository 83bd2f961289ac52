// Stand-in for the game's net.minecraft.world.level.chunk.ChunkSource: holds only what this project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkSource {
    protected final Level level;

    public ChunkSource(Level level) { this.level = level; }

    /** The loaded chunk, or null when it is not loaded and {@code load} is false. */
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        // Ignores status; with load set this makes an empty chunk, where the game generates one.
        return load || level.hasChunk(x, z) ? level.getChunk(x, z) : null;
    }

    public boolean hasChunk(int x, int z) { return level.hasChunk(x, z); }
    public int getLoadedChunksCount() { return level.loadedChunks().size(); }
}
