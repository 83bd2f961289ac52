// Stand-in for the game's net.minecraft.world.level.levelgen.RandomState: holds only what this project calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

public final class RandomState {
    private final long seed;
    private final NoiseGeneratorSettings settings;

    private RandomState(long seed, NoiseGeneratorSettings settings) { this.seed = seed; this.settings = settings; }

    /**
     * Ignores the noise lookup and only stores the seed and settings, where the game builds seeded
     * noises from them.
     */
    public static RandomState create(HolderLookup<?> noises, long seed, NoiseGeneratorSettings settings) { return new RandomState(seed, settings); }
    public static RandomState create(NoiseGeneratorSettings settings, long seed) { return new RandomState(seed, settings); }

    public long seed() { return seed; }
    public NoiseGeneratorSettings settings() { return settings; }
    public DensitySampler getSampler(DensityFunction f) { return new DensitySampler(f); }
    public DensitySamplerSet samplersWithContext(SamplerContext ctx) { return new DensitySamplerSet(ctx); }
    public DensityBufferPool acquireDensityBufferPool() { return new DensityBufferPool(); }
    public void releaseDensityBufferPool(DensityBufferPool pool) {}
}
