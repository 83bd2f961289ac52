// Stand-in for the game's net.minecraft.client.renderer.chunk.SectionCompiler: holds only what this project calls.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

public class SectionCompiler {
    /** Compiles a section: each layer's built mesh goes into the results. */
    public Results compile(Map<ChunkSectionLayer, MeshData> built) {
        Results results = new Results();
        results.renderedLayers.putAll(built);
        return results;
    }

    /** Meshes one block: four vertices per quad of its model, each with the packed light at its position. */
    public void tesselateBlock(Level level, BlockState state, BlockPos pos, VertexConsumer out) {
        int light = level.getBrightness(LightLayer.SKY, pos) << 20 | level.getBrightness(LightLayer.BLOCK, pos) << 4;
        List<BlockStateModelPart> parts = new ArrayList<>();
        Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state).collectParts(RandomSource.create(pos.asLong()), parts);
        List<Direction> faces = new ArrayList<>(List.of(Direction.values()));
        faces.add(null);
        // This stub writes every vertex at the block's position with only light set, ignoring the
        // quads' own positions, UVs, colours and face culling that the game's block renderer
        // applies.
        for (BlockStateModelPart part : parts)
            for (Direction face : faces)
                for (BakedQuad quad : part.getQuads(face))
                    for (int i = 0; i < 4; i++) out.addVertex(pos.getX(), pos.getY(), pos.getZ()).setLight(light);
    }

    /** The meshes built for one section, by layer. */
    public static class Results {
        public final Map<ChunkSectionLayer, MeshData> renderedLayers = new EnumMap<>(ChunkSectionLayer.class);

        public void release() {
            renderedLayers.values().forEach(MeshData::close);
            renderedLayers.clear();
        }
    }
}
