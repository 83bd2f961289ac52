/*
 * Runs a scripted visual check of the upscaler, driven by one `tick` call per game tick. A single
 * counter, `ticks`, advances on each qualifying call, and fixed counts switch the upscaling
 * algorithm, quality and shaders on or off. Each change is followed by a screenshot 40 to 90 ticks
 * later. At tick 650 the game stops.
 */
package dev.ralvevo.vulkanmods.shader;

import dev.ralvevo.vulkanmods.module.Modules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;

/**
 * A visual check of the upscaling, screenshots only.
 * Run: -Dvulkanmods.upscaletest=true
 *
 * Shots: native, FSR 1.0 "Leistung", Bikubisch + Schärfen, Lanczos,
 * FSR 1.0 "Ultra-Leistung", FSR with shaders, shaders native, native again.
 */
public final class UpscaleTest {

    /**
     * Counts only the ticks that pass the guard in `tick`. It is never reset, so the sequence runs
     * once per game session.
     */
    private static int ticks;

    private UpscaleTest() {}

    public static void tick(Minecraft mc) {
        // The counter does not move until a level and a player exist, so tick 40 is measured from
        // when a world is in play, not from launch.
        if (!Boolean.getBoolean("vulkanmods.upscaletest") || mc.level == null || mc.player == null) {
            return;
        }
        ticks++;
        var upscaling = Modules.UPSCALING;

        switch (ticks) {
            case 40 -> {
                // Turning this off keeps the client rendering and ticking when the window loses
                // focus during the unattended run.
                mc.options.pauseOnLostFocus = false;
                Modules.SHADERS.setEnabled(false);
                upscaling.setEnabled(false);
                // Setup commands only take effect in singleplayer, because `cmd` skips them when
                // there is no integrated server.
                cmd(mc, "gamemode creative @a");
                cmd(mc, "time set day");
                cmd(mc, "weather clear");
                cmd(mc, "execute in minecraft:overworld run tp @a 0 -50 0 200 12");
            }

            // Native - the reference.
            case 200 -> shot(mc, "native");

            // FSR 1.0, "Leistung".
            case 210 -> {
                upscaling.quality.set("Leistung");
                upscaling.algorithm.set("FSR 1.0 (AMD)");
                upscaling.setEnabled(true);
            }
            case 260 -> shot(mc, "fsr");

            case 270 -> upscaling.algorithm.set("Bikubisch + Schärfen (NVIDIA-Stil)");
            case 320 -> shot(mc, "nis");

            case 330 -> upscaling.algorithm.set("Lanczos (Intel / universell)");
            case 380 -> shot(mc, "lanczos");

            // FSR at "Ultra-Leistung".
            case 390 -> {
                upscaling.algorithm.set("FSR 1.0 (AMD)");
                upscaling.quality.set("Ultra-Leistung");
            }
            case 440 -> shot(mc, "fsr_ultraperf");

            // With a pack: the shaded frame in a low resolution, hochskaliert.
            case 450 -> {
                upscaling.quality.set("Qualität");
                Modules.SHADERS.setEnabled(true);
            }
            case 540 -> shot(mc, "fsr_shader");

            // Upscaling off again.
            case 550 -> {
                upscaling.setEnabled(false);
                // The shader remains active here and renders at full resolution.
            }
            case 590 -> shot(mc, "shader_native");

            case 595 -> Modules.SHADERS.setEnabled(false);
            case 620 -> shot(mc, "native_again");

            case 650 -> {
                System.out.println("VMUP done");
                mc.stop();
            }
            // Each case fires exactly once because `ticks` only increases. For example, tick 260
            // is reached once, 50 ticks after FSR was enabled.
            default -> {}
        }
    }

    private static void shot(Minecraft mc, String name) {
        var full = mc.gameRenderer.mainRenderTarget();

        // Captures the full-size main target at scale 1, saved as, for example,
        // `vmtest_up_fsr.png`. The result message is discarded.
        Screenshot.grab(mc.gameDirectory, "vmtest_up_" + name + ".png", full, 1, m -> {});
        System.out.println("VMUP shot " + name + " " + full.width + "x" + full.height);
    }

    private static void cmd(Minecraft mc, String command) {
        IntegratedServer srv = mc.getSingleplayerServer();
        if (srv != null) {
            // Queues the command onto the server's own thread instead of running it on the client
            // thread.
            srv.execute(() -> srv.getCommands().performPrefixedCommand(srv.createCommandSourceStack(), command));
        }
    }
}
