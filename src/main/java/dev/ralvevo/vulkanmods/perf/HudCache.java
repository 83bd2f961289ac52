/*
 * Caches the drawing of each HUD module in an off-screen texture the size of the framebuffer, so
 * modules whose output is unchanged become a single textured blit. Each frame, beginFrame runs
 * first, then recorder and finish run once per module, and beforeGuiRender runs before the real
 * GUI renderer draws. Draw calls go into a shared Recorder in place of the real GUI state. finish
 * compares the recording's signature with the module's entry: a match reuses the cached region, a
 * changed cacheable recording is replayed into cacheState and queued in dirty, and anything else
 * is replayed live. beforeGuiRender then clears the queued regions and renders cacheState into the
 * target by briefly swapping the game's main render target.
 */
package dev.ralvevo.vulkanmods.perf;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.ralvevo.vulkanmods.clip.MainTargetSwap;
import dev.ralvevo.vulkanmods.mixin.GuiGraphicsExtractorAccessor;
import dev.ralvevo.vulkanmods.mixin.GuiRendererAccessor;
import dev.ralvevo.vulkanmods.mixin.GuiTextRenderStateAccessor;
import dev.ralvevo.vulkanmods.module.HudModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.ColoredRectangleRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.GuiTextRenderState;
import net.minecraft.client.renderer.state.gui.TiledBlitRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.data.AtlasIds;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.joml.Vector4f;

/** Blits cached HUD regions for modules that didn't change, rendering only dirty ones. */
public final class HudCache {
    private HudCache() {}

    /**
     * Read once from a JVM system property at class load; when false, beginFrame returns false on
     * every frame.
     */
    public static boolean enabled = !Boolean.getBoolean("vulkanmods.noHudCache");

    /**
     * Transparent black, used both for the full clear of a new target and for clearing dirty
     * regions.
     */
    private static final Vector4f CLEAR = new Vector4f(0, 0, 0, 0);

    // Marker ops for structural calls; replay recognizes them by identity.
    private static final Integer NEXT_STRATUM = 1;
    private static final Integer UP = 2;
    private static final Integer BLUR = 3;

    /** Records GUI render calls as ops and builds a signature of the cacheable ones. Items, PIPs,
     *  layered blits, glyphs, blur, and elements with other blending or foreign textures make the
     *  recording uncacheable. */
    private static final class Recorder extends GuiRenderState {
        /**
         * Every call in order, cacheable or not, so that replay can reproduce the module exactly
         * when it is drawn live.
         */
        final List<Object> ops = new ArrayList<>();
        /**
         * Compared with List.equals against the entry's stored copy, so each element's equals
         * decides whether the cached pixels are reused.
         */
        final List<Object> sig = new ArrayList<>();
        boolean cacheable = true;
        GpuTextureView guiAtlas;

        void begin(GpuTextureView atlas) {
            ops.clear();
            sig.clear();
            cacheable = true;
            guiAtlas = atlas;
        }

        /**
         * Structural markers go into both lists so that the signature captures the layering as
         * well as the elements.
         */
        @Override
        public void nextStratum() {
            if (ops == null) { // base-init call before `ops` assigns
                super.nextStratum();
                return;
            }
            ops.add(NEXT_STRATUM);
            sig.add(NEXT_STRATUM);
        }

        @Override
        public void up() {
            if (ops == null) {
                super.up();
                return;
            }
            ops.add(UP);
            sig.add(UP);
        }

        @Override
        public void blurBeforeThisStratum() {
            // Blur samples the scene behind it, which the cache target doesn't hold.
            cacheable = false;
            // Kept in ops so that a live replay still applies the blur.
            ops.add(BLUR);
        }

        @Override
        public void addItem(GuiItemRenderState s) {
            cacheable = false;
            ops.add(s);
        }

        @Override
        public void addPicturesInPictureState(PictureInPictureRenderState s) {
            cacheable = false;
            ops.add(s);
        }

