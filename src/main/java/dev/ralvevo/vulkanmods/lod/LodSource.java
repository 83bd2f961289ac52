package dev.ralvevo.vulkanmods.lod;

import static java.lang.Math.floorDiv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.jspecify.annotations.Nullable;

/**
 * Generates the far-terrain heightfield for LOD tiles by evaluating the world generator directly.
 * <p>
 * Only the surface floor is generated here: the topmost solid block of each column, optionally
 * its deepest solid block, plus its biome.
 */
public final class LodSource {
    public final ChunkGenerator generator;
    public final RandomState random;
    public final LevelHeightAccessor heights;
    public final int seaLevel;
    public final boolean end;
    public final boolean flat;
    /** Identifies this world's generation on disk. */
    public final String cacheKey;
    /**
     * Each thread gets its own resolver, created lazily from the same generator and random state.
     */
    private final ThreadLocal<BiomeResolver> biomes;
    // Density cells scanned per column in the window around the surface estimate.
    private static final int WINDOW = 10;
    // Vanilla registries, built once on first seed-based use.
    private static volatile HolderLookup.@Nullable Provider vanilla;

    private LodSource(ChunkGenerator generator, RandomState random, LevelHeightAccessor heights, boolean end, String cacheKey) {
        this.generator = generator;
        this.random = random;
        this.heights = heights;
        this.seaLevel = generator.getSeaLevel();
        this.end = end;
        this.flat = generator instanceof FlatLevelSource;
        this.cacheKey = cacheKey;
        this.biomes = ThreadLocal.withInitial(() -> generator.getBiomeSource().createUncachedResolver(random));
    }

