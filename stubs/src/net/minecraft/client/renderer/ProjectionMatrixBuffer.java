// Stand-in for the game's net.minecraft.client.renderer.ProjectionMatrixBuffer: holds only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import org.joml.Matrix4f;

/** Keeps the last projection matrix in a 64-byte buffer. */
public class ProjectionMatrixBuffer implements AutoCloseable {
    private final GpuBuffer buffer;

    public ProjectionMatrixBuffer(String label) {
        buffer = RenderSystem.getDevice().createBuffer(() -> label, 136, 64);
    }

    public GpuBufferSlice getBuffer(Matrix4f matrix) {
        matrix.get(buffer.data());
        return buffer.slice();
    }

    public GpuBufferSlice getBuffer(Projection projection) { return getBuffer(projection.getMatrix()); }

    @Override
    public void close() { buffer.close(); }
}
