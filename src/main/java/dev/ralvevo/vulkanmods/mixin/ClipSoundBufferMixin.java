/*
 * Each call to getAlBuffer hands the buffer's raw data and format to ClipAudio before vanilla
 * runs. This happens only when no OpenAL buffer exists yet, the data is present and ClipAudio is
 * running.
 */
package dev.ralvevo.vulkanmods.mixin;

import com.mojang.blaze3d.audio.SoundBuffer;

import dev.ralvevo.vulkanmods.clip.ClipAudio;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hands static sound data to ClipAudio before its OpenAL buffer is created. */
@Mixin(SoundBuffer.class)
public class ClipSoundBufferMixin {
    @Shadow private java.nio.ByteBuffer data;
    @Shadow @Final private javax.sound.sampled.AudioFormat format;
    @Shadow private boolean hasAlBuffer;

    @Inject(method = "getAlBuffer", at = @At("HEAD"))
    private void vulkanmods$capture(CallbackInfoReturnable<java.util.OptionalInt> cir) {
        // Checking hasAlBuffer limits the capture to calls made before the buffer has been
        // created; once it exists, later calls skip the capture.
        if (!hasAlBuffer && data != null && ClipAudio.running())
            ClipAudio.captureBuffer(this, data, format);
    }
}
