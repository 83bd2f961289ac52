// Stand-in for the game's com.mojang.blaze3d.audio.Channel: holds only what this project calls.
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.world.phys.Vec3;

/** One playing sound's settings; nothing goes to the audio device, so playing only changes the state. */
public class Channel {
    private static final int BUFFER_SIZE = 8192;

    private Vec3 position = Vec3.ZERO;
    private float pitch = 1.0F, volume = 1.0F, attenuation;
    private boolean looping, relative, playing, paused, stopped;
    private SoundBuffer staticBuffer;
    private AudioStream stream;
    private long streamedBytes;

    public void setSelfPosition(Vec3 p) { position = p; }
    public Vec3 position() { return position; }
    public void setPitch(float v) { pitch = v; }
    public float pitch() { return pitch; }
    public void setLooping(boolean v) { looping = v; }
    public boolean looping() { return looping; }
    public void setVolume(float v) { volume = v; }
    public float volume() { return volume; }
    public void disableAttenuation() { attenuation = 0; }
    public void linearAttenuation(float distance) { attenuation = distance; }
    public float attenuation() { return attenuation; }
    public void setRelative(boolean v) { relative = v; }
    public boolean relative() { return relative; }

    public void play() {
        playing = true;
        paused = stopped = false;
    }

    public void pause() { if (playing) paused = true; }
    public void unpause() { paused = false; }

    public void stop() {
        playing = false;
        stopped = true;
    }

    public boolean playing() { return playing && !paused; }
    /**
     * Here these only reflect play, pause and stop calls. The game's Channel reads them from the
     * OpenAL source state, so there a static sound reports stopped once it ends by itself.
     */
    public boolean stopped() { return stopped; }

    public void destroy() {
        stop();
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            stream = null;
        }
    }

    public void attachStaticBuffer(SoundBuffer buffer) {
        staticBuffer = buffer;
        buffer.getAlBuffer();
    }

    public void attachBufferStream(AudioStream stream) {
        this.stream = stream;
        pumpBuffers(4);
    }

    public void updateStream() {
        if (stream != null && playing()) pumpBuffers(1);
    }

    public long streamedBytes() { return streamedBytes; }

    /** Reads the next chunks of the stream; a chunk that comes back empty ends the sound. */
    private void pumpBuffers(int count) {
        try {
            for (int i = 0; i < count && stream != null; i++) {
                ByteBuffer data = stream.read(BUFFER_SIZE);
                if (data == null || !data.hasRemaining()) {
                    stop();
                    return;
                }
                streamedBytes += data.remaining();
            }
        } catch (IOException e) {
            stop();
        }
    }
}
