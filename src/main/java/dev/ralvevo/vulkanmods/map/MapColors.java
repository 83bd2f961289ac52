package dev.ralvevo.vulkanmods.map;

import dev.ralvevo.vulkanmods.mixin.SpriteContentsAccessor;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Derives each cell's color from the block model's top-facing quad: the
 * transparent part of the texture is ignored, each texture gets exactly one
 * color (its average over the opaque pixels) that every block using it shares,
 * and tinted blocks are multiplied with their world tint.  Cached per
 * blockstate; the whole cache is cleared when the block atlas is stitched
 * again (detected via its stone sprite), so it never outlives a resource
 * reload.
 */
final class MapColors {
    /**
     * Untinted color; tinted entries are multiplied by the tint at each position.
     */
    private record Entry(int rgb, boolean tinted) {
    }

    /**
     * Identity maps: the same blockstate or sprite object hits the cache.
     */
    private static final Map<BlockState, Entry> CACHE = new IdentityHashMap<>();
    private static final Map<TextureAtlasSprite, Integer> AVERAGES = new IdentityHashMap<>();
    private static Object atlasKey;
    private static int generation;

    /** Bumped whenever a resource reload invalidated the color cache. */
    static int generation() {
        return generation;
    }

    private MapColors() {
    }

    /** Returns the block atlas, clearing every cache if it was rebuilt. */
    static TextureAtlas checkAtlas(Minecraft mc) {
        var atlas = (TextureAtlas) mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
        var probe = atlas.getSprite(Identifier.withDefaultNamespace("block/stone"));
        // Identity check against the stone sprite. The first call always clears because atlasKey
        // starts null.
        if (probe != atlasKey) {
            atlasKey = probe;
            CACHE.clear();
            AVERAGES.clear();
            // Lets callers detect colors computed before the reload.
            generation++;
        }
        return atlas;
    }

    /** The cell color with tint applied. */
    static int color(Minecraft mc, ClientLevel level, BlockState s, BlockPos p) {
        var atlas = checkAtlas(mc);
        var e = CACHE.computeIfAbsent(s, st -> build(mc, atlas, st));
        // Tint varies with biome and position, so it is never cached.
        if (!e.tinted) return e.rgb;
        return mul(e.rgb, tint(mc, level, s, p));
    }

    private static Entry build(Minecraft mc, TextureAtlas atlas, BlockState s) {
        // Water: fixed texture average (the tint is applied per cell later), and
        // only for actual water — waterlogged blocks and plants fall through to
        // their model's quads like every other block.
        if (s.getFluidState().is(FluidTags.WATER) && s.getBlock() == Blocks.WATER)
            return new Entry(avg(atlas.getSprite(Identifier.withDefaultNamespace("block/water_still"))), true);
        // Lava keeps its texture average untinted.
        if (s.getBlock() == Blocks.LAVA)
            return new Entry(avg(atlas.getSprite(Identifier.withDefaultNamespace("block/lava_still"))), false);
        try {
            var model = mc.getModelManager().getBlockStateModelSet().get(s);
            var parts = new ArrayList<BlockStateModelPart>();
            // Fixed seed, so blocks with random model variants always yield the same color.
            model.collectParts(RandomSource.create(42L), parts);
            // The map looks straight down: take the first up-facing quad,
            // falling back to any unculled quad, then to the particle texture.
            BakedQuad q = null;
            for (var part : parts) {
                var quads = part.getQuads(Direction.UP);
                if (!quads.isEmpty()) {
                    q = quads.getFirst();
                    break;
                }
            }
            if (q == null) {
                for (var part : parts) {
                    var quads = part.getQuads(null);
                    if (!quads.isEmpty()) {
                        q = quads.getFirst();
                        break;
                    }
                }
            }
            if (q != null)
                return new Entry(avg(q.materialInfo().sprite()), q.materialInfo().isTinted());
            return new Entry(avg(model.particleMaterial().sprite()), false);
        } catch (RuntimeException ex) {
            // If the model lookup throws, the block's map color is used, queried at the origin.
            return new Entry(s.getMapColor(mc.level, BlockPos.ZERO).col, false);
        }
    }

    private static int tint(Minecraft mc, ClientLevel level, BlockState s, BlockPos p) {
        // Checked before the block's own tint source, so any state holding water gets the biome
        // water color.
        if (s.getFluidState().is(FluidTags.WATER))
            return BiomeColors.getAverageWaterColor(level, p) & 0xffffff;
        // Only tint index 0 is consulted.
        var src = mc.getBlockColors().getTintSource(s, 0);
        if (src == null) return 0xffffff;
        try {
            return src.colorInWorld(s, level, p) & 0xffffff;
        } catch (RuntimeException e) {
            // When the in-world tint throws, the position-independent tint is used.
            return src.color(s) & 0xffffff;
        }
    }

    private static int avg(TextureAtlasSprite s) {
        return AVERAGES.computeIfAbsent(s, MapColors::average);
    }

    /** Mean color over the texture's opaque pixels. */
    private static int average(TextureAtlasSprite s) {
        try {
            var img = ((SpriteContentsAccessor) s.contents()).vulkanmods$image();
            // Clamped to the sprite's frame size, since the backing image can be larger than one
            // frame.
            int w = Math.min(s.contents().width(), img.getWidth());
            int h = Math.min(s.contents().height(), img.getHeight());
            long r = 0, g = 0, b = 0, n = 0;
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                int argb = img.getPixel(x, y);
                // Pixels with alpha below 128 count as transparent.
                if ((argb >>> 24) < 128) continue;
                r += (argb >> 16) & 0xff;
                g += (argb >> 8) & 0xff;
                b += argb & 0xff;
                n++;
            }
            // A texture with no opaque pixels averages to mid grey.
            if (n == 0) return 0x7f7f7f;
            return (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
        } catch (RuntimeException e) {
            return 0x7f7f7f;
        }
    }

    /** Per-channel multiply, as done for biome tints. */
    static int mul(int a, int b) {
        // White is the identity; example: 0x80 × 0x80 / 255 = 64 (0x40).
        int r = ((a >> 16) & 0xff) * ((b >> 16) & 0xff) / 255;
        int g = ((a >> 8) & 0xff) * ((b >> 8) & 0xff) / 255;
        int bl = (a & 0xff) * (b & 0xff) / 255;
        return r << 16 | g << 8 | bl;
    }

    /** Scale every channel, saturating at white. */
    static int scale(int rgb, float f) {
        // Example: 200 × 1.5 = 300, clamped to 255.
        int r = Math.min(255, Math.round(((rgb >> 16) & 0xff) * f));
        int g = Math.min(255, Math.round(((rgb >> 8) & 0xff) * f));
        int b = Math.min(255, Math.round((rgb & 0xff) * f));
        return r << 16 | g << 8 | b;
    }

    /** Linear channel-wise blend towards {@code b} by {@code t}. */
    static int mix(int a, int b, float t) {
        // t = 0 gives a and t = 1 gives b; t is not clamped.
        int r = Math.round(((a >> 16) & 0xff) * (1 - t) + ((b >> 16) & 0xff) * t);
        int g = Math.round(((a >> 8) & 0xff) * (1 - t) + ((b >> 8) & 0xff) * t);
        int bl = Math.round((a & 0xff) * (1 - t) + (b & 0xff) * t);
        return r << 16 | g << 8 | bl;
    }
}
