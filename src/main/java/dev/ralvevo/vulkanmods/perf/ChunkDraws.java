/*
 * Turns the visible chunk-section list into per-layer batches of indexed indirect draw commands
 * and returns them as a ChunkSectionsToRender.DrawIndirect. prepare and prepareShadow each get a
 * Frame through frame(), which either reuses the previous plan or calls build(). build reads each
 * mesh's cached Entry array from entries(), groups draws by a buffer hash, and records one
 * section-info entry per drawing section. draws() then has commands() copy every group into a ring
 * buffer and slices that buffer per group in the same layer and group order. Shared static state
 * is the epoch counter, the last main and shadow Frames, the two rings and the rotation slot,
 * which endFrame advances together with the ring rotation.
 */
package dev.ralvevo.vulkanmods.perf;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;

import org.joml.Matrix4fc;

/**
 * Builds chunk section draws as indirect multi-draw commands. The command
 * plan for a frame is cached and reused while the visible-section list,
 * camera (when face culling) and invalidation epoch stay the same; the
 * commands live in a persistent ring buffer.
 *
 * Enabled by default; set "-Dvulkanmods.vanillaChunkDraws=true" to disable
 * at startup.
 */
public final class ChunkDraws {

    /**
     * True unless the vulkanmods.vanillaChunkDraws system property is true when the class loads;
     * the field is public and non-final, so it can also be changed at runtime.
     */
    public static boolean enabled = !Boolean.getBoolean("vulkanmods.vanillaChunkDraws");

    private static final ChunkSectionLayer[] LAYERS = ChunkSectionLayer.values();
    /**
     * Marker for a layer with nothing to draw; build skips it by identity comparison, so it must
     * be this exact instance.
     */
    private static final Entry NONE = new Entry(null, null, null, 0, 0, 0, 0, false, null);
    /**
     * Invalidation counter; each Frame records the value it was built under and is rebuilt once
     * the counter has moved.
     */
    private static final AtomicInteger EPOCH = new AtomicInteger();
    /**
     * Last plans for the main and shadow passes, handed back to frame() so an unchanged plan can
     * be reused.
     */
    private static Frame last, lastShadow;
    /** Indirect draw commands in the last shadow frame (diagnostic). */
    public static int shadowDraws;

    private ChunkDraws() {}

    /** Per-mesh cache slot of per-layer draw info, and the per-layer face split. */
    public interface Cache {
        Entry[] vulkanmods$drawCache();

        void vulkanmods$setDrawCache(Entry[] cache);

        /**
         * entries() asks for this only on layers without a custom index buffer, and drops a split
         * whose bucket 6 does not end at the draw's quad count.
         */
        FaceCull.Split vulkanmods$split(int layer);
    }

    /**
     * One layer's draw for one mesh: indexCount and firstIndex count indices, baseVertex counts
     * vertices, and hash picks the Group; indexBuffer and indexType stay null when custom is
     * false.
     */
    public record Entry(GpuBuffer vertexBuffer, GpuBuffer indexBuffer, IndexType indexType,
                        int indexCount, int firstIndex, int baseVertex, int hash, boolean custom,
                        FaceCull.Split split) {
    }

    /** Draws sharing one vertex buffer / index buffer / index type, in submit order. */
    private static final class Group {
        final GpuBuffer vertexBuffer;
        final GpuBuffer indexBuffer;
        final IndexType indexType;
        final int hash;
        /**
         * Five ints per command in the indexed indirect layout indexCount, instanceCount,
         * firstIndex, baseVertex, baseInstance; starts with room for 64 commands.
         */
        int[] cmds = new int[64 * 5];
        int count;

        Group(GpuBuffer vertexBuffer, GpuBuffer indexBuffer, IndexType indexType, int hash) {
            this.vertexBuffer = vertexBuffer;
            this.indexBuffer = indexBuffer;
            this.indexType = indexType;
            this.hash = hash;
        }

