// Stand-in for the game's com.mojang.blaze3d.vertex.MeshData: holds only what this project calls.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import java.nio.ByteBuffer;

/** Built vertices (and indices) in memory, with how to draw them. */
public class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBuffer vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() { return vertexBuffer; }
    public DrawState drawState() { return drawState; }

    /**
     * Frees nothing here; the game's MeshData releases its vertex and index memory on close.
     */
    @Override
    public void close() {}

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, IndexType indexType) {}
}
