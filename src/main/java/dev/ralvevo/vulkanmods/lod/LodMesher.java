package dev.ralvevo.vulkanmods.lod;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.system.MemoryUtil;

/** Meshes a tile's samples into quads in FORMAT: greedy-merged tops (with
 *  per-corner vertex AO at levels 0-1), column undersides, and side walls
 *  that get a skirt at tile borders.
 *
 *  A layered tile also meshes the ground under each crown, a bottom cap for
 *  crowns that float above their ground, and leaf walls along the crown's
 *  exposed sides. */
final class LodMesher {

    static final VertexFormat FORMAT = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGBA16_SINT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .addAttribute("Tint", GpuFormat.RGBA8_UNORM)
            .addAttribute("Sprite", GpuFormat.RGBA16_UNORM)
            .build();

    /**
     * Must match FORMAT and what v() writes: 4 shorts of position (8) + colour (4) + tint (4) + 4
     * shorts of sprite (8) = 24 bytes.
     */
    static final int VERTEX_BYTES = 24;

    private static final int MIN_Y = -2048, S = 32, MAX_QUADS = 26624;
    // Alpha of the tint attribute marks the face axis: tops 0, N-S walls 128, E-W walls 255.
    private static final int AXIS_TOP = 0, AXIS_NS = 128, AXIS_EW = 255;
    private static final float SHADE_NS = 0.80f, SHADE_EW = 0.60f, SHADE_DOWN = 0.5f,
            CROWN_SHADOW = 0.62f;
    private static final float[] AO = {1.0f, 0.80f, 0.65f, 0.50f};
    // Tiles at level <= LAYER_LEVELS mesh ground and crown as separate layers.
    static final int LAYER_LEVELS = 2;
    record Mesh(ByteBuffer data, int quads, int minY, int maxY) {}

    // Per-thread scratch buffer reused across tiles, sized for MAX_QUADS.
    private static final ThreadLocal<ByteBuffer> SCRATCH =
            ThreadLocal.withInitial(() -> ByteBuffer.allocateDirect(MAX_QUADS * 4 * VERTEX_BYTES)
                    .order(ByteOrder.nativeOrder()));

    /** Depth of the crown below its top for `level`: 3 at level 0, 4 above. */
    static int crownDepth(int level) { return level == 0 ? 3 : 4; }

    /** Layer view of a tile's samples. */
    private static final class Grid {
        final LodTile.Samples s;
        final boolean layered;
        final int depth;

        Grid(LodTile.Samples s, int level) {
            this.s = s;
            layered = level <= LAYER_LEVELS;
            depth = crownDepth(level);
        }

        /** Whether column k has a crown above a separate ground layer. */
        boolean crown(int k) {
            // Integer.MIN_VALUE in h or g marks a missing sample.
            return layered && s.g[k] != Integer.MIN_VALUE && s.h[k] != Integer.MIN_VALUE;
        }

        int ground(int k) { return crown(k) ? s.g[k] : s.h[k]; }

        /**
         * Never below the ground. Example: h=70, g=60, depth 4 gives 66; h=62, g=60 gives 60, so
         * the crown rests on its ground.
         */
        int crownBottom(int k) { return Math.max(s.g[k], s.h[k] - depth); }
    }

