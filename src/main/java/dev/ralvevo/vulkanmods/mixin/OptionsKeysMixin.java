/*
 * Appends the mod's key mappings to the game's options array before the options are loaded, so
 * they are bound, listed and saved like vanilla keys.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.Keys;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

import org.apache.commons.lang3.ArrayUtils;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Options.class)
public class OptionsKeysMixin {

    /**
     * Shadowed so it can be reassigned: Java arrays cannot grow, so a longer copy replaces the
     * field.
     */
    @Shadow public KeyMapping[] keyMappings;

    /**
     * The mod's keys join the game's list once, before options.txt is read, so the controls screen
     * shows and saves them and their saved binds load.
     */
    @Inject(method = "load", at = @At("HEAD"))
    private void vulkanmods$keys(CallbackInfo ci) {
        // Keys.MENU serves as the marker for "already added". If load runs again, the check
        // prevents the mod's keys from being appended a second time.
        if (!ArrayUtils.contains(keyMappings, Keys.MENU)) keyMappings = ArrayUtils.addAll(keyMappings, Keys.all());
    }
}
