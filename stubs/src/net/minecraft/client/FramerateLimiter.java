// Stand-in for the game's net.minecraft.client.FramerateLimiter: holds only what this project calls.
package net.minecraft.client;

import java.util.concurrent.locks.LockSupport;

/** Holds the render loop to a frame rate. */
public class FramerateLimiter {
    private static long lastFrameTime = System.nanoTime();

    /** Waits until one frame at maxFramerate has passed since the last frame. */
    public static void limitDisplayFPS(int maxFramerate) {
        long target = lastFrameTime + 1_000_000_000L / maxFramerate;
        long now;
        while ((now = System.nanoTime()) < target) LockSupport.parkNanos(target - now);
        lastFrameTime = now;
    }
}
