/*
 * Routes mod HUD drawing into separate transparent full-screen layers and blends them back over
 * the main image, so each layer also exists on its own texture. Each frame, begin decides whether
 * routing is on. Then target picks, for each HUD box, the first of up to four groups where it
 * stays clear of every box already committed there, and drawn commits it. renderGroups draws each
 * used group, plus an overlay level, into its own texture by temporarily swapping the main render
 * target. composite and endFrame blend these back, and endFrame advances the frame counter that
 * expires the per-frame state.
 */
package dev.ralvevo.vulkanmods.clip;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.ralvevo.vulkanmods.VulkanMods;
import dev.ralvevo.vulkanmods.module.HudModule;
import dev.ralvevo.vulkanmods.module.MiniMods;
import dev.ralvevo.vulkanmods.module.Modules;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.resources.Identifier;

import org.joml.Vector4f;

/**
 * Routet Mod-HUDs in bis zu vier Vollbild-Gruppen (plus eine Overlay-Ebene) und setzt
 * sie mit Premultiplied Alpha wieder zusammen. Sich überlappende Mods landen in
 * verschiedenen Gruppen.
 */
public final class HudComposite {
    public static final int MAX_GROUPS = 4;
    /** Rand in GUI-Einheiten um jede Mod-Box. */
    public static final int MARGIN = 3;
    /**
     * Extra spacing added to MARGIN when testing overlap in target.
     */
    private static final int GROUP_SLACK = 6;
    private static final int OVERLAY = MAX_GROUPS;
    private static final Vector4f CLEAR = new Vector4f(0, 0, 0, 0);
    private static final RenderPipeline COMPOSITE = RenderPipeline.builder(new RenderPipeline.Snippet[0]).withLocation(VulkanMods.id("pipeline/clip_hud_composite")).withVertexShader(Identifier.withDefaultNamespace("core/screenquad")).withFragmentShader(Identifier.withDefaultNamespace("core/blit_screen")).withBindGroupLayout(BindGroupLayouts.IN_SAMPLER).withColorTargetState(new ColorTargetState(java.util.Optional.of(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA), GpuFormat.RGBA8_UNORM, 15)).withPrimitiveTopology(PrimitiveTopology.TRIANGLES).build();
    /**
     * One slot per group plus the overlay slot; states and renderers persist across frames,
     * extractors are cleared in endFrame.
     */
    private static final GuiRenderState[] STATE = new GuiRenderState[MAX_GROUPS + 1];
    private static final GuiRenderer[] RENDERER = new GuiRenderer[MAX_GROUPS + 1];
    private static final GuiGraphicsExtractor[] EX = new GuiGraphicsExtractor[MAX_GROUPS + 1];
    private static final TextureTarget[] TARGET = new TextureTarget[MAX_GROUPS + 1];
    private static FeatureRenderDispatcher dispatcher;
    public static final int MAX_MODS = 48;
    private static final HudModule[] MOD = new HudModule[MAX_MODS];
    /**
     * Four ints per committed mod: x, y, width and height in GUI units.
     */
    private static final int[] BOX = new int[MAX_MODS * 4];
    private static final int[] GROUP = new int[MAX_MODS];
    private static int count;
    private static int groups;
    private static int guiW = 1;
    private static int guiH = 1;
    private static boolean routing;
    private static boolean overlayUsed;
    private static boolean deferred;
    /**
     * frame counts finished frames; routedFrame remembers which frame filled the tables, so
     * active() turns false once endFrame advances frame.
     */
    private static long frame;
    private static long routedFrame = -1L;
    private static final GpuTexture[] SMALL = new GpuTexture[MAX_GROUPS];
    private static final GpuTextureView[] SMALL_VIEW = new GpuTextureView[MAX_GROUPS];
    private static int smallW;
    private static int smallH;

    private HudComposite() {}

    static void dispatcher(final FeatureRenderDispatcher d) {
        // Renderers are bound to a dispatcher, so a new one closes and drops them; extractor()
        // rebuilds them lazily.
        if (d == null || d == dispatcher) return;
        for (int i = 0; i <= OVERLAY; i++) {
            if (RENDERER[i] != null) RENDERER[i].close();
            RENDERER[i] = null;
            STATE[i] = null;
        }
        dispatcher = d;
    }

    private static boolean wanted(final Minecraft mc) {
        final MiniMods.Clips c = Modules.CLIPS;
        if (!c.on() || !c.ui.on() || !c.layers.on() || dispatcher == null || mc.level == null)
            return false;
        if (mc.gui.screen() != null || mc.options.keyPlayerList.isDown())
            return false;
        // Routing needs a renderer that can swap its main target, since renderGroups casts to it.
        return mc.gameRenderer instanceof MainTargetSwap;
    }

