/*
 * Replaces vanilla item entity rendering when the item physics or 2D items module is on. During
 * extraction, the entity's on-ground or in-water status is stored on the render state. At submit
 * time, item physics uses that flag to pick a tumbling airborne pose or a flat lying pose. The 2D
 * mode instead draws a camera-facing sprite squashed in depth. Either pose is submitted through
 * submitMultipleFromCount and the vanilla path is cancelled.
 */
package dev.ralvevo.vulkanmods.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.ralvevo.vulkanmods.module.Features;
import dev.ralvevo.vulkanmods.module.ItemPhysicsState;
import dev.ralvevo.vulkanmods.module.Modules;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntityRenderer.class)
public class ItemEntityRendererMixin {

    @Inject(method = "submit(Lnet/minecraft/client/renderer/entity/state/ItemEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At("HEAD"), cancellable = true)
    private void vulkanmods$submit(ItemEntityRenderState data, PoseStack pose, SubmitNodeCollector collector,
                                   CameraRenderState cam, CallbackInfo ci) {
        boolean physics = Modules.ITEM_PHYSICS.on();
        boolean flat = Modules.ITEMS_2D.on();
        // With both modules off, or an empty stack, this returns without cancelling, so vanilla
        // rendering runs unchanged.
        if ((!physics && !flat) || data.item.isEmpty()) return;
        pose.pushPose();
        // Item physics wins when both modules are on; the 2D branch runs only with physics off.
        if (physics) {
            Features.ItemPhysics m = Modules.ITEM_PHYSICS;
            boolean air = m.spinInAir.on() && !((ItemPhysicsState) data).vulkanmods$onGround();
            if (air) {
                // In the air: tumble around X and Z, starting from a per-item angle.
                float t = data.ageInTicks * 18F * m.spinSpeed.f() + Math.floorMod(data.seed, 360);
                // Example: ageInTicks 10, spinSpeed 1 and seed 370 give t = 180 + 10 = 190, so X
                // turns 280 degrees and Z 114; floorMod keeps negative seeds in 0..359.
                pose.translate(0, 0.15, 0);
                pose.rotateDegrees(Axis.YP, Math.floorMod(data.seed, 360));
                pose.rotateDegrees(Axis.XP, 90F + t);
                pose.rotateDegrees(Axis.ZP, t * 0.6F);
            } else {
                // Grounded items are raised by lift and tipped 90 degrees about X to lie flat; the
                // seeded Y turn gives each item a stable heading between frames.
                pose.translate(0, m.lift.get().doubleValue(), 0);
                if (m.randomRotation.on()) pose.rotateDegrees(Axis.YP, Math.floorMod(data.seed, 360));
                pose.rotateDegrees(Axis.XP, 90F);
            }
        } else {
            // Flat sprite facing the camera, squashed along its depth.
            float bob = Modules.ITEMS_2D.bob.on() ? Mth.sin(data.ageInTicks / 10F + data.bobOffset) * 0.1F + 0.1F : 0.1F;
            float size = Modules.ITEMS_2D.size.f();
            // With bobbing on, bob swings between 0 and 0.2 (sin * 0.1 + 0.1); with it off it
            // stays at 0.1. The sprite sits another 0.1 above that.
            pose.translate(0, bob + 0.1, 0);
            // Turning by the camera orientation faces the sprite to the viewer, and the 0.05 Z
            // scale then flattens it along the view direction.
            pose.rotate(cam.orientation);
            pose.scale(size, size, 0.05F);
        }
        // A fresh RandomSource from the state's seed makes the random values drawn here repeat
        // identically every frame.
        ItemEntityRenderer.submitMultipleFromCount(
                pose, collector, data.lightCoords, data,
                RandomSource.create(data.seed));
        // The pop must match the push before cancelling, or the caller's pose stack is left one
        // level deep.
        pose.popPose();
        ci.cancel();
    }

    /**
     * Runs after vanilla has filled the state; being in water counts as grounded, so floating
     * items lie flat rather than spin.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/item/ItemEntity;Lnet/minecraft/client/renderer/entity/state/ItemEntityRenderState;F)V",
            at = @At("TAIL"))
    private void vulkanmods$onGround(ItemEntity entity, ItemEntityRenderState data, float partial, CallbackInfo ci) {
        ((ItemPhysicsState) data).vulkanmods$setOnGround(entity.onGround() || entity.isInWater());
    }
}
