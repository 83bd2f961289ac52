/*
 * Takes over mouse-wheel scrolling during gameplay while zoom or freecam is active, so the wheel
 * adjusts zoom or freecam speed instead of the hotbar.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.module.Modules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public class MouseScrollMixin {

    /** While zoom or freecam is active in game, the wheel changes its zoom or speed instead of the hotbar. */
    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void vulkanmods$scroll(long window, double xOffset, double yOffset, CallbackInfo ci) {
        // A scroll with no vertical component, or any scroll while a screen is open, goes to the
        // game untouched.
        if (yOffset == 0 || Minecraft.getInstance().gui.screen() != null) return;
        // Zoom is checked first, so when both zoom and freecam are active with scroll enabled, the
        // wheel changes the zoom.
        if (Modules.ZOOM.active && Modules.ZOOM.scroll.on()) Modules.ZOOM.scroll(yOffset);
        else if (Modules.FREECAM.active && Modules.FREECAM.scroll.on()) Modules.FREECAM.scroll(yOffset);
        else return;
        // This point is reached only when one module has consumed the scroll, so the hotbar never
        // sees that event.
        ci.cancel();
    }
}
