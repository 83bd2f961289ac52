// Stand-in for the game's net.minecraft.world.level.levelgen.FlatLevelSource: holds only what this project calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class FlatLevelSource extends ChunkGenerator {
    private final int surfaceY;

    public FlatLevelSource(BiomeSource biomes, int surfaceY) { super(biomes); this.surfaceY = surfaceY; }

    @Override public int getSeaLevel() { return surfaceY; }
    /**
     * Returns surfaceY for every column and heightmap type, ignoring all the arguments.
     */
    @Override public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) { return surfaceY; }
}
