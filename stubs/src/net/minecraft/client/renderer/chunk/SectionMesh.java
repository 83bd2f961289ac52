// Stand-in for the game's net.minecraft.client.renderer.chunk.SectionMesh: holds only what this project calls.
package net.minecraft.client.renderer.chunk;

import com.mojang.renderpearl.api.pipeline.IndexType;

public interface SectionMesh extends AutoCloseable {
    SectionDraw getSectionDraw(ChunkSectionLayer layer);

    @Override
    default void close() {}

    /** How one layer of a section is drawn: index count and, for sorted layers, its own index buffer. */
    record SectionDraw(int indexCount, IndexType indexType, boolean hasCustomIndexBuffer) {}
}
