// Stand-in for the game's net.minecraft.world.level.dimension.DimensionType: holds only what this project calls.
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height, boolean hasCeiling) {}
