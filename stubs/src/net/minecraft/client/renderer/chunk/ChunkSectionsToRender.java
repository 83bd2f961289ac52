// Stand-in for the game's net.minecraft.client.renderer.chunk.ChunkSectionsToRender: holds only what this project calls.
package net.minecraft.client.renderer.chunk;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.List;
import java.util.Map;

/** The chunk draws prepared for a frame; drawing them binds the layer pipelines and issues nothing. */
public abstract class ChunkSectionsToRender {
    protected void renderLayers(ChunkSectionLayer[] layers, GpuSampler sampler, RenderPass pass, GpuTextureView atlas,
            GpuTextureView lightmap, RenderPipeline solidPipeline, RenderPipeline cutoutPipeline) {
        // This stub ignores the lightmap and both pipelines passed in, sets no pipeline and issues
        // no draw; the game draws each layer.
        pass.setUniform("Sampler0", atlas, sampler);
        for (ChunkSectionLayer layer : layers) drawLayer(layer, pass);
    }

    public void renderGroup(ChunkSectionLayerGroup group, GpuSampler sampler, RenderPass pass, GpuTextureView atlas, GpuTextureView lightmap) {
        ChunkSectionLayer[] layers = group.layers();
        renderLayers(layers, sampler, pass, atlas, lightmap, layers[0].pipeline(false), layers[0].pipeline(true));
    }

    protected abstract void drawLayer(ChunkSectionLayer layer, RenderPass pass);

    public record GpuMultiDrawIndexedIndirect(GpuBufferSlice vertexBuffer, GpuBufferSlice indexBuffer, IndexType indexType,
            GpuBufferSlice commands, int count) {}

    /** Draws every layer's groups with one indirect multi-draw each. */
    public static class DrawIndirect extends ChunkSectionsToRender {
        private final GpuBufferSlice terrainTransform, sectionInfos;
        private final Map<ChunkSectionLayer, List<GpuMultiDrawIndexedIndirect>> draws;
        private final int largestIndexCount;

        public DrawIndirect(GpuBufferSlice terrainTransform, Map<ChunkSectionLayer, List<GpuMultiDrawIndexedIndirect>> draws,
                int largestIndexCount, GpuBufferSlice sectionInfos) {
            this.terrainTransform = terrainTransform;
            this.draws = draws;
            this.largestIndexCount = largestIndexCount;
            this.sectionInfos = sectionInfos;
        }

        public Map<ChunkSectionLayer, List<GpuMultiDrawIndexedIndirect>> draws() { return draws; }
        public int largestIndexCount() { return largestIndexCount; }

        @Override
        protected void drawLayer(ChunkSectionLayer layer, RenderPass pass) {
            pass.setUniform("TerrainTransform", terrainTransform);
            pass.setUniform("ChunkSection", sectionInfos);
            // Only vertex buffers are bound; the index buffer, commands and count go unused, where
            // the game issues an indexed indirect multi-draw.
            for (GpuMultiDrawIndexedIndirect d : draws.getOrDefault(layer, List.of())) pass.setVertexBuffer(0, d.vertexBuffer());
        }
    }
}
