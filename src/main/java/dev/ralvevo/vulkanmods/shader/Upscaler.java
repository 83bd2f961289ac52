package dev.ralvevo.vulkanmods.shader;

import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.resource.ResourceHandle;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.DeviceInfo;

import dev.ralvevo.vulkanmods.VulkanMods;
import dev.ralvevo.vulkanmods.module.Modules;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.Identifier;

import org.joml.Vector4fc;

/**
 * Die Hochskalierung: die Welt wird in ein niedrig aufgelöstes Ziel gerendert und am Ende von einer
 * {@code upscale_*}-Post-Kette (FSR 1.0, Bikubisch + Schärfen oder Lanczos) in das volle Ziel hochgerechnet.
 */
public final class Upscaler {

    /** Die Kennung des vollen Ziels in der Kette. */
    public static final Identifier FULL = VulkanMods.id("full");

    /** Was die Kette von außen bekommt: ihr Hauptziel und das volle Ziel. */
    private static final Set<Identifier> TARGETS = Set.of(PostChain.MAIN_TARGET_ID, FULL);

    /** Das niedrig aufgelöste Ziel. */
    private static RenderTarget low;

    /** Gesetzt von {@link #begin} bis {@link #end} — dazwischen liegt das ganze Weltrendern. */
    private static boolean active;

    /** Einmal ausgefallen, bleibt die Hochskalierung bis zum Neustart aus. */
    private static boolean failed;

    /** Die Breite, auf die der Levelrenderer zuletzt gebracht wurde. */
    private static int levelW = -1;

    /** Die Höhe, auf die der Levelrenderer zuletzt gebracht wurde — dazu {@link #levelW}. */
    private static int levelH = -1;

    /** Die Auflösung, in die hinein wir hochskalieren — für die Meldung. */
    private static int FULL_SIZE_W, FULL_SIZE_H;

    private Upscaler() {}

    /** Das Modul ist an, nicht ausgefallen, und eine Welt ist geladen. */
    public static boolean enabled() {
        // failed is set only by end() and never cleared, so one failure disables upscaling for the
        // rest of the session.
        return Modules.UPSCALING.on() && !failed && Minecraft.getInstance().level != null;
    }

    /**
     * Welches Verfahren läuft. "Automatisch" wählt nach dem Namen des Geräts.
     */
    public static String algorithm() {
        String selected = Modules.UPSCALING.algorithm.get();
        if (!"Automatisch".equals(selected)) {
            return selected;
        }

        // NVIDIA rechnet mit Bikubisch + Schärfen, Intel mit Lanczos, alles andere mit FSR.
        String device = "";
        // If the device lookup throws, device stays empty and the choice falls through to FSR.
        try {
            DeviceInfo info = RenderSystem.getDevice().getDeviceInfo();
            device = (info.vendorName() + " " + info.name()).toLowerCase(Locale.ROOT);
        } catch (RuntimeException ignored) {
            // Ohne Gerät den Standardweg.
        }

        if (device.contains("nvidia") || device.contains("geforce")) {
            return "Bikubisch + Schärfen (NVIDIA-Stil)";
        } else if (device.contains("intel")) {
            return "Lanczos (Intel / universell)";
        } else {
            return "FSR 1.0 (AMD)";
        }
    }

    /** Die Post-Kette zum gewählten Verfahren; alles Unbekannte läuft mit FSR. */
    private static Identifier chain() {
        String algorithmName = algorithm();
        // Any name not matched here, including unknown option values, uses upscale_fsr.
        return VulkanMods.id("Bikubisch + Schärfen (NVIDIA-Stil)".equals(algorithmName) ? "upscale_nis"
            : "Lanczos (Intel / universell)".equals(algorithmName) ? "upscale_lanczos"
            : "upscale_fsr");
    }

    /** Die Auflösung — bei aktiver Hochskalierung niedrig und voll. */
    public static String describe() {
        RenderTarget full = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // When upscaling is not active this frame, only the full size is reported.
        if (!active || low == null) {
            return full.width + "x" + full.height;
        }
        return low.width + "x" + low.height + " -> " + FULL_SIZE_W + "x" + FULL_SIZE_H;
    }

