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

    @Shadow public KeyMapping[] keyMappings;

    /** The mod's keys join the game's list, so the controls screen shows and saves them. */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void vulkanmods$keys(CallbackInfo ci) {
        keyMappings = ArrayUtils.addAll(keyMappings, Keys.all());
    }
}
