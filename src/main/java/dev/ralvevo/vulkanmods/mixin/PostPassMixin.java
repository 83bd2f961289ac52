package dev.ralvevo.vulkanmods.mixin;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.ralvevo.vulkanmods.shader.GBuffers;
import dev.ralvevo.vulkanmods.shader.ShaderRuntime;
import dev.ralvevo.vulkanmods.shader.SolidDepth;

import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** The post-pass binding hooks.
 *
 *  <p>The pack's {@code VMShader} block is bound from {@link ShaderRuntime},
 *  and the sampler names {@code SolidDepthSampler} ({@link SolidDepth}),
 *  {@code VmSh*}, {@code VmWtNSampler} and {@code VmGbNSampler}
 *  ({@link GBuffers}) are rebound to their textures.
 */
@Mixin(PostPass.class)
public class PostPassMixin {

    /// ── the uniform block: the pack's VMShader ──
    ///
    /// Binding is by name: only `VMShader` is rerouted, and only while
    /// `ShaderRuntime` has a buffer for it.
    @Redirect(method = "lambda$addToFrame$1", require = 1,
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/renderpearl/api/commands/RenderPass;"
                            + "setUniform(Ljava/lang/String;"
                            + "Lcom/mojang/renderpearl/api/buffers/GpuBuffer;)V"))
    private void vulkanmods$uniform(RenderPass pass, String name, GpuBuffer value) {
        // The literal comes first in the compare, so a null name does not throw.
        if ("VMShader".equals(name)) {
            GpuBuffer b = ShaderRuntime.buffer();
            // With no buffer from ShaderRuntime, the stock buffer stays bound.
            if (b != null) {
                value = b;
            }
        }
        pass.setUniform(name, value);
    }

    /// ── samplers: depth, shadow, water and G-buffer textures ──
    ///
    /// The index N of `VmWtNSampler` and `VmGbNSampler` sits between the
    /// four-letter prefix and the `Sampler` suffix.
    @Redirect(method = "lambda$addToFrame$1", require = 1,
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/renderpearl/api/commands/RenderPass;"
                            + "setUniform(Ljava/lang/String;"
                            + "Lcom/mojang/renderpearl/api/textures/GpuTextureView;"
                            + "Lcom/mojang/renderpearl/api/textures/GpuSampler;)V"))
    private void vulkanmods$sampler(RenderPass pass, String name, GpuTextureView view,
                              GpuSampler sampler) {
        if ("SolidDepthSampler".equals(name)) {
            GpuTextureView v = SolidDepth.view();
            if (v != null) {
                view = v;
            }
        } else if (name.startsWith("VmSh")) {
            // Any name with this prefix is handed over whole; a null result keeps the stock view.
            GpuTextureView v = GBuffers.shadowInput(name);
            if (v != null) {
                view = v;
            }
        } else if (name.startsWith("VmWt") && name.endsWith("Sampler")) {
            try {
                // substring(4, length - 7) strips "VmWt" and "Sampler": "VmWt2Sampler" gives "2".
                // The prefix and suffix cannot overlap, so the range is never inverted.
                view = GBuffers.waterView(Integer.parseInt(
                        name.substring(4, name.length() - 7)));
            } catch (NumberFormatException e) {
                // keep the original view
            }
        } else if (name.startsWith("VmGb") && name.endsWith("Sampler")) {
            try {
                // Same parse as above. "VmGbSampler" yields "" and "VmGbXSampler" yields "X"; both
                // throw and keep the stock view.
                int idx = Integer.parseInt(name.substring(4, name.length() - 7));
                GpuTextureView v = GBuffers.view(idx);
                if (v != null) {
                    view = v;
                }
            } catch (NumberFormatException e) {
                // keep the original view
            }
        }
        // Always reached, so names that match nothing still get their stock binding.
        pass.setUniform(name, view, sampler);
    }
}