        void add(int indexCount, int firstIndex, int baseVertex, int baseInstance) {
            // Doubles capacity when the next record would not fit, e.g. the 65th add grows 320
            // ints to 640.
            if ((count + 1) * 5 > cmds.length) this.cmds = Arrays.copyOf(cmds, cmds.length * 2);
            int o = count * 5;
            cmds[o] = indexCount;
            // Instance count is fixed at 1; baseInstance carries the section-info index instead.
            cmds[o + 1] = 1;
            cmds[o + 2] = firstIndex;
            cmds[o + 3] = baseVertex;
            cmds[o + 4] = baseInstance;
            count++;
        }

        /**
         * Reverses command order in place, swapping whole five-int records so each command stays
         * intact; only the first count records move.
         */
        void reverse() {
            for (int i = 0, j = count - 1; i < j; i++, j--) {
                for (int k = 0; k < 5; k++) {
                    int t = cmds[i * 5 + k];
                    cmds[i * 5 + k] = cmds[j * 5 + k];
                    cmds[j * 5 + k] = t;
                }
            }
        }
    }

    /**
     * A built draw plan together with the inputs it was built from, which frame() compares to
     * decide whether the plan can be reused.
     */
    private static final class Frame {
        final List<Group>[] groups = new List[LAYERS.length];
        List<DynamicGpuData.ChunkSectionInfo> infos;
        int largestIndexCount;
        /**
         * Set when any section was still fading in; it forces a rebuild next frame because
         * visibility depends on the current time.
         */
        boolean fading;
        boolean respect;
        boolean faceCull;
        double camX, camY, camZ;
        int epoch;
        /**
         * Snapshot of the visible-section list, compared by reference in sameSections.
         */
        Object[] sections = new Object[0];
        int sectionCount;
    }

    /** Drops one mesh's cached draw info and bumps the epoch, forcing a rebuild. */
    public static void invalidate(Object sectionMesh) {
        // Clearing the slot makes entries() recompute this mesh's buffers and split on the next
        // build.
        if (sectionMesh instanceof Cache c) c.vulkanmods$setDrawCache(null);
        bump();
    }

    /** Forces the next frame to rebuild its draw plan. */
    public static void bump() {
        EPOCH.incrementAndGet();
    }

    /**
     * Lazily created command ring for one pass, plus which Frame's commands each rotation slot
     * currently holds.
     */
    private static final class Ring {
        final String label;
        MappableRingBuffer ring;
        /** Frame that last wrote each of the 3 rotation slots. */
        final Frame[] written = new Frame[3];

        Ring(String label) {
            this.label = label;
        }

        void close() {
            if (ring != null) ring.close();
            ring = null;
            // Forgetting the slot owners makes a later ring rewrite every slot.
            Arrays.fill(written, null);
        }
    }

    private static final Ring MAIN = new Ring("VulkanMods chunk section commands");
    private static final Ring SHADOW = new Ring("VulkanMods shadow chunk commands");
    private static final List<MappableRingBuffer> oldRings = new ArrayList<>();
    private static int slot;

    /** Rotates the command rings, advances the slot and frees replaced rings. */
    public static void endFrame() {
        for (Ring r : new Ring[]{MAIN, SHADOW}) {
            if (r.ring != null) r.ring.rotate();
        }
        // One slot index serves both rings, so it advances once per call, in step with the rotate
        // calls above, cycling 0, 1, 2.
        slot = (slot + 1) % 3;
        // Rings replaced during this frame are closed only now, not at the moment commands()
        // replaced them.
        for (MappableRingBuffer old : oldRings) old.close();
        oldRings.clear();
    }

    public static void close() {
        MAIN.close();
        SHADOW.close();
        for (MappableRingBuffer old : oldRings) old.close();
        oldRings.clear();
        // Dropping the cached plans forces the next prepare calls to rebuild.
        last = null;
        lastShadow = null;
    }