        @Override
        public void addBlitToCurrentLayer(BlitRenderState s) {
            cacheable = false;
            // Wrapped so that replay routes it back to the layer call instead of addGuiElement.
            ops.add(new Layer(s));
        }

        @Override
        public void addGlyphToCurrentLayer(GuiElementRenderState s) {
            cacheable = false;
            // Wrapped for the same reason as Layer: replay must reach addGlyphToCurrentLayer.
            ops.add(new Glyph(s));
        }

        @Override
        public void addText(GuiTextRenderState s) {
            ops.add(s);
            // The signature is built only while still cacheable; textSig may itself clear the
            // flag.
            if (cacheable) sig.add(textSig(s));
        }

        @Override
        public void addGuiElement(GuiElementRenderState s) {
            ops.add(s);
            // Once uncacheable, sig is never compared, so the checks are skipped.
            if (!cacheable) return;
            boolean ok;
            // Only these three element kinds can be cached, and each needs translucent blending
            // and either no texture or the GUI atlas.
            if (s instanceof ColoredRectangleRenderState r) {
                ok = normalBlend(r.pipeline()) && atlasOrNone(r.textureSetup());
            } else if (s instanceof BlitRenderState b) {
                ok = normalBlend(b.pipeline()) && atlasOrNone(b.textureSetup());
            } else if (s instanceof TiledBlitRenderState t) {
                ok = normalBlend(t.pipeline()) && atlasOrNone(t.textureSetup());
            } else {
                ok = false;
            }
            if (ok) sig.add(s);
            else cacheable = false;
        }

        private TextSig textSig(GuiTextRenderState s) {
            GuiTextRenderStateAccessor a = (GuiTextRenderStateAccessor) s;
            StringBuilder chars = new StringBuilder();
            List<Style> styles = new ArrayList<>(2);
            // One-element array so that the lambda can update the previous style.
            Style[] last = {null};
            a.vulkanmods$text().accept((i, style, cp) -> {
                if (style.isObfuscated()) cacheable = false; // randomized per drawn instance -> not cacheable
                if (style != last[0] && !style.equals(last[0])) {
                    styles.add(style);
                    chars.append('\uFFFF'); // sentinel: style-run boundary
                    last[0] = style;
                }
                chars.appendCodePoint(cp);
                return true;
            });
            // Copy the pose so later changes don't affect the signature; Matrix3x2f compares by value.
            return new TextSig(a.vulkanmods$font(), new Matrix3x2f(s.pose), a.vulkanmods$x(), a.vulkanmods$y(),
                    a.vulkanmods$color(), a.vulkanmods$backgroundColor(), a.vulkanmods$dropShadow(),
                    a.vulkanmods$includeEmpty(), s.scissor, chars.toString(), styles);
        }

        /**
         * Texture slot 0 must be empty or the GUI atlas, and slots 1 and 2 must be empty.
         */
        private boolean atlasOrNone(TextureSetup t) {
            GpuTextureView v = t.texure0();
            return (v == null || v == guiAtlas) && t.texure1() == null && t.texure2() == null;
        }
    }

    /**
     * Record equality covers every field, so a change in text, style runs, position, colors, pose
     * or scissor makes the signature differ.
     */
    private record TextSig(Font font, Matrix3x2fc pose, int x, int y, int color, int bg, boolean shadow,
                           boolean empty, ScreenRectangle scissor, String chars, List<Style> styles) {}
    private record Layer(BlitRenderState s) {}
    private record Glyph(GuiElementRenderState s) {}

    /**
     * Accepts only a pipeline with exactly one color target whose blend function is TRANSLUCENT.
     */
    private static boolean normalBlend(RenderPipeline p) {
        List<ColorTargetState> t = p.getColorTargetStates();
        if (t.size() != 1 || t.getFirst() == null) return false;
        Optional<BlendFunction> b = t.getFirst().blendFunction();
        return b.isPresent() && b.get().equals(BlendFunction.TRANSLUCENT);
    }

