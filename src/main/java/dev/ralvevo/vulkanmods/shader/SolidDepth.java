package dev.ralvevo.vulkanmods.shader;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/**
 * A copy of the main target's depth, taken at the moment {@link #capture} is
 * called, and exposed to shader packs under {@link #SAMPLER}.
 */
public final class SolidDepth {

    /** The sampler name a pack gets to use for the captured depth. */
    public static final String SAMPLER = "SolidDepthSampler";

    private static TextureTarget target;
    private static boolean valid;

    private SolidDepth() {}

    public static boolean wanted() {
        return ShaderRuntime.active();
    }

    /**
     * Copy the main target's depth. A failure here only marks the copy invalid
     * and is logged; the frame goes on.
     */
    public static void capture(RenderTarget main) {
        GpuTexture src = main.getDepthTexture();
        // With no depth texture, valid keeps whatever value the last capture left.
        if (src == null) {
            return;
        }
        try {
            // Recreated only on a size change; the depth format is read only when the target is
            // created.
            if (target == null || target.width != main.width || target.height != main.height) {
                if (target != null) {
                    target.destroyBuffers();
                }
                // No colour attachment: this target is depth only.
                target = new TextureTarget("VulkanMods solid depth", main.width, main.height, null, src.getFormat());
            }
            target.copyDepthFrom(main);
            valid = true;
        } catch (RuntimeException e) {
            // After a failure, view() returns null until a later capture succeeds.
            valid = false;
            System.err.println("[VulkanMods] Solid depth copy: " + e);
        }
    }

    /** The view of the captured depth while it is valid, else null. */
    public static GpuTextureView view() {
        return valid && target != null ? target.getDepthTextureView() : null;
    }
}
