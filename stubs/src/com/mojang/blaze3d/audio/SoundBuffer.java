// Stand-in for the game's com.mojang.blaze3d.audio.SoundBuffer: holds only what this project calls.
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;
import java.util.OptionalInt;
import javax.sound.sampled.AudioFormat;

/** Decoded sound data; the OpenAL buffer id is handed out once asked for (no OpenAL buffer is made). */
public class SoundBuffer {
    private ByteBuffer data;
    private final AudioFormat format;
    private boolean hasAlBuffer;
    private int alBuffer;
    private static int nextId = 1;

    public SoundBuffer(ByteBuffer data, AudioFormat format) {
        this.data = data;
        this.format = format;
    }

    public AudioFormat format() { return format; }

    public OptionalInt getAlBuffer() {
        if (!hasAlBuffer) {
            if (data == null) return OptionalInt.empty();
            alBuffer = nextId++;
            hasAlBuffer = true;
            data = null;
        }
        return OptionalInt.of(alBuffer);
    }
}
