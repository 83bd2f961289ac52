package dev.ralvevo.vulkanmods.map;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import dev.ralvevo.vulkanmods.compat.DynamicTexture;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.jspecify.annotations.Nullable;

/**
 * Caches map shape sprites - rasterized once per key and blitted from there,
 * so the same shapes are not re-rasterized every frame.
 *
 * Small sprites (up to 64x64) live in ONE shared atlas: pixel writes
 * accumulate in a CPU NativeImage and upload lazily, only when the atlas is
 * about to be drawn. Larger sprites get their own DynamicTexture; after 64 of
 * those, all of them are dropped at once and re-baked on demand. When the
 * atlas is full it is reclaimed wholesale at the next frame boundary - never
 * mid-frame, so a queued blit can't sample freed texels.
 *
 * Set vulkanmods.plainshapes=true to fall back to direct rasterization.
 */
final class ShapeSprites {
    private ShapeSprites() {
    }

    /**
     * Receives one solid ARGB rect of a shape, so one shape code path serves
     * both sprite baking and direct rendering.
     */
    interface Filler {
        void fill(int x0, int y0, int x1, int y1, int argb);
    }

    /** Emits a shape's rects in screen coordinates. */
    interface Shape {
        void draw(Filler f);
    }

    /** Screen bounds x0,y0..x1,y1 and texture coordinates u0,v0..u1,v1; tex == null means the atlas. */
    private record Sprite(@Nullable DynamicTexture tex, int x0, int y0, int x1, int y1, float u0, float v0, float u1,
                          float v1) {
    }

    /**
     * Read once at class load, so changing the property later has no effect.
     */
    private static final boolean PLAIN = Boolean.getBoolean("vulkanmods.plainshapes");
    private static final int ATLAS = 512;
    private static final int MAX_ATLAS_SPRITE = 64;
    /** Key -> sprite; value.tex == null -> shares {@link #atlas}. */
    private static final Map<Long, Sprite> CACHE = new HashMap<>();
    private static @Nullable DynamicTexture atlas;
    /**
     * Shelf packer cursor. shelfX is the next free column in the current row, shelfY is the top of
     * that row, and shelfH is the tallest sprite placed in it so far.
     */
    private static int shelfX, shelfY, shelfH;
    private static boolean atlasDirty, atlasFull;
    private static int ownTextures;
    /**
     * Textures dropped this frame (own textures and a swapped-out atlas), and those dropped a
     * frame earlier; closed at frame boundaries.
     */
    private static final List<DynamicTexture> droppedTex = new ArrayList<>();
    private static final List<DynamicTexture> retiredTex = new ArrayList<>();

    /**
     * Atlas sprites are not blitted immediately: they are collected per frame
     * and {@link #end} emits them as a single GuiRenderState draw element
     * (same atlas texels, same vertex pos/uv/color as a per-sprite blit).
     */
    private record Quad(Matrix3x2f pose, int x0, int y0, int x1, int y1, float u0, float v0, float u1, float v1) {
    }

    private static final List<Quad> batch = new ArrayList<>();
    private static boolean batching;

    /** Reflection handles to the guiRenderState/scissorStack fields and the stack's peek method. */
    private static Field guiState, scissorF;
    private static Method peek;
    /** 0 = untried, 1 = ok, -1 = give up (degrade to direct blits). */
    private static int access;

    /**
     * Resolves the reflection handles once. A result of -1 is sticky and is never retried, so
     * begin() keeps batching off for the rest of the session.
     */
    private static boolean access() {
        if (access == 0) {
            try {
                guiState = GuiGraphicsExtractor.class.getDeclaredField("guiRenderState");
                scissorF = GuiGraphicsExtractor.class.getDeclaredField("scissorStack");
                peek = scissorF.getType().getDeclaredMethod("peek");
                guiState.setAccessible(true);
                scissorF.setAccessible(true);
                peek.setAccessible(true);
                access = 1;
            } catch (ReflectiveOperationException | RuntimeException e) {
                access = -1;
            }
        }
        return access > 0;
    }

