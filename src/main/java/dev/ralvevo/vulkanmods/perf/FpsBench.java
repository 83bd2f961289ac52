package dev.ralvevo.vulkanmods.perf;

import dev.ralvevo.vulkanmods.map.MapStyle;
import dev.ralvevo.vulkanmods.module.Modules;

import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;

/**
 * Standing fps benchmark driven by {@code -Dvulkanmods.fpsbench=true}: positions the camera at fixed
 * views via commands, waits for the world to settle, then records frametimes per view and prints
 * {@code VMFPS ...} lines. Inert unless the property is set.
 *
 * <p>A/B mode: {@code -Dvulkanmods.fpsbench.ab=chunk,face} runs every view a second time with the
 * named features off and prints both results plus an overall gain line.
 *
 * <p>{@code -Dvulkanmods.fpsbench.spin=true} sweeps the view during measuring, and
 * {@code -Dvulkanmods.fpsbench.mobs=N} summons N mobs before measuring.
 */
public final class FpsBench {
	private FpsBench() {}

	/**
	 * Ticks counted only while the benchmark is active and a level and player exist. The scripted
	 * steps key off exact values of this counter.
	 */
	private static int t;

	public static boolean active() {
		return Boolean.getBoolean("vulkanmods.fpsbench");
	}

	private static int phase = -1;
	private static int settled;
	private static long phaseStart;
	private static long lastNs;
	/**
	 * Frames past this capacity within one view are not recorded.
	 */
	private static final long[] times = new long[200000];
	private static int n;
	/**
	 * Indexed by phase, so the length must be at least VIEWS.length.
	 */
	private static final double[] results = new double[16];

	private static final String[] VIEWS = {"n", "e", "s", "w", "n2", "e2", "s2", "w2", "down", "up"};
	private static final float[][] ROT = {
		{180, 15}, {270, 15}, {0, 15}, {90, 15}, {180, 15},
		{270, 15}, {0, 15}, {90, 15}, {0, 60}, {0, -50}
	};
	/**
	 * The first 8 views are horizontal; the summary averages only these.
	 */
	private static final int HORIZONTAL = 8;
	private static final long MEASURE_NS = Long.getLong("vulkanmods.fpsbench.ms", 4000) * 1_000_000L;

	private static final String AB = System.getProperty("vulkanmods.fpsbench.ab", "");
	private static final boolean SPIN = Boolean.getBoolean("vulkanmods.fpsbench.spin");
	private static final double[] resultsOff = new double[16];

	/** Saves a screenshot of each view to the game directory. */
	private static final boolean SHOT = Boolean.getBoolean("vulkanmods.fpsbench.shot");
	private static boolean shotTaken;

	private static final int MOBS = Integer.getInteger("vulkanmods.fpsbench.mobs", 0);

	/** 0 = measuring with the A/B features on, 1 = off. */
	private static int abSub;

	private static void toggle(String name, boolean on) {
		for (String f : name.split(",")) switch (f) {
			case "chunk" -> ChunkDraws.enabled = on;
			case "face" -> FaceCull.enabled = on;
			case "hud" -> HudCache.enabled = on;
			case "tab" -> MapStyle.debugModels = on;
			case "" -> {}
			default -> System.out.println("VMFPS unknown A/B toggle " + f);
		}
	}

	public static void tick(Minecraft mc) {
		if (!active() || mc.level == null || mc.player == null) return;
		t++;
		if (t == 20) {
			mc.options.pauseOnLostFocus = false;
			if (Boolean.getBoolean("vulkanmods.fpsbench.windowed")) mc.getWindow().setFullscreen(false);
			// features that change the rendering load are switched off for the run
			Modules.DYNAMIC_FPS.setEnabled(false);
			Modules.SHADERS.setEnabled(false);
			Modules.LOD.setEnabled(false);
			// no vsync, high frame cap, only limit when minimized
			mc.options.enableVsync().set(false);
			mc.options.framerateLimit().set(510);
			mc.options.inactivityFpsLimit().set(InactivityFpsLimit.MINIMIZED);
			if (Boolean.getBoolean("vulkanmods.fpsbench.nohud") && !mc.gui.hud.isHidden()) mc.gui.hud.toggle();
			cmd(mc, "gamemode spectator @s");
			cmd(mc, "time set 6000");
			cmd(mc, "gamerule advance_time false");
			cmd(mc, "weather clear 100000");
			BlockPos spawn = mc.level.getRespawnData().pos();
			cmd(mc, "spreadplayers " + spawn.getX() + " " + spawn.getZ() + " 0 1 false @s");
		}
		if (t == 40) {
			cmd(mc, "tp @s ~ ~10 ~ 180 15");
		}
		// remove all non-player entities
		if (t == 43 || t == 120) cmd(mc, "kill @e[type=!player]");
		// optional entity load: mobs without AI, persistent and silent, around the player
		if (t == 125 && MOBS > 0) {
			String[] types = {"cow", "sheep", "pig", "chicken", "creeper", "spider", "villager", "wolf", "horse", "rabbit"};
			// Fixed seed, so mob types and offsets repeat from run to run.
			Random r = new Random(42);
			for (int i = 0; i < MOBS; i++) {
				cmd(mc, "summon " + types[i % types.length] + " ~" + (r.nextInt(60) - 30) + " ~-10 ~" + (r.nextInt(60) - 30)
					+ " {NoAI:1b,PersistenceRequired:1b,Silent:1b}");
			}
		}

		if (t > 60 && phase < 0) {
			// Requires 60 consecutive ticks with every section rendered. After tick 2400,
			// measuring starts regardless.
			if (mc.levelRenderer.hasRenderedAllSections()) settled++; else settled = 0;
			if (settled >= 60 || t > 2400) {
				System.out.println("VMFPS size=" + mc.getWindow().getWidth() + "x" + mc.getWindow().getHeight());
				System.out.println("VMFPS settled after ticks=" + t + " allSections=" + mc.levelRenderer.hasRenderedAllSections());
				startPhase(mc, 0);
			}
		}
	}

