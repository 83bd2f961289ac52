// Stand-in for the game's net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer: holds only what this project calls.
package net.minecraft.world.level.levelgen.densityfunction;

public class ScopedDensityBuffer implements AutoCloseable {
    private final float[] values;

    public ScopedDensityBuffer(int size) { values = new float[size]; }

    public float get(int i) { return values[i]; }
    public void set(int i, float v) { values[i] = v; }
    @Override public void close() {}
}