    public static void begin(final Minecraft mc, final int sw, final int sh) {
        count = 0;
        groups = 0;
        routing = wanted(mc);
        deferred = false;
        if (routing) {
            final long now = System.nanoTime();
            // If routing is wanted but neither recorder is due at this instant, HUDs draw normally
            // and deferred records that this frame was skipped.
            if (!ClipRecorder.due(now) && !LosslessRecorder.due(now)) {
                routing = false;
                deferred = true;
            }
        }
        if (routing) {
            routedFrame = frame;
            // Floored at 1 because pixelBox divides by these.
            guiW = Math.max(1, sw);
            guiH = Math.max(1, sh);
        }
    }

    /** Liefert den Extractor der ersten Gruppe, in der sich die Box mit keiner anderen
     *  überschneidet, sonst den Basis-Extractor. */
    public static GuiGraphicsExtractor target(final GuiGraphicsExtractor g, final int[] box) {
        if (!routing || count >= MAX_MODS) return g;
        // Each box is grown by s = 9 on every side, so two boxes share a group only with at least
        // 18 units between them.
        final int s = MARGIN + GROUP_SLACK;
        for (int grp = 0; grp < MAX_GROUPS; grp++) {
            boolean free = true;
            // Only boxes committed in this group count; the slot at index count holds no committed
            // box yet.
            for (int j = 0; j < count && free; j++) {
                if (GROUP[j] != grp) continue;
                final int o = j * 4;
                free = box[0] + box[2] + s <= BOX[o] - s || BOX[o] + BOX[o + 2] + s <= box[0] - s
                        || box[1] + box[3] + s <= BOX[o + 1] - s
                        || BOX[o + 1] + BOX[o + 3] + s <= box[1] - s;
            }
            if (free) {
                GROUP[count] = grp;
                // Stores the box only tentatively: count is not advanced here, so drawn commits it
                // or the next call overwrites the slot.
                System.arraycopy(box, 0, BOX, count << 2, 4);
                return extractor(grp);
            }
        }
        // All four groups are blocked, so the HUD draws to the base extractor and is not routed.
        return g;
    }

    public static void drawn(final GuiGraphicsExtractor used, final HudModule m, final int[] exact) {
        // Commits only if the HUD actually drew to the extractor that target chose for this slot;
        // the exact box then replaces the tentative one.
        if (!routing || count >= MAX_MODS || used != EX[GROUP[count]]) return;
        System.arraycopy(exact, 0, BOX, count << 2, 4);
        MOD[count] = m;
        // Commits in groups 0 and 2 give groups = 3, so group 1 is rendered and blended too, even
        // if empty.
        groups = Math.max(groups, GROUP[count] + 1);
        count++;
    }

    public static GuiGraphicsExtractor overlay() {
        if (dispatcher == null) return null;
        // The overlay works without routing or a recorder being due, and endFrame blends it on top
        // of the main target.
        overlayUsed = true;
        return extractor(OVERLAY);
    }

    private static GuiGraphicsExtractor extractor(final int g) {
        if (EX[g] == null) {
            if (RENDERER[g] == null) {
                STATE[g] = new GuiRenderState();
                RENDERER[g] = new GuiRenderer(STATE[g], dispatcher, List.of());
            }
            // A fresh extractor each frame, since endFrame clears EX; it writes into the
            // persistent state of its level.
            EX[g] = new GuiGraphicsExtractor(Minecraft.getInstance(), STATE[g], -1, -1);
        }
        return EX[g];
    }

    static boolean deferred() { return deferred; }
    static boolean active() { return routedFrame == frame && count > 0; }
    static int count() { return active() ? count : 0; }
    static HudModule module(final int i) { return MOD[i]; }
    static int group(final int i) { return GROUP[i]; }
    static int guiW() { return guiW; }
    static int guiH() { return guiH; }

    /** Liefert [x0,y0,x1,y1] in Puffer-Pixeln inklusive Rand, auf den Puffer begrenzt. */
    static int[] pixelBox(final int i, final int fw, final int fh) {
        // With GUI width 480 and buffer width 1920, sx = 4. A box at x 10 with width 50 then spans
        // 28 to 252 once MARGIN is added, floored and ceiled so its edges are covered.
        final double sx = (double) fw / guiW;
        final double sy = (double) fh / guiH;
        final int o = i * 4;
        return new int[] {
            Math.max(0, (int) Math.floor((BOX[o] - MARGIN) * sx)),
            Math.max(0, (int) Math.floor((BOX[o + 1] - MARGIN) * sy)),
            Math.min(fw, (int) Math.ceil((BOX[o] + BOX[o + 2] + MARGIN) * sx)),
            Math.min(fh, (int) Math.ceil((BOX[o + 1] + BOX[o + 3] + MARGIN) * sy))};
    }

