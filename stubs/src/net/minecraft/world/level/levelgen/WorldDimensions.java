// Stand-in for the game's net.minecraft.world.level.levelgen.WorldDimensions: holds only what this project calls.
package net.minecraft.world.level.levelgen;

import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;

public record WorldDimensions(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
    public Optional<LevelStem> get(ResourceKey<LevelStem> key) { return Optional.ofNullable(dimensions.get(key)); }
}