    /**
     * Writes the groups as layer 0's groups, then layer 1's, and so on; draws() computes its slice
     * offsets in that same order.
     */
    private static GpuBuffer commands(Ring r, Frame f) {
        int bytes = 0;
        for (int l = 0; l < LAYERS.length; l++) {
            for (Group g : f.groups[l]) bytes += g.count * 5 * Integer.BYTES;
        }
        if (r.ring == null || r.ring.size() < bytes) {
            if (r.ring != null) oldRings.add(r.ring);
            // At least 64 KiB, otherwise the highest set bit doubled: 100000 bytes gives
            // highestOneBit 65536, shifted to 131072.
            int size = Math.max(65536, Integer.highestOneBit(Math.max(1, bytes)) << 1);
            r.ring = new MappableRingBuffer(() -> r.label, 514, size);
            // A new ring's buffers hold no commands yet, so every slot must be rewritten.
            Arrays.fill(r.written, null);
        }
        GpuBuffer buffer = r.ring.currentBuffer();
        // A reused Frame is copied once per rotation slot; after three frames with the same plan
        // all slots hold it and copying stops.
        if (r.written[slot] != f && bytes > 0) {
            try (GpuBufferSlice.MappedView view = buffer.slice(0, bytes).map(false, true)) {
                IntBuffer out = view.data().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
                for (int l = 0; l < LAYERS.length; l++) {
                    for (Group g : f.groups[l]) out.put(g.cmds, 0, g.count * 5);
                }
            }
            r.written[slot] = f;
        }
        return buffer;
    }

    /**
     * Returns the mesh's cached per-layer Entry array, computing and storing it on first use; it
     * stays until invalidate clears it.
     */
    private static Entry[] entries(SectionRenderDispatcher dispatcher, SectionMesh mesh, int[] vertexSizes) {
        Cache cache = (Cache) mesh;
        Entry[] e = cache.vulkanmods$drawCache();
        if (e != null) return e;
        e = new Entry[LAYERS.length];
        for (int l = 0; l < LAYERS.length; l++) {
            ChunkSectionLayer layer = LAYERS[l];
            SectionMesh.SectionDraw draw = mesh.getSectionDraw(layer);
            SectionRenderDispatcher.RenderSectionBufferSlice slice =
                    draw == null ? null : dispatcher.getRenderSectionSlice(mesh, layer);
            // A layer is skipped when it has no draw, no buffer slice, or claims a custom index
            // buffer without having one.
            if (slice == null || draw == null || draw.hasCustomIndexBuffer() && slice.indexBuffer() == null) {
                e[l] = NONE;
                continue;
            }
            // Seed 173 with factor 31 mixes the vertex buffer's hashCode, plus index buffer and
            // index type for custom draws, so draws sharing all of these get the same group key.
            int hash = 173;
            GpuBuffer vb = slice.vertexBuffer();
            hash = 31 * hash + vb.hashCode();
            int firstIndex = 0;
            GpuBuffer ib = null;
            IndexType it = null;
            if (draw.hasCustomIndexBuffer()) {
                ib = slice.indexBuffer();
                it = draw.indexType();
                hash = 31 * hash + ib.hashCode();
                hash = 31 * hash + it.hashCode();
                // Byte offset to index position, e.g. 2048 bytes with 4-byte indices gives
                // firstIndex 512; draws without a custom index buffer keep firstIndex 0.
                firstIndex = (int) (slice.indexBufferOffset() / it.bytes);
            }
            // Vertex byte offset over the layer's vertex size, e.g. 4096 bytes at 32 bytes per
            // vertex gives baseVertex 128.
            int baseVertex = (int) (slice.vertexBufferOffset() / vertexSizes[l]);
            FaceCull.Split split = draw.hasCustomIndexBuffer() ? null : cache.vulkanmods$split(l);
            // Split values count quads of six indices, so a 600-index draw keeps its split only if
            // start[6] + count[6] equals 100.
            if (split != null && split.start()[6] + split.count()[6] != draw.indexCount() / 6) {
                split = null; // split doesn't match the draw; fall back to a full draw
            }
            e[l] = new Entry(vb, ib, it, draw.indexCount(), firstIndex, baseVertex, hash,
                    draw.hasCustomIndexBuffer(), split);
        }
        cache.vulkanmods$setDrawCache(e);
        return e;
    }

    /**
     * Returns the backing array, which can be longer than size(); callers bound their loops by
     * size().
     */
    private static Object[] raw(ObjectArrayList<?> list) {
        return list.elements();
    }

