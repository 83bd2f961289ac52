// Stand-in for the game's net.minecraft.client.multiplayer.ClientChunkCache: holds only what this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class ClientChunkCache extends ChunkSource {
    public ClientChunkCache(ClientLevel level) { super(level); }

    /** A chunk from the server's packet: the level's chunk at x, z takes the sent sections. */
    public LevelChunk replaceWithPacketData(int x, int z, LevelChunkSection[] sections) {
        LevelChunk chunk = level.getChunk(x, z);
        System.arraycopy(sections, 0, chunk.getSections(), 0, sections.length);
        return chunk;
    }
}
