/*
 * Finds which blocks are ores and which pixels of ore textures are ore spots, for the ore glow
 * effect. markSprite handles one sprite image at a time. It finds the host stone texture from the
 * sprite path and compares each opaque pixel with that host, or judges it by colour and brightness
 * when there is no host. It stores the spot or no-spot answer in the parity of red ^ green ^ blue.
 * marker looks the block up in a lazily built ore set and turns the strength setting into a marker
 * value, and rebuildChunks re-meshes loaded chunks so a changed marker shows up.
 */
package dev.ralvevo.vulkanmods.shader;

import com.mojang.blaze3d.platform.NativeImage;

import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.module.ShaderSettings;

import java.io.InputStream;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class OreGlow {
    private OreGlow() {
    }

    /// marker value for a block state: 0 leaves it untouched, 255 minus the glow level marks a glowing ore
    public static int marker(BlockState state) {
        var s = Modules.SHADERS;
        if (!s.oreGlow.on()) {
            return 0;
        }
        // Reads the volatile field once, then falls back to the synchronized build, which checks
        // the field again, so concurrent first calls share one map.
        var m = ores;
        if (m == null) {
            m = build();
        }
        // Only ores are stored (always as true), so getOrDefault yields false for every other
        // block.
        if (!m.getOrDefault(state.getBlock(), false)) {
            return 0;
        }
        // Strength is clamped to 0..1 and scaled to 0..15: 0.5 gives round(7.5) = 8 and marker
        // 247, and 1.0 gives 240, so a glowing ore is always in 240..254. A strength of 0.03
        // rounds to level 0 and leaves the block unmarked.
        int level = (int) Math.round(Math.max(0, Math.min(1, s.oreGlowStrength.get())) * 15);
        return level <= 0 ? 0 : 255 - level;
    }

    private static volatile Map<Block, Boolean> ores;

    private static synchronized Map<Block, Boolean> build() {
        if (ores != null) {
            return ores;
        }
        Map<Block, Boolean> m = new IdentityHashMap<>();
        // Every registered block is scanned once, in any namespace; the map is published only
        // after it is complete.
        for (Block b : BuiltInRegistries.BLOCK) {
            String p = BuiltInRegistries.BLOCK.getKey(b).getPath();
            if (p.endsWith("_ore") || p.equals("ancient_debris")) {
                m.put(b, true);
            }
        }
        ores = m;
        return m;
    }

    /// rebuild the chunk meshes so the markers take effect; harmless when no level is loaded
    public static void rebuildChunks() {
        var mc = Minecraft.getInstance();
        // With no level or level extractor loaded there are no chunk meshes to rebuild.
        if (mc == null || mc.level == null || mc.levelExtractor == null) {
            return;
        }
        // The rebuild is queued on the client thread, and the level is checked again because it
        // can be unloaded before the task runs.
        mc.execute(() -> {
            if (mc.level != null) {
                mc.levelExtractor.allChanged();
            }
        });
    }

    /// the stone host texture an ore draws its spots on, "" for a texture of its own,
    /// or null when the texture is no ore
    private static String host(String path) {
        if (!path.startsWith("block/")) {
            return null;
        }
        // Strips "block/". For example, deepslate_iron_ore maps to deepslate, nether_gold_ore to
        // netherrack, iron_ore to stone, and any ancient_debris texture to "".
        String n = path.substring(6);
        if (n.startsWith("ancient_debris")) {
            return "";
        }
        if (!n.endsWith("_ore")) {
            return null;
        }
        if (n.startsWith("deepslate_")) {
            return "deepslate";
        }
        if (n.startsWith("nether_")) {
            return "netherrack";
        }
        return "stone";
    }

    public static void markSprite(Identifier name, NativeImage img) {
        try {
            String host = host(name.getPath());
            // Non-ore sprites, missing images and any format other than RGBA are left untouched.
            if (host == null || img == null || img.format() != NativeImage.Format.RGBA) {
                return;
            }
            int w = img.getWidth();
            int h = img.getHeight();
            // If the host texture cannot be read, base stays null and every pixel goes through the
            // heuristic instead.
            int[] base = host.isEmpty() ? null : loadHost(name.getNamespace(), host, w);
            float median = medianLuma(img);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = img.getPixel(x, y);
                    // Fully transparent pixels are skipped and carry no mark.
                    if (c >>> 24 == 0) {
                        continue;
                    }
                    boolean spot;
                    if (base != null) {
                        // y % w reuses the square host for each frame of a sprite taller than it
                        // is wide, so row 20 of a 16-wide sprite compares with host row 4.
                        int bc = base[(y % w) * w + x];
                        // The distance threshold 0.11 is about 28 of 255 in a single channel, so a
                        // red difference of 29 alone already counts as a spot.
                        spot = dist(c, bc) > 0.11f;
                    } else {
                        spot = heuristic(c, median);
                    }
                    /// the parity of r ^ g ^ b carries the mark; only blue is nudged by one step
                    int r = (c >> 16) & 0xFF;
                    int g = (c >> 8) & 0xFF;
                    int bl = c & 0xFF;
                    boolean odd = ((r ^ g ^ bl) & 1) == 1;
                    if (odd != spot) {
                        // A change of one always flips the low bit of blue, so the mark costs at
                        // most one blue step: for example 200 becomes 201, 255 becomes 254 and 0
                        // becomes 1.
                        bl = bl == 255 ? 254 : bl + (bl == 0 ? 1 : ((bl & 1) == 0 ? 1 : -1));
                        if ((((r ^ g ^ bl) & 1) == 1) != spot) {
                            bl ^= 1;
                        }
                        // & binds tighter than |, so alpha, red and green are kept and only the
                        // low byte is replaced.
                        img.setPixel(x, y, c & ~0xFF | bl);
                    }
                }
            }
        } catch (RuntimeException e) {
            /// a texture that cannot be marked stays as it is instead of crashing the session
            System.err.println("[VulkanMods] Ore glow, texture " + name + ": " + e);
        }
    }

    /// the host texture scaled to w x w pixels, or null when it cannot be read
    private static int[] loadHost(String ns, String host, int w) {
        try {
            var res = Minecraft.getInstance().getResourceManager()
                    .getResource(Identifier.fromNamespaceAndPath(ns, "textures/block/" + host + ".png"));
            // An empty result, like any exception below, yields null and sends the caller to the
            // heuristic.
            if (res.isEmpty()) {
                return null;
            }
            try (InputStream in = res.get().open(); NativeImage im = NativeImage.read(in)) {
                // Only the top square of the host is used, the first frame if it is animated, and
                // it is sampled nearest-neighbour: with a 32-pixel host and w = 16, pixel x reads
                // host column 2x.
                int bw = im.getWidth(), bh = Math.min(im.getHeight(), im.getWidth());
                int[] out = new int[w * w];
                for (int y = 0; y < w; y++) {
                    for (int x = 0; x < w; x++) {
                        out[y * w + x] = im.getPixel(x * bw / w, y * bh / w);
                    }
                }
                return out;
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static float dist(int a, int b) {
        float dr = (((a >> 16) & 0xFF) - ((b >> 16) & 0xFF)) / 255f;
        float dg = (((a >> 8) & 0xFF) - ((b >> 8) & 0xFF)) / 255f;
        float db = ((a & 0xFF) - (b & 0xFF)) / 255f;
        // Euclidean distance of the channels scaled to 0..1, ranging from 0 to about 1.73.
        return (float) Math.sqrt(dr * dr + dg * dg + db * db);
    }

    private static float luma(int c) {
        return (0.2126f * ((c >> 16) & 0xFF) + 0.7152f * ((c >> 8) & 0xFF) + 0.0722f * (c & 0xFF)) / 255f;
    }

    private static float sat(int c) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        int mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
        // Saturation as (max - min) / max, defined as 0 for pure black to avoid dividing by zero.
        return mx == 0 ? 0 : (float) (mx - mn) / mx;
    }

    private static float medianLuma(NativeImage img) {
        // Only the first square frame of an animated sprite is measured.
        int w = img.getWidth(), h = Math.min(img.getHeight(), img.getWidth());
        float[] l = new float[w * h];
        int n = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = img.getPixel(x, y);
                if (c >>> 24 != 0) {
                    l[n++] = luma(c);
                }
            }
        }
        if (n == 0) {
            // A fully transparent frame gets a neutral median of 0.5.
            return 0.5f;
        }
        java.util.Arrays.sort(l, 0, n);
        // Takes the upper median: for n = 4 sorted values it returns the third.
        return l[n / 2];
    }

    /// fallback for textures without a host: a spot is either clearly colourful
    /// or clearly darker or brighter than the median
    private static boolean heuristic(int c, float median) {
        return sat(c) > 0.35f || Math.abs(luma(c) - median) > 0.20f;
    }
}
