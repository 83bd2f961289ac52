// Stand-in for the game's net.minecraft.client.sounds.SoundEngine: holds only what this project calls.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.SoundBuffer;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTLoopback;

/** Starts each sound on a channel of its own, with the sound's .ogg as its static buffer. */
public class SoundEngine {
    private final Map<SoundInstance, ChannelHandle> channels = new HashMap<>();

    /** The engine starts with the game and opens its OpenAL device: a silent loopback device stands in for the speakers. */
    public SoundEngine() {
        long device = SOFTLoopback.alcLoopbackOpenDeviceSOFT((CharSequence) null);
        ALC10.alcMakeContextCurrent(ALC10.alcCreateContext(device, new int[]{
                SOFTLoopback.ALC_FORMAT_CHANNELS_SOFT, SOFTLoopback.ALC_STEREO_SOFT,
                SOFTLoopback.ALC_FORMAT_TYPE_SOFT, SOFTLoopback.ALC_SHORT_SOFT, ALC10.ALC_FREQUENCY, 48000, 0}));
        AL.createCapabilities(ALC.createCapabilities(device));
    }

    public void play(SoundInstance s) {
        Sound sound = s.getSound();
        if (sound == null) return;
        // Every sound, music included, is loaded whole into a static buffer, whereas the game
        // streams long tracks; only volume is applied, not pitch, position or attenuation.
        SoundBuffer buffer = load(sound.getPath());
        ChannelHandle handle = new ChannelHandle(new Channel());
        channels.put(s, handle);
        handle.execute(ch -> {
            ch.setVolume(s.getVolume());
            if (buffer != null) ch.attachStaticBuffer(buffer);
            ch.play();
        });
    }

    public void stop(SoundInstance s) {
        ChannelHandle h = channels.remove(s);
        if (h != null) h.execute(Channel::destroy);
    }

    /** The decoded file, or null when it is missing or unreadable. */
    private static SoundBuffer load(Identifier path) {
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(path);
             JOrbisAudioStream stream = new JOrbisAudioStream(in)) {
            return new SoundBuffer(stream.readAll(), stream.getFormat());
        } catch (IOException e) {
            return null;
        }
    }
}
