/*
 * With GBuffers.entityMode nonzero, each draw is routed through GBuffers.entityDraw, which either
 * supplies a replacement pipeline or drops the draw. The replacement is kept in a static field at
 * the head of draw and read by the ModifyArg on getCompiledPipeline later in the same call. This
 * relies on no other draw running between those two points.
 */
package dev.ralvevo.vulkanmods.mixin;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.ralvevo.vulkanmods.shader.GBuffers;

import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PreparedRenderType.class)
public class PreparedRenderTypeMixin {
    /**
     * Pipeline chosen for the draw in progress; null means the original pipeline is used.
     */
    @Unique
    private static RenderPipeline vulkanmods$swap;

    @Inject(method = "draw", require = 1, at = @At("HEAD"), cancellable = true)
    private void vulkanmods$entityDraw(StagedVertexBuffer.ExecuteInfo info, RenderPass pass,
                                 RenderPipeline pipeline, CallbackInfo ci) {
        // Cleared first so that a choice left by an earlier draw that never reached
        // getCompiledPipeline is not applied to this one.
        vulkanmods$swap = null;
        // Mode 0 leaves both the draw and its pipeline untouched.
        if (GBuffers.entityMode == 0) {
            return;
        }
        // A null result means this draw has no pipeline in the current mode.
        RenderPipeline p = GBuffers.entityDraw(pipeline);
        if (p == null) {
            ci.cancel(); // no pipeline for this draw: skip it
        } else {
            vulkanmods$swap = p;
        }
    }

    /// Hands the pipeline chosen at the head of `draw` to
    /// `getCompiledPipeline`, once; without one the original pipeline
    /// passes through.
    @ModifyArg(method = "draw", require = 1,
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/systems/RenderSystem;"
                            + "getCompiledPipeline(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;"
                            + ")Lcom/mojang/renderpearl/api/pipeline/CompiledRenderPipeline;"))
    private RenderPipeline vulkanmods$pipeline(RenderPipeline pipeline) {
        RenderPipeline p = vulkanmods$swap;
        // Cleared on read, so any further getCompiledPipeline call in the same draw gets the
        // original pipeline.
        vulkanmods$swap = null;
        return p != null ? p : pipeline;
    }
}