    static Mesh build(LodTile.Samples s, int level) {
        // c doubles per level: 1 at level 0, 8 at level 3.
        int c = 1 << level;
        Grid gr = new Grid(s, level);
        boolean ao = level <= 1; // merged level-2+ tops are too coarse for vertex AO
        short[] top = new short[S * S];
        short[] gTop = new short[S * S];
        int[] shade = new int[S * S];
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (int j = 0; j < S; j++) for (int i = 0; i < S; i++) {
            int k = LodTile.Samples.idx(i, j);
            int h = s.h[k];
            if (h == Integer.MIN_VALUE) continue;
            int ci = i + j * S;
            boolean crown = gr.crown(k);
            // Crown tops keep their block; ground tops turn to rock on steep slopes.
            top[ci] = crown ? s.blk[k] : rockIfSteep(gr, s.blk[k], i, j, h, c);
            if (crown) gTop[ci] = rockIfSteep(gr, s.gBlk[k], i, j, s.g[k], c);
            shade[ci] = waterShade(s.flags[k]);
            // A crown column's lowest point is its ground, not its crown.
            minY = Math.min(minY, crown ? s.g[k] : h);
            maxY = Math.max(maxY, h);
        }
        // No column in the tile has a height, so there is nothing to mesh.
        if (maxY == Integer.MIN_VALUE) return null;
        ByteBuffer b = SCRATCH.get();
        // The buffer still holds the previous tile's vertices from this thread, so it must be
        // reset before writing.
        b.clear();
        int quads = 0;

        quads += tops(b, s, gr, top, shade, false, ao);   // surface tops
        if (gr.layered) {
            quads += tops(b, s, gr, gTop, shade, true, ao); // ground under crowns
            // Crown bottom cap where the crown floats above its ground.
            for (int j = 0; j < S; j++) for (int i = 0; i < S; i++) {
                int k = LodTile.Samples.idx(i, j);
                if (!gr.crown(k)) continue;
                int cb = gr.crownBottom(k);
                // A crown resting on its ground has no visible underside; tops() skips its ground
                // top by the same test.
                if (cb <= s.g[k]) continue;
                LodBlocks.Face f = LodBlocks.get(s.blk[k]).top();
                int col = color(f, s.tint[k], SHADE_DOWN);
                int tn = tintColor(f, s.tint[k], SHADE_DOWN, AXIS_TOP);
                v(b, i, cb, j, col, tn, f); v(b, i + 1, cb, j, col, tn, f);
                v(b, i + 1, cb, j + 1, col, tn, f); v(b, i, cb, j + 1, col, tn, f);
                quads++;
            }
        }

        // Undersides of columns that have a bottom.
        for (int j = 0; j < S; j++) for (int i = 0; i < S; i++) {
            int k = LodTile.Samples.idx(i, j);
            int bt = s.b[k];
            if (s.h[k] == Integer.MIN_VALUE || bt == Integer.MIN_VALUE) continue;
            LodBlocks.Face f = LodBlocks.get(s.fill[k]).side();
            int col = color(f, s.tint[k], SHADE_DOWN);
            int tn = tintColor(f, s.tint[k], SHADE_DOWN, AXIS_TOP);
            v(b, i, bt, j, col, tn, f); v(b, i + 1, bt, j, col, tn, f);
            v(b, i + 1, bt, j + 1, col, tn, f); v(b, i, bt, j + 1, col, tn, f);
            quads++; minY = Math.min(minY, bt);
        }

        // Side walls. Walls on the tile border drop this far below the lower
        // side to hide seams between neighbouring tiles.
        int skirt = 2 * c + 2;
        for (int j = 0; j < S; j++) for (int i = 0; i < S; i++) {
            int k = LodTile.Samples.idx(i, j);
            int h = s.h[k];
            if (h == Integer.MIN_VALUE) continue;
            int ci = i + j * S;
            boolean crown = gr.crown(k);
            int ground = gr.ground(k);
            short gb = crown ? gTop[ci] : top[ci];
            short gOrig = crown ? s.gBlk[k] : s.blk[k]; // before the steep-rock swap
            // When the steep swap changed the block, the fill below takes the swapped block too,
            // so the wall stays one material.
            short fill = gb != gOrig ? gb : (crown ? s.gFill[k] : s.fill[k]);
            int gTint = crown ? s.gTint[k] : s.tint[k];
            LodBlocks.Face upper = LodBlocks.get(gb).side(), lower = LodBlocks.get(fill).side();
            LodBlocks.Face leaves = crown ? LodBlocks.get(s.blk[k]).side() : null;
            int cb = crown ? gr.crownBottom(k) : 0;
            // Directions: 0 north (-z), 1 south (+z), 2 west (-x), 3 east (+x).
            for (int dir = 0; dir < 4; dir++) {
                int ni = i + (dir == 2 ? -1 : dir == 3 ? 1 : 0);
                int nj = j + (dir == 0 ? -1 : dir == 1 ? 1 : 0);
                // Neighbours at -1 and S are read here and in rockIfSteep and above, so
                // Samples.idx must accept a one-cell ring around the 32x32 tile.
                int nk = LodTile.Samples.idx(ni, nj);
                int nh = s.h[nk];
                boolean nVoid = nh == Integer.MIN_VALUE;
                int nGround = nVoid ? Integer.MIN_VALUE : gr.ground(nk);
                boolean border = ni < 0 || nj < 0 || ni >= S || nj >= S;
                float lum = dir < 2 ? SHADE_NS : SHADE_EW;
                int axis = dir < 2 ? AXIS_NS : AXIS_EW;
                int myB = s.b[k];
                // With a void neighbour the wall hangs 6 + 2c below the ground: 8 blocks at level
                // 0, 22 at level3.
                int bottom = nVoid ? ground - (6 + 2 * c) : nGround;
                // The border skirt is 2c + 2: 4 blocks at level 0, 18 at level 3.
                if (border) bottom = Math.min(bottom, ground) - skirt;
                // Wall bottoms never go below MIN_Y.
                bottom = Math.max(bottom, MIN_Y);
                if (myB != Integer.MIN_VALUE) {
                    // A column with a bottom ends there; a neighbour hanging
                    // lower exposes the part of its wall below our bottom.
                    bottom = nVoid ? myB : Math.max(bottom, myB);
                    int nb = nVoid ? Integer.MIN_VALUE : s.b[nk];
                    if (nb != Integer.MIN_VALUE && nb > myB) {
                        // The exposed part of the neighbour's wall runs from our bottom up to the
                        // lower of our ground and its bottom.
                        int wallTop = Math.min(ground, nb);
                        if (wallTop > myB)
                            quads += wall(b, dir, i, i + 1, j, j + 1,
                                    myB, wallTop, lower, gTint, lum * 0.70f, lum * 0.60f, axis);
                    }
                }
                if (bottom < ground) {
                    minY = Math.min(minY, bottom);
                    // Finer levels show the top block as a one-block band above the fill.
                    int split = upper != lower && c < 8
                            ? Math.max(bottom, ground - 1) : bottom;
                    // At c >= 8, and whenever upper and lower are different blocks, the single
                    // wall uses the fill face.
                    LodBlocks.Face face = split == bottom && c >= 8 ? lower : upper;
                    float under = crown ? CROWN_SHADOW : 1f;
                    quads += wall(b, dir, i, i + 1, j, j + 1,
                            split, ground, face, gTint, lum * under, lum * under * (split == bottom ? 0.70f : 0.95f), axis);
                    if (split > bottom)
                        quads += wall(b, dir, i, i + 1, j, j + 1,
                                bottom, split, lower, gTint, lum * under * 0.95f, lum * under * 0.70f, axis);
                }
                // Leaf walls: only the part of the crown side the neighbour leaves exposed.
                if (crown) {
                    int lo = cb, hi = h;
                    if (!nVoid) {
                        lo = Math.max(lo, nGround);
                        if (gr.crown(nk)) {
                            int ncb = gr.crownBottom(nk);
                            // A neighbour crown at or below lo hides the sides up to its top; one
                            // reaching hi hides them down to its bottom.
                            if (ncb <= lo) lo = Math.max(lo, nh);
                            else if (nh >= hi) hi = Math.min(hi, ncb);
                            else if (ncb < hi && nh > lo) {
                                // Neighbour crown covers a middle band: draw the gap
                                // below it here and the part above it after.
                                quads += wall(b, dir, i, i + 1, j, j + 1,
                                        lo, ncb, leaves, s.tint[k], lum, lum * 0.85f, axis);
                                // The second piece runs from the neighbour crown's top up to hi.
                                lo = nh;
                            }
                        } else lo = Math.max(lo, nh);
                    }
                    if (lo < hi)
                        quads += wall(b, dir, i, i + 1, j, j + 1,
                                lo, hi, leaves, s.tint[k], lum, lum * 0.85f, axis);
                }
            }
        }

        b.flip();
        ByteBuffer out = MemoryUtil.memAlloc(b.remaining());
        // The copy goes to memory from MemoryUtil.memAlloc, which is off-heap and not
        // garbage-collected, so whoever takes the Mesh must release it with memFree; the scratch
        // buffer stays with the thread for the next tile.
        out.put(b).flip();
        return new Mesh(out, quads, minY, maxY);
    }