    /**
     * Legt das niedrig aufgelöste Ziel an, bringt das HUD-Ziel und den Levelrenderer auf dessen Größe und leert
     * es — und liefert es zurück, oder {@code null}, wenn ohne Hochskalierung gerendert wird.
     */
    public static RenderTarget begin(RenderTarget full, RenderTarget hud3D, Vector4fc clearColor) {
        Minecraft mc = Minecraft.getInstance();
        // Reset every frame, so a frame without a matching end() does not leave active set.
        active = false;

        RenderTarget target = full;
        if (enabled()) {
            float scale = Modules.UPSCALING.scale();
            // Example: 1920x1080 at scale 1.5 gives 1280x720; each side is floored at 16 pixels.
            int w = Math.max(16, Math.round(full.width / scale));
            int h = Math.max(16, Math.round(full.height / scale));
            if (low == null) {
                low = new MainTarget(w, h);
            } else if (low.width != w || low.height != h) {
                low.resize(w, h);
            }
            target = low;
            active = true;
            FULL_SIZE_W = full.width;
            FULL_SIZE_H = full.height;
        } else if (low != null) {
            // Turning upscaling off frees the low target; it is rebuilt when upscaling is turned
            // on again.
            low.destroyBuffers();
            low = null;
        }

        // The HUD target follows whichever target the world is drawn into, the full one when
        // upscaling is off.
        if (hud3D.width != target.width || hud3D.height != target.height) {
            hud3D.resize(target.width, target.height);
        }

        // Den Levelrenderer nur bei einer Größenänderung neu aufsetzen.
        if (levelW != target.width || levelH != target.height) {
            mc.levelRenderer.resize(target.width, target.height);
            levelW = target.width;
            levelH = target.height;
        }

        if (!active) {
            return null;
        }
        // The low target is cleared every frame before world rendering, colour to clearColor and
        // depth to 0.0.
        RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(
            low.getColorTexture(), clearColor,
            low.getDepthTexture(), 0.0);
        return low;
    }

    /** Merkt sich eine Größe, auf die der Levelrenderer anderswo gebracht wurde. */
    public static void vanillaResized(int w, int h) {
        // Keeps the recorded size in step, so begin() resizes the level renderer only when the
        // size really differs.
        levelW = w;
        levelH = h;
    }

    /**
     * Rechnet das niedrige Bild über die Post-Kette in das volle Ziel hoch. {@code false}, wenn nichts zu tun war
     * oder die Kette ausgefallen ist; dann bleibt die Hochskalierung bis zum Neustart aus.
     */
    public static boolean end(RenderTarget full, GraphicsResourceAllocator pool) {
        if (!active) {
            return false;
        }
        // Cleared before the chain runs, so a failure also leaves active false.
        active = false;
        Minecraft mc = Minecraft.getInstance();

        try {
            PostChain chain = mc.getShaderManager().getPostChain(chain(), TARGETS);
            if (chain == null) {
                throw new IllegalStateException("post chain " + chain() + " not available");
            }
            FrameGraphBuilder frame = new FrameGraphBuilder();
            Map<Identifier, ResourceHandle<RenderTarget>> handles = new HashMap<>();
            // The chain reads the low target as its main input and writes into the full target.
            handles.put(PostChain.MAIN_TARGET_ID, frame.importExternal("main", low));
            handles.put(FULL, frame.importExternal("full", full));

            // The bundle lets the chain replace handles for its own intermediate targets as it
            // adds its passes.
            chain.addToFrame(frame, full.width, full.height, new PostChain.TargetBundle() {
                @Override
                public void replace(Identifier id, ResourceHandle<RenderTarget> handle) {
                    handles.put(id, handle);
                }

                @Override
                public ResourceHandle<RenderTarget> get(Identifier id) {
                    return handles.get(id);
                }
            });

            frame.execute(pool);
            return true;
        } catch (RuntimeException e) {
            // Permanent until restart; enabled() checks this flag.
            failed = true;
            System.err.println("[VulkanMods] Hochskalierung ausgefallen, wird bis zum Neustart ausgeschaltet: " + e);
            e.printStackTrace();
            return false;
        }
    }
}
