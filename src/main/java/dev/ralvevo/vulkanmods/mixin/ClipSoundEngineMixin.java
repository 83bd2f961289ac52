/*
 * Lets the clip audio code hook each sound's channel setup as the sound starts playing.
 */
package dev.ralvevo.vulkanmods.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.audio.Channel;

import dev.ralvevo.vulkanmods.clip.ClipAudio;

import java.util.function.Consumer;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** A sound's channel joins the clip audio mirror before the engine sets it up. */
@Mixin(SoundEngine.class)
public class ClipSoundEngineMixin {
    @ModifyArg(method = "play", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/sounds/ChannelHandle;execute(Ljava/util/function/Consumer;)V"))
    private Consumer<Channel> vulkanmods$tag(Consumer<Channel> op, @Local(argsOnly = true) SoundInstance inst) {
        // The consumer returned by ClipAudio.tagging replaces the one play passes to
        // ChannelHandle.execute. It is built from the original consumer and from the
        // SoundInstance, which @Local takes from play's own arguments.
        return ClipAudio.tagging(inst, op);
    }
}
