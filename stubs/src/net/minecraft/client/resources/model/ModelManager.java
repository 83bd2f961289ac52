// Stand-in for the game's net.minecraft.client.resources.model.ModelManager: holds only what this project calls.
package net.minecraft.client.resources.model;

public class ModelManager {
    private final BlockStateModelSet blockStateModels = new BlockStateModelSet();

    public BlockStateModelSet getBlockStateModelSet() { return blockStateModels; }
}