    /**
     * A module's cached region, in GUI units, is the half-open range [x0,x1) x [y0,y1). valid
     * means the target currently holds, or is about to receive, its pixels.
     */
    private static final class Entry {
        List<Object> sig;  // null = never recorded
        int x0, y0, x1, y1;
        boolean valid;
    }

    /**
     * One recorder is shared by all modules, so only one recording can be in progress at a time.
     */
    private static final Recorder REC = new Recorder();
    private static GuiGraphicsExtractor recEx;
    /**
     * Keyed by module identity; cleared completely when the scale, framebuffer size, resources or
     * font setting change.
     */
    private static final Map<HudModule, Entry> ENTRIES = new IdentityHashMap<>();
    /**
     * A flat list of rectangles blitted this frame, four ints each as x0, y0, x1, y1.
     */
    private static int[] used = new int[64];
    /**
     * Counts ints, not rectangles, so it is always a multiple of four.
     */
    private static int usedCount;
    /**
     * Entries whose recordings sit in cacheState waiting for beforeGuiRender.
     */
    private static final List<Entry> dirty = new ArrayList<>();
    private static GuiRenderState cacheState;
    private static GuiRenderer cacheRenderer;
    private static TextureTarget target;
    /**
     * The settings that were current when ENTRIES was last cleared.
     */
    private static int guiScale, fbW, fbH;
    private static Object reloadProbe; // GUI sprite instance; changes when resources reload
    private static boolean unicode;
    private static boolean active;

    /** True iff this frame records; false to render the registered module straight into `g`. */
    public static boolean beginFrame(Minecraft mc, GuiGraphicsExtractor g) {
        // Cleared first so that an early return leaves active() false.
        active = false;
        if (!enabled) return false;
        if (!dirty.isEmpty()) { // entries recorded last frame that were never rendered into the cache
            for (Entry e : dirty) e.valid = false;
            dirty.clear();
            // Drops the queued ops so that stale recordings are never rendered into the target.
            if (cacheState != null) cacheState.reset();
        }
        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        int scale = mc.getWindow().getGuiScale();
        TextureAtlas atlas = mc.getAtlasManager().getAtlasOrThrow(AtlasIds.GUI);
        Object probe = atlas.getSprite(Identifier.withDefaultNamespace("hud/hotbar"));
        boolean uni = mc.options.forceUnicodeFont().get();
        // Cached pixels depend on all of these, so a change in any of them discards every entry.
        if (scale != guiScale || main.width != fbW || main.height != fbH
                || probe != reloadProbe || uni != unicode) {
            ENTRIES.clear();
            guiScale = scale; fbW = main.width; fbH = main.height; reloadProbe = probe; unicode = uni;
        }
        if (recEx == null) recEx = new GuiGraphicsExtractor(mc, REC, -1, -1);
        // Refreshed every frame so that atlasOrNone compares against the current atlas texture.
        REC.guiAtlas = atlas.getTextureView();
        // Occupancy is tracked per frame.
        usedCount = 0;
        return active = true;
    }

    /** Resets the recorder and returns the graphics to render the next registered module into. */
    public static GuiGraphicsExtractor recorder(Minecraft mc, GuiGraphicsExtractor g) {
        REC.begin(REC.guiAtlas);
        // Copies the real pose so that recorded states carry the same transform.
        recEx.pose().set(g.pose());
        return recEx;
    }