    // === tops ===

    /** Emit tops for one layer (surface, or ground under crowns). Cells
     *  without occlusion merge greedily when height, block, shade and, for
     *  tinted faces, tint match; occluded cells get a single quad with
     *  per-corner AO. */
    private static int tops(ByteBuffer b, LodTile.Samples s, Grid gr,
                            short[] blocks, int[] shade, boolean groundLayer,
                            boolean ao) {
        int quads = 0;
        int[] hs = new int[S * S], tints = new int[S * S], occl = new int[S * S];
        boolean[] has = new boolean[S * S], done = new boolean[S * S];
        for (int j = 0; j < S; j++) for (int i = 0; i < S; i++) {
            int k = LodTile.Samples.idx(i, j);
            int ci = i + j * S;
            if (s.h[k] == Integer.MIN_VALUE) continue;
            boolean crown = gr.crown(k);
            if (groundLayer) {
                // Ground tops only where a crown floats above them.
                if (!crown) continue;
                int cb = gr.crownBottom(k);
                if (cb <= s.g[k]) continue;
                hs[ci] = s.g[k]; tints[ci] = s.gTint[k];
            } else {
                hs[ci] = s.h[k]; tints[ci] = s.tint[k];
            }
            has[ci] = true;
            // Occlusion stays 0 when ao is off, so every cell merges greedily.
            if (ao) occl[ci] = occlusion(s, gr, i, j, hs[ci], groundLayer);
        }
        for (int j = 0; j < S; j++) for (int i = 0; i < S; i++) {
            int ci = i + j * S;
            if (!has[ci] || done[ci]) continue;
            int h = hs[ci]; short blk = blocks[ci]; int tint = tints[ci], sh = shade[ci];
            LodBlocks.Face f = LodBlocks.get(blk).top();
            // Ground under a crown sits in its shadow.
            float lum = (sh / 255f) * (groundLayer ? CROWN_SHADOW : 1f);
            // Cells with any AO never merge, since mergeable requires occl == 0.
            if (occl[ci] == 0) {
                boolean anyTint = f.tinted();

                // Greedy grow: extend east, then extend south.
                int w = 1;
                while (i + w < S && mergeable(has, done, occl, hs, blocks, tints, shade, i + w + j * S, h, blk, tint, sh, anyTint)) w++;
                int d = 1;
                outer: while (j + d < S) {
                    // Southward growth stops at the first row that is not mergeable across the
                    // whole width w.
                    for (int q = 0; q < w; q++) if (!mergeable(has, done, occl, hs, blocks, tints, shade, i + q + (j + d) * S, h, blk, tint, sh, anyTint)) break outer;
                    d++;
                }
                for (int dz = 0; dz < d; dz++) for (int q = 0; q < w; q++) done[i + q + (j + dz) * S] = true;
                // Emit w-by-d quad.
                int col = color(f, tint, lum);
                int tn = tintColor(f, tint, lum, AXIS_TOP);
                // Vertices go NW, SW, SE, NE, the same winding as the AO quad below.
                v(b, i, h, j, col, tn, f); v(b, i, h, j + d, col, tn, f);
                v(b, i + w, h, j + d, col, tn, f); v(b, i + w, h, j, col, tn, f);
            } else {
                done[ci] = true;
                // Each corner takes its own AO level.
                int o = occl[ci];
                int c00 = color(f, tint, lum * AO[o & 3]);          // NW
                int c01 = color(f, tint, lum * AO[(o >> 2) & 3]);   // SW
                int c11 = color(f, tint, lum * AO[(o >> 4) & 3]);   // SE
                int c10 = color(f, tint, lum * AO[(o >> 6) & 3]);   // NE
                int t00 = tintColor(f, tint, lum * AO[o & 3], AXIS_TOP);
                int t01 = tintColor(f, tint, lum * AO[(o >> 2) & 3], AXIS_TOP);
                int t11 = tintColor(f, tint, lum * AO[(o >> 4) & 3], AXIS_TOP);
                int t10 = tintColor(f, tint, lum * AO[(o >> 6) & 3], AXIS_TOP);
                // Corner → vertex: (i,j)=NW, (i,j+1)=SW, (i+1,j+1)=SE, (i+1,j)=NE.
                v(b, i, h, j, c00, t00, f);
                v(b, i, h, j + 1, c01, t01, f);
                v(b, i + 1, h, j + 1, c11, t11, f);
                v(b, i + 1, h, j, c10, t10, f);
            }
            quads++;
        }
        return quads;
    }