    /** Surface top y for one column, or {@link #VOID_COLUMN} when there is no surface. */
    public int floor(int x, int z) {
        // A height at or below the world's minimum y means no solid block was found in this
        // column.
        int h = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, heights, random);
        return h <= heights.getMinY() ? VOID_COLUMN : h;
    }

    /**
     * Surface grid for an n x n block of columns starting at {@code x0,z0}, {@code step} blocks
     * apart (see {@link LodTile#S}). When {@code bottoms} is non-null it is filled with each
     * column's deepest solid block below the surface, or {@link #VOID_COLUMN} if none was found.
     * <ul>
     * <li>{@link NoiseBasedChunkGenerator}: the final density is scanned top-down per column.
     * At step 1 the whole grid is sampled at block resolution; below step 8 columns are
     * interpolated in x/z from density-cell corners; otherwise each column is sampled at its
     * density cell. In the overworld a narrow window around the surface estimate is tried first,
     * falling back to the full height when the window misses the surface.</li>
     * <li>Anything else: per-column {@link #floor}.</li>
     * </ul>
     */
    public void floorGrid(int x0, int z0, int step, int n, int[] out, int @Nullable [] bottoms) {
        if (generator instanceof NoiseBasedChunkGenerator ng) {
            NoiseGeneratorSettings s = ng.generatorSettings().value();
            NoiseSettings ns = s.noiseSettings().clampToHeightAccessor(heights);
            int minY = ns.minY();
            // Density cell size in blocks. In the End cells are 8 wide and 4 tall, elsewhere 4
            // wide and 8 tall. cw spaces x/z samples and ch spaces y samples.
            int cw = end ? 8 : 4, ch = end ? 4 : 8;
            // The pool is released in the finally block, so every return below gives it back.
            DensityBufferPool pool = random.acquireDensityBufferPool();
            try {
                // Pooled, cached sampling context without a beardifier.
                SamplerContext ctx = SamplerContext.builder()
                    .setUserFields(ContextMap.builder().set(Beardifier.CONTEXT_KEY, null).build())
                    .useBufferArena(pool)
                    .enableCaches()
                    .build();
                DensitySampler.Bound density = random.getSampler(s.noiseRouter().finalDensity()).bind(ctx);
                // Sized for both scans. The step-1 path needs height() entries, and the cell path
                // needs sizeY. For example, height 384 with ch 8 gives sizeY 49.
                float[] col = new float[ns.height() + 2];
                if (step == 1) {
                    // Block resolution: the whole grid is sampled as one volume.
                    int sizeY = ns.height();
                    DensityVolume vol = new DensityVolume(n, sizeY, n, x0, minY, z0);
                    try (ScopedDensityBuffer buf = density.sampleVolume(vol)) {
                        for (int j = 0; j < n; j++) {
                            for (int i = 0; i < n; i++) {
                                for (int y = 0; y < sizeY; y++) col[y] = buf.get(vol.indexUnchecked(i, y, j));
                                put(out, bottoms, i + j * n, col, sizeY, minY, 1);
                            }
                        }
                    }
                    return;
                }
                // Density-cell aligned vertical range covering the noise settings' height.
                int y0 = floorDiv(minY, ch) * ch;
                // The +1 keeps the top node, so the range reaches at least minY + height. For
                // example, minY -64, height 384 and ch 8 give 49 nodes.
                int sizeY = (minY + ns.height() - y0) / ch + 1;
                // Surface estimate used to place the narrow scan windows.
                DensitySamplerSet samplers = random.samplersWithContext(ctx);
                DensityFunction estimate = s.noiseRouter().chunkSurfaceLevel();
                if (step < 8) {
                    // Density-cell corners covering the whole grid.
                    int cx0 = floorDiv(x0, cw) * cw;
                    int cz0 = floorDiv(z0, cw) * cw;
                    // One corner past the cell holding the last column, for interpolation. For
                    // example, x0 0, n 34, step 2 and cw 4: last x is 66, its cell is 16, so nx is
                    // 18 and the corners span 0..68.
                    int nx = floorDiv(x0 + (n - 1) * step - cx0, cw) + 2;
                    int nz = floorDiv(z0 + (n - 1) * step - cz0, cw) + 2;
                    // Overworld: try a window spanning the estimate's range over the grid first;
                    // the full range is used when that window misses a column's surface.
                    if (!end) {
                        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
                        // The estimate is sampled every 16 blocks across the corner area, bounds
                        // inclusive.
                        for (int z = cz0; z <= cz0 + nz * cw; z += 16) {
                            for (int x = cx0; x <= cx0 + nx * cw; x += 16) {
                                int e = (int) samplers.sampleValue(estimate, x, 0, z);
                                lo = Math.min(lo, e); hi = Math.max(hi, e);
                            }
                        }
                        // The window starts 24 blocks below the lowest estimate, is cell-aligned,
                        // and is never below y0.
                        int wy = Math.max(y0, floorDiv(lo - 24, ch) * ch);
                        // The window reaches 56 blocks above the highest estimate, clamped to the
                        // nodes left in the full range. For example, lo 60, hi 80, ch 8 and y0 -64
                        // give wy 32 and wn = min(37, 14) = 14.
                        int wn = Math.min(sizeY - (wy - y0) / ch, (hi + 56 - wy) / ch + 1);
                        // At least two nodes are needed for a top node plus one below it. On
                        // failure the full pass rewrites every entry, including partial ones.
                        if (wn > 1 && gridFromCorners(density, cx0, cz0, nx, nz, cw, wy, wn, ch, x0, z0, step, n, out, bottoms, col, true))
                            return;
                    }
                    gridFromCorners(density, cx0, cz0, nx, nz, cw, y0, sizeY, ch, x0, z0, step, n, out, bottoms, col, false);
                    return;
                }
                // Step 8 or more: each column snaps down to its density-cell corner, so there is
                // one sample column per cell and no x/z interpolation.
                for (int j = 0; j < n; j++) {
                    for (int i = 0; i < n; i++) {
                        // floorDiv: tile origins can be negative world coordinates.
                        int x = floorDiv(x0 + i * step, cw) * cw;
                        int z = floorDiv(z0 + j * step, cw) * cw;
                        int i2 = i + j * n;
                        boolean done = false;
                        // Overworld: scan a short window above the surface estimate first and
                        // keep it only when its top node is air and it holds a surface.
                        if (!end) {
                            int e = (int) samplers.sampleValue(estimate, x, 0, z);
                            // The window starts 24 blocks below this column's estimate. WINDOW
                            // nodes of ch blocks each cover about 72 blocks with ch 8.
                            int wy = Math.max(y0, floorDiv(e - 24, ch) * ch);
                            int wn = Math.min(WINDOW, sizeY - (wy - y0) / ch);
                            if (wn > 1) {
                                DensityVolume win = new DensityVolume(1, wn, 1, x, wy, z, 1, ch, 1);
                                try (ScopedDensityBuffer buf = density.sampleVolume(win)) {
                                    for (int y = 0; y < wn; y++) col[y] = buf.get(win.indexUnchecked(0, y, 0));
                                }
                                // A solid top node means the surface may be above the window, so
                                // the full scan is needed. put also returns false when the window
                                // holds no surface.
                                if (col[wn - 1] <= 0f) done = put(out, bottoms, i2, col, wn, wy, ch);
                            }
                        }
                        if (!done) {
                            DensityVolume vol = new DensityVolume(1, sizeY, 1, x, y0, z, 1, ch, 1);
                            try (ScopedDensityBuffer buf = density.sampleVolume(vol)) {
                                for (int y = 0; y < sizeY; y++) col[y] = buf.get(vol.indexUnchecked(0, y, 0));
                            }
                            put(out, bottoms, i2, col, sizeY, y0, ch);
                        }
                    }
                }
            } finally {
                random.releaseDensityBufferPool(pool);
            }
            return;
        }
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                out[i + j * n] = floor(x0 + i * step, z0 + j * step);
                if (bottoms != null) bottoms[i + j * n] = VOID_COLUMN;
            }
        }
    }

    /** Samples the density-cell corners of the window starting at {@code wy} ({@code wn} cells
     * of {@code ch} blocks) as one volume, interpolates each column in x/z from the corners and
     * scans it top-down. With {@code feather} set, returns false as soon as a column's top node
     * is solid or the column has no surface, so the caller can retry over the full range. */
    private boolean gridFromCorners(DensitySampler.Bound density, int cx0, int cz0, int nx, int nz, int cw,
        int wy, int wn, int ch, int x0, int z0, int step, int n, int[] out, int @Nullable [] bottoms, float[] col, boolean feather) {
        DensityVolume vol = new DensityVolume(nx, wn, nz, cx0, wy, cz0, cw, ch, cw);
        try (ScopedDensityBuffer buf = density.sampleVolume(vol)) {
            for (int j = 0; j < n; j++) {
                // The clamp keeps gz + 1 inside the corner grid. For example, z 66, cz0 0 and cw 4
                // give gz 16 and fz 0.5.
                int z = z0 + j * step, gz = Math.min(nz - 2, floorDiv(z - cz0, cw));
                float fz = (float) (z - cz0 - gz * cw) / cw;
                for (int i = 0; i < n; i++) {
                    int x = x0 + i * step, gx = Math.min(nx - 2, floorDiv(x - cx0, cw));
                    float fx = (float) (x - cx0 - gx * cw) / cw;
                    for (int y = 0; y < wn; y++) {
                        float a = buf.get(vol.indexUnchecked(gx, y, gz));
                        float b = buf.get(vol.indexUnchecked(gx + 1, y, gz));
                        float c = buf.get(vol.indexUnchecked(gx, y, gz + 1));
                        float d = buf.get(vol.indexUnchecked(gx + 1, y, gz + 1));
                        // Bilinear blend of the four corners at this height, first along x and
                        // then along z.
                        float ab = a + (b - a) * fx, cd = c + (d - c) * fx;
                        col[y] = ab + (cd - ab) * fz;
                    }
                    // A solid top node means the surface lies above the window.
                    if (feather && col[wn - 1] > 0f) return false;
                    // Without feather, a column with no surface stays VOID_COLUMN. With feather,
                    // the caller retries over the full range.
                    if (!put(out, bottoms, i + j * n, col, wn, wy, ch) && feather) return false;
                }
            }
            return true;
        }
    }

    /** Writes one column's top and deepest-solid results from its density column; false = no
     * surface above the world's minimum y. */
    private boolean put(int[] out, int @Nullable [] bottoms, int i2, float[] col, int sizeY, int y0, int yStep) {
        // Reset first, so a column with no surface, or one below min y, stays VOID_COLUMN.
        out[i2] = VOID_COLUMN;
        if (bottoms != null) bottoms[i2] = VOID_COLUMN;
        // Only read for nodes under the top one, by which point it already holds the previous
        // node's density.
        float above = -1f;
        for (int y = sizeY - 1; y >= 0; y--) {
            float d = col[y];
            if (d > 0f) {
                // Interpolate the zero crossing, except at the window's top node or at block resolution.
                float t = (y == sizeY - 1 || yStep == 1) ? 0f : d / (d - above);
                // For example, y0 -64, y 20, yStep 8, d 0.3 and above -0.1 give t 0.75, 6 blocks,
                // and top = -64 + 160 + 6 + 1 = 103.
                int top = y0 + y * yStep + Math.round(t * yStep) + 1;
                if (top <= heights.getMinY()) return false;
                out[i2] = top;
                // Deepest solid block: the first air node below the surface, interpolated.
                if (bottoms != null) {
                    for (int b = y - 1; b >= 0; b--) {
                        float db = col[b];
                        if (db <= 0f) {
                            // db is at or below 0 and col[b + 1] is above 0, so u is in [0, 1). At
                            // block resolution the whole step counts.
                            float u = (yStep == 1) ? 1f : db / (db - col[b + 1]);
                            // The result is at least one block above the air node and always below
                            // top. For example, y0 -64, b 5, yStep 8 and u 0.5 give -20. With no
                            // air node below, the column stays VOID_COLUMN.
                            bottoms[i2] = Math.min(top - 1, y0 + b * yStep + Math.max(1, Math.round(u * yStep)));
                            break;
                        }
                    }
                }
                return true;
            }
            above = d;
        }
        return false;
    }

    /** Biome at block coordinates, resolved at quart resolution. */
    public Holder<Biome> biome(int x, int y, int z) {
        // QuartPos.fromBlock divides by 4, so columns within the same 4-block cell share a biome.
        return biomes.get().getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z));
    }

    // Marks a column without a surface.
    private static final int VOID_COLUMN = Integer.MIN_VALUE;

    /**
     * Builds a source from the singleplayer server's generator, or from the vanilla generator for
     * the given seed text. The {@code vulkanmods.lodseed} system property forces the seed path
     * with its own seed. Returns null when seed generation is off, in the Nether, or when no
     * generator is available.
     */
    public static @Nullable LodSource create(Minecraft mc, ClientLevel level, boolean seedGen, String seedText) {
        if (!seedGen) return null;
        ResourceKey<Level> dim = level.dimension();
        if (dim == Level.NETHER) return null;
        boolean end = dim == Level.END;
        IntegratedServer singleplayerServer = mc.getSingleplayerServer();
        String devSeed = System.getProperty("vulkanmods.lodseed");
        if (devSeed != null) {
            // Dropping the server forces the seed path even in singleplayer.
            singleplayerServer = null;
            seedText = devSeed;
        }
        if (singleplayerServer != null) {
            ServerLevel sl = singleplayerServer.getLevel(dim);
            if (sl == null) return null;
            // Characters other than letters, digits, _ and - become _, so the name fits in a cache
            // key.
            String world = singleplayerServer.getWorldData().getLevelName().replaceAll("[^A-Za-z0-9_-]", "_");
            return new LodSource(sl.getChunkSource().getGenerator(), sl.getChunkSource().randomState(),
                sl, end, "sp_" + world + "_" + Long.toHexString(sl.getSeed()) + "_" + dim.identifier().getPath());
        }
        // A blank seed gives no source.
        if (seedText == null || seedText.isBlank()) return null;
        long seed = parseSeed(seedText);
        ResourceKey<LevelStem> stemKey = dim == Level.OVERWORLD ? LevelStem.OVERWORLD
            : end ? LevelStem.END
            : null;
        // Only the overworld and the End have a seed-based stem here.
        if (stemKey == null) return null;
        HolderLookup.Provider lookup = vanilla;
        // Double-checked on the volatile field, so the registries are built at most once.
        if (lookup == null) synchronized (LodSource.class) {
            if (vanilla == null) vanilla = VanillaRegistries.createWorldLookup();
            lookup = vanilla;
        }
        LevelStem stem = WorldPresets.createNormalWorldDimensions(lookup).get(stemKey).orElse(null);
        // Only a noise-based stem can give a RandomState for the seed.
        if (!(stem != null && stem.generator() instanceof NoiseBasedChunkGenerator gen)) return null;
        RandomState rs = RandomState.create(lookup.lookupOrThrow(Registries.NOISE), seed, gen.generatorSettings().value());
        // Heights come from the client level, since there is no server level on this path.
        LevelHeightAccessor h = LevelHeightAccessor.create(level.getMinY(), level.getHeight());
        return new LodSource(gen, rs, h, end, "seed_" + Long.toHexString(seed) + "_" + dim.identifier().getPath());
    }

    /**
     * Text is stripped, then parsed as a long. Non-numeric text uses String.hashCode widened to
     * long. For example, " 42 " gives 42.
     */
    public static long parseSeed(String s) {
        s = s.strip();
        try { return Long.parseLong(s); } catch (NumberFormatException e) { return s.hashCode(); }
    }

    /** Surface blocks and tree hints for a biome. */
    public record Style(short top, short fill, short steep, boolean snowy, float trees, int treeHeight, short leaves) {}

    /**
     * Keyed by biome value. computeIfAbsent computes each style once.
     */
    private static final Map<Biome, Style> STYLES = new ConcurrentHashMap<>();

    /** Biome -> style, resolved once per biome and cached. */
    public static Style style(Holder<Biome> biome) {
        // A biome with no registry key maps to an empty path and gets the default style.
        return STYLES.computeIfAbsent(biome.value(), b -> computeStyle(biome.unwrapKey().map(k -> k.identifier().getPath()).orElse("")));
    }

    private static Style computeStyle(String p) {
        short top = 0, fill = 1, steep = 8;
        short leaves = 18;
        boolean snowy = false;
        float trees = 0.015f;
        int th = 6;
        // The first chain picks surface blocks and order matters. Exact peak names come before the
        // generic frozen/snowy test, and a snowy beach falls through to the snowy branch.
        if (p.contains("end") || p.equals("the_void")) {
            top = fill = steep = 12; trees = 0;
        } else if (p.contains("desert")) {
            top = 2; fill = 3; steep = 3; trees = 0;
        } else if (p.contains("badlands")) {
            top = 4; fill = 6; steep = 5; trees = p.contains("wooded") ? 0.18f : 0;
            th = 5;
        } else if (p.contains("beach") && !p.contains("snowy")) {
            fill = 2; top = 2; steep = 3; trees = 0;
        } else if (p.contains("stony")) {
            steep = fill = top = 8; trees = 0;
        } else if (p.contains("gravelly")) {
            fill = top = 9; trees = 0.05f; leaves = 19;
        } else if (p.contains("mushroom")) {
            top = 10; trees = 0.04f;
            th = 7; leaves = 27;
        } else if (p.contains("mangrove")) {
            fill = top = 16;
        } else if (p.equals("frozen_peaks")) {
            top = 7; steep = 14; fill = 14; snowy = true; trees = 0;
        } else if (p.equals("jagged_peaks")) {
            steep = 7; fill = 7; top = 7;
            snowy = true; trees = 0;
        } else if (p.contains("snowy") || p.contains("frozen") || p.contains("ice") || p.equals("grove")) {
            top = 7; snowy = true; trees = 0;
        }
        // Runs after the block chain but before the tree chain, which can still set trees for
        // matching names.
        if (p.contains("ocean") || p.contains("river")) trees = 0;
        // Specific names come before generic ones: dark_forest, flower_forest and windswept_forest
        // before forest, and bamboo_jungle and sparse_jungle before jungle.
        if (p.contains("dark_forest")) {
            trees = 0.85f; th = 8; leaves = 22;
        } else if (p.contains("pale_garden")) {
            trees = 0.8f; th = 8; leaves = 25;
        } else if (p.contains("bamboo_jungle")) {
            trees = 0.55f; th = 10; leaves = 21;
        } else if (p.contains("sparse_jungle")) {
            trees = 0.25f; th = 9; leaves = 21;
        } else if (p.contains("jungle")) {
            trees = 0.8f; th = 13; leaves = 21;
        } else if (p.contains("old_growth") && p.contains("taiga")) {
            trees = 0.7f; th = 16; leaves = 19; top = 11;
        } else if (p.contains("taiga") || p.equals("grove")) {
            // snowy comes from the block chain, so snowy taiga and grove get sparser trees.
            trees = snowy ? 0.4f : 0.5f; th = 9;
            leaves = snowy ? (short) 7 : (short) 19;
        } else if (p.contains("birch")) {
            trees = 0.6f; th = 7; leaves = 20;
        } else if (p.contains("cherry")) {
            trees = 0.45f; th = 7; leaves = 24;
        } else if (p.contains("flower_forest")) {
            trees = 0.35f; th = 6;
        } else if (p.contains("windswept_forest")) {
            trees = 0.45f; th = 9; leaves = 19;
        } else if (p.contains("forest")) {
            trees = 0.6f; th = 6;
        } else if (p.contains("mangrove")) {
            trees = 0.6f; th = 8; leaves = 26;
        } else if (p.contains("swamp")) {
            trees = 0.2f; th = 7;
        } else if (p.contains("savanna")) {
            trees = 0.07f; th = 7; leaves = 23;
        } else if (p.contains("meadow") || p.contains("plains") || p.contains("sunflower")) {
            trees = 0.015f;
        }
        return new Style(top, fill, steep, snowy, trees, th, leaves);
    }
}