    /** The module has been recorded. Cacheable + fits + free -> blit the cached region;
     *  otherwise the real frame gets the recording. */
    public static void finish(Minecraft mc, GuiGraphicsExtractor g, HudModule m) {
        GuiRenderState real = ((GuiGraphicsExtractorAccessor) g).vulkanmods$state();
        Entry e = ENTRIES.get(m);
        // An empty recording skips caching and replays nothing.
        if (REC.cacheable && !REC.ops.isEmpty()) {
            if (e == null) ENTRIES.put(m, e = new Entry());
            boolean same = e.valid && REC.sig.equals(e.sig);
            int x0, y0, x1, y1;
            if (same) {
                x0 = e.x0; y0 = e.y0; x1 = e.x1; y1 = e.y1;
            } else {
                ScreenRectangle r = bounds(REC.ops);
                if (r == null) { e.valid = false; replay(REC.ops, real); return; } // nothing visible
                // Left and top are clamped to the target; right and bottom are checked against its
                // size below.
                x0 = Math.max(0, r.left());
                y0 = Math.max(0, r.top());
                x1 = r.right();
                y1 = r.bottom();
            }
            // The region must be non-empty, must lie inside the target in pixels, and must not
            // overlap another region blitted this frame. For example, with guiScale 2 and fbW
            // 1920, x1 may be at most 960.
            if (x1 > x0 && y1 > y0 && x1 * guiScale <= fbW && y1 * guiScale <= fbH && free(x0, y0, x1, y1)) {
                if (!same) {
                    // Copied because REC.sig is cleared for the next module.
                    e.sig = new ArrayList<>(REC.sig);
                    e.x0 = x0; e.y0 = y0; e.x1 = x1; e.y1 = y1; e.valid = true;
                    // Clearing this region erases the cached pixels of any overlapping entry.
                    for (Entry o : ENTRIES.values())
                        if (o != e && o.valid && o.x0 < x1 && x0 < o.x1 && o.y0 < y1 && y0 < o.y1) o.valid = false;
                    if (cacheState == null) cacheState = new GuiRenderState();
                    replay(REC.ops, cacheState); // rendered into the target by the next beforeGuiRender
                    dirty.add(e);
                }
                // A dirty entry is blitted as well, because beforeGuiRender fills its pixels
                // before the real renderer draws this blit.
                use(x0, y0, x1, y1);
                blit(real, x0, y0, x1, y1);
                return;
            }
        }
        // A live draw does not refresh the target, so the entry must record again before reuse.
        if (e != null) e.valid = false;
        replay(REC.ops, real); // not cached: render live
    }

    private static boolean free(int x0, int y0, int x1, int y1) {
        for (int i = 0; i < usedCount; i += 4)
            if (used[i] < x1 && x0 < used[i + 2] && used[i + 1] < y1 && y0 < used[i + 3]) return false;
        return true;
    }

    private static void use(int x0, int y0, int x1, int y1) {
        // Doubles the array when needed; because usedCount stays a multiple of four, a single
        // check covers the whole write.
        if (usedCount + 4 > used.length) used = Arrays.copyOf(used, used.length * 2);
        used[usedCount++] = x0; used[usedCount++] = y0;
        used[usedCount++] = x1; used[usedCount++] = y1;
    }

    private static ScreenRectangle bounds(List<Object> ops) {
        // The union of all op bounds. For example, a text at (2,2)-(10,8) and a rectangle at
        // (0,5)-(4,12) give left 0, top 2, width 10, height 10.
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
        boolean any = false;
        for (Object o : ops) {
            ScreenRectangle b = o instanceof GuiTextRenderState t ? t.bounds()
                    : o instanceof GuiElementRenderState s ? s.bounds() : null; // custom ops have no bounds
            if (b == null) continue;
            any = true;
            x0 = Math.min(x0, b.left()); y0 = Math.min(y0, b.top());
            x1 = Math.max(x1, b.right()); y1 = Math.max(y1, b.bottom());
        }
        return any ? new ScreenRectangle(x0, y0, x1 - x0, y1 - y0) : null;
    }

    private static void replay(List<Object> ops, GuiRenderState s) {
        for (Object o : ops) {
            // Markers are matched by identity first, and Layer and Glyph come before the general
            // element case, so each op returns through the call that recorded it.
            if (o == NEXT_STRATUM) s.nextStratum();
            else if (o == UP) s.up();
            else if (o instanceof GuiTextRenderState t) s.addText(t);
            else if (o instanceof GuiItemRenderState i) s.addItem(i);
            else if (o instanceof PictureInPictureRenderState p) s.addPicturesInPictureState(p);
            else if (o instanceof Layer l) s.addBlitToCurrentLayer(l.s());
            else if (o instanceof Glyph g) s.addGlyphToCurrentLayer(g.s());
            else if (o instanceof GuiElementRenderState el) s.addGuiElement(el);
            else if (o == BLUR) s.blurBeforeThisStratum();
        }
    }

