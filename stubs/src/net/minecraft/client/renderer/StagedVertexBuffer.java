// Stand-in for the game's net.minecraft.client.renderer.StagedVertexBuffer: holds only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.IndexType;

public class StagedVertexBuffer {
    /** Where a staged draw's vertices and indices sit and how many indices it has. */
    public record ExecuteInfo(GpuBufferSlice vertexBuffer, GpuBufferSlice indexBuffer, IndexType indexType, int indexCount) {}
}
