// Stand-in for the game's net.minecraft.client.sounds.JOrbisAudioStream: holds only what this project calls.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import javax.sound.sampled.AudioFormat;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/** An Ogg Vorbis stream decoded (with stb_vorbis) to signed 16-bit little-endian PCM. */
public class JOrbisAudioStream implements AudioStream {
    private final AudioFormat format;
    private final ByteBuffer pcm;

    public JOrbisAudioStream(InputStream in) throws IOException {
        // The whole file is read and decoded up front with stb_vorbis, whereas the game decodes it
        // bit by bit with the JOrbis library as it is read.
        byte[] bytes = in.readAllBytes();
        ByteBuffer ogg = MemoryUtil.memAlloc(bytes.length).put(bytes).flip();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer channels = stack.mallocInt(1), rate = stack.mallocInt(1);
            ShortBuffer samples = STBVorbis.stb_vorbis_decode_memory(ogg, channels, rate);
            if (samples == null) throw new IOException("not an Ogg Vorbis stream");
            pcm = ByteBuffer.allocate(samples.remaining() * 2).order(ByteOrder.LITTLE_ENDIAN);
            pcm.asShortBuffer().put(samples);
            MemoryUtil.memFree(samples);
            format = new AudioFormat(rate.get(0), 16, channels.get(0), true, false);
        } finally {
            MemoryUtil.memFree(ogg);
        }
    }

    public AudioFormat getFormat() { return format; }

    /** Up to size bytes of what is left. */
    public ByteBuffer read(int size) {
        int n = Math.min(size, pcm.remaining());
        ByteBuffer out = pcm.slice(pcm.position(), n).order(ByteOrder.LITTLE_ENDIAN);
        pcm.position(pcm.position() + n);
        return out;
    }

    /** All that is left. */
    public ByteBuffer readAll() { return read(pcm.remaining()); }

    /**
     * Does nothing, so the input stream stays open until its caller closes it, unlike the game's
     * stream, which closes its input.
     */
    public void close() {}
}
