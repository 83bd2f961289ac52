package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.module.Features;
import dev.ralvevo.vulkanmods.module.Modules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntityRenderer.class)
public class LivingEntityRendererNametagMixin {

    /** Nametags: the own name tag shows in third person, while sneaking only if that is allowed. */
    @Inject(method = "shouldShowName(Lnet/minecraft/world/entity/LivingEntity;D)Z", at = @At("RETURN"), cancellable = true)
    private void vulkanmods$ownName(LivingEntity entity, double distanceToCameraSq, CallbackInfoReturnable<Boolean> cir) {
        Features.Nametags m = Modules.NAMETAGS;
        Minecraft mc = Minecraft.getInstance();
        if (!m.on() || !m.own.on() || entity != mc.player || mc.options.getCameraType().isFirstPerson()) return;
        if (m.whileSneaking.on() || !mc.player.isDiscrete()) cir.setReturnValue(true);
    }
}
