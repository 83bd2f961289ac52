// Stand-in for the game's net.minecraft.world.level.levelgen.NoiseSettings: holds only what this project calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int minY, int height) {
    /** The part of this range that lies inside the given level's height. */
    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor h) {
        int lo = Math.max(minY, h.getMinY()), hi = Math.min(minY + height, h.getMinY() + h.getHeight());
        return new NoiseSettings(lo, hi - lo);
    }
}
