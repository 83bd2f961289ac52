package dev.ralvevo.vulkanmods.lod;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.ralvevo.vulkanmods.VulkanMods;
import dev.ralvevo.vulkanmods.module.LodSettings;
import dev.ralvevo.vulkanmods.module.Modules;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Distant terrain renderer: a quadtree of LOD tiles generated off the render thread and
 * drawn behind the vanilla terrain, masked where vanilla chunks are already drawn.
 */
public final class LodRenderer {
    private LodRenderer() {}

    static final int MAX_LEVEL = 16;

    /** LOD terrain pipelines; the masked variant is compiled with LOD_MASK. */
    public static final RenderPipeline PIPELINE = pipeline("pipeline/lod_terrain", false);
    public static final RenderPipeline PIPELINE_MASKED = pipeline("pipeline/lod_terrain_masked", true);

    private static RenderPipeline pipeline(String location, boolean masked) {
        RenderPipeline.Builder b = RenderPipeline.builder()
                .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withBindGroupLayout(BindGroupLayouts.FOG)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withLocation(VulkanMods.id(location))
                .withVertexShader(VulkanMods.id("core/lod_terrain"))
                .withFragmentShader(VulkanMods.id("core/lod_terrain"))
                .withVertexBinding(0, LodMesher.FORMAT)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withColorTargetState(ColorTargetState.DEFAULT)
                .withDepthStencilState(DepthStencilState.DEFAULT);
        if (masked) b.withShaderDefine("LOD_MASK");
        return b.build();
    }

    private static final float MAX_DIST = 64000000f; // upper bound for the border-tracking distance
    private static final int UPLOADS_PER_FRAME = 6;
    private static final float MAX_DETAIL = 20f; // level-of-detail steepness ceiling
    /** GPU upload budget per frame so a burst of finished tiles can't stall the frame. */
    private static final long UPLOAD_BYTES_PER_FRAME = 3 << 20;

    static final Logger LOG = LoggerFactory.getLogger("vulkanmods");

    private static @Nullable Session session;
    /** Captured data of explored chunks, kept across session rebuilds for the same level. */
    private static LodChunks chunkStore = new LodChunks();
    private static @Nullable ClientLevel chunkStoreLevel;
    private static volatile boolean resetRequested;
    private static volatile String status = "Aus";
    private static boolean failed; // latched so a broken session is not re-created every frame

    public static LodSettings cfg() { return Modules.LOD; }

    /** Rebuilds the session on the next frame. */
    public static void requestReset() { resetRequested = true; }
    public static String status() { return status; }

    /** True only while LOD is enabled, healthy and pointed at the currently loaded world. */
    public static boolean active() {
        Session s = session;
        return cfg().on() && s != null && !failed
                && s.level == Minecraft.getInstance().level;
    }

    private static volatile float currentDist = -1f;
    private static double frameNanos; // running average of the actual render cost

    /** Horizon distance in blocks (distance-to-border setting or the fixed range). */
    public static float distance() {
        float d = currentDist;
        // Before the first frame sets currentDist, the configured range in chunks is converted to
        // blocks.
        return d > 0f ? d : cfg().distance.f() * 16f;
    }

    /** Far plane needed to fit the LOD horizon, or 0 when LOD is inactive. */
    public static float requiredDepthFar() {
        // E.g. a horizon of 8192 blocks needs a far plane of 13619.2.
        return active() ? distance() * 1.6f + 512f : 0f;
    }

    // ---- real-chunk capture ----

    /** Chunks that finished loading, queued for capture; the tick drains it in small batches
     *  so nothing spikes. */
    private static final java.util.concurrent.ConcurrentLinkedQueue<Long> pendingChunks =
            new java.util.concurrent.ConcurrentLinkedQueue<>();

    /** Queues a loaded chunk for capture. */
    public static void onChunkLoaded(LevelChunk chunk) {
        if (cfg().on() && cfg().realChunks.on())
            pendingChunks.add(LodChunks.key(chunk.getPos().x(), chunk.getPos().z()));
    }

