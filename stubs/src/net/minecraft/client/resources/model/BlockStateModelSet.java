// Stand-in for the game's net.minecraft.client.resources.model.BlockStateModelSet: holds only what this project calls.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.level.block.state.BlockState;

/** The model of each block state; a state without one gets the missing model (no parts, missing sprite). */
public class BlockStateModelSet {
    private final Map<BlockState, BlockStateModel> models = new HashMap<>();

    public void put(BlockState state, BlockStateModel model) { models.put(state, model); }

    public BlockStateModel get(BlockState state) {
        BlockStateModel m = models.get(state);
        if (m != null) return m;
        var atlas = (TextureAtlas) Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
        return new BlockStateModel(List.of(), atlas.getSprite(MissingTextureAtlasSprite.getLocation()));
    }
}
