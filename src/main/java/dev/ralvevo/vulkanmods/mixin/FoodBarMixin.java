/*
 * Adds the saturation module's overlay on top of the HUD food bar, but only when that module
 * reports its overlay as enabled.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.module.Modules;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public class FoodBarMixin {

    /**
     * TAIL runs after vanilla has drawn the food icons, so the overlay paints over them at the
     * same yLineBase and xRight anchor.
     */
    @Inject(method = "extractFood", at = @At("TAIL"))
    private void vulkanmods$saturation(GuiGraphicsExtractor g, Player player, int yLineBase, int xRight, CallbackInfo ci) {
        if (Modules.SATURATION.overlay()) {
            Modules.SATURATION.drawOverlay(g, player, yLineBase, xRight);
        }
    }

}
