// Stand-in for the game's net.minecraft.world.level.levelgen.densityfunction.DensityVolume: holds only what this project calls.
package net.minecraft.world.level.levelgen.densityfunction;

/** A grid of sample positions: size per axis, origin and spacing in blocks. */
public record DensityVolume(int sizeX, int sizeY, int sizeZ, int minX, int minY, int minZ, int stepX, int stepY, int stepZ) {
    public DensityVolume(int sizeX, int sizeY, int sizeZ, int minX, int minY, int minZ) { this(sizeX, sizeY, sizeZ, minX, minY, minZ, 1, 1, 1); }

    public int size() { return sizeX * sizeY * sizeZ; }
    public int indexUnchecked(int x, int y, int z) { return x + sizeX * (z + sizeZ * y); }
}
