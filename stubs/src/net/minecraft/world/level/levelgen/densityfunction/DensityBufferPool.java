// Stand-in for the game's net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool: holds only what this project calls.
package net.minecraft.world.level.levelgen.densityfunction;

public class DensityBufferPool {
    public ScopedDensityBuffer acquire(int size) { return new ScopedDensityBuffer(size); }
}
