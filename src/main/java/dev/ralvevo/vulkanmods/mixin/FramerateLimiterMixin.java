package dev.ralvevo.vulkanmods.mixin;

import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.FramerateLimiter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the frame limiter with a hybrid wait loop: parkNanos for the bulk of the wait, then spinning for the
 * last part. A measured wake overshoot is kept so parking stops early enough to hit the target time.
 */
@Mixin(FramerateLimiter.class)
public class FramerateLimiterMixin {

    @Shadow
    private static long lastFrameTime;

    /**
     * Estimated parkNanos wake lateness in ns. It starts at 1 ms and is kept between 0.3 ms and 6
     * ms. It is shared by every caller.
     */
    private static long vulkanmods$overshoot = 1_000_000L;

    @Inject(method = "limitDisplayFPS", at = @At("HEAD"), cancellable = true)
    private static void vulkanmods$pace(int maxFramerate, CallbackInfo ci) {
        // The vanilla limiter never runs.
        ci.cancel();
        // maxFramerate must be positive. Example: 60 gives 16,666,666 ns.
        long frame = 1_000_000_000L / maxFramerate;
        long target = lastFrameTime + frame;
        long now = System.nanoTime();
        if (now - target > frame) {
            // Fell more than a frame behind: restart the schedule from now.
            target = now;
        }
        long rest;
        while ((rest = target - System.nanoTime()) > 0L) {
            // Park only if enough time remains after the expected overshoot and a spin margin.
            long sleep = rest - vulkanmods$overshoot - 300_000L;
            // Thread.interrupted() clears the flag. An interrupted thread spins this pass, since
            // parkNanos would return at once.
            if (sleep > 200_000L && !Thread.interrupted()) {
                long t0 = System.nanoTime();
                LockSupport.parkNanos(sleep);
                long over = System.nanoTime() - t0 - sleep;
                if (over > vulkanmods$overshoot) {
                    vulkanmods$overshoot = Math.min(over, 6_000_000L);
                }
            } else {
                Thread.onSpinWait();
            }
        }
        // Let the overshoot estimate decay slowly, down to a floor.
        vulkanmods$overshoot -= vulkanmods$overshoot >> 9;
        if (vulkanmods$overshoot < 300_000L) {
            vulkanmods$overshoot = 300_000L;
        }
        // Storing the target rather than the wake time keeps frames on a fixed schedule despite
        // small lateness.
        lastFrameTime = target;
    }

}
