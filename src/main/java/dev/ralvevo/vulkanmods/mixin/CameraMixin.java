/*
 * Hooks the camera's per-frame update. After the cull frustum is prepared, the far plane is raised
 * to the LOD requirement. When entity alignment ends, an active freecam sets position and rotation
 * and marks the camera detached, and smart culling is switched off in the render state while the
 * freecam is inside a solid block. Zoom transforms the computed field of view, and freelook
 * supplies the yaw and pitch read during alignment.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.lod.LodRenderer;
import dev.ralvevo.vulkanmods.module.MiniMods;
import dev.ralvevo.vulkanmods.module.Modules;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Camera overrides: the far plane for LOD rendering, freecam, zoom and freelook.
 */
@Mixin(Camera.class)
public class CameraMixin {

    /** Push the far plane out to at least what the LOD renderer needs. */
    @Inject(method = "update", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/Camera;prepareCullFrustum(Lorg/joml/Matrix4fc;Lorg/joml/Matrix4f;Lnet/minecraft/world/phys/Vec3;)V",
        shift = At.Shift.AFTER))
    private void vulkanmods$lodFar(DeltaTracker deltaTracker, CallbackInfo ci) {
        // Math.max only widens the plane, so a smaller LOD requirement keeps vanilla's value.
        this.depthFar = Math.max(this.depthFar, LodRenderer.requiredDepthFar());
    }

    @Shadow private float depthFar;

    @Shadow private boolean detached;

    @Shadow protected void setRotation(float yRot, float xRot) {}

    @Shadow protected void setPosition(double x, double y, double z) {}

    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void vulkanmods$freecam(float partialTicks, CallbackInfo ci) {
        MiniMods.FreeCam fc = Modules.FREECAM;
        // The camera detaches and takes the freecam's position and rotation.
        if (!fc.active) return;
        // frame runs before yaw, pitch and position are read, so those reads see whatever it sets
        // this frame.
        fc.frame(Minecraft.getInstance());
        this.setRotation(fc.yaw, fc.pitch);
        this.setPosition(fc.x, fc.y, fc.z);
        // detached is set after positioning, so later steps treat the camera as separated from its
        // entity.
        this.detached = true;
    }

    /** Turn off smart culling while the freecam sits inside a solid block. */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void vulkanmods$freecamCull(CameraRenderState state,
        DeltaTracker deltaTracker, CallbackInfo ci) {
        if (!Modules.FREECAM.active) return;
        Camera c = (Camera) (Object) this;
        Minecraft mc = Minecraft.getInstance();
        // The check uses the camera's block position; without a level, smart culling stays as
        // vanilla set it.
        if (mc.level != null && mc.level.getBlockState(c.blockPosition()).isSolidRender())
            state.smartCull = false;
    }

    @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
    private void vulkanmods$zoom(float partialTick, CallbackInfoReturnable<Float> cir) {
        // Running at return lets zoom transform whatever FOV vanilla computed, including its own
        // modifiers.
        cir.setReturnValue(Modules.ZOOM.apply(cir.getReturnValueF()));
    }

    /** Freelook: the camera uses the freelook angles instead of the entity's view angles. */
    @Redirect(method = "alignWithEntity", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/entity/Entity;getViewYRot(F)F"))
    private float vulkanmods$yaw(Entity e, float pt) {
        // Both redirects fall back to the entity's interpolated view angle when freelook is
        // inactive, so vanilla behaviour is kept then.
        return Modules.FREELOOK.active ? Modules.FREELOOK.yaw : e.getViewYRot(pt);
    }

    @Redirect(method = "alignWithEntity", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/entity/Entity;getViewXRot(F)F"))
    private float vulkanmods$pitch(Entity e, float pt) {
        return Modules.FREELOOK.active ? Modules.FREELOOK.pitch : e.getViewXRot(pt);
    }
}
