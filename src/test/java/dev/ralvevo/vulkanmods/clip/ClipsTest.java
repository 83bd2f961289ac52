/*
 * Runs the clip features in a game with a world and the clips module on: saving the replay buffer
 * to an MJPG AVI by a key, a lossless recording started and stopped by another key, and game
 * sounds mirrored into clip audio. Frames reach the recorders only when the game renderer renders,
 * so frames() renders after each tick. Files appear while they are still being written, so await()
 * polls until one opens as a ClipFile. All tests share the game and the default clips folder, and
 * the first test sets the folder setting back to empty.
 */
package dev.ralvevo.vulkanmods.clip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.ralvevo.vulkanmods.module.Modules;

import host.ExampleHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.joml.Vector4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.system.MemoryUtil;

/** Clips (F8), lossless recording (F9) and clip audio, through keys, frames and the files written. */
class ClipsTest {
    @TempDir static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
        Modules.CLIPS.setEnabled(true);
        // One tick after enabling lets the module start before any test records.
        ExampleHost.tick(mc);
    }

    /** Client ticks, each with a rendered frame (GameRendererMixin hands the frame to the recorders). */
    static void frames(int n, long gapMs) throws Exception {
        for (int i = 0; i < n; i++) {
            ExampleHost.tick(mc);
            // Rendering is called by hand after each tick, because a tick alone gives the
            // recorders no frame.
            mc.gameRenderer.render(mc.getDeltaTracker(), true);
            Thread.sleep(gapMs);
        }
    }

    static Path await(Path folder, String prefix, String ext) throws Exception {
        for (int i = 0; i < 100; i++) {
            // A folder that does not exist yet counts as not ready.
            if (Files.isDirectory(folder)) try (Stream<Path> s = Files.list(folder)) {
                var f = s.filter(p -> p.getFileName().toString().startsWith(prefix)
                        && p.getFileName().toString().endsWith(ext)).findFirst();
                // the AVI header is written when the file is closed: until then it does not parse
                if (f.isPresent()) try (ClipFile c = ClipFile.open(f.get())) {
                    // The ClipFile is closed again by try-with-resources before the path is
                    // returned.
                    return f.get();
                } catch (java.io.IOException stillWriting) {
                }
            }
            // Up to 100 rounds of 50 ms, about 5 s, before the test fails.
            Thread.sleep(50);
        }
        throw new AssertionError("no " + prefix + "*" + ext + " in " + folder);
    }

    static BufferedImage image(ClipFile c, int i) throws Exception {
        // The test frees the returned buffer itself with MemoryUtil.memFree in finally, even if
        // decoding throws.
        ByteBuffer b = c.frameDirect(i);
        try {
            byte[] a = new byte[b.remaining()];
            b.get(a);
            return ImageIO.read(new ByteArrayInputStream(a));
        } finally {
            MemoryUtil.memFree(b);
        }
    }

    @Test
    void f8SavesTheReplayBufferAsMjpgAviInTheChosenFolder() throws Exception {
        // The name is given in quotes because it contains a space; the file is expected in "meine
        // clips" without them.
        Modules.CLIPS.folder.set("\"meine clips\"");
        // Eight frames 60 ms apart, about half a second, go into the buffer, and the pause lets
        // the encoder catch up before the save.
        frames(8, 60);
        Thread.sleep(200);
        ExampleHost.press(mc, 65);
        ExampleHost.tick(mc);
        Path folder = dir.resolve("meine clips");
        Path avi = await(folder, "clip_", ".avi");
        try (ClipFile c = ClipFile.open(avi)) {
            assertTrue(c.frames >= 2, "frames " + c.frames);
            BufferedImage img = image(c, c.frames - 1);
            assertEquals(854, img.getWidth());
            assertEquals(480, img.getHeight());
        }
        Modules.CLIPS.folder.set("");
        // With the setting empty, the folder falls back to clips in the game directory, and
        // openFolder leaves that folder existing.
        assertEquals(dir.resolve("clips"), ClipRecorder.folder(mc));
        ClipRecorder.openFolder(mc);
        assertTrue(Files.isDirectory(dir.resolve("clips")));
    }

    @Test
    void f9RecordsLosslessPngFramesUntilPressedAgain() throws Exception {
        var target = mc.gameRenderer.mainRenderTarget();
        // The main target is cleared to (0.2, 0.6, 1); in 8 bits that is 0x33, 0x99, 0xFF, which
        // the lossless first frame must match exactly at (400, 200).
        RenderSystem.getDevice().createCommandEncoder()
                .clearColorTexture(target.getColorTexture(), new Vector4f(0.2f, 0.6f, 1f, 1f));
        ExampleHost.press(mc, 66);
        // Recording starts on the frame step after the key press.
        frames(1, 0);
        assertTrue(LosslessRecorder.recording());
        frames(6, 40);
        ExampleHost.press(mc, 66);
        // Frames after the second press let the recorder notice the stop and close the file.
        frames(3, 20);
        assertFalse(LosslessRecorder.recording());
        Path avi = await(dir.resolve("clips"), "rec_", ".avi");
        Thread.sleep(300);
        try (ClipFile c = ClipFile.open(avi)) {
            assertTrue(c.frames >= 2, "frames " + c.frames);
            // Frames are captured 40 ms apart, yet the file is expected to play at 30 fps.
            assertEquals(30.0, c.fps, 0.01);
            BufferedImage img = image(c, 0);
            assertEquals(854, img.getWidth());
            assertEquals(0xFF3399FF, img.getRGB(400, 200));
        }
    }

    @Test
    void aGameSoundIsMirroredIntoItsNamedTrack() throws Exception {
        assertTrue(ClipAudio.running());
        // Its file is a sine tone: the stand-in game's stubs/resources/assets/minecraft/sounds/note/pling.ogg.
        var sound = new SimpleSoundInstance(SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.MASTER, 1f, 1f);
        // The snapshot window starts before the sound plays and spans 300 ms; the 400 ms sleep
        // gives the mix time to fill it.
        long from = System.nanoTime();
        // The sound engine sets up its channel; ClipSoundEngineMixin, ClipChannelMixin and ClipSoundBufferMixin mirror it.
        mc.getSoundManager().play(sound);
        Thread.sleep(400);
        var tracks = ClipAudio.snapshot(from, from + 300_000_000L);
        // Game sounds go to the first track, named "Minecraft".
        assertEquals("Minecraft", tracks.get(0).name());
        int peak = 0;
        for (short v : tracks.get(0).pcm()) peak = Math.max(peak, Math.abs(v));
        assertTrue(peak > 1000, "peak " + peak);
        // Stopping the sound keeps it from running on into other tests.
        mc.getSoundManager().stop(sound);
    }
}
