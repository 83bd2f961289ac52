/*
 * Mirrors each audio channel's state onto ClipAudio, passing the Channel instance itself so
 * ClipAudio can tell channels apart. The setters and the play, pause, unpause and stop calls are
 * reported at TAIL, after vanilla has applied them. destroy and updateStream are reported at HEAD,
 * before their vanilla bodies run. The stream read inside pumpBuffers is redirected so every chunk
 * of decoded audio is also handed to ClipAudio together with its format.
 */
package dev.ralvevo.vulkanmods.mixin;

import com.mojang.blaze3d.audio.Channel;

import dev.ralvevo.vulkanmods.clip.ClipAudio;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Forwards channel state changes and streamed audio data to ClipAudio. */
@Mixin(Channel.class)
public class ClipChannelMixin {
    /**
     * Every setter reports after vanilla has applied the new value, so ClipAudio receives the same
     * value the channel now holds.
     */
    @Inject(method = "setSelfPosition", at = @At("TAIL"))
    private void vulkanmods$pos(Vec3 p, CallbackInfo ci) { ClipAudio.position(this, p); }

    @Inject(method = "setPitch", at = @At("TAIL"))
    private void vulkanmods$pitch(float v, CallbackInfo ci) { ClipAudio.pitch(this, v); }

    @Inject(method = "setLooping", at = @At("TAIL"))
    private void vulkanmods$loop(boolean v, CallbackInfo ci) { ClipAudio.looping(this, v); }

    @Inject(method = "setVolume", at = @At("TAIL"))
    private void vulkanmods$volume(float v, CallbackInfo ci) { ClipAudio.volume(this, v); }

    @Inject(method = "disableAttenuation", at = @At("TAIL"))
    private void vulkanmods$noAtt(CallbackInfo ci) { ClipAudio.noAttenuation(this); }

    @Inject(method = "linearAttenuation", at = @At("TAIL"))
    private void vulkanmods$att(float d, CallbackInfo ci) { ClipAudio.linearAttenuation(this, d); }

    @Inject(method = "setRelative", at = @At("TAIL"))
    private void vulkanmods$rel(boolean v, CallbackInfo ci) { ClipAudio.relative(this, v); }

    @Inject(method = "play", at = @At("TAIL"))
    private void vulkanmods$play(CallbackInfo ci) { ClipAudio.play(this); }

    @Inject(method = "pause", at = @At("TAIL"))
    private void vulkanmods$pause(CallbackInfo ci) { ClipAudio.pause(this); }

    @Inject(method = "unpause", at = @At("TAIL"))
    private void vulkanmods$unpause(CallbackInfo ci) { ClipAudio.unpause(this); }

    @Inject(method = "stop", at = @At("TAIL"))
    private void vulkanmods$stop(CallbackInfo ci) { ClipAudio.stop(this); }

    /**
     * HEAD, so ClipAudio is told about the channel before vanilla tears it down.
     */
    @Inject(method = "destroy", at = @At("HEAD"))
    private void vulkanmods$destroy(CallbackInfo ci) { ClipAudio.destroy(this); }

    @Inject(method = "attachStaticBuffer", at = @At("TAIL"))
    private void vulkanmods$static(com.mojang.blaze3d.audio.SoundBuffer b, CallbackInfo ci) {
        ClipAudio.attachStatic(this, b);
    }

    /**
     * HEAD, so ClipAudio is notified before this update pumps new buffers through the redirected
     * read below.
     */
    @Inject(method = "updateStream", at = @At("HEAD"))
    private void vulkanmods$update(CallbackInfo ci) { ClipAudio.updateStream(this); }

    /**
     * The redirect keeps the single read that pumpBuffers already performs and returns the same
     * buffer, so vanilla receives exactly what it would have read.
     */
    @Redirect(method = "pumpBuffers", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/sounds/AudioStream;read(I)Ljava/nio/ByteBuffer;"))
    private ByteBuffer vulkanmods$read(net.minecraft.client.sounds.AudioStream stream, int size) throws IOException {
        ByteBuffer b = stream.read(size);
        // ClipAudio sees each chunk before vanilla consumes the buffer, along with the stream's
        // format.
        ClipAudio.streamData(this, b, stream.getFormat());
        return b;
    }
}
