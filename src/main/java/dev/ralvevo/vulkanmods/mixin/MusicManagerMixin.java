/*
 * Suppresses the vanilla music manager's tick whenever the mod's media player is playing
 * Minecraft's music itself.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.media.McMusic;

import net.minecraft.client.sounds.MusicManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The game's music manager starts nothing while the media player plays Minecraft's music itself. */
@Mixin(MusicManager.class)
public class MusicManagerMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void vulkanmods$hold(CallbackInfo ci) {
        // Cancelling at HEAD skips the whole tick; when takesOver is false, the manager ticks as
        // usual.
        if (McMusic.takesOver()) ci.cancel();
    }
}
