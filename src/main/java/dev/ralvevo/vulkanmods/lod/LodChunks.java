package dev.ralvevo.vulkanmods.lod;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Column snapshots keyed by chunk coordinate, kept in an access-ordered map
 * that evicts the least recently used chunk beyond MAX entries.
 */
final class LodChunks {
    /**
     * Column samples: [h] surface height (top block y + 1), [blk]/[fill]
     * palette ids of the top block and the block beneath it, [tint] multiply
     * color, [flags] bit0 = water top (blk is the water block), bit2 = always
     * set for sampled columns, bits3..7 = water depth (capped at 31).
     * h = MIN_VALUE marks an empty column.
     * The g* fields are the leaf-stripped surface under a leaf canopy
     * (g = MIN_VALUE: no distinct ground).
     */
    record Snap(short[] h, short[] blk, short[] fill, int[] tint, byte[] flags,
                short[] g, short[] gBlk, short[] gFill, int[] gTint) {}

    /**
     * After each put, the least recently used chunk beyond 12000 is dropped. Because the map is
     * access-ordered, get also refreshes an entry.
     */
    static final int MAX = 12000;
    private final Map<Long, Snap> map = new LinkedHashMap<>(1024, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, Snap> e) { return size() > MAX; }
    };

    /**
     * cx fills the high 32 bits and cz the low 32; the mask stops a negative cz from
     * sign-extending over cx.
     */
    static long key(int cx, int cz) { return (long) cx << 32 ^ cz & 0xffffffffL; }

    synchronized Snap get(int cx, int cz) { return map.get(key(cx, cz)); }

    synchronized int size() { return map.size(); }

    synchronized void put(int cx, int cz, Snap s) { map.put(key(cx, cz), s); }

    static Snap capture(Minecraft mc, ClientLevel level, LevelChunk chunk) {
        short[] h = new short[256];
        short[] blk = new short[256], fill = new short[256];
        int[] tint = new int[256];
        byte[] flags = new byte[256];
        short[] g = new short[256], gBlk = new short[256], gFill = new short[256];
        int[] gTint = new int[256];
        Arrays.fill(g, Short.MIN_VALUE);
        int minY = chunk.getMinY(), bx = chunk.getPos().getMinBlockX(),
                bz = chunk.getPos().getMinBlockZ();
        var p = new BlockPos.MutableBlockPos();
        for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            // Row-major index, for example x=3, z=2 → 35.
            int i = x + z * 16;
            // getHeight gives the top block's y, so y is one above it and the top block sits at y
            // - 1.
            int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) + 1;
            // A top block at or below minY counts as an empty column.
            if (y <= minY + 1) { h[i] = Short.MIN_VALUE; continue; } // empty column
            var state = chunk.getBlockState(p.set(bx + x, y - 1, bz + z));
            int flag = 4; // bit2: always set for sampled columns
            if (state.getFluidState().is(FluidTags.WATER)
                    && !state.is(BlockTags.LEAVES)) {
                int d = 1; // count water blocks downward, capped at 31
                // d counts the top water block as 1. The cap of 31 fills bits 3..7 exactly.
                while (d < 31 && chunk.getBlockState(p.set(bx + x, y - 1 - d, bz + z))
                        .getFluidState().is(FluidTags.WATER)) d++;
                // For example, depth 3 gives 4 | 1 | 24 = 29. Depth 31 gives 253, which is
                // negative as a byte, so readers must mask.
                flag |= 1 | d << 3;
                state = Blocks.WATER.defaultBlockState();
                p.set(bx + x, y - 1, bz + z);
            }
            var under = chunk.getBlockState(p.set(bx + x, y - 2, bz + z));
            if (under.isAir() || !under.getFluidState().isEmpty()) under = state; // air or fluid below: reuse the top block
            // tint must be sampled at the top block, not the block below that was just read.
            p.set(bx + x, y - 1, bz + z);
            h[i] = (short) y;
            blk[i] = LodBlocks.id(mc, state);
            // A water column fills with water itself, whatever lies under it.
            fill[i] = (flag & 1) != 0 ? blk[i] : LodBlocks.id(mc, under);
            tint[i] = tint(mc, level, state, p);
            flags[i] = (byte) flag;
            // Under leaves, also record the ground beneath the canopy.
            if (state.is(BlockTags.LEAVES)) {
                int ground = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1;
                // Ground is kept only if it lies strictly below the canopy top and is not an empty
                // column.
                if (ground > minY + 1 && ground < y) {
                    var gs = chunk.getBlockState(p.set(bx + x, ground - 1, bz + z));
                    var gu = chunk.getBlockState(p.set(bx + x, ground - 2, bz + z));
                    if (gu.isAir() || !gu.getFluidState().isEmpty()) gu = gs;
                    // The ground tint is sampled at the ground block, not at gu below it.
                    p.set(bx + x, ground - 1, bz + z);
                    g[i] = (short) ground;
                    gBlk[i] = LodBlocks.id(mc, gs);
                    gFill[i] = LodBlocks.id(mc, gu);
                    gTint[i] = tint(mc, level, gs, p);
                }
            }
        }
        return new Snap(h, blk, fill, tint, flags, g, gBlk, gFill, gTint);
    }

    private static int tint(Minecraft mc, ClientLevel level, BlockState state, BlockPos p) {
        // Water takes the biome-blended color at that position, even inside a non-water block.
        if (state.getFluidState().is(FluidTags.WATER))
            return BiomeColors.getAverageWaterColor(level, p) & 0xffffff;
        BlockTintSource src = mc.getBlockColors().getTintSource(state, 0);
        if (src == null) return 0xffffff;
        try {
            return src.colorInWorld(state, level, p) & 0xffffff;
        } catch (RuntimeException e) {
            // If the positional tint throws, fall back to the block's position-free color.
            return src.color(state) & 0xffffff;
        }
    }
}
