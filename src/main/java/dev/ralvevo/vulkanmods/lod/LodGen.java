package dev.ralvevo.vulkanmods.lod;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

import org.jspecify.annotations.Nullable;

/**
 * Tile sample generation: samples the 34x34-column area of a tile (32x32 tile + 1-column border),
 * overlays live chunks, and caches the samples on disk (deflate-compressed).
 */
final class LodGen {

    /** ASCII "VLOD". */
    private static final int CACHE_MAGIC = 0x564C4F44, CACHE_VERSION = 7;
    /** From this detail level each cell is sampled at four points on a 2x-finer grid and the
     * tallest floor is taken (cliff tops). */
    private static final int SUPERSAMPLE_LEVEL = 6;

    // Per-thread scratch grids for floor and bottom heights (68x68 covers the supersampled grid).
    private static final ThreadLocal<int[]> FLOORS = ThreadLocal.withInitial(() -> new int[68 * 68]);
    private static final ThreadLocal<int[]> BOTTOMS = ThreadLocal.withInitial(() -> new int[68 * 68]);

    /** Sample tile {@code (wx,wz)} at the given level from {@code src} into fresh grids;
     * {@code null} yields an all-empty tile. */
    static LodTile.Samples generate(@Nullable LodSource src, int level, int wx, int wz, boolean trees) {
        LodTile.Samples s = new LodTile.Samples();
        // MIN_VALUE marks an empty column. With src null, every column stays empty.
        Arrays.fill(s.h, Integer.MIN_VALUE);
        if (src == null) {
            return s;
        }
        // Example at level 2: samp 4, cell 2, quarter 1, grid 128, so a tile spans 128 blocks in
        // 32 cells of 4.
        int samp = 1 << level, cell = samp / 2, quarter = samp / 4, grid = 32 << level;
        boolean ss = level >= SUPERSAMPLE_LEVEL;
        int ax = wx * grid, az = wz * grid;

        // Sample over the 34x34 region: the 32x32 tile plus a 1-column border on every side
        // (68x68 when supersampling).
        int gw = ss ? 68 : 34, step = ss ? cell : samp;
        // Example at level 6: samp 64, cell 32, quarter 16, so gx0 = ax - 48 and the points of the
        // border cell sit at ax - 48 and ax - 16. Without supersampling, at level 2, gx0 = ax - 2,
        // the centre of the border cell.
        int gx0 = ax - samp + (ss ? quarter : cell), gz0 = az - samp + (ss ? quarter : cell);
        // floorGrid refills the scratch grid on every call; only values read out of it end up in
        // s.
        int[] floor = FLOORS.get();
        // Bottoms are sampled only when src.end is set; otherwise bottomY stays MIN_VALUE.
        int[] bottoms = src.end ? BOTTOMS.get() : null;
        src.floorGrid(gx0, gz0, step, gw, floor, bottoms);

        for (int j = -1; j <= 32; j++) {
            for (int i = -1; i <= 32; i++) {
                int sx = ax + i * samp + cell, sz = az + j * samp + cell;
                int k = LodTile.Samples.idx(i, j), floorY, bottomY = Integer.MIN_VALUE;
                if (ss) { // the corner with the tallest floor stands for the cell (cliff tops)
                    floorY = Integer.MIN_VALUE;
                    for (int c = 0; c < 4; c++) {
                        // Bit 0 of c picks the x half and bit 1 the z half. i + 1 maps -1..32 to
                        // 0..33, so gi runs 0..67 inside the 68-wide grid.
                        int gi = 2 * (i + 1) + (c & 1), gj = 2 * (j + 1) + (c >> 1);
                        int f = floor[gi + gj * gw];
                        // Strict > keeps the first corner on ties. MIN_VALUE corners are skipped,
                        // so a cell is empty only when all four corners are.
                        if (f != Integer.MIN_VALUE && (floorY == Integer.MIN_VALUE || f > floorY)) {
                            floorY = f;
                            sx = gx0 + gi * step; // sample the column that was measured
                            sz = gz0 + gj * step;
                            if (bottoms != null) {
                                // The bottom comes from the same corner as the chosen floor.
                                bottomY = bottoms[gi + gj * gw];
                            }
                        }
                    }
                } else {
                    floorY = floor[i + 1 + (j + 1) * gw];
                    if (bottoms != null) {
                        bottomY = bottoms[i + 1 + (j + 1) * gw];
                    }
                }
                s.b[k] = bottomY;
                if (floorY == Integer.MIN_VALUE) {
                    continue; // no floor sampled
                }
                // Unless src.end is set, a floor below seaLevel is drawn as fluid with its surface
                // at seaLevel.
                boolean surfaceFluid = !src.end && floorY < src.seaLevel;
                int h = surfaceFluid ? src.seaLevel : floorY;
                Holder<Biome> holder = src.biome(sx, h, sz);
                Biome biome = holder.value();
                LodSource.Style st = LodSource.style(holder);
                short blk, fill;
                byte fl = 0;
                if (surfaceFluid) {
                    // The snowy variant uses a different block and gets no fluid flag.
                    blk = fill = (short) (st.snowy() ? 13 : 15);
                    if (!st.snowy()) { // open water: flag plus depth below sea level in the upper bits
                        // << binds tighter than |, so this is 1 | (depth << 3). Example: sea level
                        // 63 and floor 50 give depth 13 and flags 105. Depth is capped at 31 so
                        // the value fits in 8 bits.
                        fl = (byte) (1 | Math.min(31, src.seaLevel - floorY) << 3);
                    }
                } else {
                    blk = st.top();
                    fill = st.fill();
                }

                // Trees: raise the surface to the canopy. Skipped for water and flat sources.
                if (!surfaceFluid && trees && !src.flat && st.trees() > 0) {
                    if (samp <= 4) { // near-full detail: per-tree crowns
                        int c = canopy(sx, sz, st);
                        int crown = c & 0xFF;
                        if (crown > 0) {
                            if (samp <= 4) {
                                // The ground is kept as a separate layer because h is raised to
                                // the leaves below.
                                s.g[k] = h; // the ground under the crown
                                s.gBlk[k] = blk;
                                s.gFill[k] = fill;
                                s.gTint[k] = tint(blk, biome, sx, sz);
                                // The tree's own column at 1-block cells carries a log trunk.
                                if ((c & LodGen.TRUNK) != 0 && samp == 1) {
                                    short log = LodBlocks.logFor(st.leaves());
                                    int trunk = h + 1;
                                    // The trunk top sits crownDepth(0) below the crown top, but
                                    // never lower than one block above the ground.
                                    trunk = Math.max(trunk, h + crown - LodMesher.crownDepth(0));
                                    s.g[k] = trunk;
                                    s.gBlk[k] = s.gFill[k] = log; // a trunk is solid logs through
                                    s.gTint[k] = 0xFFFFFF; // wood, not foliage
                                }
                            }
                            h += crown;
                            blk = fill = st.leaves();
                        }
                    } else {
                        // Example: trees 0.5 and treeHeight 8 give coverage 0.55 and a rise of
                        // round(3.3) = 3.
                        float coverage = Math.min(1f, st.trees() * 1.1f);
                        h += Math.round(st.treeHeight() * 0.75f * coverage);
                        // Leaf scatter by coverage; other columns keep their surface block.
                        if ((hash(sx, sz) & 0xFFFFL) / 65536f < coverage * 0.9f) {
                            blk = fill = st.leaves();
                        }
                    }
                }

                s.h[k] = h;
                s.blk[k] = blk;
                s.fill[k] = fill;
                s.tint[k] = tint(blk, biome, sx, sz);
                s.flags[k] = fl;
            }
        }
        return s;
    }

