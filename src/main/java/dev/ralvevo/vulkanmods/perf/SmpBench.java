/*
 * Runs a fixed benchmark timeline driven by a tick counter. Tick 40 sets up the options and the
 * world, and tick 60 lifts the camera. Four views then get 120-tick windows each, starting at tick
 * 400 for terrain only and at tick 1080 after the crowd spawns at tick 880. Each window prints one
 * VMSMP line. Cleanup runs from tick 1565, and the client stops at tick 1590.
 */
package dev.ralvevo.vulkanmods.perf;

import dev.ralvevo.vulkanmods.module.Modules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;

/**
 * Scripted frame-rate benchmark.
 *
 * <p>Settles in spectator mode above the world spawn, logs avg/low fps and the worst single
 * frame for four view directions, spawns a crowd via {@code bench:crowd}, repeats the views,
 * then cleans up and quits.</p>
 *
 * <p>Enabled with -Dvulkanmods.smpbench=true.</p>
 */
public final class SmpBench {

	/**
	 * Advances only while the property is set and a level and player exist, so the schedule starts
	 * once the world has loaded.
	 */
	private static int ticks;

	private SmpBench() {
	}

    private static final List<Integer> fps = new ArrayList<>();
    private static long worstNs;
    /**
     * SETTLE is the tick of the first terrain view, and PER is the length of each view window in
     * ticks.
     */
    private static final int SETTLE = 400, PER = 120;
    private static final String[] VIEWS = {"n", "e", "s", "w"};

	public static void tick(Minecraft mc) {
		if (!Boolean.getBoolean("vulkanmods.smpbench"))
			return;
		if (mc.level == null || mc.player == null)
			return;
		ticks++;
		String where = mc.getSingleplayerServer() != null ? "sp" : "mp";

		if (ticks == 40) {
			mc.options.pauseOnLostFocus = false;
			Modules.DYNAMIC_FPS.setEnabled(false);
			Modules.SHADERS.setEnabled(false);
			Modules.LOD.setEnabled(false);
			mc.options.enableVsync().set(false);
			mc.options.framerateLimit().set(510);
			mc.options.inactivityFpsLimit().set(InactivityFpsLimit.MINIMIZED);
			cmd(mc, "gamemode spectator @s");
			cmd(mc, "time set 6000");
			cmd(mc, "weather clear 100000");
			cmd(mc, "kill @e[type=item]");
			cmd(mc, "kill @e[type=experience_orb]");
			// place the player near the world spawn
			BlockPos spawn = mc.level.getRespawnData().pos();
			cmd(mc, "spreadplayers " + spawn.getX() + " " + spawn.getZ() + " 0 1 false @s");
		}
		if (ticks == 60) {
			// rise 12 blocks and look slightly down
			cmd(mc, "tp @s ~ ~12 ~ 0 15");
		}
		// 400 + 4 × 120 = 880, the tick at which the last terrain window closes.
		int crowdAt = SETTLE + VIEWS.length * PER;
		if (ticks == crowdAt) {
			cmd(mc, "execute at @s positioned ~ ~-12 ~ run function bench:crowd");
		}
		// pass 0: terrain only. pass 1: after the crowd has spawned.
		for (int pass = 0; pass < 2; pass++) {
			// The crowd pass leaves 200 ticks for spawning: 880 + 200 = 1080.
			int base = pass == 0 ? SETTLE : crowdAt + 200;
			for (int i = 0; i < VIEWS.length; i++) {
				int at = base + i * PER;
				if (ticks == at) {
					// Yaw goes 180, 270, 360, 450 across the four views, and the samples are reset
					// so each window starts fresh.
					mc.player.setYRot(180 + i * 90);
					mc.player.setXRot(15);
					fps.clear();
					worstNs = 0;
				}
				// Samples on every tenth tick from at + 50 to at + 120, which gives 8 readings per
				// view; the first 40 ticks let the view settle.
				if (ticks > at + 40 && ticks <= at + PER && ticks % 10 == 0)
					fps.add(mc.getFps());
				if (ticks > at + 40 && ticks <= at + PER)
					worstNs = Math.max(worstNs, mc.getFrameTimeNs());
				// optional screenshot near the end of the first crowd view
				if (pass == 1 && i == 0 && ticks == at + PER - 5 && Boolean.getBoolean("vulkanmods.smpshot")) {
					Screenshot.grab(mc, false);
				}
				if (ticks == at + PER) {
					// With no samples, both the average and the low fall back to 0.
					double avg = fps.stream().mapToInt(Integer::intValue).average().orElse(0);
					int low = fps.stream().mapToInt(Integer::intValue).min().orElse(0);
					System.out.println(String.format(
							Locale.ROOT, "VMSMP %s view=%s_%s avg=%.0f low=%d worst_ms=%.2f entities=%d",
							where, pass == 0 ? "terrain" : "crowd", VIEWS[i], avg, low, worstNs / 1e6,
							mc.level.getEntityCount()));
				}
			}
		}
		if (ticks == crowdAt + 200 + VIEWS.length * PER + 5) {
			System.out.println("VMSMP done");
			cmd(mc, "kill @e[type=!player]");
		}
		if (ticks == crowdAt + 200 + VIEWS.length * PER + 15) {
			cmd(mc, "kill @e[type=item]");
			cmd(mc, "kill @e[type=experience_orb]");
		}
		if (ticks == crowdAt + 200 + VIEWS.length * PER + 30)
			mc.stop();
	}

	private static void cmd(Minecraft mc, String command) {
		IntegratedServer srv = mc.getSingleplayerServer();
		// Only the integrated-server path uses this prefix, running the command as the player with
		// output suppressed; multiplayer sends the bare command.
		String as = "execute as " + mc.player.getUUID() + " at @s run " + command;
		if (srv != null) {
			srv.execute(() -> srv.getCommands().performPrefixedCommand(
					srv.createCommandSourceStack().withSuppressedOutput(), as));
		} else {
			mc.player.connection.sendCommand(command);
		}
	}
}