    /** Opens a sprite-batching frame: atlas reclaim point + batch collection. */
    static void begin() {
        // Only reclaim outside a batch - an in-flight batch was collected
        // against the current atlas texels, and reclaiming now could let a
        // quad queued for this frame sample texels of a re-rasterized shape.
        if (atlasFull && !batching) {
            resetAtlas();
        }
        for (DynamicTexture t : retiredTex) {
            t.close();
        }
        retiredTex.clear();
        retiredTex.addAll(droppedTex);
        droppedTex.clear();
        batch.clear();
        // Without reflection the frame still runs, but draw() takes the direct-blit path for atlas
        // sprites.
        batching = access();
    }

    /** Closes the frame: emits the collected sprites as one batched draw element. */
    static void end(GuiGraphicsExtractor g) {
        // Cleared first, so draws issued after end() go direct instead of into a batch that will
        // never be emitted.
        batching = false;
        // Zero-area sprites also carry tex == null and can be queued before any atlas exists. With
        // no atlas there are no texels to bind, so the batch is dropped.
        if (batch.isEmpty() || atlas == null) {
            batch.clear();
            return;
        }
        // Upload before queueing the element, so the batch samples texels baked during this frame.
        uploadAtlas();
        final ScreenRectangle scissor;
        final GuiRenderState state;
        try {
            scissor = (ScreenRectangle) peek.invoke(scissorF.get(g));
            state = (GuiRenderState) guiState.get(g);
        } catch (ReflectiveOperationException e) {
            // Field layout changed: degrade to direct blits for the rest of
            // the session.
            access = -1;
            batch.clear();
            return;
        }
        // The batch is non-empty here, so these sentinels are always replaced before the rectangle
        // is built.
        int l = Integer.MAX_VALUE, t = Integer.MAX_VALUE;
        int r = Integer.MIN_VALUE, b = Integer.MIN_VALUE;
        for (Quad q : batch) {
            // Union of the quads' transformed max bounds.
            ScreenRectangle rect = new ScreenRectangle(q.x0, q.y0, q.x1 - q.x0, q.y1 - q.y0)
                    .transformMaxBounds(q.pose);
            l = Math.min(l, rect.left());
            t = Math.min(t, rect.top());
            r = Math.max(r, rect.right());
            b = Math.max(b, rect.bottom());
        }
        ScreenRectangle bounds = new ScreenRectangle(l, t, r - l, b - t);
        if (scissor != null) {
            // intersection() gives null when the union lies wholly outside the scissor, which the
            // check below handles.
            bounds = scissor.intersection(bounds);
        }
        if (bounds == null) {
            batch.clear();
            return; // whole batch off-scissor
        }
        // The batch is copied because the list is cleared and refilled next frame while the
        // element is still queued.
        state.addGuiElement(new Batch(List.copyOf(batch), TextureSetup.singleTexture(
                atlas.getTextureView(), sampler()), scissor, bounds));
        batch.clear();
    }

    /** One collected sprite-batch: quads carrying the atlas UVs. */
    private record Batch(java.util.List<Quad> quads, TextureSetup textureSetup,
                         @Nullable ScreenRectangle scissorArea,
                         ScreenRectangle bounds) implements GuiElementRenderState {
        @Override
        public RenderPipeline pipeline() {
            return RenderPipelines.GUI_TEXTURED;
        }

        @Override
        public void buildVertices(VertexConsumer vc) {
            for (Quad q : quads) {
                Matrix3x2fc p = q.pose;
                // Color -1 is opaque white, so texel colors pass through unchanged. Every quad
                // uses the same corner order.
                vc.addVertexWith2DPose(p, q.x0, q.y0).setUv(q.u0, q.v0).setColor(-1);
                vc.addVertexWith2DPose(p, q.x0, q.y1).setUv(q.u0, q.v1).setColor(-1);
                vc.addVertexWith2DPose(p, q.x1, q.y1).setUv(q.u1, q.v1).setColor(-1);
                vc.addVertexWith2DPose(p, q.x1, q.y0).setUv(q.u1, q.v0).setColor(-1);
            }
        }
    }

