/*
 * Counts mouse button presses for the CPS statistic by hooking the static key-mapping click entry
 * point at its start.
 */
package dev.ralvevo.vulkanmods.mixin;

import com.mojang.blaze3d.platform.InputConstants;

import dev.ralvevo.vulkanmods.Stats;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyMapping.class)
public class KeyMappingClickMixin {

    /** Each mouse press the game hands to the key mappings counts for the CPS display. */
    @Inject(method = "click", at = @At("HEAD"))
    private static void vulkanmods$cps(InputConstants.Key key, CallbackInfo ci) {
        // Keyboard keys also arrive here; only the mouse type is counted, and getValue supplies
        // the button code that Stats.click receives.
        if (key.getType() == InputConstants.Type.MOUSE) Stats.click(key.getValue());
    }
}
