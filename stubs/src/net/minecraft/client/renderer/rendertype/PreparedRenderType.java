// Stand-in for the game's net.minecraft.client.renderer.rendertype.PreparedRenderType: holds only what this project calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.client.renderer.StagedVertexBuffer;

public class PreparedRenderType {
    /** Binds the pipeline and buffers of a staged draw and issues it. */
    public void draw(StagedVertexBuffer.ExecuteInfo info, RenderPass pass, RenderPipeline pipeline) {
        pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
        pass.setVertexBuffer(0, info.vertexBuffer());
        if (info.indexBuffer() != null) pass.setIndexBuffer(info.indexBuffer().buffer(), info.indexType());
        pass.drawIndexed(info.indexCount(), 1, 0, 0, 0);
    }
}
