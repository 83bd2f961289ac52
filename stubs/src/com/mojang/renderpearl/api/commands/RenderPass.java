// Stand-in for the game's com.mojang.renderpearl.api.commands.RenderPass: holds only what this project calls.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.function.Supplier;

/** Drawing does nothing here; the pass an encoder opens only records the pipeline it was given. */
public interface RenderPass extends AutoCloseable {
    void setPipeline(CompiledRenderPipeline pipeline);
    /**
     * Uniforms, buffers and debug groups are dropped here; the game's pass binds them for its
     * draws.
     */
    default void setUniform(String name, GpuBuffer value) {}
    default void setUniform(String name, GpuBufferSlice value) {}
    default void setUniform(String name, GpuTextureView view, GpuSampler sampler) {}
    default void setVertexBuffer(int slot, GpuBufferSlice buffer) {}
    default void setIndexBuffer(GpuBuffer buffer, IndexType type) {}
    default void pushDebugGroup(Supplier<String> label) {}
    default void popDebugGroup() {}
    default void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {}
    default void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {}
    /**
     * Stores CPU time at once rather than a GPU timestamp taken when the pass runs.
     */
    default void writeTimestamp(GpuQueryPool pool, int index) { pool.write(index, System.nanoTime()); }

    @Override
    default void close() {}

    class Recorded implements RenderPass {
        private final RenderPassDescriptor descriptor;
        private CompiledRenderPipeline pipeline;

        public Recorded(RenderPassDescriptor descriptor) { this.descriptor = descriptor; }

        public RenderPassDescriptor descriptor() { return descriptor; }
        public CompiledRenderPipeline pipeline() { return pipeline; }
        @Override public void setPipeline(CompiledRenderPipeline pipeline) { this.pipeline = pipeline; }
    }
}