    /**
     * Draws one sprite blob (key + covered screen area) via cache or raster.
     */
    static void draw(GuiGraphicsExtractor g, long key, int x0, int y0, int x1, int y1, Shape shape) {
        if (PLAIN) {
            shape.draw(g::fill);
            return;
        }
        // Lookup is by key only. Once a sprite is cached, the bounds passed on later calls are
        // ignored and the stored ones are drawn, so the key must change whenever position or size
        // does.
        Sprite s = CACHE.get(key);
        if (s == null) {
            s = bake(x0, y0, x1, y1, shape);
            // The failed shape is not cached, so it is baked again after begin() reclaims the
            // atlas.
            if (s == null) { // atlas full: degrade to direct rasterization
                shape.draw(g::fill);
                return;
            }
            CACHE.put(key, s);
        }
        if (s.tex != null) {
            // Own textures were uploaded in bake(), so no upload is needed here.
            g.blit(s.tex.getTextureView(), sampler(), s.x0, s.y0, s.x1, s.y1, s.u0, s.u1, s.v0, s.v1);
        } else if (batching) {
            // Collected into the frame batch - one draw element at end().
            batch.add(new Quad(new Matrix3x2f(g.pose()), s.x0, s.y0, s.x1, s.y1, s.u0, s.v0, s.u1, s.v1));
        } else if (atlas != null) {
            // Direct (outside a frame, or reflection unavailable): guarantee
            // the texels this quad samples are already on the GPU.
            uploadAtlas();
            // blit takes its UVs as u0, u1, v0, v1, unlike the Sprite field order.
            g.blit(atlas.getTextureView(), sampler(), s.x0, s.y0, s.x1, s.y1, s.u0, s.u1, s.v0, s.v1);
        }
    }

