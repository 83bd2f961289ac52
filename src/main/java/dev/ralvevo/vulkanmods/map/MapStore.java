/*
 * Builds and persists a top-down colour and height map of the world around the client player. tick
 * drives capture: it resets state when the level changes, drains chunk keys queued by
 * onChunkLoaded, and sweeps a 9×9 chunk square around the player, each scan writing a 16×16 patch
 * into a 256×256 Region. Regions sit in an access-ordered map capped at MAX_LOADED; evicted
 * regions and periodically every dirty region are snapshotted and written on one daemon IO thread.
 * Renderers call beginFrame once per frame to reset the disk-load budget, then texture, heightAt
 * and colorAt read the captured data. The static collections carry no locking; only save hands
 * work to another thread, and that work uses cloned arrays.
 */
package dev.ralvevo.vulkanmods.map;

import com.mojang.blaze3d.platform.NativeImage;

import dev.ralvevo.vulkanmods.VulkanMods;
import dev.ralvevo.vulkanmods.module.MapModules;
import dev.ralvevo.vulkanmods.module.Modules;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import dev.ralvevo.vulkanmods.compat.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/**
 * Client-only map store. One {@value #R}×{@value #R} region file holds the top-down color and
 * top-block y for a region of the world; colors are captured as chunks load and persisted per
 * world + dimension. Region writes happen on a background executor.
 */
public final class MapStore {

    /**
     * Side of a region in blocks, so one region spans 16×16 chunks; chunk coordinate >> 4 or block
     * coordinate >> 8 gives the region index.
     */
    public static final int R = 256;
    /**
     * When more regions than this are held, evict drops the least recently used ones.
     */
    private static final int MAX_LOADED = 160;
    /**
     * Written as the first int of every region file; load returns null for a file whose first int
     * differs, and region then records it as absent.
     */
    private static final int FORMAT = 1;

    /**
     * One region's pixel and height grids, both indexed x + z * R with local coordinates 0..255.
     */
    public static final class Region {
        final int rx, rz;
        final int[] argb = new int[R * R];
        /**
         * Short.MIN_VALUE marks a column never captured; heightAt then returns its default.
         */
        final short[] h = new short[R * R];
        DynamicTexture tex;
        Identifier texId;
        /**
         * Starts true so the first texture call uploads; diskDirty is set by scan and cleared by
         * save and load.
         */
        boolean texDirty = true;
        boolean diskDirty;

        Region(int rx, int rz) {
            this.rx = rx;
            this.rz = rz;
            Arrays.fill(h, Short.MIN_VALUE);
        }
    }

    /**
     * With access order, get and put move an entry to the end, so evict's iteration starts at the
     * least recently used region.
     */
    private static final Map<Long, Region> regions =
            new LinkedHashMap<>(64, 0.75f, /* accessOrder */ true);
    /**
     * Region keys whose file was missing or unreadable; stops repeated disk probes until scan
     * creates the region.
     */
    private static final Set<Long> absent = new HashSet<>();
    /**
     * FIFO of chunk keys awaiting a scan; pendingSet keeps each key queued at most once.
     */
    private static final ArrayDeque<Long> pending = new ArrayDeque<>();
    private static final Set<Long> pendingSet = new HashSet<>();

    /**
     * One thread runs writes in submission order, which lets saveDirty(true) wait on an empty
     * task; the daemon flag keeps the thread from holding the JVM open.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VulkanMods map IO");
        t.setDaemon(true);
        return t;
    });

    private static ClientLevel level;
    private static Path dir;
    private static String dimension = "";
    /**
     * Disk loads that region(..., false) may still perform this frame; reset by beginFrame.
     */
    private static int loadBudget;
    /**
     * Cursor 0..80 over the 9×9 sweep square; kept across ticks so the sweep resumes where it
     * stopped.
     */
    private static int ring;
    private static int saveTicks;

    /** Chunks whose 3×3 neighbourhood was fully loaded at their last scan; the background scan
     *  skips them. */
    private static final LongOpenHashSet clean = new LongOpenHashSet();
    /**
     * Last seen MapColors generation; a mismatch clears clean so every chunk is rescanned.
     */
    private static int colorGeneration = -1;