    private static boolean mergeable(boolean[] has, boolean[] done, int[] occl,
                                     int[] hs, short[] blocks, int[] tints, int[] shade,
                                     int ci, int h, short blk, int tint, int sh, boolean tinted) {
        // Tint is compared only for tinted faces because color() and tintColor() ignore it
        // otherwise.
        return has[ci] && !done[ci] && occl[ci] == 0 && hs[ci] == h && blocks[ci] == blk && shade[ci] == sh
                && (!tinted || tints[ci] == tint);
    }

    /** Per-corner AO levels, 2 bits each in the order NW, SW, SE, NE; each
     *  level indexes AO[]. */
    private static int occlusion(LodTile.Samples s, Grid gr, int i, int j, int h,
                                 boolean groundLayer) {
        int out = 0;
        int[][] corners = {{-1, -1}, {-1, 1}, {1, 1}, {1, -1}}; // NW SW SE NE, (di,dj)
        for (int n = 0; n < 4; n++) {
            int dx = corners[n][0], dz = corners[n][1];
            boolean side = above(s, gr, i + dx, j, h, groundLayer);
            boolean corner = above(s, gr, i, j + dz, h, groundLayer);
            // Both sides raised is fully dark; otherwise count raised neighbours.
            int lvl = (side && corner) ? 3
                    : (side ? 1 : 0) + (corner ? 1 : 0) + (above(s, gr, i + dx, j + dz, h, groundLayer) ? 1 : 0);
            // lvl never exceeds 3: when side and corner are not both raised, at most one of them
            // plus the diagonal counts, giving 2. Example: only side and diagonal raised gives 2.
            out |= lvl << (2 * n);
        }
        return out;
    }

