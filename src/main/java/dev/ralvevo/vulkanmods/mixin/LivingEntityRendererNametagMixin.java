/*
 * Adjusts living-entity name rendering in two ways. It can force the local player's own name tag
 * on in third person. It also lets render states flagged as name-only submit just their name
 * display, with the body skipped.
 */
package dev.ralvevo.vulkanmods.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ralvevo.vulkanmods.module.Features;
import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.perf.Occlusion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntityRenderer.class)
public class LivingEntityRendererNametagMixin {

    /** Nametags: the own name tag shows in third person, while sneaking only if that is allowed. */
    @Inject(method = "shouldShowName(Lnet/minecraft/world/entity/LivingEntity;D)Z", at = @At("RETURN"), cancellable = true)
    private void vulkanmods$ownName(LivingEntity entity, double distanceToCameraSq, CallbackInfoReturnable<Boolean> cir) {
        Features.Nametags m = Modules.NAMETAGS;
        Minecraft mc = Minecraft.getInstance();
        // The game's answer is kept unless the module and its own option are both on, the entity
        // is the local player, and the camera is not in first person.
        if (!m.on() || !m.own.on() || entity != mc.player || mc.options.getCameraType().isFirstPerson()) return;
        // Sneaking, as reported by isDiscrete, blocks the override unless whileSneaking is on. In
        // third person while sneaking with that option off, nothing is forced, so the game's
        // original result stands.
        if (m.whileSneaking.on() || !mc.player.isDiscrete()) cir.setReturnValue(true);
    }

    // A name-only state submits its name display and nothing else: cancelled before the body.
    @Inject(method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V", at = @At("HEAD"), cancellable = true)
    private void vulkanmods$nameOnly(LivingEntityRenderState state, PoseStack pose, SubmitNodeCollector collector,
                                     CameraRenderState camera, CallbackInfo ci) {
        // Only states that implement Occlusion.NameOnly and report true are intercepted; every
        // other state renders as usual.
        if (!(state instanceof Occlusion.NameOnly n) || !n.vulkanmods$nameOnly()) return;
        // If the state has no name tag, nothing is submitted at all, yet the body is still
        // skipped.
        if (state.nameTag != null) ((EntityRendererInvoker) this).vulkanmods$submitNameDisplay(state, pose, collector, camera);
        // Cancelling at HEAD stops the entity model from being submitted for every name-only
        // state.
        ci.cancel();
    }
}
