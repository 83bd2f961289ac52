// Stand-in for the game's net.minecraft.client.multiplayer.ClientChunkCache: holds only what this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;

public class ClientChunkCache extends ChunkSource {
    public ClientChunkCache(ClientLevel level) { super(level); }
}
