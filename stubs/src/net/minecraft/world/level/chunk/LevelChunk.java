// Stand-in for the game's net.minecraft.world.level.chunk.LevelChunk: holds only what this project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk implements BlockGetter {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    private Holder<Biome> biome;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level; this.pos = pos;
        this.sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
        this.biome = level.getDefaultBiome();
    }

    public Level getLevel() { return level; }
    public ChunkPos getPos() { return pos; }
    public LevelChunkSection[] getSections() { return sections; }
    @Override public int getMinY() { return level.getMinY(); }
    @Override public int getHeight() { return level.getHeight(); }

    @Override
    public BlockState getBlockState(BlockPos p) {
        if (isOutsideBuildHeight(p.getY())) return Blocks.AIR.defaultBlockState();
        return sections[getSectionIndex(p.getY())].getBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15);
    }

    /** Returns the previous state, or null when nothing changed. */
    public BlockState setBlockState(BlockPos p, BlockState state, int flags) {
        if (isOutsideBuildHeight(p.getY())) return null;
        BlockState old = sections[getSectionIndex(p.getY())].setBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15, state);
        return old == state ? null : old;
    }

    /** Y of the topmost block the heightmap type counts in this column, or one below the floor. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int y = getMaxY(); y >= getMinY(); y--)
            if (type.isOpaque().test(getBlockState(m.set(x, y, z)))) return y;
        return getMinY() - 1;
    }

    /**
     * Ignores its coordinates and gives one biome for the whole chunk, where the game stores
     * biomes per 4×4×4 cell.
     */
    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) { return biome; }
    public void setBiome(Holder<Biome> biome) { this.biome = biome; }
}
