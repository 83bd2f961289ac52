package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.module.Modules;

import net.minecraft.client.renderer.debug.EntityHitboxDebugRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityHitboxDebugRenderer.class)
public class EntityHitboxDebugRendererMixin {
    /**
     * Cancelling at HEAD drops all vanilla hitbox gizmos whenever the module draws its own
     * instead.
     */
    @Inject(method = "emitGizmos", at = @At("HEAD"), cancellable = true)
    private void vulkanmods$replace(CallbackInfo ci) {
        if (Modules.HITBOXES.replacesVanilla()) ci.cancel();
    }
}
