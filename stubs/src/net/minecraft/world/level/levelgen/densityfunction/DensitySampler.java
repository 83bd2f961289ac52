// Stand-in for the game's net.minecraft.world.level.levelgen.densityfunction.DensitySampler: holds only what this project calls.
package net.minecraft.world.level.levelgen.densityfunction;

public record DensitySampler(DensityFunction function) {
    public Bound bind(SamplerContext context) { return new Bound(function, context); }

    public record Bound(DensityFunction function, SamplerContext context) {
        public ScopedDensityBuffer sampleVolume(DensityVolume v) {
            ScopedDensityBuffer buf = context.bufferArena().acquire(v.size());
            for (int y = 0; y < v.sizeY(); y++)
                for (int z = 0; z < v.sizeZ(); z++)
                    for (int x = 0; x < v.sizeX(); x++)
                        buf.set(v.indexUnchecked(x, y, z), (float) function.compute(
                                v.minX() + x * v.stepX(), v.minY() + y * v.stepY(), v.minZ() + z * v.stepZ()));
            return buf;
        }
    }
}
