// Stand-in for the game's net.minecraft.client.renderer.chunk.SectionRenderDispatcher: holds only what this project calls.
package net.minecraft.client.renderer.chunk;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import net.minecraft.core.BlockPos;

/** Owns the sections' meshes and where their vertices sit in GPU buffers. */
public class SectionRenderDispatcher implements AutoCloseable {
    private final ReentrantLock lock = new ReentrantLock();
    private final Map<SectionMesh, Map<ChunkSectionLayer, RenderSectionBufferSlice>> slices = new HashMap<>();

    public void lock() { lock.lock(); }
    public void unlock() { lock.unlock(); }

    public void setRenderSectionSlice(SectionMesh mesh, ChunkSectionLayer layer, RenderSectionBufferSlice slice) {
        slices.computeIfAbsent(mesh, m -> new HashMap<>()).put(layer, slice);
    }

    public RenderSectionBufferSlice getRenderSectionSlice(SectionMesh mesh, ChunkSectionLayer layer) {
        Map<ChunkSectionLayer, RenderSectionBufferSlice> m = slices.get(mesh);
        return m == null ? null : m.get(layer);
    }

    @Override
    public void close() { slices.clear(); }

    public record RenderSectionBufferSlice(GpuBuffer vertexBuffer, long vertexBufferOffset, GpuBuffer indexBuffer, long indexBufferOffset) {}

    /** One 16x16x16 section: its origin, its current mesh and when that mesh arrived. */
    public class RenderSection {
        private final BlockPos renderOrigin;
        private SectionMesh sectionMesh;
        private long meshTime = -1;

        public RenderSection(BlockPos renderOrigin) { this.renderOrigin = renderOrigin; }

        public BlockPos getRenderOrigin() { return renderOrigin; }
        public SectionMesh getSectionMesh() { return sectionMesh; }

        /** Stores the new mesh and hands back the one it replaces. */
        public SectionMesh setSectionMesh(SectionMesh mesh) {
            SectionMesh old = sectionMesh;
            sectionMesh = mesh;
            meshTime = net.minecraft.util.Util.getMillis();
            if (old != null && old != mesh) slices.remove(old);
            return old;
        }

        /** 0 before the mesh arrived, then rising to 1 over the fade duration (ms). */
        public float getVisibility(long now, long fadeDuration) {
            if (sectionMesh == null || meshTime < 0) return 0.0F;
            return fadeDuration <= 0 ? 1.0F : Math.min(1.0F, (now - meshTime) / (float) fadeDuration);
        }

        public void reset() {
            if (sectionMesh != null) slices.remove(sectionMesh);
            sectionMesh = null;
            meshTime = -1;
        }
    }
}