    /** Biome colour of a block's top face; 0xFFFFFF = untinted. */
    static int tint(short blk, Biome biome, int x, int z) {
        LodBlocks.Entry e = LodBlocks.get(blk);
        return switch (e.tintMode()) {
            case 1 -> biome.getGrassColor(x, z) & 0xFFFFFF;
            case 2 -> biome.getFoliageColor() & 0xFFFFFF;
            case 3 -> biome.getWaterColor() & 0xFFFFFF;
            case 4 -> e.constTint();
            default -> 0xFFFFFF;
        };
    }

    /** Flag in {@link #canopy}'s result marking the tree's own column. */
    private static final int TRUNK = 1 << 8;

    /** Tallest tree crown reaching this column, ground-relative (low 8 bits), plus {@link #TRUNK} on the
     * tree's own column; 0 if none. Each 5-block grid cell holds a tree when its hash falls below
     * trees(), placed with a jitter derived from the same hash. */
    private static int canopy(int x, int z, LodSource.Style st) {
        // floorDiv keeps negative coordinates in the right cell: x = -1 lands in cell -1, not 0.
        int cs = 5, gx = Math.floorDiv(x, cs), gz = Math.floorDiv(z, cs);
        int best = 0;
        float reach = st.treeHeight() >= 12 ? 3.2f : 2.3f; // crown radius - tall trees are wider
        // Jitter lies in 0..4 and reach is at most 3.2, so a crown reaches at most one cell over.
        // The 3x3 neighbourhood covers every tree that can touch this column.
        for (int cj = -1; cj <= 1; cj++) for (int ci = -1; ci <= 1; ci++) {
            long ch = hash(gx + ci, gz + cj);
            if ((ch & 0xFFFFL) / 65536f >= st.trees()) {
                continue; // no tree in this cell
            }
            // Unsigned shifts keep the jitter non-negative before % cs.
            int cx = (gx + ci) * cs + (int) ((ch >>> 16) % cs), cz = (gz + cj) * cs + (int) ((ch >>> 24) % cs);
            float d2 = (x - cx) * (x - cx) + (z - cz) * (z - cz);
            if (d2 > reach * reach) {
                continue;
            }
            // Crowns come in a spread of heights and drop by one at the crown edge.
            int crown = st.treeHeight() + (int) ((ch >>> 32) % 3) - 1 - (d2 > 2.5f ? 1 : 0);
            // Crowns at or below 0 never beat the initial 0, so they count as no tree.
            if (crown > (best & 0xFF)) {
                best = crown | (d2 == 0 ? TRUNK : 0); // the tree's own column carries the trunk
            }
        }
        return best;
    }

