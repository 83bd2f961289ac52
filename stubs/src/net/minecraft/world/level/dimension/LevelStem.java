// Stand-in for the game's net.minecraft.world.level.dimension.LevelStem: holds only what this project calls.
package net.minecraft.world.level.dimension;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record LevelStem(DimensionType type, ChunkGenerator generator) {
    /**
     * Takes the dimension type directly, where the game's record holds a Holder of it.
     */
    public static final ResourceKey<LevelStem> OVERWORLD = key("overworld"), NETHER = key("the_nether"), END = key("the_end");

    private static ResourceKey<LevelStem> key(String id) { return ResourceKey.create(Registries.LEVEL_STEM, Identifier.withDefaultNamespace(id)); }
}
