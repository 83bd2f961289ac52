/*
 * After getSkin finishes, the local player's returned skin is swapped for whatever
 * CustomCape.apply builds from it; every other player's skin is returned unchanged.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.CustomCape;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Custom cape: the own player's skin carries the local cape file, if one is loaded.
@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerCapeMixin {

    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void vulkanmods$customCape(CallbackInfoReturnable<PlayerSkin> cir) {
        // The instanceof test runs on the player object this mixin is merged into, so only the
        // client's own player is affected.
        if ((Object) this instanceof LocalPlayer) cir.setReturnValue(CustomCape.apply(cir.getReturnValue()));
    }
}