    static GpuTexture full(final int g) { return TARGET[g].getColorTexture(); }

    static void renderGroups(final Minecraft mc) {
        final boolean mods = routedFrame == frame && count > 0;
        if (!mods && !overlayUsed) return;
        final RenderTarget main = mc.gameRenderer.mainRenderTarget();
        final MainTargetSwap swap = (MainTargetSwap) mc.gameRenderer;
        final GpuDevice device = RenderSystem.getDevice();
        for (int g = 0; g <= OVERLAY; g++) {
            // A group is drawn only when mods were committed and its index is below groups; the
            // overlay slot is drawn only when used.
            if (g < MAX_GROUPS ? !mods || g >= groups : !overlayUsed) continue;
            // Layer targets follow the main target size and are recreated when it changes.
            if (TARGET[g] == null || TARGET[g].width != main.width || TARGET[g].height != main.height) {
                if (TARGET[g] != null) TARGET[g].destroyBuffers();
                TARGET[g] = new TextureTarget("VulkanMods HUD layer " + g, main.width, main.height, GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
            }
            // Cleared to fully transparent each frame so nothing from an earlier frame shows
            // through.
            device.createCommandEncoder().clearColorAndDepthTextures(TARGET[g].getColorTexture(), CLEAR, TARGET[g].getDepthTexture(), 0);
            // The GUI renderer draws into the current main target, so the swap redirects it;
            // finally restores the real target even if rendering throws.
            swap.vulkanmods$setMainTarget(TARGET[g]);
            try { RENDERER[g].render(); }
            finally { swap.vulkanmods$setMainTarget(main); }
            RENDERER[g].endFrame();
        }
    }

    static void composite(final Minecraft mc) {
        if (!active()) return;
        // Groups blend in index order over the main target with premultiplied alpha.
        for (int g = 0; g < groups; g++) blend(mc.gameRenderer.mainRenderTarget(), TARGET[g]);
    }

    static void endFrame(final Minecraft mc) {
        if (overlayUsed && TARGET[OVERLAY] != null)
            blend(mc.gameRenderer.mainRenderTarget(), TARGET[OVERLAY]);
        overlayUsed = false;
        // Drops this frame's extractors so extractor() makes new ones next frame.
        for (int g = 0; g <= OVERLAY; g++) EX[g] = null;
        if (routedFrame == frame) routing = false;
        deferred = false;
        // Advancing frame makes active() false and count() zero until begin routes again.
        frame++;
    }

    private static void blend(final RenderTarget dst, final TextureTarget src) {
        final GpuDevice device = RenderSystem.getDevice();
        // One full-screen triangle of three vertices samples the layer with nearest filtering,
        // since layer and destination have the same size.
        try (RenderPass pass = device.createCommandEncoder().createRenderPass(() -> "VulkanMods HUD composite", dst.getColorTextureView(), java.util.Optional.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setPipeline(RenderSystem.getCompiledPipeline(COMPOSITE));
            pass.setUniform("InSampler", src.getColorTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            pass.draw(3, 1, 0, 0);
        }
    }

    static GpuTexture small(final int g) { return SMALL[g]; }

    /** Skaliert jede benutzte Gruppe mit linearem Sampling auf {@code fw}×{@code fh} herunter. */
    static void scaleGroups(final int fw, final int fh) {
        final GpuDevice device = RenderSystem.getDevice();
        if (smallW != fw || smallH != fh) {
            closeSmall();
            for (int g = 0; g < MAX_GROUPS; g++) {
                SMALL[g] = device.createTexture("VulkanMods clip layer " + g, 10, GpuFormat.RGBA8_UNORM, fw, fh, 1, 1);
                SMALL_VIEW[g] = device.createTextureView(SMALL[g]);
            }
            smallW = fw;
            smallH = fh;
        }
        for (int g = 0; g < groups; g++) {
            try (RenderPass pass = device.createCommandEncoder().createRenderPass(() -> "VulkanMods clip layer downscale", SMALL_VIEW[g], java.util.Optional.empty())) {
                RenderSystem.bindDefaultUniforms(pass);
                pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.TRACY_BLIT));
                pass.setUniform("InSampler", TARGET[g].getColorTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
                pass.draw(3, 1, 0, 0);
            }
        }
    }

    private static void closeSmall() {
        for (int g = 0; g < MAX_GROUPS; g++) {
            if (SMALL_VIEW[g] != null) SMALL_VIEW[g].close();
            if (SMALL[g] != null) SMALL[g].close();
            SMALL_VIEW[g] = null;
            SMALL[g] = null;
        }
        // Zero size forces scaleGroups to allocate again on its next call.
        smallW = smallH = 0;
    }

    static void closeScaled() { closeSmall(); }
}
