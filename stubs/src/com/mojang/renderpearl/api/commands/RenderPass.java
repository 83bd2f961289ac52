// Stand-in for the game's com.mojang.renderpearl.api.commands.RenderPass: holds only what this project calls.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.function.Supplier;

/** Drawing does nothing here; a pass only records the pipeline it was given. */
public class RenderPass implements AutoCloseable {
    private final RenderPassDescriptor descriptor;
    private CompiledRenderPipeline pipeline;

    public RenderPass(RenderPassDescriptor descriptor) { this.descriptor = descriptor; }

    public RenderPassDescriptor descriptor() { return descriptor; }
    public CompiledRenderPipeline pipeline() { return pipeline; }
    public void setPipeline(CompiledRenderPipeline pipeline) { this.pipeline = pipeline; }
    public void setUniform(String name, GpuBuffer value) {}
    public void setUniform(String name, GpuBufferSlice value) {}
    public void setUniform(String name, GpuTextureView view, GpuSampler sampler) {}
    public void setVertexBuffer(int slot, GpuBufferSlice buffer) {}
    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {}
    public void pushDebugGroup(Supplier<String> label) {}
    public void popDebugGroup() {}
    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {}
    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {}
    public void writeTimestamp(GpuQueryPool pool, int index) { pool.write(index, System.nanoTime()); }

    @Override
    public void close() {}
}
