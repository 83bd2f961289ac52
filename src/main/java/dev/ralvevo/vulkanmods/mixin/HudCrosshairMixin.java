/*
 * Takes over crosshair drawing while the crosshair module is on.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.module.Modules;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public class HudCrosshairMixin {

    /** The crosshair module replaces the vanilla crosshair; it draws only when shouldDraw allows. */
    @Inject(method = "extractCrosshair", at = @At("HEAD"), cancellable = true)
    private void vulkanmods$crosshair(GuiGraphicsExtractor g, DeltaTracker deltaTracker, CallbackInfo ci) {
        if (!Modules.CROSSHAIR.on()) return;
        if (Modules.CROSSHAIR.shouldDraw(Minecraft.getInstance())) Modules.CROSSHAIR.draw(g);
        // Cancelling even when shouldDraw is false keeps vanilla's crosshair hidden whenever the
        // module is on. With the module off the hook returns early and vanilla draws as usual.
        ci.cancel();
    }
}
