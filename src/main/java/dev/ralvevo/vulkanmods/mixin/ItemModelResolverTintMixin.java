/*
 * Recolours a shield's item layers once they have been appended, using the tint that ShieldTint
 * gives for the item.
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

/**
 * Gives a shield's item layers the ShieldStatus tint for the owner ItemModelResolverMixin pushed.
 */
@Mixin(ItemModelResolver.class)
public class ItemModelResolverTintMixin {
    /**
     * order 900 applies this before ItemModelResolverMixin's pop (default order 1000) at the same
     * return, so the owner is still pushed here.
     */
    @Inject(method = "appendItemLayers", at = @At("RETURN"), order = 900)
    private void vulkanmods$shieldTint(ItemStackRenderState output, ItemStack item, ItemDisplayContext ctx,
                                       Level level, ItemOwner owner, int seed, CallbackInfo ci) {
        int tint = ShieldTint.tint(item);
        // A tint of -1 is skipped, which leaves the layers as they were; any other value goes to
        // setLayerTint on the output state.
        if (tint != -1) output.setLayerTint(tint);
    }
}
