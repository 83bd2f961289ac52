// Stand-in for the game's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator: holds only what this project calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomes, Holder<NoiseGeneratorSettings> settings) { super(biomes); this.settings = settings; }

    public Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }
    @Override public int getSeaLevel() { return settings.value().seaLevel(); }

    /**
     * Ignores the heightmap type and random state: gives one above the top block whose
     * finalDensity is above 0, else the level's minimum Y.
     */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        NoiseSettings ns = settings.value().noiseSettings().clampToHeightAccessor(level);
        for (int y = ns.minY() + ns.height() - 1; y >= ns.minY(); y--)
            if (settings.value().noiseRouter().finalDensity().compute(x, y, z) > 0) return y + 1;
        return level.getMinY();
    }
}
