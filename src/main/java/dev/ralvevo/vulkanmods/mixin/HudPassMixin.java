/*
 * Draws the mod's HUD after vanilla has built its whole HUD render state, so those elements layer
 * above vanilla's.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.VulkanMods;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public class HudPassMixin {

    /** The mod's HUD modules go on top of the vanilla HUD. */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void vulkanmods$hud(GuiGraphicsExtractor g, DeltaTracker deltaTracker, CallbackInfo ci) {
        // Called once per HUD pass, with the same extractor that vanilla used.
        VulkanMods.renderHud(g);
    }
}