    /**
     * Premultiplied-alpha textured pipeline used to draw cached regions back into the frame.
     */
    private static final RenderPipeline BLIT = RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA;

    private static void blit(GuiRenderState real, int x0, int y0, int x1, int y1) {
        ensureTarget();
        // Map GUI coordinates to UVs of the framebuffer-sized target; V is flipped.
        float sw = (float) guiScale / fbW, sh = (float) guiScale / fbH;
        // The identity pose keeps the coordinates as absolute GUI units, and color -1 has every
        // channel at full.
        real.addGuiElement(new BlitRenderState(BLIT,
                TextureSetup.singleTexture(target.getColorTextureView(),
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST)),
                new Matrix3x2f(), x0, y0, x1, y1,
                x0 * sw, x1 * sw, 1f - y0 * sh, 1f - y1 * sh, -1, null));
    }

    private static void ensureTarget() {
        // Rebuilt whenever the framebuffer size differs from the target's.
        if (target == null || target.width != fbW || target.height != fbH) {
            if (target != null) target.destroyBuffers();
            // A new target starts fully transparent.
            target = new TextureTarget("VulkanMods HUD cache", fbW, fbH, GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
            RenderSystem.getDevice().createCommandEncoder()
                    .clearColorAndDepthTextures(target.getColorTexture(), CLEAR, target.getDepthTexture(), 0.0);
            for (Entry e : ENTRIES.values()) // the new target holds none of the other entries' pixels
                if (!dirty.contains(e)) e.valid = false;
        }
    }

    /** Called before a GuiRenderer renders: draws pending cache entries into the cache target
     *  with a separate GuiRenderer over the cache state. */
    public static void beforeGuiRender(GuiRenderer renderer) {
        // Returns for its own renderer, because cacheRenderer.render() reaches this hook again,
        // and also when nothing is pending.
        if (renderer == cacheRenderer || dirty.isEmpty() || cacheState == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (cacheRenderer == null)
            cacheRenderer = new GuiRenderer(cacheState, ((GuiRendererAccessor) renderer).vulkanmods$dispatcher(), List.of());
        ensureTarget();
        CommandEncoder enc = RenderSystem.getDevice().createCommandEncoder();
        for (Entry e : dirty) {
            // GUI units to pixels, with right and bottom clamped. For example, at guiScale 3, x
            // from 5 to 40 becomes pixels 15 to 120.
            int px0 = e.x0 * guiScale, px1 = Math.min(fbW, e.x1 * guiScale);
            int py0 = e.y0 * guiScale, py1 = Math.min(fbH, e.y1 * guiScale);
            // Clear only the dirty region; the texture's y origin is at the bottom.
            enc.clearColorAndDepthTextures(target.getColorTexture(), CLEAR, target.getDepthTexture(), 0.0,
                    px0, fbH - py1, px1 - px0, py1 - py0, 0);
        }
        // Cleared before rendering so that the next beginFrame does not treat these entries as
        // unrendered.
        dirty.clear();
        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        MainTargetSwap swap = (MainTargetSwap) mc.gameRenderer;
        // Redirects main-target drawing into the cache target; the finally block restores it even
        // if rendering throws.
        swap.vulkanmods$setMainTarget(target);
        try {
            cacheRenderer.render();
        } finally {
            swap.vulkanmods$setMainTarget(main);
        }
        cacheRenderer.endFrame();
    }

    /**
     * Whether the current frame records modules, as last set by beginFrame.
     */
    public static boolean active() {
        return active;
    }
}