    /** Client tick: tear down when the feature is off or the world is gone,
     *  and drain freshly loaded chunks in small batches. */
    public static void tick(Minecraft mc) {
        Session s = session;
        // With the feature off or failed, only the capture queue is dropped. Leaving the world
        // also discards the chunk store and clears the failure latch.
        if (mc.level == null || failed || !cfg().on()) {
            pendingChunks.clear();
            if (mc.level == null) {
                closeSession();
                chunkStore = new LodChunks();
                chunkStoreLevel = null;
                failed = false;
            }
            return;
        }
        // Queued chunks stay in the queue until a session for the current level exists.
        if (s == null || mc.level != s.level) return;
        // At most 12 chunks are captured per tick.
        for (int n = 0; n < 12; n++) { // small batches: bursts vanish, throughput stays
            Long k = pendingChunks.poll();
            if (k == null) break;
            // Unpacks the key as cx in the high 32 bits and cz in the low 32 bits, which must
            // match the packing in LodChunks.key.
            int cx = (int)(k >> 32), cz = (int)(long)k;
            net.minecraft.world.level.chunk.LevelChunk chunk = mc.level.getChunkSource()
                    .getChunk(cx, cz, net.minecraft.world.level.chunk.status.ChunkStatus.FULL, false);
            if (chunk != null) {
                s.chunks.put(cx, cz, LodChunks.capture(mc, mc.level, chunk));
                s.markDirty(cx, cz);
            }
        }
    }

    /** Draws the LOD terrain into the given pass. */
    public static void render(RenderPass pass, CameraRenderState cam, GpuTextureView atlas,
                              @Nullable GpuSampler sampler) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LodSettings cfg = cfg();
        if (!cfg.on() || level == null || failed) {
            if (session != null) closeSession();
            status = cfg.on() ? (failed ? "Fehler, siehe Log" : "Keine Welt") : "Aus";
            return;
        }
        if (sampler == null) return; // atlas sampler not ready yet

        // Block data changed: rebuild the session.
        if (LodBlocks.ensure(mc)) resetRequested = true;

