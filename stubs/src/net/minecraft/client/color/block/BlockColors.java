// Stand-in for the game's net.minecraft.client.color.block.BlockColors: holds only what this project calls.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;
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
}
