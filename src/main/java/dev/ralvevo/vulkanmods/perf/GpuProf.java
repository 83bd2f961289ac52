package dev.ralvevo.vulkanmods.perf;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;

/**
 * GPU timestamp profiling, opt-in via {@code -Dvulkanmods.gpuprof=true}. Timestamps are written through
 * {@code writeTimestamp(pool, index)} on a command encoder or a render pass, read back a few frames
 * later, and per-segment GPU milliseconds are printed every two seconds.
 *
 * <p>Call {@code GpuProf.mark("label")} at section boundaries and {@code GpuProf.endFrame()} once per frame.
 */
public final class GpuProf {
	private GpuProf() {}

	public static final boolean ON = Boolean.getBoolean("vulkanmods.gpuprof");

	private static final int MAX = 64;
	/**
	 * ROT frame slots of MAX queries each; 4 * 64 = 256 matches the pool size.
	 */
	private static final int ROT = 4;

	private static GpuQueryPool pool;
	private static final String[][] labels = new String[ROT][MAX];
	private static final int[] count = new int[ROT];
	private static int rot;
	private static long frame;

	private static final Map<String, double[]> sums = new LinkedHashMap<>();
	private static double totalSum;
	private static double periodSum; // start-to-start span between collected frames
	private static long lastStart;
	private static int periods;
	private static int frames;
	private static long lastPrint = System.nanoTime();

	/** Write a timestamp through a command encoder. */
	public static void mark(String label) {
		if (!ON) return;
		if (pool == null) pool = RenderSystem.getDevice().createTimestampQueryPool(256);
		int i = count[rot];
		// Marks beyond MAX in one frame are dropped.
		if (i >= MAX) return;
		labels[rot][i] = label;
		count[rot] = i + 1;
		// The query index is slot * MAX + mark. For example, slot 1, mark 3 gives index 67.
		RenderSystem.getDevice().createCommandEncoder().writeTimestamp(pool, rot * MAX + i);
	}

	/** Write a timestamp inside an active render pass. */
	public static void mark(RenderPass pass, String label) {
		if (!ON) return;
		if (pool == null) pool = RenderSystem.getDevice().createTimestampQueryPool(256);
		int i = count[rot];
		if (i >= MAX) return;
		labels[rot][i] = label;
		count[rot] = i + 1;
		pass.writeTimestamp(pool, rot * MAX + i);
	}

	/** Close the frame: attribute the marks to consecutive segments, read back earlier rotations. */
	public static void endFrame() {
		if (!ON) return;
		mark("<end>");
		frame++;
		// Advancing first means the slot read here is the one written ROT frames ago. Its count is
		// reset only after collecting, just before the slot is reused.
		rot = (rot + 1) % ROT;
		// Waits until every slot has been written once. At least two marks are needed to form a
		// segment.
		if (frame > ROT && count[rot] > 1) collect(rot);
		count[rot] = 0;
		long now = System.nanoTime();
		if (now - lastPrint > 2_000_000_000L && frames > 0) {
			StringBuilder sb = new StringBuilder(String.format(Locale.ROOT,
				"VMGPU frames=%d total=%.3f period=%.3f |", frames, totalSum / frames,
				periods > 0 ? periodSum / periods : 0));
			// average ms per frame per label; tiny segments are skipped
			for (Map.Entry<String, double[]> e : sums.entrySet()) {
				double ms = e.getValue()[0] / frames;
				if (ms >= 0.005) sb.append(String.format(Locale.ROOT, " %s=%.3f", e.getKey(), ms));
			}
			System.out.println(sb);
			sums.clear();
			totalSum = 0;
			periodSum = 0;
			periods = 0;
			frames = 0;
			lastPrint = now;
		}
	}

	private static void collect(int r) {
		int c = count[r];
		OptionalLong[] v = pool.getValues(r * MAX, c);
		// If any query is unavailable, the whole frame is skipped. Its count is still reset, so
		// the frame is lost.
		for (OptionalLong o : v) if (o.isEmpty()) return; // results not available yet
		// timestampPeriod is in ns per tick; dividing by 1e6 gives ms per tick.
		double period = RenderSystem.getDevice().getDeviceInfo().timestampPeriod() / 1e6; // ns/tick -> ms
		for (int i = 0; i + 1 < c; i++) {
			// Each segment is credited to the label of its starting mark. "<end>" only closes a
			// segment.
			double ms = (v[i + 1].getAsLong() - v[i].getAsLong()) * period;
			sums.computeIfAbsent(labels[r][i], k -> new double[1])[0] += ms;
		}
		totalSum += (v[c - 1].getAsLong() - v[0].getAsLong()) * period;
		if (lastStart != 0) {
			// Start-to-start span of consecutively collected frames. It includes gaps between GPU
			// frames, unlike total.
			periodSum += (v[0].getAsLong() - lastStart) * period;
			periods++;
		}
		lastStart = v[0].getAsLong();
		frames++;
	}
}