    private static long hash(int x, int z) {
        long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        return h ^ (h >>> 29);
    }

    /** Overlay live chunk samples onto {@code gen}: columns in loaded chunks replace the generated ones,
     * a live column without surface becomes empty, and a bottom at or above the live surface is cleared.
     * Returns {@code gen} itself when no column is covered. */
    static LodTile.Samples overlay(LodTile.Samples gen, LodChunks live, int level, int wx, int wz) {
        // With no live chunks, gen itself is returned, not a copy.
        if (live.size() == 0) {
            return gen;
        }
        // gen is copied only at the first covered column and is never modified, so callers can
        // keep using it.
        LodTile.Samples out = null;
        int samp = 1 << level, cell = samp / 2, grid = 32 << level;
        int ax = wx * grid, az = wz * grid;
        int lastCx = Integer.MIN_VALUE, lastCz = Integer.MIN_VALUE;
        LodChunks.Snap snap = null;
        for (int j = -1; j <= 32; j++) {
            for (int i = -1; i <= 32; i++) {
                int sx = ax + i * samp + cell, sz = az + j * samp + cell;
                // >> 4 floors for negative positions too, as & 15 below does for the offset inside
                // the chunk.
                int cx = sx >> 4, cz = sz >> 4;
                if (cx != lastCx || cz != lastCz) { // reuse the snapshot while inside the same chunk
                    snap = live.get(cx, cz);
                    lastCx = cx;
                    lastCz = cz;
                }
                if (snap == null) {
                    continue;
                }
                int idx = (sx & 15) + (sz & 15) * 16, h = snap.h()[idx];
                if (out == null) {
                    out = gen.copy();
                }
                int k = LodTile.Samples.idx(i, j);
                // Only the heights are cleared. The other fields, including the bottom, keep their
                // generated values.
                if (h == Short.MIN_VALUE) { // no surface in the live chunk
                    out.h[k] = Integer.MIN_VALUE;
                    out.g[k] = Integer.MIN_VALUE;
                    continue;
                }
                if (out.b[k] != Integer.MIN_VALUE && out.b[k] >= h) {
                    out.b[k] = Integer.MIN_VALUE; // the live floor reaches the old bottom
                }
                out.h[k] = h;
                out.blk[k] = snap.blk()[idx];
                out.fill[k] = snap.fill()[idx];
                out.tint[k] = snap.tint()[idx];
                out.flags[k] = snap.flags()[idx];
                short g = snap.g()[idx];
                out.g[k] = g == Short.MIN_VALUE ? Integer.MIN_VALUE : g;
                out.gBlk[k] = snap.gBlk()[idx];
                out.gFill[k] = snap.gFill()[idx];
                out.gTint[k] = snap.gTint()[idx];
            }
        }
        return out == null ? gen : out;
    }

