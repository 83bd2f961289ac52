// Stand-in for the game's net.minecraft.world.level.biome.BiomeResolver: holds only what this project calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
}
