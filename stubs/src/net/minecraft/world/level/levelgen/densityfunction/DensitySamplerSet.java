// Stand-in for the game's net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet: holds only what this project calls.
package net.minecraft.world.level.levelgen.densityfunction;

public record DensitySamplerSet(SamplerContext context) {
    public double sampleValue(DensityFunction f, int x, int y, int z) { return f.compute(x, y, z); }
}