    /** Load cached samples, or null if absent, stale or unreadable (treated as a miss). */
    static LodTile.@Nullable Samples read(Path path) {
        if (!Files.isRegularFile(path)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(path);
             DataInputStream d = new DataInputStream(new BufferedInputStream(new InflaterInputStream(in)))) {
            // Any change to the field order or sizes below must bump CACHE_VERSION, so that older
            // files fail this check and are read as misses.
            if (d.readInt() != CACHE_MAGIC || d.readInt() != CACHE_VERSION) {
                return null;
            }
            LodTile.Samples s = new LodTile.Samples();
            // 1156 is 34 * 34, one entry per column including the border. The field order here
            // must match write exactly.
            for (int i = 0; i < 1156; i++) {
                s.h[i] = d.readInt();
            }
            for (int i = 0; i < 1156; i++) {
                s.blk[i] = d.readShort();
            }
            for (int i = 0; i < 1156; i++) {
                s.fill[i] = d.readShort();
            }
            for (int i = 0; i < 1156; i++) {
                s.tint[i] = d.readInt();
            }
            d.readFully(s.flags);
            for (int i = 0; i < 1156; i++) {
                s.g[i] = d.readInt();
            }
            for (int i = 0; i < 1156; i++) {
                s.gBlk[i] = d.readShort();
            }
            for (int i = 0; i < 1156; i++) {
                s.gFill[i] = d.readShort();
            }
            for (int i = 0; i < 1156; i++) {
                s.gTint[i] = d.readInt();
            }
            for (int i = 0; i < 1156; i++) {
                s.b[i] = d.readInt();
            }
            return s;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Write the samples atomically (temp file + move). */
    static void write(Path path, LodTile.Samples s) {
        try {
            Files.createDirectories(path.getParent());
            // The temp file is a sibling so the move stays on one filesystem, which ATOMIC_MOVE
            // needs.
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp);
                 DataOutputStream d = new DataOutputStream(new BufferedOutputStream(new DeflaterOutputStream(out)))) {
                d.writeInt(CACHE_MAGIC);
                d.writeInt(CACHE_VERSION);
                for (int v : s.h) {
                    d.writeInt(v);
                }
                for (short v : s.blk) {
                    d.writeShort(v);
                }
                for (short v : s.fill) {
                    d.writeShort(v);
                }
                for (int v : s.tint) {
                    d.writeInt(v);
                }
                d.write(s.flags);
                for (int v : s.g) {
                    d.writeInt(v);
                }
                for (short v : s.gBlk) {
                    d.writeShort(v);
                }
                for (short v : s.gFill) {
                    d.writeShort(v);
                }
                for (int v : s.gTint) {
                    d.writeInt(v);
                }
                for (int v : s.b) {
                    d.writeInt(v);
                }
            }
            // The move comes after the stream is closed, so the deflate data is complete before
            // the file appears. Readers see either the old cache or the whole new one; if the move
            // fails, the old file stays.
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException ignored) {
            // Cache writes are best-effort.
        }
    }
}
