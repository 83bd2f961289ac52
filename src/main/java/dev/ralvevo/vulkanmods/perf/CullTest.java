package dev.ralvevo.vulkanmods.perf;

import dev.ralvevo.vulkanmods.module.Modules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;

/**
 * Scripted occlusion experiment, enabled with -Dvulkanmods.culltest=true.
 * Builds a stone wall with chests and zombies behind it, and logs FPS with
 * occlusion on, off, and on again without the wall.
 */
public final class CullTest {
    private static int ticks;
    private static int frames;
    private static final List<Integer> samples = new ArrayList<>();

    private CullTest() {}

    private static void cmd(Minecraft mc, String c) {
        IntegratedServer srv = mc.getSingleplayerServer();
        if (srv == null) return;
        // Runs on the server thread with output suppressed. Without an integrated server, the
        // command is dropped.
        srv.execute(() -> srv.getCommands().performPrefixedCommand(
                srv.createCommandSourceStack().withSuppressedOutput(), c));
    }

    private static void report(String what) {
        double avg = samples.stream().mapToInt(Integer::intValue).average().orElse(0);
        int min = samples.stream().mapToInt(Integer::intValue).min().orElse(0);
        System.out.printf(Locale.ROOT, "VMCULLTEST %s avg=%.0f min=%d skipped/frame=%d%n",
                what, avg, min, Occlusion.skipped / Math.max(1, frames));
        Occlusion.skipped = 0;
        frames = 0;
        samples.clear();
    }

    /** Advances the scripted experiment while -Dvulkanmods.culltest=true and a world is loaded. */
    public static void tick(Minecraft mc) {
        if (!Boolean.getBoolean("vulkanmods.culltest") || mc.level == null || mc.player == null) return;
        // The counter is static and never reset, so the script runs once per process.
        int t = ++ticks;
        // Clears the counters at the start of each measuring window, so skips counted during setup
        // or transitions are excluded.
        if (t % 5 == 0 && (t == 160 || t == 245 || t == 350)) {
            Occlusion.skipped = 0;
            frames = 0;
        }
        if (t == 210 || t == 300 || t == 375) Screenshot.grab(mc, false);
        if (t == 40) {
            // Keep a backgrounded window running and turn off modules that
            // would interfere with the measurement.
            mc.options.pauseOnLostFocus = false;
            Modules.DYNAMIC_FPS.setEnabled(false);
            Modules.ENTITY_DISTANCE.setEnabled(false);
            Modules.BLOCK_ENTITY_DISTANCE.setEnabled(false);
            Modules.SHADERS.setEnabled(false);
            // Uncap the render loop so FPS reflects CPU+GPU cost, not idle-sleep.
            mc.options.enableVsync().set(false);
            mc.options.framerateLimit().set(510);
            mc.options.inactivityFpsLimit().set(InactivityFpsLimit.MINIMIZED);
            if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
            // Move far out so the test scene is isolated from the rest of the world.
            cmd(mc, "execute in minecraft:overworld run tp @a 5000.5 300 5000.5 0 5");
            cmd(mc, "gamemode spectator @a");
            cmd(mc, "time set 6000");
            cmd(mc, "gamerule doMobSpawning false");
        }
        if (t == 80) {
            // Stone floor, a stone wall, and a field of chests behind the wall.
            cmd(mc, "fill 4960 249 5006 5040 249 5040 stone");
            cmd(mc, "fill 4960 250 5008 5040 280 5008 stone");
            cmd(mc, "fill 4970 250 5012 5030 250 5030 chest");
        }
        if (t == 100) {
            // 300 motionless zombies behind the wall, then bring the camera
            // down in front of it.
            for (int i = 0; i < 300; i++) {
                // A grid of 30 columns by 10 rows, 2 blocks apart, covering x 4972..5030 and z
                // 5013..5031, so the zombies stand on the chest field behind the wall at z 5008.
                int x = 4972 + (i % 30) * 2;
                int z = 5013 + (i / 30) * 2;
                cmd(mc, "summon zombie " + x + " 251 " + z + " {NoAI:1b,Silent:1b,PersistenceRequired:1b}");
            }
            // Yaw 0 faces +Z, so the camera looks toward the wall from z 5000.5.
            cmd(mc, "execute in minecraft:overworld run tp @a 5000.5 252 5000.5 0 5");
        }
        if (t == 120) Modules.OCCLUSION.setEnabled(true);
        if (t > 160 && t <= 220 && t % 5 == 0) {
            samples.add(mc.getFps());
            // One sample is taken every 5 ticks, which is 0.25 s at 20 ticks per second, so fps/4
            // approximates the frames rendered in that interval. For example, 200 fps adds 50. The
            // total divides the skip count in report().
            frames += (int) (mc.getFps() / 4.0);
        }
        if (t == 221) report("on ");
        if (t == 225) Modules.OCCLUSION.setEnabled(false);
        if (t > 245 && t <= 305 && t % 5 == 0) {
            samples.add(mc.getFps());
            frames += (int) (mc.getFps() / 4.0);
        }
        if (t == 306) report("off");
        if (t == 310) {
            Modules.OCCLUSION.setEnabled(true);
            cmd(mc, "fill 4960 250 5008 5040 280 5008 air");
        }
        if (t > 350 && t <= 380 && t % 5 == 0) {
            samples.add(mc.getFps());
            frames += (int) (mc.getFps() / 4.0);
        }
        if (t == 381) report("no-wall");
        if (t == 400) {
            cmd(mc, "kill @e[type=zombie]");
            cmd(mc, "fill 4960 249 5006 5040 280 5040 air");
        }
        if (t == 420) mc.stop();
    }
}