    /** Whether the column at (i, j) rises above height h and so shades a top there. */
    private static boolean above(LodTile.Samples s, Grid gr, int i, int j, int h,
                                 boolean groundLayer) {
        int k = LodTile.Samples.idx(i, j);
        if (s.h[k] == Integer.MIN_VALUE) return false;
        if (gr.crown(k)) {
            if (gr.ground(k) > h) return true; // its ground alone is taller
            // A crown whose bottom is at or below a ground top overhangs it and darkens it.
            if (groundLayer) return gr.crownBottom(k) <= h;
            // On the surface layer a crown shades only when it spans h, from its bottom at or
            // below h to its top above it.
            return s.h[k] > h && gr.crownBottom(k) <= h;
        }
        return s.h[k] > h;
    }

    /** Swap a block to its steep variant when the largest height difference
     *  to a 4-neighbour exceeds c * 1.3 + 2. */
    private static short rockIfSteep(Grid gr, short blk, int i, int j, int h, int c) {
        short steep = steepBlock(blk);   // checked first: most blocks have no steep variant
        if (steep < 0) return blk;
        int d = 0;
        d = Math.max(d, diff(gr, h, LodTile.Samples.idx(i - 1, j)));
        d = Math.max(d, diff(gr, h, LodTile.Samples.idx(i + 1, j)));
        d = Math.max(d, diff(gr, h, LodTile.Samples.idx(i, j - 1)));
        d = Math.max(d, diff(gr, h, LodTile.Samples.idx(i, j + 1)));
        // The threshold grows with c: 3.3 at level 0, so a difference of 4 swaps; 7.2 at level 2,
        // so a difference of 8 swaps.
        return d > c * 1.3f + 2f ? steep : blk;
    }

    /** Emit one vertical quad on side `dir` of the cell from lo to hi, lit
     *  lumHi at the top and lumLo at the bottom. Returns the quad count. */
    private static int wall(ByteBuffer b, int dir, int x0, int x1, int z0, int z1, int lo, int hi,
                            LodBlocks.Face f, int tint, float lumHi, float lumLo, int axis) {
        int ch = color(f, tint, lumHi);
        int cl = color(f, tint, lumLo);
        int th = tintColor(f, tint, lumHi, axis);
        int tl = tintColor(f, tint, lumLo, axis);
        switch (dir) {
            case 0 -> {
                v(b, x0, lo, z0, cl, tl, f); v(b, x0, hi, z0, ch, th, f);
                v(b, x1, hi, z0, ch, th, f); v(b, x1, lo, z0, cl, tl, f);
            }
            case 1 -> {
                v(b, x1, lo, z1, cl, tl, f); v(b, x1, hi, z1, ch, th, f);
                v(b, x0, hi, z1, ch, th, f); v(b, x0, lo, z1, cl, tl, f);
            }
            case 2 -> {
                v(b, x0, lo, z1, cl, tl, f); v(b, x0, hi, z1, ch, th, f);
                v(b, x0, hi, z0, ch, th, f); v(b, x0, lo, z0, cl, tl, f);
            }
            default -> {
                v(b, x1, lo, z0, cl, tl, f); v(b, x1, hi, z0, ch, th, f);
                v(b, x1, hi, z1, ch, th, f); v(b, x1, lo, z1, cl, tl, f);
            }
        }
        return 1;
    }

