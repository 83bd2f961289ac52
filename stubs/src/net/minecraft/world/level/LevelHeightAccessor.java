// Stand-in for the game's net.minecraft.world.level.LevelHeightAccessor: holds only what this project calls.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinY();
    int getHeight();

    default int getMaxY() { return getMinY() + getHeight() - 1; }
    default int getMinSectionY() { return getMinY() >> 4; }
    /**
     * This rounds down: minY 0 with height 20 gives 1 here, while the game gives 2.
     */
    default int getSectionsCount() { return getHeight() >> 4; }
    default int getSectionIndex(int y) { return getSectionIndexFromSectionY(y >> 4); }
    default int getSectionIndexFromSectionY(int sectionY) { return sectionY - getMinSectionY(); }
    default boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }

    static LevelHeightAccessor create(int minY, int height) {
        return new LevelHeightAccessor() {
            public int getMinY() { return minY; }
            public int getHeight() { return height; }
        };
    }
}
