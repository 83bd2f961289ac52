// Stand-in for the game's net.minecraft.client.color.block.BlockColors: holds only what this project calls.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Tint sources by block and tint index. */
public class BlockColors {
    private final Map<Block, BlockTintSource[]> sources = new HashMap<>();

    public void register(Block block, BlockTintSource... layers) { sources.put(block, layers); }

    public BlockTintSource getTintSource(BlockState state, int index) {
        BlockTintSource[] s = sources.get(state.getBlock());
        return s == null || index >= s.length ? null : s[index];
    }

    /** The colour a block model quad is meshed with: its tint in the world, opaque white when untinted. */
    public int getColor(BlockState state, ClientLevel level, BlockPos pos, int tintIndex) {
        BlockTintSource s = tintIndex < 0 ? null : getTintSource(state, tintIndex);
        return s == null ? 0xFFFFFFFF : 0xFF000000 | s.colorInWorld(state, level, pos);
    }
}
