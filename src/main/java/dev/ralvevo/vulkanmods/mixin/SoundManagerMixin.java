/*
 * Marks the media player's Minecraft-music playlist as stale each time the sound manager finishes
 * applying a reload.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.media.McMusic;

import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** After the sounds are reloaded, the media player's Minecraft playlist is built again from the new events. */
@Mixin(SoundManager.class)
public class SoundManagerMixin {
    @Inject(method = "apply", at = @At("TAIL"))
    private void vulkanmods$reloaded(CallbackInfo ci) {
        // At TAIL the new sound events are already in place when the playlist is invalidated.
        McMusic.invalidate();
    }
}
