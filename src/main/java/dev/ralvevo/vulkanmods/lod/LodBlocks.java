/*
 * Assigns compact short ids to block states and derives, per id, an Entry holding top and side
 * texture faces (atlas UV rectangle, texel width, average color) and a tint mode. The 40 base
 * blocks from genBlocks are always reserved first, so they take ids 0..39 in declaration order.
 * ensure rebuilds every entry when the block atlas's stone sprite changes identity. id mints ids
 * on demand and, once an atlas has been seen, appends the new entry at once. get reads whichever
 * complete entries array was last published.
 */
package dev.ralvevo.vulkanmods.lod;

import com.mojang.blaze3d.platform.NativeImage;

import dev.ralvevo.vulkanmods.mixin.SpriteContentsAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class LodBlocks {
    public static final int TINT_NONE = 0;
    public static final int TINT_GRASS = 1;
    public static final int TINT_FOLIAGE = 2;
    /** Water, tinted per biome. */
    public static final int TINT_WATER = 3;
    /** Fixed color baked from the block's own tint source. */
    public static final int TINT_CONST = 4;

    /**
     * u0/v0 is the sprite's atlas origin and du/dv its UV span; texels is the sprite width clamped
     * to at least 1; avg is the packed RGB mean of opaque texels; tinted comes from the chosen
     * quad, is true for water and false for lava or the fallback sprite.
     */
    public record Face(float u0, float v0, float du, float dv, int texels, int avg, boolean tinted) {}

    /**
     * tintMode is one of the TINT_ constants; constTint differs from 0xffffff only in TINT_CONST
     * mode; canopy is true for the leaves tag and the red and brown mushroom blocks.
     */
    public record Entry(BlockState state, Face top, Face side, int tintMode, int constTint, boolean canopy) {}

    /**
     * Each value must equal that block's index in genBlocks, because id() hands out ids in that
     * array's order; reordering only one side silently remaps ids.
     */
    public static final short GRASS = 0;
    public static final short DIRT = 1;
    public static final short SAND = 2;
    public static final short SANDSTONE = 3;
    public static final short RED_SAND = 4;
    public static final short TERRACOTTA = 5;
    public static final short ORANGE_TERRACOTTA = 6;
    public static final short SNOW = 7;
    public static final short STONE = 8;
    public static final short GRAVEL = 9;
    public static final short MYCELIUM = 10;
    public static final short PODZOL = 11;
    public static final short END_STONE = 12;
    public static final short ICE = 13;
    public static final short PACKED_ICE = 14;
    public static final short WATER = 15;
    public static final short MUD = 16;
    public static final short COARSE_DIRT = 17;
    public static final short OAK_LEAVES = 18;
    public static final short SPRUCE_LEAVES = 19;
    public static final short BIRCH_LEAVES = 20;
    public static final short JUNGLE_LEAVES = 21;
    public static final short DARK_OAK_LEAVES = 22;
    public static final short ACACIA_LEAVES = 23;
    public static final short CHERRY_LEAVES = 24;
    public static final short PALE_OAK_LEAVES = 25;
    public static final short MANGROVE_LEAVES = 26;
    public static final short RED_MUSHROOM = 27;
    public static final short CALCITE = 28;
    public static final short POWDER_SNOW = 29;
    public static final short OAK_LOG = 30;
    public static final short SPRUCE_LOG = 31;
    public static final short BIRCH_LOG = 32;
    public static final short JUNGLE_LOG = 33;
    public static final short DARK_OAK_LOG = 34;
    public static final short ACACIA_LOG = 35;
    public static final short CHERRY_LOG = 36;
    public static final short PALE_OAK_LOG = 37;
    public static final short MANGROVE_LOG = 38;
    public static final short MUSHROOM_STEM = 39;

    /** Trunk companion for a leaf id. */
    static short logFor(short leaves) {
        // SNOW shares SPRUCE_LOG with spruce leaves, and any id not listed, including OAK_LEAVES,
        // yields OAK_LOG; for example CHERRY_LEAVES (24) gives CHERRY_LOG (36).
        return switch (leaves) {
            case SNOW, SPRUCE_LEAVES -> SPRUCE_LOG;
            case BIRCH_LEAVES -> BIRCH_LOG;
            case JUNGLE_LEAVES -> JUNGLE_LOG;
            case DARK_OAK_LEAVES -> DARK_OAK_LOG;
            case ACACIA_LEAVES -> ACACIA_LOG;
            case CHERRY_LEAVES -> CHERRY_LOG;
            case PALE_OAK_LEAVES -> PALE_OAK_LOG;
            case MANGROVE_LEAVES -> MANGROVE_LOG;
            case RED_MUSHROOM -> MUSHROOM_STEM;
            default -> OAK_LOG;
        };
    }

    /** Blocks whose default states receive the fixed ids declared above, in order. */
    private static Block[] genBlocks() {
        // Position here is the id: index 6, orange dyed terracotta, becomes ORANGE_TERRACOTTA.
        return new Block[]{
                Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.SAND, Blocks.SANDSTONE,
                Blocks.RED_SAND, Blocks.TERRACOTTA, Blocks.DYED_TERRACOTTA.orange(), Blocks.SNOW_BLOCK,
                Blocks.STONE, Blocks.GRAVEL, Blocks.MYCELIUM, Blocks.PODZOL,
                Blocks.END_STONE, Blocks.ICE, Blocks.PACKED_ICE, Blocks.WATER,
                Blocks.MUD, Blocks.COARSE_DIRT, Blocks.OAK_LEAVES, Blocks.SPRUCE_LEAVES,
                Blocks.BIRCH_LEAVES, Blocks.JUNGLE_LEAVES, Blocks.DARK_OAK_LEAVES, Blocks.ACACIA_LEAVES,
                Blocks.CHERRY_LEAVES, Blocks.PALE_OAK_LEAVES, Blocks.MANGROVE_LEAVES, Blocks.RED_MUSHROOM_BLOCK,
                Blocks.CALCITE, Blocks.POWDER_SNOW,
                Blocks.OAK_LOG, Blocks.SPRUCE_LOG, Blocks.BIRCH_LOG, Blocks.JUNGLE_LOG,
                Blocks.DARK_OAK_LOG, Blocks.ACACIA_LOG, Blocks.CHERRY_LOG, Blocks.PALE_OAK_LOG,
                Blocks.MANGROVE_LOG, Blocks.MUSHROOM_STEM
        };
    }

    // Id assignment is grow-only; entries are published as a whole new array
    // through a volatile field. Caps at 32K distinct blocks.
    private static final Map<BlockState, Short> ids = new IdentityHashMap<>();
    /**
     * The list index of a state is its id, so states.get(n) is the state whose id is n.
     */
    private static final List<BlockState> states = new ArrayList<>();
    private static volatile Entry[] entries = new Entry[0];
    /**
     * Average colors keyed by sprite reference; ensure clears it so a rebuild never reuses colors
     * read from an earlier atlas's sprites.
     */
    private static final Map<TextureAtlasSprite, Integer> averages = new IdentityHashMap<>();
    /**
     * A change in this reference is the only signal ensure uses to detect an atlas reload.
     */
    private static Object atlasKey; // identity of the sprite used as reload probe (stone)

    private LodBlocks() {}

    /** Out-of-range ids fall back to STONE. */
    public static Entry get(int id) {
        // The volatile field is read once so the bounds check and the indexing use the same array;
        // ensure must have published entries before this is called, since e[STONE] needs at least
        // 16 slots.
        var e = entries;
        if (id < 0 || id >= e.length) return e[STONE];
        return e[id];
    }

    /** Rebuilds derived data after an atlas reload. True when earlier data was replaced. */
    public static boolean ensure(Minecraft mc) {
        var probe = atlas(mc).getSprite(Identifier.withDefaultNamespace("block/stone"));
        // Nothing to do when the atlas is unchanged and every minted state already has an entry;
        // live minting in id() keeps the lengths equal.
        if (probe == atlasKey && entries.length == states.size() && !states.isEmpty()) return false;
        // The first successful call only reports false, since no earlier atlas data existed to
        // replace.
        boolean reload = atlasKey != null;
        atlasKey = probe;
        averages.clear();
        // The first id() call on an empty list reserves all 40 base ids itself; atlasKey is
        // already set, but no live build happens because every base state is then found in the
        // map.
        if (states.isEmpty()) for (var b : genBlocks()) id(mc, b.defaultBlockState());
        var e = new Entry[states.size()];
        // Rebuilds every entry, including states minted while atlasKey was still null, which id()
        // could not build then.
        for (int i = 0; i < e.length; i++) e[i] = build(mc, states.get(i));
        entries = e; // publish complete snapshot
        return reload;
    }

    /** Mints (or returns) a stable id for any block state. */
    public static short id(Minecraft mc, BlockState state) {
        // IdentityHashMap, so the lookup matches by BlockState reference rather than equals.
        var id = ids.get(state);
        if (id != null) return id;
        // Base ids are reserved ahead of any other state, so they land on 0..39.
        if (states.isEmpty()) {
            for (var b : genBlocks()) {
                ids.put(b.defaultBlockState(), (short) states.size());
                states.add(b.defaultBlockState());
            }
            id = ids.get(state);
            if (id != null) return id;
        }
        // Once 32767 states exist, unseen states map to STONE without being stored, so each such
        // call repeats this check.
        if (states.size() >= 32767) return STONE;
        short n = (short) states.size();
        ids.put(state, n);
        states.add(state);
        if (atlasKey != null) { // live minting: derive this entry immediately
            var old = entries;
            // Copy-on-write: the grown copy is filled before being published, so get never sees a
            // half-built slot.
            var e = Arrays.copyOf(old, n + 1);
            e[n] = build(mc, state);
            entries = e;
        }
        return n;
    }

    private static TextureAtlas atlas(Minecraft mc) {
        return (TextureAtlas) mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
    }

    private static Entry build(Minecraft mc, BlockState state) {
        // Defaults: no tint, and white, which leaves a color unchanged under mul.
        int mode = TINT_NONE, constTint = 0xffffff;
        var b = state.getBlock();
        // The grass, foliage and water lists are checked before any tint source, so blocks in them
        // never get TINT_CONST.
        if (b == Blocks.GRASS_BLOCK || b == Blocks.SHORT_GRASS || b == Blocks.FERN || b == Blocks.TALL_GRASS
                || b == Blocks.LARGE_FERN || b == Blocks.BUSH || b == Blocks.SUGAR_CANE)
            mode = TINT_GRASS;
        else if (b == Blocks.OAK_LEAVES || b == Blocks.JUNGLE_LEAVES || b == Blocks.ACACIA_LEAVES
                || b == Blocks.DARK_OAK_LEAVES || b == Blocks.MANGROVE_LEAVES || b == Blocks.VINE)
            mode = TINT_FOLIAGE;
        else if (b == Blocks.WATER || b == Blocks.BUBBLE_COLUMN) mode = TINT_WATER;
        else {
            // Only tint index 0 is consulted, and color(state) has no position, so any source
            // yields one fixed color.
            BlockTintSource src = mc.getBlockColors().getTintSource(state, 0);
            if (src != null) { mode = TINT_CONST; constTint = src.color(state) & 0xffffff; }
        }
        Face top, side;
        // Fluids use the still sprite for the top and the flowing sprite for the sides; only water
        // is marked tinted.
        if (b == Blocks.WATER || b == Blocks.BUBBLE_COLUMN) {
            top = face(sprite(mc, "block/water_still"), true);
            side = face(sprite(mc, "block/water_flow"), true);
        } else if (b == Blocks.LAVA) {
            top = face(sprite(mc, "block/lava_still"), false);
            side = face(sprite(mc, "block/lava_flow"), false);
        } else {
            BlockStateModel model = mc.getModelManager().getBlockStateModelSet().get(state);
            var parts = new ArrayList<BlockStateModelPart>();
            // A fixed seed makes models with random variants pick the same parts on every rebuild.
            model.collectParts(RandomSource.create(42L), parts);
            // The particle sprite is used when no part offers any usable quad.
            var fallback = model.particleMaterial().sprite();
            top = quadFace(parts, Direction.UP, fallback);
            // NORTH stands in for every side face.
            side = quadFace(parts, Direction.NORTH, fallback);
        }
        boolean canopy = state.is(BlockTags.LEAVES)
                || b == Blocks.RED_MUSHROOM_BLOCK || b == Blocks.BROWN_MUSHROOM_BLOCK;
        return new Entry(state, top, side, mode, constTint, canopy);
    }

    private static TextureAtlasSprite sprite(Minecraft mc, String path) {
        return atlas(mc).getSprite(Identifier.withDefaultNamespace(path));
    }

    /**
     * Three passes, stopping at the first hit: any quad culled toward dir, then an unculled quad
     * whose direction is dir, then any unculled quad; with none, the fallback sprite is untinted.
     */
    private static Face quadFace(List<BlockStateModelPart> parts, Direction dir, TextureAtlasSprite fallback) {
        BakedQuad q = null;
        outer:
        for (var p : parts) for (var cand : p.getQuads(dir)) { q = cand; break outer; }
        // Then an unculled quad facing dir.
        if (q == null) outer:
        for (var p : parts) for (var cand : p.getQuads(null)) {
            if (cand.direction() == dir) { q = cand; break outer; }
        }
        // Last resort: the first unculled quad of any direction.
        if (q == null) outer:
        for (var p : parts) for (var cand : p.getQuads(null)) {
            q = cand;
            break outer;
        }
        return q == null ? face(fallback, false)
                : face(q.materialInfo().sprite(), q.materialInfo().isTinted());
    }

    private static Face face(TextureAtlasSprite sprite, boolean tinted) {
        // Clamped to at least 1 so texels is never zero.
        int w = Math.max(1, sprite.contents().width());
        float du = sprite.getU1() - sprite.getU0();
        float dv = sprite.getV1() - sprite.getV0();
        return new Face(sprite.getU0(), sprite.getV0(), du, dv, w,
                averages.computeIfAbsent(sprite, LodBlocks::average), tinted);
    }

    private static int average(TextureAtlasSprite sprite) {
        try {
            NativeImage img = ((SpriteContentsAccessor) sprite.contents()).vulkanmods$image();
            // Clamps to the smaller of the sprite's and the image's sizes so getPixel stays inside
            // the image.
            int w = Math.min(sprite.contents().width(), img.getWidth());
            int h = Math.min(sprite.contents().height(), img.getHeight());
            long r = 0, g = 0, blue = 0, count = 0;
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                // Average RGB over the mostly opaque texels only.
                int argb = img.getPixel(x, y);
                // Unsigned shift keeps alpha in 0..255; texels below 128 are skipped.
                int alpha = argb >>> 24;
                if (alpha < 128) continue;
                r += argb >> 16 & 0xff;
                g += argb >> 8 & 0xff;
                blue += argb & 0xff;
                count++;
            }
            // A sprite with no texel at alpha 128 or more averages to mid grey.
            if (count == 0) return 0x7f7f7f;
            // Integer division truncates: red values 10, 11 and 11 sum to 32, and 32 / 3 gives 10.
            return (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (blue / count);
        } catch (RuntimeException e) {
            return 0x7f7f7f; // pixel access failed
        }
    }

    /** CPU tinting: per-channel multiply of two RGB colors. */
    static int mul(int a, int b) {
        // Each product is at most 255 * 255, so int cannot overflow; for a = 0xff8000 and b =
        // 0x80ff40, red is 255 * 128 / 255 = 128, green 128 * 255 / 255 = 128, blue 0, giving
        // 0x808000.
        int r = ((a >> 16) & 0xff) * ((b >> 16) & 0xff) / 255;
        int g = ((a >> 8) & 0xff) * ((b >> 8) & 0xff) / 255;
        int blue = (a & 0xff) * (b & 0xff) / 255;
        return r << 16 | g << 8 | blue;
    }
}
