// Stand-in for the game's net.minecraft.client.renderer.chunk.ChunkSectionLayer: holds only what this project calls.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;

public enum ChunkSectionLayer {
    SOLID(false), CUTOUT(false), TRANSLUCENT(true);

    private final boolean translucent;
    private final RenderPipeline pipeline, multidrawPipeline;

    ChunkSectionLayer(boolean translucent) {
        this.translucent = translucent;
        this.pipeline = terrain(this, false);
        this.multidrawPipeline = terrain(this, true);
    }

    public boolean translucent() { return translucent; }
    public RenderPipeline pipeline(boolean multidraw) { return multidraw ? multidrawPipeline : pipeline; }

    private static RenderPipeline terrain(ChunkSectionLayer layer, boolean multidraw) {
        Identifier shader = Identifier.withDefaultNamespace("core/terrain");
        RenderPipeline.Builder b = RenderPipeline.builder()
                .withLocation(Identifier.withDefaultNamespace("pipeline/" + layer.name().toLowerCase() + (multidraw ? "_multidraw" : "")))
                .withVertexShader(shader).withFragmentShader(shader)
                .withVertexBinding(0, DefaultVertexFormat.BLOCK).withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(DepthStencilState.DEFAULT)
                .withColorTargetState(layer.translucent ? new ColorTargetState(BlendFunction.TRANSLUCENT) : ColorTargetState.DEFAULT);
        if (multidraw) b.withVertexBinding(1, DefaultVertexFormat.CHUNK_DATA_INSTANCED).withShaderDefine("MULTIDRAW_TERRAIN");
        return b.build();
    }
}
