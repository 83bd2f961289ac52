// Stand-in for the game's net.minecraft.server.level.ServerLevel: holds only what this project calls.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerLevel extends Level {
    private final long seed;
    private final ServerChunkCache chunkSource;

    public ServerLevel(ResourceKey<Level> dimension, LevelStem stem, long seed) {
        super(dimension, stem.type(), false);
        this.seed = seed;
        // Non-noise generators get null settings here, whereas the game substitutes dummy noise
        // settings.
        RandomState rs = RandomState.create(stem.generator() instanceof NoiseBasedChunkGenerator n ? n.generatorSettings().value() : null, seed);
        this.chunkSource = new ServerChunkCache(this, stem.generator(), rs);
    }

    public long getSeed() { return seed; }
    @Override public ServerChunkCache getChunkSource() { return chunkSource; }
}
