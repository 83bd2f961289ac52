// Stand-in for the game's net.minecraft.world.level.levelgen.densityfunction.DensityFunction: holds only what this project calls.
package net.minecraft.world.level.levelgen.densityfunction;

/** A density value per block position; above 0 is solid. */
@FunctionalInterface
public interface DensityFunction {
    double compute(int x, int y, int z);

    static DensityFunction constant(double v) { return (x, y, z) -> v; }
}