        int hash = configHash(cfg);
        // Distance, detail and zoom are not part of the hash, so changing them takes effect
        // without a rebuild.
        if (resetRequested || session == null || session.level != level || session.configHash != hash) {
            resetRequested = false;
            closeSession();
            session = new Session(mc, level, hash, cfg);
        }
        Session s = session;
        long t0 = System.nanoTime();
        try {
            s.frame(pass, cam, mc, atlas, sampler);
            // Exponential moving average: each frame contributes 2%, so the value follows roughly
            // the last 50 frames.
            frameNanos = frameNanos * 0.98 + (System.nanoTime() - t0) * 0.02;
        } catch (RuntimeException e) {
            // A broken session must never take the frame down: stop retrying until reset.
            failed = true;
            LOG.error("[VulkanMods] LOD rendering failed, disabled for this session", e);
            closeSession();
        }
    }

    private static int configHash(LodSettings c) {
        return Objects.hash(c.seedGen.on(), c.seed.get(), c.trees.on(), c.realChunks.on(),
                c.threads.i(), c.diskCache.on());
    }

    private static void closeSession() {
        currentDist = -1f;
        if (session != null) {
            session.close();
            session = null;
        }
    }

    // ---- one world/seed session: tile cache + generation pool + per-frame traversal ----

    private static final class Session {
        final ClientLevel level;
        final int configHash;
        final boolean trees, diskCache, realChunks;
        final LodChunks chunks;
        final Long2ObjectOpenHashMap<LodTile> tiles = new Long2ObjectOpenHashMap<>();
        final java.util.concurrent.PriorityBlockingQueue<Task> queue =
                new java.util.concurrent.PriorityBlockingQueue<>();
        final java.util.concurrent.ConcurrentLinkedQueue<Result> results =
                new java.util.concurrent.ConcurrentLinkedQueue<>();
        final List<Thread> workers = new ArrayList<>();
        final java.util.concurrent.atomic.AtomicInteger generated = new java.util.concurrent.atomic.AtomicInteger();
        volatile @Nullable LodSource source;
        volatile boolean sourceReady;
        volatile String sourceInfo = "startet…";
        volatile boolean closed;
        volatile long now;
        java.nio.file.@Nullable Path cacheDir;

        Session(Minecraft mc, ClientLevel level, int configHash, LodSettings cfg) {
            this.level = level;
            this.configHash = configHash;
            // Captured chunks survive session rebuilds only while the level object stays the same.
            if (chunkStoreLevel != level) { // a different world: discard the old world's data
                chunkStore = new LodChunks();
                chunkStoreLevel = level;
            }
            this.chunks = chunkStore;
            this.trees = cfg.trees.on();
            this.realChunks = cfg.realChunks.on();
            this.diskCache = cfg.diskCache.on();
            boolean seedGen = cfg.seedGen.on();
            String seed = cfg.seed.get();
            // Creating the world generator can be slow — off the render thread.
            Thread init = new Thread(() -> {
                try {
                    LodSource src = LodSource.create(mc, level, seedGen, seed);
                    source = src;
                    if (src != null && diskCache) {
                        cacheDir = mc.gameDirectory.toPath()
                                .resolve("vulkanmods").resolve("lod").resolve(src.cacheKey);
                    }
                    sourceInfo = src != null
                            ? (src.cacheKey.startsWith("sp_") ? "Welt-Seed" : "Server-Seed")
                            : (level.dimension() == Level.NETHER
                                    ? "Nether: nur erkundet" : "nur erkundete Chunks");
                } catch (Throwable t) {
                    LodRenderer.LOG.error("[VulkanMods] LOD: could not create the world generator", t);
                    // Keep the session usable with explored chunks only.
                    sourceInfo = "Generator-Fehler, nur erkundet";
                }
                // Set even after a failed init so workers continue with a null source and explored
                // chunks only.
                sourceReady = true;
            }, "VulkanMods LOD init");
            init.setDaemon(true);
            init.setPriority(Thread.MIN_PRIORITY);
            init.start();

            int n = cfg.threads.i();
            for (int i = 0; i < n; i++) {
                Thread t = new Thread(this::workLoop, "VulkanMods LOD worker " + i);
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY); // game threads always win the CPU
                t.start();
                workers.add(t);
            }
        }

        private void workLoop() {
            while (!closed) {
                Task t;
                try {
                    t = queue.poll(250, java.util.concurrent.TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                if (t == null) continue;
                // Tasks are put back with their priority unchanged until the generator init
                // finishes, whether it succeeded or not.
                if (!sourceReady) { // world generator still initializing
                    queue.add(t);
                    try { Thread.sleep(50); } catch (InterruptedException e) { return; }
                    continue;
                }
                LodTile tile = t.tile;
                // A tile the traversal has not touched for over 1.5 s is dropped without
                // generating. Clearing queued lets a later visit request it again.
                if (now - tile.lastUsed > 1500) { // stale already at dequeue: skip the generation
                    tile.queued = false;
                    continue;
                }
                Result r;
                try {
                    r = build(tile);
                } catch (Throwable e) {
                    // Never let a bad tile kill the worker: report an empty result so
                    // `queued` clears and the tile can be rebuilt.
                    LOG.warn("[VulkanMods] LOD tile {} {} {} failed: {}", tile.level, tile.tx, tile.tz, e.toString());
                    r = new Result(tile, null);
                }
                // After close no one uploads this result, so its native mesh memory is released
                // here.
                if (closed) {
                    if (r.mesh != null) MemoryUtil.memFree(r.mesh.data());
                    return;
                }
                results.add(r);
            }
        }

        private Result build(LodTile tile) {
            // Generated samples are cached on disk (when enabled) and in memory; real-chunk
            // data is overlaid fresh every time so new captures show up.
            LodTile.Samples gen = tile.samples;
            if (gen == null) {
                java.nio.file.Path file = cacheDir == null ? null
                        : cacheDir.resolve(tile.level + "/" + tile.tx + "_" + tile.tz + ".bin");
                if (file != null) gen = LodGen.read(file);
                if (gen == null) {
                    gen = LodGen.generate(source, tile.level, tile.tx, tile.tz, trees);
                    generated.incrementAndGet();
                    // Without a generator the result holds no generated data and is not written to
                    // disk.
                    if (file != null && source != null) LodGen.write(file, gen); // only generator output is cached
                }
                tile.samples = gen;
            }
            LodTile.Samples all = realChunks
                    ? LodGen.overlay(gen, chunks, tile.level, tile.tx, tile.tz) : gen;
            return new Result(tile, LodMesher.build(all, tile.level));
        }

        /** Marks every tile covering chunk (cx,cz) at every level dirty. */
        void markDirty(int cx, int cz) {
            int bx = cx << 4, bz = cz << 4;
            for (int l = 0; l <= MAX_LEVEL; l++) {
                // Tile size doubles per level (32, 64, ... blocks), and the range is widened by c
                // = 1 << l blocks each side so tiles whose edge touches the chunk are dirtied too.
                // E.g. cx=3 (bx=48) at level 0 covers tx from floorDiv(47,32)=1 to
                // floorDiv(65,32)=2.
                int size = 32 << l, c = 1 << l;
                int tx0 = Math.floorDiv(bx - c, size), tx1 = Math.floorDiv(bx + 16 + c, size);
                int tz0 = Math.floorDiv(bz - c, size), tz1 = Math.floorDiv(bz + 16 + c, size);
                for (int tz = tz0; tz <= tz1; tz++) for (int tx = tx0; tx <= tx1; tx++) {
                    LodTile t = tileIfPresent(l, tx, tz);
                    if (t != null && !t.dirty) {
                        t.dirtyAt = System.currentTimeMillis();
                        t.dirty = true;
                    }
                }
            }
        }

        private @Nullable LodTile tileIfPresent(int l, int tx, int tz) {
            synchronized (tiles) { return tiles.get(LodTile.key(l, tx, tz)); }
        }

        private LodTile tile(int l, int tx, int tz) {
            long k = LodTile.key(l, tx, tz);
            synchronized (tiles) {
                LodTile t = tiles.get(k);
                if (t == null) tiles.put(k, t = new LodTile(l, tx, tz));
                return t;
            }
        }

        private void request(LodTile t, double priority) {
            if (t.queued) return;
            t.queued = true;
            queue.add(new Task(t, priority));
        }

        // ---- per-frame traversal state (render thread only) ----
        private double camX, camY, camZ;
        private float clip; // vanilla render distance in blocks
        private float lodDist; // horizon distance, tracks the border
        private float detail; // tile size to distance ratio for subdivision
        private float fwdX, fwdY, fwdZ; // camera forward
        private float centreWeight; // angular priority penalty strength (1 without zoom, 3 when zoomed)
        private double borderMinX, borderMaxX, borderMinZ, borderMaxZ;
        private FrustumIntersection frustum;
        private final List<LodTile> draw = new ArrayList<>();
        long gpuBytes;
        private int frameCounter;

        void frame(RenderPass pass, CameraRenderState cam, Minecraft mc, GpuTextureView atlas, GpuSampler sampler) {
            int f = ++frameCounter;
            now = System.currentTimeMillis();
            uploadResults();

            LodSettings cfg = LodRenderer.cfg();
            Vec3 p = cam.pos;
            camX = p.x; camY = p.y; camZ = p.z;
            WorldBorder border = level.getWorldBorder();
            borderMinX = border.getMinX(); borderMaxX = border.getMaxX();
            borderMinZ = border.getMinZ(); borderMaxZ = border.getMaxZ();
            if (cfg.toBorder.on()) {
                double fx = Math.max(Math.abs(borderMinX - camX), Math.abs(borderMaxX - camX));
                double fz = Math.max(Math.abs(borderMinZ - camZ), Math.abs(borderMaxZ - camZ));
                // This is the distance to the farthest border corner, e.g. a camera at the centre
                // of a border spanning ±1000 gets about 1414. It is capped at MAX_DIST.
                lodDist = (float) Math.min(MAX_DIST, Math.sqrt(fx * fx + fz * fz));
            } else {
                lodDist = cfg.distance.f() * 16f;
            }
            currentDist = lodDist;
            clip = mc.options.getEffectiveRenderDistance() * 16f;
            // Coverage is rebuilt on frames 1, 5, 9, and so on, or on the first frame, when the
            // grid is still empty.
            if (f % 4 == 1 || coverage.length == 0) updateCoverage(mc);
            // Zoom raises detail (~ zoom^1.5, capped) and weights priority toward the
            // view centre.
            float zoom = cfg.zoomDetail.on()
                    ? Math.max(1f, cam.projectionMatrix.m11() / 1.43f) : 1f;
            detail = Math.min(MAX_DETAIL, cfg.detail.f() * (float) Math.pow(zoom, 1.5));
            org.joml.Matrix4fc rot = cam.viewRotationMatrix;
            // The negated third row of the view rotation is the camera's look direction in world
            // space.
            fwdX = -rot.m02(); fwdY = -rot.m12(); fwdZ = -rot.m22();
            centreWeight = zoom > 1.05f ? 3f : 1f;
            // The frustum uses projection times rotation only, with no translation, so every box
            // tested against it must be camera-relative. That is why needed() subtracts the camera
            // position.
            frustum = new FrustumIntersection(
                    new Matrix4f(cam.projectionMatrix).mul(cam.viewRotationMatrix), false);

            draw.clear();
            int rootLevel = 0;
            while (rootLevel < MAX_LEVEL && (double) (32 << rootLevel) * detail < lodDist) rootLevel++;
            int root = 32 << rootLevel;
            int rx0 = Math.floorDiv((int) Math.floor(camX - lodDist), root);
            int rx1 = Math.floorDiv((int) Math.ceil(camX + lodDist), root);
            int rz0 = Math.floorDiv((int) Math.floor(camZ - lodDist), root);
            int rz1 = Math.floorDiv((int) Math.ceil(camZ + lodDist), root);
            for (int tz = rz0; tz <= rz1; tz++) for (int tx = rx0; tx <= rx1; tx++)
                visit(rootLevel, tx, tz);

            // Eviction runs once every 64 frames.
            if ((f & 63) == 0) evict(f);
            drawTiles(pass, mc, cam, atlas, sampler);
            updateStatus();
        }

        /** Whether a tile can contribute a visible surface: inside the horizon, the world
         *  border and the view frustum, and not fully covered by chunks vanilla already draws. */
        private boolean needed(int l, int tx, int tz, @Nullable LodTile known) {
            int size = 32 << l;
            double x0 = tx * (double) size - camX, z0 = tz * (double) size - camZ;
            double x1 = x0 + size, z1 = z0 + size;
            // Clamps the camera (the origin here) into the tile rectangle to get the nearest
            // point. The tile is dropped when that point lies beyond the horizon radius.
            double nx = Math.max(x0, Math.min(0.0, x1)), nz = Math.max(z0, Math.min(0.0, z1));
            if (nx * nx + nz * nz > (double) lodDist * lodDist) return false;
            if (x1 + camX < borderMinX || x0 + camX > borderMaxX
                    || z1 + camZ < borderMinZ || z0 + camZ > borderMaxZ) return false;
            double fx = Math.max(Math.abs(x0), Math.abs(x1)), fz = Math.max(Math.abs(z0), Math.abs(z1));
            float y0 = level.getMinY(), y1 = level.getMaxY() + 32;
            // The End keeps the full world height range for culling even when tile bounds are
            // known.
            if (known != null && known.hasBounds && level.dimension() != Level.END) {
                // Loose vertical bounds: at most size/4 above/below the true range, at
                // most 96 blocks — keeps the culling safe without over-inflating big tiles.
                float margin = Math.min(size / 4f, 96f);
                y0 = Math.max(y0, known.minY - margin);
                y1 = Math.min(y1, known.maxY + margin);
            }
            // LOD is culled under vanilla terrain only when the tile is horizontally inside the
            // vanilla range, both vertical bounds are within clip of the camera, and every touched
            // chunk is covered.
            if (fx * fx + fz * fz < (double) clip * clip
                    && Math.abs(y0 - camY) < clip && Math.abs(y1 - camY) < clip
                    && allCovered(tx * size, tz * size, size) && !DEBUG_NO_MASK) return false;
            // Full bounding-box frustum test.
            return frustum.testAab((float) x0, (float) (y0 - camY), (float) z0,
                    (float) x1, (float) (y1 - camY), (float) z1);
        }

        private void visit(int l, int tx, int tz) {
            LodTile t = tileIfPresent(l, tx, tz);
            if (!needed(l, tx, tz, t)) return;
            if (t == null) t = tile(l, tx, tz);
            t.lastUsed = now;
            int size = t.size();
            double d = distanceTo(t);
            double prio = priority(t, d);
            boolean ready = t.meshed;
            // Rebuild dirty tiles once their chunks have settled for a moment.
            if (ready && t.dirty && !t.queued && System.currentTimeMillis() - t.dirtyAt > 1500) {
                t.dirty = false;
                // The +0.5 puts a rebuild of an already drawn tile behind first-time requests of
                // similar priority.
                request(t, prio + 0.5);
            }
            if (!ready) {
                request(t, prio);
                return;
            }
            // A tile splits while its distance beyond the vanilla range is under detail times its
            // size. E.g. clip 192, size 64, detail 4 refines while d < 448. Level 0 tiles are
            // never split.
            if (l > 0 && Math.max(0.0, d - clip) < detail * size) {
                // Refine only once every needed child is meshed; until then draw this tile.
                boolean childrenReady = true;
                for (int q = 0; q < 4; q++) {
                    // Bit 0 of q picks the x half and bit 1 the z half.
                    int cx = tx * 2 + (q & 1), cz = tz * 2 + (q >> 1);
                    LodTile ct = tileIfPresent(l - 1, cx, cz);
                    // Children outside the horizon, border, frustum or vanilla coverage are
                    // skipped and do not hold back refinement.
                    if (needed(l - 1, cx, cz, ct)) {
                        if (ct == null) ct = tile(l - 1, cx, cz);
                        ct.lastUsed = now;
                        if (!ct.meshed) {
                            childrenReady = false;
                            request(ct, priority(ct, distanceTo(ct)));
                        }
                    }
                }
                if (childrenReady) {
                    for (int q = 0; q < 4; q++)
                        visit(l - 1, tx * 2 + (q & 1), tz * 2 + (q >> 1));
                    return;
                }
                draw.add(t);
                return;
            }
            draw.add(t);
        }

        /** Distance-to-size error, weighted up for tiles away from the view direction;
         *  tiles around the camera get no penalty. */
        private double priority(LodTile t, double d) {
            double half = t.size() * 0.5;
            double dx = t.x0() + half - camX, dz = t.z0() + half - camZ;
            double dy = (t.hasBounds ? (t.minY + t.maxY) * 0.5 : 64.0) - camY;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Tiles within 1.5 half-sizes of the camera get no angular penalty. Elsewhere off runs
            // from 0 straight ahead to 2 behind.
            double off = len < half * 1.5 ? 0.0
                    : 1.0 - (dx * fwdX + dy * fwdY + dz * fwdZ) / len; // 0 ahead, 2 behind
            // E.g. d=1000 and size 256 with off=1 and centreWeight 1 give 3.9 * 2 = 7.8. With
            // centreWeight 3 the result is 15.6.
            return d / t.size() * (1.0 + centreWeight * off);
        }

        private static final boolean DEBUG_NO_MASK = System.getenv("VM_LOD_NOMASK") != null;

        /** Which of the vanilla-loaded chunks are fully built + drawn, refreshed every
            fourth frame as a dense boolean grid. */
        private boolean[] coverage = new boolean[0];
        private boolean maskUsed; // set by textureMat: whether any mask bit is set
        private int covCx, covCz, covR;

        private void updateCoverage(net.minecraft.client.Minecraft mc) {
            int r = mc.options.getEffectiveRenderDistance();
            int n = 2 * r + 1;
            // The grid only grows, and indexing uses the current width n, so leftover entries past
            // n*n are ignored.
            if (coverage.length < n * n) coverage = new boolean[n * n];
            covCx = Math.floorDiv((int) Math.floor(camX), 16);
            covCz = Math.floorDiv((int) Math.floor(camZ), 16);
            covR = r;
            // A chunk counts as drawn only if the sections holding its surface are
            // compiled and visible, fade-in time included.
            long fade = net.minecraft.util.Util.toMillis(
                    (Double) mc.options.chunkSectionFadeInTime().get()) * 10L / 3L;
            net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos();
            net.minecraft.client.multiplayer.ClientChunkCache chunks = level.getChunkSource();
            for (int dz = -r; dz <= r; dz++) for (int dx = -r; dx <= r; dx++) {
                int cx = covCx + dx, cz = covCz + dz;
                boolean drawn = false;
                if (chunks.hasChunk(cx, cz)) {
                    drawn = true;
                    // Probe the surface on a 4x4 grid; each distinct surface section
                    // must be drawn.
                    int lastSy = Integer.MIN_VALUE;
                    for (int q = 0; q < 16 && drawn; q++) {
                        // Probe points sit at block offsets 2, 6, 10 and 14 on each axis of the
                        // chunk.
                        int x = cx * 16 + 2 + 4 * (q & 3), z = cz * 16 + 2 + 4 * (q >> 2);
                        int h = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                        // Columns with no blocks above the world floor have no surface section to
                        // check.
                        if (h <= level.getMinY()) continue;
                        int sy = (h - 1) >> 4;
                        // Only repeats of the previous probe's section are skipped, not every
                        // duplicate.
                        if (sy == lastSy) continue;
                        lastSy = sy;
                        pos.set(x, h - 1, z);
                        drawn = mc.levelRenderer.isSectionCompiledAndVisible(pos, fade);
                    }
                }
                coverage[dx + r + (dz + r) * n] = drawn;
            }
        }

        private boolean covered(int cx, int cz) {
            int dx = cx - covCx, dz = cz - covCz;
            if (dx < -covR || dx > covR || dz < -covR || dz > covR) return false;
            return coverage[dx + covR + (dz + covR) * (2 * covR + 1)];
        }

        /** True when every chunk the sub-block (bx..bx+size, bz..) touches is drawn. */
        private boolean allCovered(int bx, int bz, int size) {
            // End coordinates are inclusive, hence size - 1. E.g. bx=32 and size 32 covers chunks
            // 2 to 3.
            int cx0 = Math.floorDiv(bx, 16), cx1 = Math.floorDiv(bx + size - 1, 16);
            int cz0 = Math.floorDiv(bz, 16), cz1 = Math.floorDiv(bz + size - 1, 16);
            // Outside the loaded grid there is no mask data at all: keep rendering LOD.
            if (cx0 - covCx < -covR || cx1 - covCx > covR
                    || cz0 - covCz < -covR || cz1 - covCz > covR) return false;
            for (int cz = cz0; cz <= cz1; cz++) for (int cx = cx0; cx <= cx1; cx++)
                if (!covered(cx, cz)) return false;
            return true;
        }

        /** Texture matrix for the tile: scale by the tile level plus the coverage bitmask
            (a 16x16 grid over the tile) packed 24 cells per slot. */
        private static final int[] MASK_SLOTS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12};

        private Matrix4f textureMat(LodTile t) {
            float[] m = new float[16];
            m[0] = m[10] = 1 << t.level;
            // maskUsed is reset and set per call, and drawTiles reads it right after each
            // textureMat call, so the two must stay paired with nothing in between.
            maskUsed = false;

            int size = t.size();
            // Each mask cell spans size/16 blocks, e.g. 2 blocks at level 0 (size 32) or 32 blocks
            // at level 4 (size 512). allCovered rounds each cell out to the chunks it touches.
            int g = size / 16;
            int x0 = t.x0(), z0 = t.z0();
            int cx0 = Math.floorDiv(x0, 16), cx1 = Math.floorDiv(x0 + size - 1, 16);
            int cz0 = Math.floorDiv(z0, 16), cz1 = Math.floorDiv(z0 + size - 1, 16);
            boolean touches = cx1 - covCx >= -covR && cx0 - covCx <= covR
                    && cz1 - covCz >= -covR && cz0 - covCz <= covR;
            if (touches) {
                int[] bits = new int[MASK_SLOTS.length];
                for (int gz = 0; gz < 16; gz++) for (int gx = 0; gx < 16; gx++)
                    if (allCovered(x0 + gx * g, z0 + gz * g, g)) {
                        // Cell index is row-major over the 16x16 grid, e.g. cell gx=5, gz=3 gives
                        // b=53, which lands in slot 2, bit 5.
                        int b = gx + gz * 16;
                        bits[b / 24] |= 1 << (b % 24);
                    }
                for (int k = 0; k < bits.length; k++) {
                    m[MASK_SLOTS[k]] = bits[k];
                    if (bits[k] != 0) maskUsed = true;
                }
            }
            return new Matrix4f().set(m);
        }

        /** Euclidean distance from the camera to the tile's bounds, vertical extent
            included when known. */
        private double distanceTo(LodTile t) {
            int size = t.size();
            double x0 = t.x0() - camX, z0 = t.z0() - camZ;
            double dx = Math.max(x0, Math.min(0, x0 + size));
            double dz = Math.max(z0, Math.min(0, z0 + size));
            // With unknown bounds only the horizontal distance counts.
            double dy = t.hasBounds ? Math.max(t.minY - (double) camY, Math.min(0, t.maxY - (double) camY)) : 0;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }

        private void uploadResults() {
            int n = 0;
            long bytes = 0;
            Result r;
            // The byte budget is checked before each poll, so one result may overshoot it. E.g. 3
            // MiB (3 << 20) used so far stops the loop, but a single 5 MiB mesh still goes
            // through. At most 6 non-empty meshes are uploaded per frame.
            while (n < UPLOADS_PER_FRAME && bytes < UPLOAD_BYTES_PER_FRAME && (r = results.poll()) != null) {
                LodTile t = r.tile;
                LodMesher.Mesh m = r.mesh;
                // Results that arrive after close still own native memory, which must be freed
                // rather than uploaded.
                if (closed) { // results that lost the race against close()
                    if (m != null) MemoryUtil.memFree(m.data());
                    continue;
                }
                // The old buffer's size is taken off the VRAM tally before the buffer is freed and
                // replaced.
                gpuBytes -= t.buffer != null ? t.buffer.size() : 0;
                t.freeGpu();
                if (m != null) {
                    try {
                        GpuBuffer buf = RenderSystem.getDevice().createBuffer(
                                () -> "VulkanMods LOD tile", 32, m.data());
                        t.buffer = buf;
                        t.quads = m.quads();
                        gpuBytes += buf.size();
                        bytes += buf.size();
                    } finally {
                        MemoryUtil.memFree(m.data());
                    }
                    t.minY = m.minY();
                    t.maxY = m.maxY();
                    t.hasBounds = true;
                    n++;
                }
                // Even data-less (empty) tiles must count as rebuilt, otherwise they
                // stay dirty for the whole session.
                t.meshed = true;
                t.queued = false;
            }
        }

        private void evict(int frame) {
            synchronized (tiles) {
                Iterator<LodTile> it = tiles.values().iterator();
                while (it.hasNext()) {
                    LodTile t = it.next();
                    // Queued tiles are kept, so a pending build result always lands on a tile that
                    // is still in the map.
                    if (!t.queued && now - t.lastUsed >= 30000) {
                        gpuBytes -= t.buffer != null ? t.buffer.size() : 0;
                        t.freeGpu();
                        t.samples = null;
                        it.remove();
                    }
                }
            }
        }

        private int drawn;
        private long statusAt;

        private void drawTiles(RenderPass pass, Minecraft mc, CameraRenderState cam,
                               GpuTextureView atlas, GpuSampler sampler) {
            int count = 0, maxQuads = 0;
            // Tiles are drawn nearest first.
            draw.sort(java.util.Comparator.comparingDouble(this::distanceTo));
            for (LodTile t : draw)
                if (t.buffer != null && t.quads > 0) {
                    count++;
                    maxQuads = Math.max(maxQuads, t.quads);
                }
            drawn = count;
            if (count == 0) return;

            float light = brightness(mc, cam);
            Matrix4f modelView = RenderSystem.getModelViewMatrixCopy();
            Vector4f mod = new Vector4f(light, light, light,
                    DEBUG_NO_MASK ? -clip : clip); // negative = mask off
            DynamicGpuData.Transform[] tr = new DynamicGpuData.Transform[count];
            LodTile[] order = new LodTile[count];
            boolean[] masked = new boolean[count];
            int i = 0;
            for (LodTile t : draw) {
                if (t.buffer == null || t.quads == 0) continue;
                order[i] = t;
                Matrix4f tm = textureMat(t); // also sets maskUsed for this tile
                masked[i] = maskUsed;
                // Tile origin relative to the camera.
                tr[i++] = new DynamicGpuData.Transform(modelView, mod,
                        new Vector3f((float) (t.x0() - camX), (float) -camY, (float) (t.z0() - camZ)),
                        tm);
            }
            GpuBufferSlice[] slices = RenderSystem.getDynamicUniforms().writeTransforms(tr);

            // Shared sequential quad index buffer (6 indices per quad), sized for the largest tile.
            RenderSystem.AutoStorageIndexBuffer indices =
                    RenderSystem.getSequentialBuffer(com.mojang.renderpearl.api.pipeline.PrimitiveTopology.QUADS);
            // One sequential index buffer serves every tile. It is sized at 6 indices per quad for
            // the largest tile drawn this frame.
            GpuBuffer indexBuffer = indices.getBuffer(maxQuads * 6);

            pass.pushDebugGroup(() -> "VulkanMods LOD");
            RenderSystem.bindDefaultUniforms(pass);
            // Switch pipeline only when the mask state changes.
            int bound = -1;
            for (int k = 0; k < count; k++) {
                boolean mk = masked[k];
                // bound starts at -1 so the first tile always binds a pipeline. The index buffer
                // and atlas sampler are rebound with every pipeline switch.
                if ((mk ? 1 : 0) != bound) {
                    pass.setPipeline(RenderSystem.getCompiledPipeline(
                            mk ? PIPELINE_MASKED : PIPELINE));
                    pass.setIndexBuffer(indexBuffer, indices.type());
                    pass.setUniform("Sampler0", atlas, sampler);
                    bound = mk ? 1 : 0;
                }
                pass.setUniform("DynamicTransforms", slices[k]);
                pass.setVertexBuffer(0, order[k].buffer.slice());
                pass.drawIndexed(order[k].quads * 6, 1, 0, 0, 0);
            }
            pass.popDebugGroup();
        }

        /** Full under Fullbright, fixed 0.8 in the End, elsewhere a floor plus the
            sky-light attribute. */
        private float brightness(Minecraft mc, CameraRenderState cam) {
            if (Modules.FULLBRIGHT.on()) return 1f;
            if (level.dimension() == Level.END) return 0.8f;
            float sky = (Float) mc.gameRenderer.mainCamera().attributeProbe()
                    .getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, 1f);
            // E.g. a sky factor of 0 gives 0.14 and a factor of 1 gives 1.0.
            return 0.14f + 0.86f * Math.max(0f, Math.min(1f, sky));
        }

        private void updateStatus() {
            if (now - statusAt < 250) return;
            statusAt = now;
            int ready = 0;
            synchronized (tiles) {
                tiles.size();
                for (LodTile t : tiles.values()) if (t.meshed) ready++;
            }
            status = String.format("%s \u00b7 %d Kacheln sichtbar \u00b7 %d bereit \u00b7 %d in Arbeit"
                            + " \u00b7 %.1f MB VRAM \u00b7 %.2f ms/Frame \u00b7 %d erkundet",
                    sourceInfo, drawn, ready, queue.size(),
                    gpuBytes / (1024.0 * 1024.0), frameNanos / 1_000_000.0, chunks.size());
        }

        /**
         * closed is set first so workers stop taking tasks, and the interrupt wakes any worker
         * blocked in poll or sleep.
         */
        void close() {
            closed = true;
            for (Thread t : workers) t.interrupt();
            synchronized (tiles) {
                for (LodTile t : tiles.values()) t.freeGpu();
                tiles.clear();
            }
            Result r;
            while ((r = results.poll()) != null)
                if (r.mesh != null) MemoryUtil.memFree(r.mesh.data());
            queue.clear();
        }
    }

    private record Task(LodTile tile, double priority) implements Comparable<Task> {
        /**
         * The queue hands out the lowest value first, so nearer, more central tiles are built
         * before far or off-axis ones.
         */
        @Override public int compareTo(Task o) { return Double.compare(priority, o.priority); }
    }

    private record Result(LodTile tile, LodMesher.@Nullable Mesh mesh) {}
}
