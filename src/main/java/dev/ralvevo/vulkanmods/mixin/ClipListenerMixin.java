/*
 * After the audio listener's transform is set, this mixin passes the same transform to ClipAudio,
 * keeping it in step with the per-channel positions that ClipChannelMixin forwards.
 */
package dev.ralvevo.vulkanmods.mixin;

import com.mojang.blaze3d.audio.Listener;
import com.mojang.blaze3d.audio.ListenerTransform;

import dev.ralvevo.vulkanmods.clip.ClipAudio;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Listener.class)
public class ClipListenerMixin {
    @Inject(method = "setTransform", at = @At("TAIL"))
    private void vulkanmods$transform(ListenerTransform t, CallbackInfo ci) { ClipAudio.listener(t); }
}