    /**
     * Compares by reference and in order, so the same sections in another order count as
     * different.
     */
    private static boolean sameSections(Frame f, ObjectArrayList<SectionRenderDispatcher.RenderSection> visible) {
        int n = visible.size();
        if (f.sectionCount != n) return false;
        Object[] a = raw(visible);
        Object[] b = f.sections;
        for (int i = 0; i < n; i++) if (a[i] != b[i]) return false;
        return true;
    }

    /**
     * Builds a fresh plan under the dispatcher lock, adding one section-info record per drawing
     * mesh and one or more commands per drawable layer, batched into groups by hash.
     */
    private static Frame build(SectionRenderDispatcher dispatcher,
                               ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections,
                               long fadeDuration, long now, boolean respectTranslucentOrder, int epoch,
                               double camX, double camY, double camZ, boolean faceCull) {
        Frame f = new Frame();
        f.camX = camX;
        f.camY = camY;
        f.camZ = camZ;
        f.faceCull = faceCull;
        f.epoch = epoch;
        f.respect = respectTranslucentOrder;
        for (int l = 0; l < LAYERS.length; l++) f.groups[l] = new ArrayList<>();
        List<DynamicGpuData.ChunkSectionInfo> infos = new ArrayList<>(visibleSections.size());
        int[] vertexSizes = new int[LAYERS.length];
        for (int l = 0; l < LAYERS.length; l++) {
            // Per-layer vertex sizes turn vertex byte offsets into baseVertex in entries().
            vertexSizes[l] = LAYERS[l].pipeline(false).getVertexFormatBinding(0).getVertexSize();
        }
        int largestIndexCount = 0;
        boolean fading = false;
        if (dispatcher != null) {
            // Groups made so far, searched newest first by hash; shared across every layer and
            // section of this build.
            Group[] keyed = new Group[16];
            int keyedCount = 0;
            int lastTransparentGroupHash = 0;
            dispatcher.lock();
            try {
                Object[] sections = raw(visibleSections);
                for (int s = 0, n = visibleSections.size(); s < n; s++) {
                    SectionRenderDispatcher.RenderSection section = (SectionRenderDispatcher.RenderSection) sections[s];
                    SectionMesh mesh = section.getSectionMesh();
                    // Meshes that are not CompiledSectionMesh add neither commands nor section
                    // info.
                    if (!(mesh instanceof CompiledSectionMesh)) continue;
                    Entry[] entries = entries(dispatcher, mesh, vertexSizes);
                    int sectionInfoIndex = -1;
                    for (int l = 0; l < LAYERS.length; l++) {
                        Entry e = entries[l];
                        if (e == NONE) continue;
                        // Section info is added lazily, so sections with no drawable layer take no
                        // slot; its index becomes every command's baseInstance.
                        if (sectionInfoIndex == -1) {
                            sectionInfoIndex = infos.size();
                            BlockPos o = section.getRenderOrigin();
                            float visibility = section.getVisibility(now, fadeDuration);
                            // Any partly visible section marks the whole plan as fading.
                            if (visibility < 1.0f) fading = true;
                            infos.add(new DynamicGpuData.ChunkSectionInfo(o.getX(), o.getY(), o.getZ(), visibility));
                        }
                        // Only draws on the sequential quad indices count, since draws() sizes
                        // that buffer from this maximum.
                        if (!e.custom && e.indexCount > largestIndexCount) {
                            largestIndexCount = e.indexCount;
                        }
                        List<Group> layerGroups = f.groups[l];
                        Group group = null;
                        // Without ordered translucency a draw joins any earlier group with its
                        // hash; with it, a draw joins only the latest group when the previous draw
                        // had the same hash, so submit order survives.
                        if (!(LAYERS[l].translucent() && respectTranslucentOrder)) {
                            for (int k = keyedCount - 1; k >= 0; k--) {
                                if (keyed[k].hash == e.hash) { group = keyed[k]; break; }
                            }
                            if (group == null) {
                                group = new Group(e.vertexBuffer, e.indexBuffer, e.indexType, e.hash);
                                keyedCount = put(keyed, keyedCount, group);
                                keyed = grown(keyed, keyedCount);
                                layerGroups.add(group);
                            }
                        } else {
                            if (e.hash == lastTransparentGroupHash) {
                                group = layerGroups.getLast();
                            }
                            lastTransparentGroupHash = e.hash;
                            if (group == null) {
                                group = new Group(e.vertexBuffer, e.indexBuffer, e.indexType, e.hash);
                                keyedCount = put(keyed, keyedCount, group);
                                keyed = grown(keyed, keyedCount);
                                layerGroups.add(group);
                            }
                        }
                        // With face culling on and a split present, addVisible emits commands
                        // using the camera position relative to the section origin; otherwise the
                        // whole layer is one command.
                        if (faceCull && e.split != null) {
                            // Per-face culling: keep only the geometry that can
                            // face the camera, batched into runs so the command
                            // buffer stays small.
                            BlockPos o = section.getRenderOrigin();
                            addVisible(group, e, sectionInfoIndex,
                                    (float) (camX - o.getX()), (float) (camY - o.getY()),
                                    (float) (camZ - o.getZ()));
                        } else {
                            group.add(e.indexCount, e.firstIndex, e.baseVertex, sectionInfoIndex);
                        }
                    }
                }
            } finally {
                dispatcher.unlock();
            }
        }
        // For ordered translucent layers both the group list and each group's commands are
        // reversed, so they draw in the reverse of visible-section order.
        for (int l = 0; l < LAYERS.length; l++) {
            if (LAYERS[l].translucent() && respectTranslucentOrder) {
                f.groups[l] = new ArrayList<>(f.groups[l].reversed());
                for (Group g : f.groups[l]) g.reverse();
            }
        }
        f.infos = infos;
        f.largestIndexCount = largestIndexCount;
        f.fading = fading;
        int n = visibleSections.size();
        // Only the first n slots are copied, which sameSections later compares against.
        f.sections = Arrays.copyOf(raw(visibleSections), n, Object[].class);
        f.sectionCount = n;
        return f;
    }

