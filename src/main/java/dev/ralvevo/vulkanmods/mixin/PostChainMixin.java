package dev.ralvevo.vulkanmods.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.ralvevo.vulkanmods.shader.GBuffers;
import dev.ralvevo.vulkanmods.shader.ShaderPacks;
import dev.ralvevo.vulkanmods.shader.ShaderRuntime;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostChainConfig;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Shader pack hooks on {@link PostChain}: persistent targets are
 *  registered, and target sizes and color formats follow the pack.
 *
 *  <p>Where {@link ShaderPacks#format} returns null and
 *  {@link ShaderRuntime#targetDivisor} returns 1 or less, the chain
 *  renders unchanged.
 */
@Mixin(PostChain.class)
public class PostChainMixin {

    /// ── persistent targets ──
    ///
    /// Every persistent target PostChain hands back is passed on to
    /// `GBuffers` together with its id.
    @Inject(method = "getOrCreatePersistentTarget", require = 1,
            at = @At("RETURN"))
    private void vulkanmods$persistent(Identifier id,
                                 RenderTargetDescriptor descriptor,
                                 CallbackInfoReturnable<RenderTarget> cir) {
        // The RETURN hook fires for both found and newly created targets, so GBuffers may receive
        // the same id more than once.
        GBuffers.persistentTarget(id, cir.getReturnValue());
    }

    /// ── target shape: size divisor and color format ──
    ///
    /// A divisor above 1 shrinks the target (rounding up); a `format`
    /// override swaps the format of the color descriptor only, depth keeps
    /// its own. The target id comes from `@Local`.
    @WrapOperation(method = "addToFrame", require = 1,
            at = @At(value = "NEW",
                    target = "Lcom/mojang/blaze3d/resource/RenderTargetDescriptor;"))
    private RenderTargetDescriptor vulkanmods$targetShape(int width, int height,
                                   RenderTargetDescriptor.TextureProperties color,
                                   RenderTargetDescriptor.TextureProperties depth,
                                   Operation<RenderTargetDescriptor> original,
                                   @Local Identifier id) {
        int div = ShaderRuntime.targetDivisor(id);
        if (div > 1) {
            // Ceiling division: 1081 / 2 gives 541, not 540. A positive size never shrinks to 0.
            width = (width + div - 1) / div;
            height = (height + div - 1) / div;
        }
        GpuFormat format = ShaderPacks.format(id);
        // A null color descriptor has no color attachment, so there is nothing to override. Depth
        // is always passed on as it came.
        if (format != null && color != null) {
            // The clear color is kept; only the format changes.
            color = new RenderTargetDescriptor.TextureProperties(
                    color.clearColor(), format);
        }
        return original.call(width, height, color, depth);
    }

    /// ── pass format: the pipeline must match its target ──
    ///
    /// The pass pipeline's color target state gets the same format
    /// override as the pass's output target.
    @WrapOperation(method = "createPass", require = 1,
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/renderpearl/api/pipeline/RenderPipeline$Builder;"
                            + "withColorTargetState(Lcom/mojang/renderpearl/api/pipeline/ColorTargetState;)Lcom/mojang/renderpearl/api/pipeline/RenderPipeline$Builder;"))
    private static RenderPipeline.Builder vulkanmods$passFormat(RenderPipeline.Builder builder,
                                 ColorTargetState state,
                                 Operation<RenderPipeline.Builder> original,
                                 @Local(argsOnly = true) PostChainConfig.Pass config) {
        // This looks up the same id that targetShape uses for the output target, so the pipeline
        // and target formats agree. If the two lookups diverged, the pass would write to a target
        // of a different format.
        GpuFormat format = ShaderPacks.format(config.outputTarget());
        if (format != null) {
            // Blend function and write mask are carried over from the stock state.
            state = new ColorTargetState(state.blendFunction(), format,
                    state.writeMask());
        }
        return original.call(builder, state);
    }
}
