// Stand-in for the game's net.minecraft.world.level.biome.BiomeSource: holds only what this project calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

public class BiomeSource {
    private final Holder<Biome> biome;

    public BiomeSource(Holder<Biome> biome) { this.biome = biome; }

    /**
     * Ignores random and gives one biome everywhere.
     */
    public BiomeResolver createUncachedResolver(RandomState random) { return (x, y, z) -> biome; }
}
