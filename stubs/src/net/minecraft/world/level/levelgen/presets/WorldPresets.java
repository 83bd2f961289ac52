// Stand-in for the game's net.minecraft.world.level.levelgen.presets.WorldPresets: holds only what this project calls.
package net.minecraft.world.level.levelgen.presets;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPresets {
    /** The stand-in's normal world: flat ground (solid below {@code surface}) in the overworld and the End. */
    public static WorldDimensions createNormalWorldDimensions(HolderLookup.Provider lookup) {
        // Ignores the lookup and builds only the overworld and End, with no nether entry, where
        // the game's normal preset reads all three from its registries.
        return new WorldDimensions(Map.of(
                LevelStem.OVERWORLD, stem(new DimensionType(-64, 384, false), 64, 63, "plains"),
                LevelStem.END, stem(new DimensionType(0, 256, false), 48, 0, "the_end")));
    }

    private static LevelStem stem(DimensionType type, int surface, int seaLevel, String biome) {
        NoiseRouter router = new NoiseRouter((x, y, z) -> surface - y, (x, y, z) -> surface);
        var settings = new NoiseGeneratorSettings(new NoiseSettings(type.minY(), type.height()), router, seaLevel);
        Holder<Biome> b = Holder.direct(new Biome(0x6AA84F, 0x4E9A2E, 0x3355DD), ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(biome)));
        return new LevelStem(type, new NoiseBasedChunkGenerator(new BiomeSource(b), Holder.direct(settings)));
    }
}
