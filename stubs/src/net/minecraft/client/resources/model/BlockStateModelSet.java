// Stand-in for the game's net.minecraft.client.resources.model.BlockStateModelSet: holds only what this project calls.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

/** The model of each block state; a state without one has null. */
public class BlockStateModelSet {
    private final Map<BlockState, BlockStateModel> models = new HashMap<>();

    public void put(BlockState state, BlockStateModel model) { models.put(state, model); }

    public BlockStateModel get(BlockState state) { return models.get(state); }
}