    private static GpuSampler sampler() {
        // Nearest sampling with clamp keeps each sprite's texels exact, and the 1-px gutters in
        // the atlas keep neighbors from bleeding in.
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    private static void uploadAtlas() {
        if (atlasDirty && atlas != null) {
            atlas.upload();
            atlasDirty = false;
        }
    }

    /**
     * Two-generation handoff: the current atlas is dropped like an own texture, so begin() keeps it
     * alive for one more frame before closing it.
     */
    private static void resetAtlas() {
        CACHE.values().removeIf(s -> s.tex == null); // atlas sprites re-bake
        if (atlas != null) {
            droppedTex.add(atlas); // old generation: its quads were emitted last frame
        }
        atlas = null;
        shelfX = shelfY = shelfH = 0;
        atlasFull = false;
    }

    private static @Nullable Sprite bake(int x0, int y0, int x1, int y1, Shape shape) {
        int w = x1 - x0, h = y1 - y0;
        // Empty or inverted bounds give a zero-area atlas sprite that takes no slot and paints
        // nothing.
        if (w <= 0 || h <= 0) {
            return new Sprite(null, x0, y0, x0, y0, 0, 0, 0, 0);
        }
        if (w <= MAX_ATLAS_SPRITE && h <= MAX_ATLAS_SPRITE) {
            if (atlas == null) {
                atlas = new DynamicTexture(() -> "VulkanMods map symbols", ATLAS, ATLAS, true);
                atlasDirty = true;
            }
            // The +1 leaves a 1-px gutter. For example, shelfX=450 and w=64 gives 515 > 512, so
            // the sprite starts a new row.
            if (shelfX + w + 1 > ATLAS) { // next row, below the tallest sprite of this one
                shelfY += shelfH + 1;
                shelfX = 0;
                shelfH = 0;
            }
            // The atlas counts as full only when the sprite fails to fit even in a fresh row. For
            // example, shelfY=460 and h=64 gives 525 > 512.
            if (shelfY + h + 1 > ATLAS) {
                atlasFull = true; // reclaimed at the next begin()
                return null;
            }
            int ax = shelfX, ay = shelfY;
            shelfX += w + 1;
            shelfH = Math.max(shelfH, h);
            // Shape coords -> atlas pixels: the bounds origin becomes (ax, ay).
            paint(atlas.getPixels(), ax, ay, x0, y0, x1, y1, shape);
            // Marked dirty so the next uploadAtlas() pushes the new pixels before anything samples
            // them.
            atlasDirty = true;
            // Normalized UVs: ax=65 and w=32 give u0=65/512≈0.127 and u1=97/512≈0.189.
            return new Sprite(null, x0, y0, x1, y1,
                    ax / (float) ATLAS, ay / (float) ATLAS,
                    (ax + w) / (float) ATLAS, (ay + h) / (float) ATLAS);
        }
        // Large one-off: own texture. After 64 of them, all own textures are
        // dropped at once; the cost is re-baking the ones on screen, once.
        if (++ownTextures > 64) {
            CACHE.values().removeIf(s -> {
                if (s.tex == null) {
                    return false;
                }
                droppedTex.add(s.tex);
                return true;
            });
            ownTextures = 1;
        }
        DynamicTexture tex = new DynamicTexture(() -> "VulkanMods map area", w, h, true);
        paint(tex.getPixels(), 0, 0, x0, y0, x1, y1, shape);
        tex.upload();
        return new Sprite(tex, x0, y0, x1, y1, 0, 0, 1, 1);
    }

    /** Paints a shape rect by rect at (ox,oy) of image, clipped to the bounds rect. */
    private static void paint(NativeImage img, int ox, int oy, int x0, int y0, int x1, int y1, Shape shape) {
        shape.draw((fx0, fy0, fx1, fy1, argb) -> {
            // Corners may arrive in either order. Rects are normalized, then clipped to the
            // bounds, so writes stay inside the sprite's slot.
            int ax = Math.max(Math.min(fx0, fx1), x0), bx = Math.min(Math.max(fx0, fx1), x1);
            int ay = Math.max(Math.min(fy0, fy1), y0), by = Math.min(Math.max(fy0, fy1), y1);
            for (int y = ay; y < by; ++y) {
                for (int x = ax; x < bx; ++x) {
                    int px = x - x0 + ox, py = y - y0 + oy;
                    // Blended over the existing pixel, so overlapping rects of one shape composite
                    // in draw order.
                    img.setPixel(px, py, over(argb, img.getPixel(px, py)));
                }
            }
        });
    }

    /** Standard src-over in straight alpha, rounded once at the end. */
    static int over(int src, int dst) {
        int sa = src >>> 24, da = dst >>> 24;
        // An opaque source, or an empty destination, is returned as is.
        if (sa == 0xFF || da == 0) {
            return src;
        }
        if (sa == 0) {
            return dst;
        }
        // For example, 0x80FF0000 over 0xFF0000FF gives as≈0.502, ad≈0.498 and ao=1, so the result
        // is 0xFF80007F.
        double as = sa / 255.0, ad = da / 255.0 * (1 - as), ao = as + ad;
        int r = (int) Math.round(((src >> 16 & 0xFF) * as + (dst >> 16 & 0xFF) * ad) / ao);
        int gg = (int) Math.round(((src >> 8 & 0xFF) * as + (dst >> 8 & 0xFF) * ad) / ao);
        int b = (int) Math.round(((src & 0xFF) * as + (dst & 0xFF) * ad) / ao);
        // ao is at most 1 and each channel is a weighted average of two bytes, so every field
        // stays within 0..255.
        return (int) Math.round(ao * 255.0) << 24 | r << 16 | gg << 8 | b;
    }
}
