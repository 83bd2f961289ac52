// Stand-in for the game's net.minecraft.client.multiplayer.ClientLevel: holds only what this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    /**
     * Always the overworld here, unlike the game's level, which takes its dimension from the
     * server.
     */
    public ClientLevel() { super(Level.OVERWORLD, new DimensionType(-64, 384, false), true); }

    @Override public ClientChunkCache getChunkSource() { return chunkSource; }
}