	public static void frame(Minecraft mc) {
		if (!active() || phase < 0 || phase >= VIEWS.length) return;
		long now = System.nanoTime();
		if (SPIN && now > phaseStart) {
			// Yaw advances 20 degrees per second from the view's start. Nothing spins during the
			// extra first-view delay, because phaseStart is then in the future.
			float yaw = ROT[phase][0] + (float) ((now - phaseStart) / 1_000_000_000.0 * 20);
			mc.player.setYRot(yaw);
			mc.player.yRotO = yaw;
		}
		if (SHOT && !shotTaken && now - phaseStart > 500_000_000L) {
			shotTaken = true;
			Screenshot.grab(mc.gameDirectory, "fpsbench_" + VIEWS[phase] + (abSub == 0 ? "_on" : "_off") + ".png", mc.gameRenderer.mainRenderTarget(), 1, m -> {});
		}
		if (now - phaseStart > 1_000_000_000L) {
			// 1 s warmup after the view switch before sampling
			if (n < times.length) times[n++] = now - lastNs;
		}
		lastNs = now;
		if (now - phaseStart <= 1_000_000_000L + MEASURE_NS) return;

		long[] s = Arrays.copyOf(times, n);
		Arrays.sort(s);
		long sum = 0;
		for (long v : s) sum += v;
		// Average fps is frames over total seconds. For example, 4000 frames summing to 4e9 ns
		// gives 1000 fps.
		double avg = 1e9 * n / sum;
		// 1% low is the average over the slowest 1% of frames, with at least one frame. For
		// example, n=250 gives k=2.
		int k = Math.max(1, n / 100);
		long slow = 0;
		for (int i = n - k; i < n; i++) slow += s[i];
		double low = 1e9 * k / slow;
		if (abSub == 1) resultsOff[phase] = avg; else results[phase] = avg;
		System.out.println(String.format(Locale.ROOT, "VMFPS view=%s%s fps=%.0f p1low=%.0f median_ms=%.3f max_ms=%.2f frames=%d sections=%d entities=%d",
			VIEWS[phase], AB.isEmpty() ? "" : (abSub == 0 ? "+" + AB : "-" + AB),
			avg, low, s[n / 2] / 1e6, s[n - 1] / 1e6, n,
			mc.levelRenderer.visibleSections().size(), mc.level.getEntityCount()));

		// A/B: rerun the same view with the features off, then continue with them on.
		if (!AB.isEmpty() && abSub == 0) {
			abSub = 1;
			toggle(AB, false);
			startPhase(mc, phase);
			return;
		}
		if (!AB.isEmpty()) {
			abSub = 0;
			toggle(AB, true);
		}

		if (phase + 1 < VIEWS.length) {
			startPhase(mc, phase + 1);
		} else {
			double h = 0;
			for (int i = 0; i < HORIZONTAL; i++) h += results[i];
			double[] sorted = Arrays.copyOf(results, HORIZONTAL);
			Arrays.sort(sorted);
			System.out.println(String.format(Locale.ROOT, "VMFPS summary horizontal_avg=%.0f horizontal_median=%.0f down=%.0f up=%.0f",
				h / HORIZONTAL, (sorted[HORIZONTAL / 2 - 1] + sorted[HORIZONTAL / 2]) / 2, results[8], results[9]));
			if (!AB.isEmpty()) {
				double on = 0, off = 0;
				for (int i = 0; i < VIEWS.length; i++) {
					on += results[i];
					off += resultsOff[i];
				}
				System.out.println(String.format(Locale.ROOT,
					"VMFPS ab=%s all_views on=%.0f off=%.0f gain=%+.1f%%", AB, on / VIEWS.length, off / VIEWS.length, 100.0 * (on / off - 1)));
			}
			// Setting phase past the last view makes frame() return early from now on.
			phase = VIEWS.length;
			mc.stop();
		}
	}

	private static void startPhase(Minecraft mc, int p) {
		phase = p;
		mc.player.setYRot(ROT[p][0]);
		mc.player.setXRot(ROT[p][1]);
		mc.player.yRotO = ROT[p][0];
		mc.player.xRotO = ROT[p][1];
		n = 0;
		shotTaken = false;
		phaseStart = lastNs = System.nanoTime();
		// the very first view waits an extra 5 s before its warmup
		if (p == 0 && abSub == 0 && results[0] == 0) phaseStart += 5_000_000_000L;
	}

	private static void cmd(Minecraft mc, String c) {
		// with an integrated server the command runs there as the player; otherwise it is sent as a chat command
		IntegratedServer srv = mc.getSingleplayerServer();
		// The integrated server runs the command as the player at their position. The remote path
		// sends the bare command.
		String as = "execute as " + mc.player.getUUID() + " at @s run " + c;
		if (srv != null) {
			srv.execute(() -> srv.getCommands().performPrefixedCommand(srv.createCommandSourceStack().withSuppressedOutput(), as));
		} else {
			mc.player.connection.sendCommand(c);
		}
	}
}
