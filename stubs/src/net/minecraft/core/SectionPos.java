// Stand-in for the game's net.minecraft.core.SectionPos: holds only what this project calls.
package net.minecraft.core;

public record SectionPos(int x, int y, int z) {
    public static SectionPos of(BlockPos p) { return new SectionPos(p.getX() >> 4, p.getY() >> 4, p.getZ() >> 4); }
    public BlockPos origin() { return new BlockPos(x << 4, y << 4, z << 4); }
}
