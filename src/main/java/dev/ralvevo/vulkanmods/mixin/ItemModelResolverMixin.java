/*
 * Brackets each appendItemLayers call: ShieldTint.push receives the item's owner at the head, and
 * ShieldTint.pop runs at return. ShieldTint can therefore see the owner while that item's layers
 * are built.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.module.ShieldTint;

import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemModelResolver.class)
public class ItemModelResolverMixin {
    @Inject(method = "appendItemLayers", at = @At("HEAD"))
    private void vulkanmods$ownerIn(ItemStackRenderState output, ItemStack item, ItemDisplayContext ctx,
                                    Level level, ItemOwner owner, int seed, CallbackInfo ci) {
        ShieldTint.push(owner);
    }

    @Inject(method = "appendItemLayers", at = @At("RETURN"))
    private void vulkanmods$ownerOut(ItemStackRenderState output, ItemStack item, ItemDisplayContext ctx,
                                     Level level, ItemOwner owner, int seed, CallbackInfo ci) {
        // Runs only on a normal return, so if appendItemLayers throws, the pushed owner is not
        // popped.
        ShieldTint.pop();
    }
}
