/*
 * Hooks the game renderer's frame to add mod rendering stages. At the top of render, a leftover
 * low-resolution target is put back, and the shader runtime and FPS bench are stepped. Just before
 * renderLevel, the Upscaler may swap mainRenderTarget for a low-resolution one, which is swapped
 * back and composited at FogRenderer.endFrame; between those points the real target waits in
 * vulkanmods$fullTarget. Waypoints draw after the post effects, and the pack's entity programs
 * wrap the feature pass through GBuffers.entityMode. The clip recorder gets a world-only frame and
 * then the whole frame.
 */
package dev.ralvevo.vulkanmods.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.CrossFrameResourcePool;

import dev.ralvevo.vulkanmods.clip.ClipRecorder;
import dev.ralvevo.vulkanmods.clip.MainTargetSwap;
import dev.ralvevo.vulkanmods.map.WaypointOverlay;
import dev.ralvevo.vulkanmods.shader.ShaderPacks;
import dev.ralvevo.vulkanmods.shader.ShaderRuntime;
import dev.ralvevo.vulkanmods.shader.Upscaler;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.GameRenderState;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public class GameRendererMixin implements MainTargetSwap {

    @Shadow
    @Final
    private GameRenderState gameRenderState;

    @Shadow
    @Final
    private CrossFrameResourcePool resourcePool;

    @Shadow
    @Final
    @Mutable
    private RenderTarget mainRenderTarget;

    @Shadow
    @Final
    private FeatureRenderDispatcher featureRenderDispatcher;

    @Shadow
    @Final
    private RenderTarget hud3DTarget;

    /**
     * Holds the full-size main target only while the low-resolution target is swapped in; null
     * means no swap is active, and each restore path sets it back to null.
     */
    @Unique
    private RenderTarget vulkanmods$fullTarget;

    /**
     * Static, so the waypoint failure is printed with its stack trace once for all instances, not
     * on every frame.
     */
    private static boolean vulkanmods$warned;

    @Override
    public void vulkanmods$setMainTarget(RenderTarget target) {
        this.mainRenderTarget = target;
    }

    @Inject(method = "render", at = @At(value = "INVOKE", shift = At.Shift.AFTER,
            target = "Lnet/minecraft/client/renderer/GameRenderer;applyPostEffects()V"))
    private void vulkanmods$waypoints(CallbackInfo ci) {
        // Catching RuntimeException keeps an overlay failure from aborting the rest of the render
        // call.
        try {
            dev.ralvevo.vulkanmods.map.WaypointOverlay.render(
                    this.featureRenderDispatcher,
                    this.gameRenderState.levelRenderState.cameraRenderState,
                    this.mainRenderTarget,
                    this.hud3DTarget);
        } catch (RuntimeException e) {
            if (!vulkanmods$warned) {
                vulkanmods$warned = true;
                System.err.println("VulkanMods: waypoint overlay failed: " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests the shader pack's post chain at the front of the post effects on every update while the shader
     * runtime is active.
     */
    @Inject(method = "update", at = @At("TAIL"))
    private void vulkanmods$requestShader(DeltaTracker deltaTracker, CallbackInfo ci) {
        // Inserting at index 0 puts the pack chain ahead of every entry already in the requested
        // post-effect list.
        if (dev.ralvevo.vulkanmods.shader.ShaderRuntime.active()) {
            ((GameRenderer) (Object) this).getRequestedPostEffects().add(0, dev.ralvevo.vulkanmods.shader.ShaderPacks.chain());
        }
    }

    /**
     * Frame-top reset: the low-res stand-in target must not outlive the frame it was made in (see {@link #vulkanmods$beginUpscale}).
     */
    @Inject(method = "render", at = @At("HEAD"))
    private void vulkanmods$beginFrame(CallbackInfo ci) {
        // If the last frame left the swap in place, the full target is restored before anything
        // renders into mainRenderTarget.
        if (this.vulkanmods$fullTarget != null) {
            this.mainRenderTarget = this.vulkanmods$fullTarget;
            this.vulkanmods$fullTarget = null;
        }
        dev.ralvevo.vulkanmods.shader.ShaderRuntime.beginFrame();
        dev.ralvevo.vulkanmods.perf.FpsBench.frame(net.minecraft.client.Minecraft.getInstance());
    }

    /**
     * Captures the projection matrix that renderLevel uploads, for the shader runtime.
     */
    @ModifyArg(method = "renderLevel",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ProjectionMatrixBuffer;getBuffer(Lorg/joml/Matrix4f;)Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;"))
    private Matrix4f vulkanmods$captureProjection(Matrix4f projection) {
        // The same matrix is returned, so renderLevel uploads exactly what it would have without
        // the hook.
        dev.ralvevo.vulkanmods.shader.ShaderRuntime.captureProjection(projection);
        return projection;
    }

    /**
     * Low-resolution world render: point the renderer at a temporary target for the world pass;
     * {@link #vulkanmods$clipWorld} composites it back up.
     */
    @Inject(method = "render", require = 1, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/GameRenderer;renderLevel()V"))
    private void vulkanmods$beginUpscale(CallbackInfo ci) {
        RenderTarget full = this.mainRenderTarget;
        // A null result leaves mainRenderTarget untouched and vulkanmods$fullTarget null, so the
        // endFrame hook skips the composite.
        RenderTarget low = dev.ralvevo.vulkanmods.shader.Upscaler.begin(full, this.hud3DTarget, this.gameRenderState.guiRenderState.clearColorOverride);
        if (low != null) {
            // The full target must be remembered before the swap, because both the composite and
            // the restore need it.
            this.vulkanmods$fullTarget = full;
            this.mainRenderTarget = low;
        }
    }

    /**
     * The pack's entity programs draw before the vanilla feature pass, which then draws only what
     * the pack's gbuffers_entities does not replace.
     */
    @Inject(method = "renderFeatures", at = @At("HEAD"))
    private void vulkanmods$packEntities(FeatureRenderDispatcher.PreparedFrame frame, CallbackInfo ci) {
        // Shadow entities go before the regular entity pass; entityMode becomes 2 only when
        // consumeEntitiesDrawn reports a draw, and the RETURN hook puts it back to 0.
        dev.ralvevo.vulkanmods.shader.GBuffers.renderShadowEntities(frame);
        dev.ralvevo.vulkanmods.shader.GBuffers.renderEntities(frame);
        if (dev.ralvevo.vulkanmods.shader.GBuffers.consumeEntitiesDrawn()) dev.ralvevo.vulkanmods.shader.GBuffers.entityMode = 2;
    }

    @Inject(method = "renderFeatures", at = @At("RETURN"))
    private void vulkanmods$vanillaEntities(FeatureRenderDispatcher.PreparedFrame frame, CallbackInfo ci) {
        // The reset keeps entityMode 2 from leaking past the feature pass it was set for.
        dev.ralvevo.vulkanmods.shader.GBuffers.entityMode = 0;
    }

    @Inject(method = "resize", at = @At("TAIL"))
    private void vulkanmods$resized(int width, int height, CallbackInfo ci) {
        // Passes vanilla's new width and height on to the Upscaler after each resize.
        dev.ralvevo.vulkanmods.shader.Upscaler.vanillaResized(width, height);
    }

    @Inject(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/fog/FogRenderer;endFrame()V"))
    private void vulkanmods$clipWorld(CallbackInfo ci) {
        // Restore the full-size target and composite the low-resolution world into it.
        if (this.vulkanmods$fullTarget != null) {
            RenderTarget full = this.vulkanmods$fullTarget;
            // The field is cleared before compositing, so the frame-top hook will not restore a
            // second time, and then the Upscaler gets the full target and the cross-frame pool.
            this.vulkanmods$fullTarget = null;
            this.mainRenderTarget = full;
            dev.ralvevo.vulkanmods.shader.Upscaler.end(full, this.resourcePool);
        }
        // World-only frame for the clip recorder.
        dev.ralvevo.vulkanmods.clip.ClipRecorder.onFrame(false, this.featureRenderDispatcher);
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void vulkanmods$clipAll(CallbackInfo ci) {
        // Whole composed frame including the GUI.
        dev.ralvevo.vulkanmods.clip.ClipRecorder.onFrame(true, this.featureRenderDispatcher);
        // Closes the GPU profiler's frame (does nothing unless -Dvulkanmods.gpuprof is set).
        dev.ralvevo.vulkanmods.perf.GpuProf.endFrame();
    }

}
