/*
 * Checks ClipAudio's voice path: mono PCM chunks fed per speaker object are placed in 3D, mixed
 * into clip audio and taken back out as snapshots over a time window. OpenAL runs on a loopback
 * device with no output, and the clips module is enabled and ClipAudio.update called before any
 * voice is fed, with the listener at the origin facing -z. stop disables the module and calls
 * update again to shut clip audio down.
 */
package dev.ralvevo.vulkanmods.clip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.audio.ListenerTransform;

import dev.ralvevo.vulkanmods.module.Modules;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTLoopback;

class ClipAudioVoiceTest {
    @BeforeAll
    static void start() {
        // The game's sound engine has OpenAL loaded before clip audio runs; here a silent
        // loopback device stands in for the speakers.
        long dev = SOFTLoopback.alcLoopbackOpenDeviceSOFT((CharSequence) null);
        ALC10.alcMakeContextCurrent(ALC10.alcCreateContext(dev, new int[]{
                SOFTLoopback.ALC_FORMAT_CHANNELS_SOFT, SOFTLoopback.ALC_STEREO_SOFT,
                SOFTLoopback.ALC_FORMAT_TYPE_SOFT, SOFTLoopback.ALC_SHORT_SOFT, ALC10.ALC_FREQUENCY, 48000, 0}));
        AL.createCapabilities(ALC.createCapabilities(dev));
        Modules.CLIPS.setEnabled(true);
        ClipAudio.update();
        ClipAudio.listener(new ListenerTransform(new Vec3(0, 0, 0), new Vec3(0, 0, -1), new Vec3(0, 1, 0)));
    }

    @AfterAll
    static void stop() {
        Modules.CLIPS.setEnabled(false);
        ClipAudio.update();
    }

    static final short[] PCM = new short[960]; // 20 ms of a tone
    static {
        // A sine stepping 0.2 rad per sample with peak 12000, inside the short range; 960 samples
        // at 48000 Hz make 20 ms.
        for (int i = 0; i < PCM.length; i++) PCM[i] = (short) (12000 * Math.sin(i * 0.2));
    }

    /** Speaks for 0.4 s at the position and returns the loudest sample of the clip window. */
    static int speak(Object speaker, Vec3 at) throws Exception {
        long from = System.nanoTime();
        // Twenty 20 ms chunks, each followed by a 20 ms pause, feed audio at about real-time
        // speed; the further 100 ms lets the mix catch up before the window is read.
        for (int i = 0; i < 20; i++) {
            ClipAudio.voice(speaker, PCM, AL10.AL_FORMAT_MONO16, 48000, at, 48f, 1f, 8.0F);
            Thread.sleep(20);
        }
        long to = System.nanoTime();
        Thread.sleep(100);
        return peak(ClipAudio.snapshot(from, to));
    }

    static int peak(List<ClipAudio.Snapshot> tracks) {
        int max = 0;
        for (ClipAudio.Snapshot s : tracks) for (short v : s.pcm()) max = Math.max(max, Math.abs(v));
        return max;
    }

    @Test
    void voiceIsHeardByDistanceAndGoneAfterDestroy() throws Exception {
        assertTrue(ClipAudio.running());
        Object near = new Object(), far = new Object();
        int loudNear = speak(near, new Vec3(0, 0, -2));
        ClipAudio.destroy(near);
        int loudFar = speak(far, new Vec3(0, 0, -40));
        assertTrue(loudNear > 1000, "near " + loudNear);
        // At 2 units the peak must be over 1000, and at 40 units it must be above zero but under a
        // third of that, so distance lowers the sound without cutting it off.
        assertTrue(loudFar > 0 && loudFar * 3 < loudNear, "near " + loudNear + ", far " + loudFar);
        // Voice audio is the first track, named "voicechat", in the snapshot of the last 300 ms.
        assertEquals("voicechat", ClipAudio.snapshot(System.nanoTime() - 300_000_000L, System.nanoTime()).get(0).name());
        // 160 ms still queued when the speaker closes: none of it may be heard.
        for (int i = 0; i < 8; i++) ClipAudio.voice(far, PCM, AL10.AL_FORMAT_MONO16, 48000, new Vec3(0, 0, -2), 48f, 1f, 8.0F);
        ClipAudio.destroy(far);
        // The window starts 20 ms after destroy, allowing for a chunk already playing, and ends at
        // 150 ms, inside the 160 ms that were queued.
        long t = System.nanoTime();
        Thread.sleep(300);
        // Only OpenAL's dither (a step or two) is left.
        assertTrue(peak(ClipAudio.snapshot(t + 20_000_000L, t + 150_000_000L)) < 16);
    }
}