    /** Appends the visible runs of a split section as draw commands, with
     *  adjacent visible parts coalesced into contiguous runs. */
    private static void addVisible(Group group, Entry e, int info, float cx, float cy, float cz) {
        FaceCull.Split s = e.split;
        int mask = FaceCull.visible(s, cx, cy, cz);
        int[] start = s.start();
        int[] count = s.count();
        int runStart = -1, runEnd = 0;
        // Empty buckets are skipped without ending a run: with starts 0, 10, 10, 15, counts 10, 0,
        // 5, 4 and only buckets 0 and 2 visible, hidden bucket 3 emits one 90-index command at
        // firstIndex plus 0.
        for (int b = 0; b < 7; b++) {
            if (count[b] == 0) continue;
            if ((mask & (1 << b)) != 0) {
                if (runStart < 0) runStart = start[b];
                runEnd = start[b] + count[b];
            } else if (runStart >= 0) {
                group.add((runEnd - runStart) * 6, e.firstIndex + runStart * 6, e.baseVertex, info);
                runStart = -1;
            }
        }
        // Flushes a run still open after the last bucket.
        if (runStart >= 0) {
            group.add((runEnd - runStart) * 6, e.firstIndex + runStart * 6, e.baseVertex, info);
        }
    }

    /**
     * Stores g under its hash, replacing an earlier group with that hash so lookups find the
     * newest, and returns the new count.
     */
    private static int put(Group[] keyed, int count, Group g) {
        for (int k = 0; k < count; k++) if (keyed[k].hash == g.hash) { keyed[k] = g; return count; }
        keyed[count] = g;
        return count + 1;
    }

    /**
     * Doubles the array once it is full, so put always has a free slot at index count.
     */
    private static Group[] grown(Group[] keyed, int count) {
        return count < keyed.length ? keyed : Arrays.copyOf(keyed, keyed.length * 2);
    }

    public static ChunkSectionsToRender prepare(SectionRenderDispatcher dispatcher,
                                                ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections,
                                                GpuTextureView blockAtlas, long fadeDuration, long now,
                                                Matrix4fc modelViewMatrix, boolean respectTranslucentOrder,
                                                double camX, double camY, double camZ) {
        // Face culling follows FaceCull.enabled on each call; a change of that flag forces a
        // rebuild in frame().
        Frame f = frame(last, dispatcher, visibleSections, fadeDuration, now, respectTranslucentOrder,
                camX, camY, camZ, FaceCull.enabled);
        last = f;
        return draws(MAIN, f, blockAtlas, modelViewMatrix);
    }

