/*
 * Drives the clip viewer screen on two generated MJPG clips in the game's default clips folder,
 * using keys and mouse clicks at fixed coordinates, and reads its state through the debug
 * accessors. The clips are written once for all tests, and each test opens a fresh screen that is
 * closed afterwards. The shown frame can trail a request, so shows() ticks and polls until the
 * wanted frame appears.
 */
package dev.ralvevo.vulkanmods.clip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvevo.vulkanmods.gui.ClipViewerScreen;

import host.ExampleHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The clip viewer on two 1 s clips (10 frames at 10 fps) in the default folder. */
class ClipViewerTest {
    @TempDir static Path dir;
    static Minecraft mc;
    static Path older, newer;
    // Layout at the stand-in window's 427x240 GUI size: the player sits right of the list, its
    // controls in two rows under the video.
    static final int BAR_X = 165, BAR_Y = 164, BAR_W = 244, SPEED_X = 361, CTRL_Y = 183, FILE_Y = 205;
    static final int DELETE_X = 373, SHOW_X = 293;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
        // Modification times 1 s and 2 s after the epoch make clip_b the newer file, which the
        // file controls below act on.
        older = clip("clip_a.avi", 1_000_000_000L);
        newer = clip("clip_b.avi", 2_000_000_000L);
    }

    static Path clip(String name, long modified) throws Exception {
        Path f = dir.resolve("clips").resolve(name);
        Files.createDirectories(f.getParent());
        // 64x36 pixels at 4 bytes each; the 10 frames at 10 fps make the 1 s clip, each a flat
        // grey of level i*20 (0 to 180), encoded at quality 80.
        byte[] rgba = new byte[64 * 36 * 4];
        try (AviWriter avi = new AviWriter(f, 64, 36, 10, "MJPG")) {
            for (int i = 0; i < 10; i++) {
                java.util.Arrays.fill(rgba, (byte) (i * 20));
                byte[] jpeg = new FastJpeg().encode(rgba, 64, 36, 80);
                avi.video(jpeg, 0, jpeg.length);
            }
        }
        Files.setLastModifiedTime(f, FileTime.fromMillis(modified));
        return f;
    }

    @AfterEach
    void close() { mc.gui.setScreen(null); }

    static ClipViewerScreen open() {
        ClipViewerScreen s = new ClipViewerScreen(null);
        mc.gui.setScreen(s);
        ExampleHost.tick(mc);
        return s;
    }

    static void shows(ClipViewerScreen s, int frame) throws Exception {
        // Up to 300 rounds of a tick plus 5 ms, at least 1.5 s, before the assertion reports the
        // last frame shown.
        for (int i = 0; i < 300 && s.debugShownFrame() != frame; i++) {
            ExampleHost.tick(mc);
            Thread.sleep(5);
        }
        assertEquals(frame, s.debugShownFrame());
    }

    static void key(ClipViewerScreen s, int key) { s.keyPressed(new KeyEvent(key, key, 0)); }

    static void click(ClipViewerScreen s, double x, double y) {
        // A press and release at the same point, then a tick so the screen acts on the click.
        s.mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(1, 0)), false);
        s.mouseReleased(new MouseButtonEvent(x, y, new MouseButtonInfo(1, 0)));
        ExampleHost.tick(mc);
    }

    @Test
    void stepsAndSeeksByKeysAndBar() throws Exception {
        ClipViewerScreen s = open();
        shows(s, 0);
        key(s, 55); // period: one frame on
        shows(s, 1);
        key(s, 54); // comma: one back
        shows(s, 0);
        click(s, BAR_X + BAR_W / 2.0, BAR_Y + 1); // middle of the progress bar
        // The middle of the bar is position 0.5 of the 1 s clip, that is frame 5 at 10 fps.
        assertEquals(0.5, s.debugPosition(), 0.01);
        shows(s, 5);
        key(s, 79); // right: 5 s on, held at the end
        shows(s, 9);
        // A seek past the end is held at the last frame, 9, and leaves playback stopped.
        assertFalse(s.debugPlaying());
    }

    @Test
    void playsAtTheChosenSpeed() throws Exception {
        ClipViewerScreen s = open();
        click(s, SPEED_X, CTRL_Y); // 1x -> 2x
        key(s, 44); // space: play
        assertTrue(s.debugPlaying());
        ExampleHost.tick(mc);
        double p0 = s.debugPosition();
        long t0 = System.nanoTime();
        Thread.sleep(100);
        long t1 = System.nanoTime();
        ExampleHost.tick(mc);
        // the screen's own clock spans at least t0..t1; one step plays at most 0.25 s of real time
        double played = s.debugPosition() - p0, real = Math.min((t1 - t0) / 1e9, 0.25);
        // At 2x the clip time played must be at least 1.9 times the real time, allowing for timing
        // jitter; for example 0.1 s of real time needs at least 0.19 s played.
        assertTrue(played >= 1.9 * real, "played " + played + " s in " + real + " s");
    }

    @Test
    void listsNewestFirstShowsInFolderAndDeletesOnTheSecondClick() throws Exception {
        ClipViewerScreen s = open();
        assertEquals(2, s.debugClipCount());
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.out is captured because the test expects the show action to print the folder's
        // absolute path; finally restores it even if the click throws.
        System.setOut(new PrintStream(log, true));
        try {
            click(s, SHOW_X, FILE_Y);
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString().contains(newer.getParent().toAbsolutePath().toString()), log.toString());
        // The first delete click only arms, so the file must still exist until the second.
        click(s, DELETE_X, FILE_Y);
        assertTrue(Files.exists(newer));
        click(s, DELETE_X, FILE_Y);
        // The list is polled for up to about 1 s for the count to drop to one, since the delete
        // may not show at once.
        for (int i = 0; i < 100 && s.debugClipCount() > 1; i++) Thread.sleep(10);
        assertFalse(Files.exists(newer));
        assertTrue(Files.exists(older));
        assertEquals(1, s.debugClipCount());
    }
}
