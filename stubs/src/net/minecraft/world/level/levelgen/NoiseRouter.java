// Stand-in for the game's net.minecraft.world.level.levelgen.NoiseRouter: holds only what this project calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public record NoiseRouter(DensityFunction finalDensity, DensityFunction chunkSurfaceLevel) {}