    public static ChunkSectionsToRender prepareShadow(SectionRenderDispatcher dispatcher,
                                                      ObjectArrayList<SectionRenderDispatcher.RenderSection> sections,
                                                      GpuTextureView blockAtlas, long fadeDuration, long now,
                                                      Matrix4fc shadowModelView) {
        // The shadow pass never orders translucency or face-culls, so camera zeros are passed and
        // never compared.
        Frame f = frame(lastShadow, dispatcher, sections, fadeDuration, now, false, 0, 0, 0, false);
        lastShadow = f;
        int n = 0;
        for (int l = 0; l < LAYERS.length; l++) {
            for (Group g : f.groups[l]) n += g.count;
        }
        // Total commands across every group of the shadow plan.
        shadowDraws = n;
        return draws(SHADOW, f, blockAtlas, shadowModelView);
    }

    private static Frame frame(Frame f, SectionRenderDispatcher dispatcher,
                               ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections,
                               long fadeDuration, long now, boolean respectTranslucentOrder,
                               double camX, double camY, double camZ, boolean faceCull) {
        int epoch = EPOCH.get();
        // Rebuilds when there is no plan, the epoch moved, the plan was fading, the ordering or
        // culling mode changed, the camera moved while culling, or the section list differs;
        // otherwise the previous Frame is returned as is.
        if (f == null || f.epoch != epoch || f.fading
                || f.respect != respectTranslucentOrder || f.faceCull != faceCull
                || faceCull && (f.camX != camX || f.camY != camY || f.camZ != camZ)
                || !sameSections(f, visibleSections)) {
            f = build(dispatcher, visibleSections, fadeDuration, now, respectTranslucentOrder,
                    epoch, camX, camY, camZ, faceCull);
        }
        return f;
    }

    /**
     * Builds one multi-draw per non-empty group, each slicing its own stretch of the command
     * buffer, plus the terrain transform and section infos written to dynamic uniforms.
     */
    private static ChunkSectionsToRender draws(Ring ring, Frame f, GpuTextureView blockAtlas,
                                               Matrix4fc modelViewMatrix) {
        GpuBuffer cmdBuffer = commands(ring, f);
        EnumMap<ChunkSectionLayer, List<ChunkSectionsToRender.GpuMultiDrawIndexedIndirect>> indirectDraws =
                new EnumMap<>(ChunkSectionLayer.class);
        long offset = 0;
        for (int l = 0; l < LAYERS.length; l++) {
            List<Group> g = f.groups[l];
            List<ChunkSectionsToRender.GpuMultiDrawIndexedIndirect> out = new ArrayList<>(g.size());
            for (Group group : g) {
                // Empty groups wrote nothing in commands(), so skipping them without advancing
                // offset keeps later slices aligned.
                if (group.count == 0) continue;
                out.add(new ChunkSectionsToRender.GpuMultiDrawIndexedIndirect(
                        group.vertexBuffer.slice(),
                        group.indexBuffer != null ? group.indexBuffer.slice() : null,
                        group.indexType,
                        cmdBuffer.slice(offset, group.count * 5L * Integer.BYTES),
                        group.count));
                offset += group.count * 5L * Integer.BYTES;
            }
            indirectDraws.put(LAYERS[l], out);
        }
        GpuBufferSlice terrainTransform = RenderSystem.getDynamicUniforms()
                .writeTerrainTransform(modelViewMatrix, blockAtlas.getWidth(0), blockAtlas.getHeight(0));
        GpuBufferSlice infos = RenderSystem.getDynamicUniforms().writeChunkSectionsInstanced(f.infos);
        RenderSystem.AutoStorageIndexBuffer autoIndices =
                RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        // Requests enough sequential quad indices for the largest non-custom draw, and nothing
        // when there is none.
        if (f.largestIndexCount != 0) autoIndices.requestIndexCount(f.largestIndexCount);
        return new ChunkSectionsToRender.DrawIndirect(terrainTransform, indirectDraws, f.largestIndexCount, infos);
    }
}