    /** Block a steep cell turns into, or -1 if the block keeps itself. */
    private static short steepBlock(short blk) {
        return switch (blk) {
            case 0, 1, 10, 11, 17 -> 8;
            case 2 -> 3;
            case 4 -> 5;
            default -> -1;
        };
    }

    /** Darken water cells by depth (flags bits 3+), in quarter steps up to 55%. */
    private static int waterShade(byte flags) {
        if ((flags & 1) == 0) return 0xFF;
        // Bit 0 marks water; bits 3-7 give a depth of 0..31.
        int depth = (flags & 0xFF) >>> 3;
        // Depth is capped at 20 and rounded to quarter steps. Depth 10 gives k 0.5 and shade 185;
        // depth 20 or more gives k 1 and shade 115.
        float k = Math.round(Math.min(1f, depth / 20f) * 4f) / 4f;
        return Math.round((1f - 0.55f * k) * 255f);
    }

    private static int diff(Grid gr, int h, int k) {
        LodTile.Samples s = gr.s;
        int n = s.h[k];
        if (n == Integer.MIN_VALUE) return 0;
        // A crown neighbour counts by its ground height, not its crown top.
        if (gr.crown(k)) return Math.abs(h - s.g[k]);
        // Canopy neighbours don't make the slope steep.
        if (LodBlocks.get(s.blk[k]).canopy()) return 0;
        return Math.abs(h - n);
    }

    private static int color(LodBlocks.Face f, int tint, float lum) {
        int rgb = f.tinted() ? LodBlocks.mul(f.avg(), tint) : f.avg();
        return rgba(rgb, lum, 255);
    }

    private static int tintColor(LodBlocks.Face f, int tint, float lum, int axis) {
        return rgba(f.tinted() ? tint : 0xFFFFFF, lum, axis);
    }

    /** Scale an 0xRRGGBB colour by f and pack it as R, G, B, A bytes (little-endian int). */
    private static int rgba(int rgb, float f, int a) {
        // Each channel is clamped so a factor above 1 cannot spill into the next byte.
        int r = Math.min(255, (int) ((rgb >> 16 & 0xFF) * f));
        int g = Math.min(255, (int) ((rgb >> 8 & 0xFF) * f));
        int bl = Math.min(255, (int) ((rgb & 0xFF) * f));
        // Red sits in the low byte, so a little-endian store lays the bytes out as R, G, B, A, the
        // order RGBA8_UNORM reads.
        return r | g << 8 | bl << 16 | a << 24;
    }

    private static void v(ByteBuffer b, int x, int y, int z, int col, int tint, LodBlocks.Face f) {
        // y is clamped to the signed 16-bit range; the fourth position short is padding for
        // RGBA16_SINT.
        b.putShort((short) x).putShort((short) Math.max(-32768, Math.min(32767, y))).putShort((short) z)
                .putShort((short) 0);
        // Colours are packed for little-endian memory order.
        boolean le = b.order() == ByteOrder.LITTLE_ENDIAN;
        // Under big-endian order the bytes are reversed so memory still reads R, G, B, A.
        b.putInt(le ? col : Integer.reverseBytes(col));
        b.putInt(le ? tint : Integer.reverseBytes(tint));
        // Values clamp to 0..1 and scale to 0..65535; the short cast wraps values above 32767 but
        // keeps the unsigned 16-bit pattern, e.g. 0.5 gives 32768.
        b.putShort(unorm(f.u0())).putShort(unorm(f.v0())).putShort(unorm(f.du())).putShort(unorm(f.dv()));
    }

    private static short unorm(float v) {
        return (short) Math.round(Math.max(0f, Math.min(1f, v)) * 65535f);
    }

}
