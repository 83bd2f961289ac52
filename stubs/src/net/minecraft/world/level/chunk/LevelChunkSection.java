// Stand-in for the game's net.minecraft.world.level.chunk.LevelChunkSection: holds only what this project calls.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    /** Null while the section has held only air, so the many empty sections of a loaded world cost nothing. */
    private BlockState[] states;
    private int nonAir;

    public BlockState getBlockState(int x, int y, int z) { return states == null ? Blocks.AIR.defaultBlockState() : states[y << 8 | z << 4 | x]; }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        if (states == null) Arrays.fill(states = new BlockState[4096], Blocks.AIR.defaultBlockState());
        int i = y << 8 | z << 4 | x;
        BlockState old = states[i];
        states[i] = state;
        nonAir += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }

    public boolean hasOnlyAir() { return nonAir == 0; }

    public boolean maybeHas(Predicate<BlockState> p) {
        if (states == null) return p.test(Blocks.AIR.defaultBlockState());
        for (BlockState s : states) if (p.test(s)) return true;
        return false;
    }
}
