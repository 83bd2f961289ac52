/*
 * Mirrors audio from Simple Voice Chat's OpenAL speaker into ClipAudio, keyed by the speaker
 * instance. @Pseudo and require = 0 let the mixin load even when that class or its methods are
 * absent. Each writeSync call passes converted samples, format, sample rate and computed volume,
 * and closeSync releases the same key.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.clip.ClipAudio;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "de.maxhenkel.voicechat.voice.client.speaker.ALSpeakerBase", remap = false)
public abstract class ClipVoicechatSpeakerMixin {

    @Shadow protected int sampleRate;
    @Shadow protected abstract int getFormat();
    @Shadow protected abstract short[] convert(short[] audio, Vec3 position);
    @Shadow protected abstract float getVolume(float valueIn, Vec3 position, float maxDistance);

    /**
     * Runs at the head and never cancels, so the speaker's own playback continues; any Throwable
     * is swallowed so voice output is not interrupted.
     */
    @Inject(method = "writeSync", at = @At("HEAD"), require = 0)
    private void vulkanmods$voice(short[] data, float volumeIn, Vec3 position,
                                  String category, float maxDistance, CallbackInfo ci) {
        if (!ClipAudio.running()) return;
        try {
            ClipAudio.voice(this, this.convert(data, position), this.getFormat(),
                    this.sampleRate, position, maxDistance, this.getVolume(volumeIn, position, maxDistance), 8.0F);
        } catch (Throwable ignored) {
        }
    }

    @Inject(method = "closeSync", at = @At("HEAD"), require = 0)
    private void vulkanmods$close(CallbackInfo ci) {
        // Called without the running check, so the release happens even after ClipAudio has
        // stopped.
        ClipAudio.destroy(this);
    }
}