    private MapStore() {
    }

    /**
     * Packs x into the high 32 bits and z into the low 32; masking z stops its sign extension from
     * overwriting x. Example: x = -1, z = 2 gives 0xFFFFFFFF00000002, decoded in tick by k >> 32
     * and (int) k.
     */
    static long key(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    public static String dimension() {
        return dimension;
    }

    /** A chunk arrived: queue it for color extraction and invalidate the clean-skip for its
     *  neighbourhood. */
    public static void onChunkLoaded(LevelChunk chunk) {
        long k = key(chunk.getPos().x(), chunk.getPos().z());
        if (pendingSet.add(k)) {
            pending.add(k);
        }
        // A new chunk changes the edge shading of its neighbours, so they lose their clean-skip.
        dirtyAround(chunk.getPos().x(), chunk.getPos().z());
    }

    public static void dirtyAround(int cx, int cz) {
        if (clean.isEmpty()) {
            return;
        }
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                clean.remove(key(cx + dx, cz + dz));
            }
        }
    }

    public static void tick(Minecraft mc) {
        ClientLevel lv = mc.level;
        // Runs first, also for a change to or from null, so nothing from the old level is written
        // into the new level's directory.
        if (lv != level) {
            switchLevel(mc, lv);
        }
        if (lv == null || mc.player == null) {
            return;
        }
        // With both maps off, queued chunks are dropped; chunks loaded meanwhile get captured
        // later only by the sweep near the player.
        if (!wanted()) {
            pending.clear();
            pendingSet.clear();
            return;
        }
        // Drain freshly loaded chunks, capped per tick.
        for (int n = 0; n < 24 && !pending.isEmpty(); n++) {
            long k = pending.poll();
            pendingSet.remove(k);
            int cx = (int) (k >> 32);
            int cz = (int) k;
            // Passing false only looks up an existing chunk; null means it is not fully loaded and
            // it is skipped.
            LevelChunk c = lv.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
            if (c != null) {
                scan(mc, lv, c);
                // Neighbours read this chunk's heights for their edges, so they become eligible
                // for a rescan.
                dirtyAround(cx, cz);
            }
        }
        MapColors.checkAtlas(mc);
        if (MapColors.generation() != colorGeneration) {
            // Colours changed: rescan everything.
            colorGeneration = MapColors.generation();
            clean.clear();
        }
        // Incremental background scan around the player, a few chunks per tick. A chunk is skipped
        // once it was scanned with its whole 3×3 neighbourhood present, since its edge shading
        // depends on the neighbouring heights.
        int pcx = mc.player.blockPosition().getX() >> 4;
        int pcz = mc.player.blockPosition().getZ() >> 4;
        int rad = 4;
        int side = rad * 2 + 1;
        // At most 3 scans and at most 81 tried positions per tick, so a fully clean square costs
        // one lap of lookups.
        for (int n = 0, tries = 0; n < 3 && tries < side * side; tries++) {
            ring = (ring + 1) % (side * side);
            // Example: ring = 10 with side 9 gives offsets 10 % 9 - 4 = -3 and 10 / 9 - 4 = -3.
            int cx = pcx + ring % side - rad;
            int cz = pcz + ring / side - rad;
            long k = key(cx, cz);
            if (clean.contains(k)) {
                continue;
            }
            LevelChunk c = lv.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
            if (c == null) {
                continue;
            }
            scan(mc, lv, c);
            n++;
            boolean all = true;
            for (int dz = -1; dz <= 1 && all; dz++) {
                for (int dx = -1; dx <= 1 && all; dx++) {
                    all = lv.getChunkSource().getChunk(cx + dx, cz + dz, ChunkStatus.FULL, false) != null;
                }
            }
            if (all) {
                clean.add(k);
            }
        }
        // Bounds memory; clearing only costs rescans.
        if (clean.size() > 4096) {
            clean.clear();
        }
        // Persist.
        if (++saveTicks >= 900) {
            saveTicks = 0;
            saveDirty(false);
        }
    }

    private static boolean wanted() {
        MapModules.Minimap m = Modules.MINIMAP;
        MapModules.WorldMap w = Modules.WORLD_MAP;
        return m.on() || w.on();
    }

    private static void switchLevel(Minecraft mc, ClientLevel lv) {
        // Runs while dir still names the old level's directory and blocks until the writes finish,
        // before the state below is reset.
        saveDirty(true);
        for (Region r : regions.values()) {
            releaseTexture(mc, r);
        }
        regions.clear();
        absent.clear();
        clean.clear();
        level = lv;
        if (lv == null) {
            dir = null;
            return;
        }
        dimension = lv.dimension().identifier().toString();
        dir = mc.gameDirectory.toPath().resolve("vulkanmods").resolve("maps")
                .resolve(WorldKey.get(mc)).resolve(safe(dimension));
    }

    static String safe(String s) {
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore, e.g. "minecraft:the_nether" becomes "minecraft_the_nether".
        return s.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    // ---- color extraction ----------------------------------------------------

    private static void scan(Minecraft mc, ClientLevel lv, LevelChunk chunk) {
        int cx = chunk.getPos().x(), cz = chunk.getPos().z();
        // create is true, so a scan always gets a region, empty if none was on disk.
        Region r = region(cx >> 4, cz >> 4, true);
        if (r == null) {
            return;
        }
        boolean ceiling = lv.dimensionType().hasCeiling();
        int minY = chunk.getMinY();
        int bx = cx << 4, bz = cz << 4;
        // Chunk offset inside its region; & 15 also works for negatives: cx = -1 gives 15, so
        // offset 240.
        int ox = (cx & 15) << 4, oz = (cz & 15) << 4;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Per-column buffers for this chunk, indexed x + z * 16.
        int[] rgb = new int[256];
        short[] hs = new short[256];
        boolean[] water = new boolean[256];
        // Pass 1: surface height (normal top-down maps) or the floor below the ceiling, colour, water depth.
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int i = x + z * 16;
                int y;
                if (ceiling) {
                    // Step down through the solid roof, then through the open gap below it,
                    // landing on the floor layer.
                    y = Math.min(chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z), minY + 125);
                    while (y > minY && !chunk.getBlockState(p.set(bx + x, y, bz + z)).isAir()) {
                        y--;
                    }
                    while (y > minY && chunk.getBlockState(p.set(bx + x, y, bz + z)).isAir()) {
                        y--;
                    }
                } else {
                    y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                }
                // No floor found: the column is stored at minY with a fixed dark colour.
                if (y <= minY) {
                    hs[i] = (short) minY;
                    rgb[i] = 0x0B0B10;
                    continue;
                }
                BlockState s = chunk.getBlockState(p.set(bx + x, y, bz + z));
                // Step down through blocks without a map colour to the real surface.
                for (int g = 0; g++ < 24 && y > minY && s.getFluidState().isEmpty()
                        && s.getMapColor(lv, p) == MapColor.NONE; ) {
                    y--;
                    s = chunk.getBlockState(p.set(bx + x, y, bz + z));
                }
                hs[i] = (short) y;
                if (s.getBlock() == Blocks.WATER) {
                    // Underwater: water tint blended over the floor, darker with depth.
                    int waterCol = MapColors.color(mc, lv, s, p);
                    int depth = 1;
                    BlockState floor = s;
                    // Counts water blocks below the surface, stopping at the first non-water block
                    // or at 40.
                    for (; depth < 40; depth++) {
                        floor = chunk.getBlockState(p.set(bx + x, y - depth, bz + z));
                        if (!floor.getFluidState().is(FluidTags.WATER)) {
                            break;
                        }
                    }
                    // If water still reaches 40 blocks down, the floor colour is the water colour
                    // itself.
                    int floorCol = floor.getFluidState().is(FluidTags.WATER)
                            ? waterCol : MapColors.color(mc, lv, floor, p);
                    // Example: depth 1 gives 0.49, depth 5 gives 0.25; from depth 8 on 0.55 - 0.48
                    // = 0.07 is clamped to 0.08.
                    float t = Math.max(0.08f, 0.55f - depth * 0.06f); // floor visibility drops with depth
                    rgb[i] = MapColors.mix(waterCol, floorCol, t);
                    water[i] = true;
                } else {
                    rgb[i] = MapColors.color(mc, lv, s, p);
                }
            }
        }
        // Pass 2: shade by combined slope to the west and north neighbour (water keeps its flat tint).
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int i = x + z * 16;
                int h = hs[i];
                // Edge neighbours come from stored region data, possibly another region; unknown
                // heights fall back to h and add zero slope.
                int hn = z > 0 ? hs[i - 16] : heightAt(bx + x, bz + z - 1, h);
                int hw = x > 0 ? hs[i - 1] : heightAt(bx + x - 1, bz + z, h);
                // Example: h = 70, hn = 68, hw = 69 gives slope 3 and shade 1.18; clamping to ±4
                // keeps shade within 0.76..1.24.
                int slope = (h - hn) + (h - hw);
                float shade = water[i] ? 1f : 1f + Math.max(-4, Math.min(4, slope)) * 0.06f;
                int c = MapColors.scale(rgb[i], shade);
                int idx = ox + x + (oz + z) * R;
                // Forces full alpha so every captured pixel is opaque, unlike the 0 of uncaptured
                // ones.
                r.argb[idx] = 0xFF000000 | c;
                r.h[idx] = (short) h;
            }
        }
        r.texDirty = true;
        r.diskDirty = true;
    }

    /** Top-block y at a world column from the captured height map, or {@code def} if unknown. */
    public static int heightAt(int x, int z, int def) {
        // >> 8 floors negative coordinates and & 255 gives the local index, so x = -1 lands in
        // region -1 at column 255; no disk load happens here.
        Region r = regions.get(key(x >> 8, z >> 8));
        if (r == null) {
            return def;
        }
        short h = r.h[(x & 255) + (z & 255) * R];
        return h == Short.MIN_VALUE ? def : h;
    }

    /** Captured ARGB color at a world column, or 0 when unknown. */
    public static int colorAt(int x, int z) {
        Region r = regions.get(key(x >> 8, z >> 8));
        // 0 for an unloaded region or an uncaptured column, since argb starts zeroed.
        return r == null ? 0 : r.argb[(x & 255) + (z & 255) * R];
    }

    public static void beginFrame() {
        // Allows 6 disk loads per frame for texture lookups.
        loadBudget = 6;
    }

    /** Drawable texture for a region, creating/uploading it on demand. {@code null} when the
     *  region has no captured data or could not be loaded this frame. */
    public static Identifier texture(int rx, int rz) {
        // create is false, so this returns null for regions with no data or once the frame's load
        // budget is spent.
        Region r = region(rx, rz, false);
        if (r == null) {
            return null;
        }
        if (r.tex == null) {
            r.tex = new DynamicTexture(() -> "VulkanMods map " + r.rx + "," + r.rz, R, R, true);
            // Region indices are written as unsigned to keep minus signs out of the id, e.g. -1
            // becomes 4294967295; the dimension hash keeps dimensions apart.
            r.texId = VulkanMods.id("map/" + Integer.toHexString(dimension.hashCode())
                    + "/" + (r.rx & 0xFFFFFFFFL) + "_" + (r.rz & 0xFFFFFFFFL));
            Minecraft.getInstance().getTextureManager().register(r.texId, r.tex);
            r.texDirty = true;
        }
        if (r.texDirty) {
            NativeImage img = r.tex.getPixels();
            if (img != null) {
                // Copies all 65,536 pixels on every upload, so texDirty should only be set when
                // data changed.
                for (int z = 0; z < R; z++) {
                    for (int x = 0; x < R; x++) {
                        img.setPixel(x, z, r.argb[x + z * R]);
                    }
                }
                r.tex.upload();
            }
            r.texDirty = false;
        }
        return r.texId;
    }

    private static Region region(int rx, int rz, boolean create) {
        if (level == null) {
            return null;
        }
        long k = key(rx, rz);
        Region r = regions.get(k);
        if (r != null) {
            return r;
        }
        // Known-absent regions skip the disk; only a create call proceeds to make an empty one.
        if (absent.contains(k)) {
            if (!create) {
                return null;
            }
        } else {
            // Post-decrement charges the budget even for loads that fail; create calls from scan
            // ignore the budget.
            if (!create && loadBudget-- <= 0) {
                return null; // over this frame's disk-load budget; retry next frame
            }
            r = load(rx, rz);
            if (r == null) {
                absent.add(k);
            }
        }
        if (r == null && create) {
            r = new Region(rx, rz);
            absent.remove(k);
        }
        if (r != null) {
            // put places the region last, so evict removes older regions first.
            regions.put(k, r);
            evict();
        }
        return r;
    }

    private static void evict() {
        if (regions.size() <= MAX_LOADED) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Iterator<Region> it = regions.values().iterator();
        while (regions.size() > MAX_LOADED && it.hasNext()) {
            Region r = it.next();
            // Dirty regions are saved before being dropped so captured data survives eviction.
            if (r.diskDirty) {
                save(r);
            }
            releaseTexture(mc, r);
            it.remove();
        }
    }

    private static void releaseTexture(Minecraft mc, Region r) {
        if (r.texId != null) {
            mc.getTextureManager().release(r.texId);
        }
        r.tex = null;
        r.texId = null;
    }

    // ---- disk IO -------------------------------------------------------------

    private static Path file(int rx, int rz) {
        return dir.resolve("r." + rx + "." + rz + ".vmap");
    }

    /**
     * Reads a gzip stream: FORMAT, then R*R ARGB ints, then R*R height shorts. Any IOException or
     * RuntimeException, e.g. a truncated file, yields null and region treats it as absent.
     */
    private static Region load(int rx, int rz) {
        if (dir == null) {
            return null;
        }
        Path f = file(rx, rz);
        if (!Files.isRegularFile(f)) {
            return null;
        }
        try (DataInputStream in =
                     new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(f))))) {
            if (in.readInt() != FORMAT) {
                return null;
            }
            Region r = new Region(rx, rz);
            for (int i = 0; i < R * R; i++) {
                r.argb[i] = in.readInt();
            }
            for (int i = 0; i < R * R; i++) {
                r.h[i] = in.readShort();
            }
            r.diskDirty = false;
            return r;
        } catch (IOException | RuntimeException e) {
            System.err.println("[VulkanMods] map region " + f + ": " + e);
            return null;
        }
    }

    private static void save(Region r) {
        if (dir == null) {
            return;
        }
        Path f = file(r.rx, r.rz);
        // Snapshots let later scans keep writing while the IO thread serialises; clearing
        // diskDirty now means changes after this call mark the region dirty again.
        int[] argb = r.argb.clone();
        short[] h = r.h.clone();
        r.diskDirty = false;
        IO.execute(() -> {
            try {
                Files.createDirectories(f.getParent());
                // Writing to a .tmp sibling and then moving it over the target keeps a
                // half-written file from replacing a good one.
                Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
                try (DataOutputStream out =
                             new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(tmp))))) {
                    out.writeInt(FORMAT);
                    for (int v : argb) {
                        out.writeInt(v);
                    }
                    for (short v : h) {
                        out.writeShort(v);
                    }
                }
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                System.err.println("[VulkanMods] map save " + f + ": " + e);
            }
        });
    }

    /** Queue every dirty region for disk; {@code wait} blocks until the writes landed. */
    public static void saveDirty(boolean wait) {
        for (Region r : regions.values()) {
            if (r.diskDirty) {
                save(r);
            }
        }
        // The empty task runs only after every earlier write on the single IO thread, so get()
        // returns once they are done.
        if (wait) {
            try {
                IO.submit(() -> {
                }).get();
            } catch (Exception ignored) {
            }
        }
    }
}
