/*
 * Maps the mod's own tooltip data types to their renderable components before vanilla's factory
 * runs.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.gui.FoodTooltip;
import dev.ralvevo.vulkanmods.gui.ShulkerTooltip;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The mod's tooltip images (set in ItemStackMixin) get their drawn parts. */
@Mixin(ClientTooltipComponent.class)
public interface ClientTooltipComponentMixin {

    @Inject(method = "create", at = @At("HEAD"), cancellable = true)
    private static void vulkanmods$own(TooltipComponent image, CallbackInfoReturnable<ClientTooltipComponent> cir) {
        // Only FoodTooltip.Data and ShulkerTooltip.Data are answered here. Setting the return
        // value cancels vanilla's create, so any other image falls through to it unchanged.
        if (image instanceof FoodTooltip.Data d) cir.setReturnValue(new FoodTooltip(d));
        else if (image instanceof ShulkerTooltip.Data d) cir.setReturnValue(new ShulkerTooltip(d));
    }
}
