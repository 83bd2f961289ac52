package dev.ralvevo.vulkanmods.lod;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.util.Arrays;

import org.jspecify.annotations.Nullable;

/**
 * One patch of far terrain: S cells per axis, with a cell size that doubles with
 * {@code level}.
 */
final class LodTile {
    /** Cells per tile edge. */
    static final int S = 32;
    /** Sample grid width: the tile's S columns plus a one-column border on each side. */
    static final int W = S + 2;

    /**
     * 34 * 34 = 1156 columns per tile.
     */
    static final int N = W * W;

    /** Void column (sampled, no surface). */
    static final int VOID = Integer.MIN_VALUE;
    static final byte F_WATER = 1;
    static final byte F_REAL = 4;
    static final int DEPTH_SHIFT = 3;

    final int level;
    final int tx, tz; // tile index at this level
    final long key;

    /** Bake is pending or running. */
    volatile boolean queued;
    boolean meshed;

    @Nullable Samples samples;

    @Nullable GpuBuffer buffer;
    int quads;
    /** Vertical extent of the tile. */
    int minY = -64, maxY = 320;
    boolean hasBounds;

    volatile long lastUsed;
    volatile boolean dirty;
    long dirtyAt;

    LodTile(int level, int tx, int tz) {
        this.level = level;
        this.tx = tx;
        this.tz = tz;
        key = key(level, tx, tz);
    }

    /**
     * At level 3, a cell is 8 blocks and a tile is 256 blocks. tx -2 then gives x0 -512.
     */
    int cell() { return 1 << level; }
    int size() { return S << level; }
    int x0() { return tx * size(); }
    int z0() { return tz * size(); }

    static long key(int level, int tx, int tz) {
        // Level sits above bit 58 and tx and tz each take 29 bits, so the ranges do not overlap.
        // Negative indices wrap in 29-bit two's complement, and keys stay distinct while |tx| and
        // |tz| are below 2^28.
        return ((long) level << 58) ^ ((tx & 0x1FFFFFFFL) << 29) ^ (tz & 0x1FFFFFFFL);
    }

    /** Releases the GPU buffer. */
    void freeGpu() {
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
        // Reset even when there was no buffer.
        quads = 0;
    }

    /** Per-column bake inputs on the W x W sample grid. */
    static final class Samples {
        final int[] h = new int[N];            // surface top y, VOID = no surface
        final short[] blk = new short[N];      // surface block
        final short[] fill = new short[N];     // column skirt block
        final int[] tint = new int[N];
        final byte[] flags = new byte[N];
        /** Integer.MIN_VALUE = none. */
        final int[] g = new int[N];
        final short[] gBlk = new short[N];
        final short[] gFill = new short[N];
        final int[] gTint = new int[N];

        /** Integer.MIN_VALUE = none. */
        final int[] b = new int[N];

        Samples() {
            // g and b start as none; the other arrays start at zero.
            Arrays.fill(g, Integer.MIN_VALUE);
            Arrays.fill(b, Integer.MIN_VALUE);
        }

        /** Deep copy of all arrays. */
        Samples copy() {
            Samples s = new Samples();
            System.arraycopy(h, 0, s.h, 0, N);
            System.arraycopy(blk, 0, s.blk, 0, N);
            System.arraycopy(fill, 0, s.fill, 0, N);
            System.arraycopy(tint, 0, s.tint, 0, N);
            System.arraycopy(flags, 0, s.flags, 0, N);
            System.arraycopy(g, 0, s.g, 0, N);
            System.arraycopy(gBlk, 0, s.gBlk, 0, N);
            System.arraycopy(gFill, 0, s.gFill, 0, N);
            System.arraycopy(gTint, 0, s.gTint, 0, N);
            System.arraycopy(b, 0, s.b, 0, N);
            return s;
        }

        // Grid index of column (i, j), offset past the border.
        static int idx(int i, int j) { return (i + 1) + (j + 1) * W; }
    }
}
