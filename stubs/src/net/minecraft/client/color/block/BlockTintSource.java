// Stand-in for the game's net.minecraft.client.color.block.BlockTintSource: holds only what this project calls.
package net.minecraft.client.color.block;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The tint of a block: a fixed one and one that may depend on where it stands. */
public interface BlockTintSource {
    int color(BlockState state);

    default int colorInWorld(BlockState state, ClientLevel level, BlockPos pos) { return color(state); }
}
