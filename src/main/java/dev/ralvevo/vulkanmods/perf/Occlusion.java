package dev.ralvevo.vulkanmods.perf;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;

/**
 * Hidden-entity skipping: entities that are solidly behind walls or terrain are not worth
 * rendering at all.
 *
 * The tracing runs on a daemon worker. The render thread pays one queue add per entity and
 * consumes the most recent verdict; it never queries blocks itself.
 *
 * Conservative by design: only blocks that render solid count as occluders.
 */
public final class Occlusion {

	// How much the camera may drift since classification before we ignore a "hidden" verdict.
	private static final double MAX_CAMERA_DRIFT = 0.75;
	// A verdict older than this is ignored.
	private static final long MAX_AGE_NS = 250_000_000L;
	// Entities nearer than NEAR or farther than MAX_RAY are never classified.
	private static final double NEAR = 3.0, MAX_RAY = 256.0;
	public static final double VIEW_MARGIN = 3.0;

	/**
	 * Classification verdict, bound to the camera position and the time it was computed at,
	 * so a "hidden" never outlives where it was true.
	 */
	public record State(boolean hidden,
			// consecutive hidden verdicts, reset on visible
			int hiddenStreak,
			// camera position the verdict was computed from
			double camX,
			double camY,
			double camZ,
			long time) {
	}

	/**
	 * Cached verdict and queue membership for one entity.
	 */
	public interface Target {

		State vulkanmods$cullState();

		void vulkanmods$setCullState(State state);

		boolean vulkanmods$cullQueued();

		void vulkanmods$setCullQueued(boolean queued);
	}

	/**
	 * Per-entity name-only flag.
	 */
	public interface NameOnly {
		boolean vulkanmods$nameOnly();

		void vulkanmods$setNameOnly(boolean value);
	}

	/** Per-entity view flags together with the time they were set. */
	public interface ViewFlags {
		int OUT_OF_VIEW = 1;
		int OCCLUDED = 2;

		void vulkanmods$setViewFlags(int flags, long time);

		int vulkanmods$viewFlagsRaw();

		long vulkanmods$viewFlagsTime();
	}

	/** View flags with the same freshness rule as {@link #hidden}: stale flags age out. */
	public static int viewFlags(Object entity) {
		ViewFlags v = (ViewFlags) entity;
		int f = v.vulkanmods$viewFlagsRaw();
		// Flags set more than 250 ms ago read as 0, the same freshness window MAX_AGE_NS gives
		// cull verdicts.
		return f != 0 && System.nanoTime() - v.vulkanmods$viewFlagsTime() <= MAX_AGE_NS ? f : 0;
	}

	private Occlusion() {
	}

	/**
	 * One pending classification.
	 */
	private record Job(Target target, AABB box) {
	}

	private static final ConcurrentLinkedQueue<Job> QUEUE = new ConcurrentLinkedQueue<>();
	private static volatile ClientLevel level;
	private static volatile double camX, camY, camZ;
	// Started lazily on the first frame.
	private static volatile Thread worker;
	private static volatile int statChecked, statHidden;
	private static int curChecked, curHidden;
	public static int skipped;
	private static long statSince;

	/**
	 * Once per frame. Publishes the level and camera position to the worker (first call lazily
	 * starts it). {@code false} means occlusion is unavailable.
	 */
	public static boolean frame(ClientLevel lvl, double x, double y, double z) {
		if (lvl == null)
			return false;
		level = lvl;
		camX = x;
		camY = y;
		camZ = z;
		if (worker == null) {
			startWorker();
		}
		return true;
	}

	/**
	 * Render-thread verdict. Enqueues a classification at most once per in-flight window,
	 * while rendering with the last fresh verdict.
	 */
	public static boolean hidden(Target t, AABB box, double cx, double cy, double cz) {
		// Squared distance from the camera to the nearest point of the box.
		double dx = Mth.clamp(cx, box.minX, box.maxX) - cx;
		double dy = Mth.clamp(cy, box.minY, box.maxY) - cy;
		double dz = Mth.clamp(cz, box.minZ, box.maxZ) - cz;
		double d2 = dx * dx + dy * dy + dz * dz;
		// Measured to the nearest point of the box, so a camera inside the box or within 3 blocks
		// of it never culls it; the far limit compares against 256 squared, 65536.
		if (d2 < NEAR * NEAR || d2 > MAX_RAY * MAX_RAY)
			return false;

		// The queued flag is set before the add and cleared only by the worker, so each entity has
		// at most one job in flight however many frames ask.
		if (!t.vulkanmods$cullQueued()) {
			t.vulkanmods$setCullQueued(true);
			QUEUE.add(new Job(t, box));
			// Wake the worker right away instead of waiting out its idle park.
			Thread w = worker;
			if (w != null)
				LockSupport.unpark(w);
		}
		State s = t.vulkanmods$cullState();
		if (s == null || !s.hidden())
			return false;
		// A verdict older than 250 ms renders the entity even if the camera has not moved.
		if (System.nanoTime() - s.time() > MAX_AGE_NS)
			return false;
		double mx = s.camX() - cx, my = s.camY() - cy, mz = s.camZ() - cz;
		// Only trust the verdict while the camera stays near where it was computed.
		boolean h = mx * mx + my * my + mz * mz <= MAX_CAMERA_DRIFT * MAX_CAMERA_DRIFT;
		if (h)
			skipped++;
		return h;
	}

	/** Classified vs hidden entities over the last second. */
	public static int checkedPerSecond() {
		return statChecked;
	}

	public static int hiddenPerSecond() {
		return statHidden;
	}

	/**
	 * Synchronized with a recheck so two racing first frames still start only one worker.
	 */
	private static synchronized void startWorker() {
		if (worker != null)
			return;
		Thread t = new Thread(Occlusion::run, "VulkanMods-Occlusion");
		t.setDaemon(true);
		t.setPriority(Thread.NORM_PRIORITY - 1);
		worker = t;
		t.start();
	}

	private static void run() {
		Tracer tracer = new Tracer();
		while (true) {
			Job job = QUEUE.poll();
			if (job == null) {
				// idle: short parks keep latency low while staying cheap when the queue is empty
				LockSupport.parkNanos(2_000_000L);
				continue;
			}
			try {
				ClientLevel lvl = level;
				// The camera is read when the job runs, not when it was queued, and stored in the
				// State so the drift check compares against the position the rays actually left
				// from.
				double x = camX, y = camY, z = camZ;
				boolean hiddenNow = lvl != null && tracer.hidden(lvl, x, y, z, job.box);
				// Example: visible, hidden, hidden gives streaks 0, 1, 2, so only the third
				// verdict reports hidden and a single stray hidden result never culls.
				State old = job.target.vulkanmods$cullState();
				// Count consecutive hidden verdicts; an entity is hidden only after two in a row.
				int streak = hiddenNow ? (old == null ? 1 : old.hiddenStreak() + 1) : 0;
				// Capped so long-lived entities never overflow the streak.
				job.target.vulkanmods$setCullState(
						new State(streak >= 2, Math.min(streak, 1000), x, y, z, System.nanoTime()));
				count(hiddenNow);
			} catch (Throwable e) {
				// Fail open: no verdict means the entity renders normally.
				job.target.vulkanmods$setCullState(null);
			} finally {
				// Cleared in finally, also after a failure, so hidden() can queue the entity again
				// on a later frame.
				job.target.vulkanmods$setCullQueued(false);
			}
		}
	}

	private static void count(boolean hidden) {
		curChecked++;
		if (hidden)
			curHidden++;
		long now = System.nanoTime();
		if (now - statSince > 1_000_000_000L) {
			statChecked = curChecked;
			statHidden = curHidden;
			if (Boolean.getBoolean("vulkanmods.perftest"))
				System.out.println("VMCULL checked/s=" + curChecked + " hidden/s=" + curHidden);
			curHidden = curChecked = 0;
			statSince = now;
		}
	}

	/**
	 * Voxel ray tracer, worker thread only: caches the last chunk it looked up and is
	 * unsynchronized by design.
	 */
	static final class Tracer {
		private ClientLevel lvl;
		private LevelChunk chunk;
		private int chunkX = Integer.MIN_VALUE, chunkZ = Integer.MIN_VALUE;

		boolean hidden(ClientLevel level, double cx, double cy, double cz, AABB box) {
			// The chunk cache is reset for every job because the level or its loaded chunks may
			// have changed since the last one.
			lvl = level;
			chunk = null;
			chunkX = chunkZ = Integer.MIN_VALUE;
			// A camera inside a solid block reports visible rather than judging every ray from
			// within the wall.
			if (opaque(Mth.floor(cx), Mth.floor(cy), Mth.floor(cz)))
				return false;

			// Aim at the centre and at points inset 2% from every face: 27 rays in total.
			double ex = (box.maxX - box.minX) * 0.02, ey = (box.maxY - box.minY) * 0.02, ez = (box.maxZ - box.minZ) * 0.02;
			// One clear ray is enough for visible; the 2% inset keeps the aimed points inside the
			// box so they floor into its own cells.
			double[] xs = {(box.minX + box.maxX) * 0.5, box.minX + ex, box.maxX - ex};
			double[] ys = {(box.minY + box.maxY) * 0.5, box.minY + ey, box.maxY - ey};
			double[] zs = {(box.minZ + box.maxZ) * 0.5, box.minZ + ez, box.maxZ - ez};
			for (double px : xs)
				for (double py : ys)
					for (double pz : zs)
						if (clear(cx, cy, cz, px, py, pz))
							return false;
			return true;
		}

		/**
		 * Grid walk from the camera to a point. Neither the start cell nor the target cell is
		 * tested, only the cells crossed in between.
		 */
		private boolean clear(double x0, double y0, double z0, double x1, double y1, double z1) {
			int x = Mth.floor(x0), y = Mth.floor(y0), z = Mth.floor(z0);
			int tx = Mth.floor(x1), ty = Mth.floor(y1), tz = Mth.floor(z1);
			double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
			int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
			double ddx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / dx);
			double ddy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / dy);
			double ddz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);
			// m* is the fraction of the segment travelled when the ray crosses the next boundary
			// on that axis; dd* is the fraction per whole block. Example: x0 = 0.25, dx = 2 gives
			// ddx = 0.5 and mx = 0.375.
			double mx = sx == 0 ? Double.MAX_VALUE : ddx * (sx > 0 ? (x + 1 - x0) : (x0 - x));
			double my = sy == 0 ? Double.MAX_VALUE : ddy * (sy > 0 ? (y + 1 - y0) : (y0 - y));
			double mz = sz == 0 ? Double.MAX_VALUE : ddz * (sz > 0 ? (z + 1 - z0) : (z0 - z));
			// One step per block boundary crossed between start and target cell.
			int steps = Math.abs(tx - x) + Math.abs(ty - y) + Math.abs(tz - z);
			// Each step moves exactly one axis, so the walk visits steps cells; if it ends without
			// landing on the target it still reports clear.
			for (int i = 0; i < steps; i++) {
				if (mx < my && mx < mz) {
					x += sx;
					mx += ddx;
				} else if (my < mz) {
					y += sy;
					my += ddy;
				} else {
					z += sz;
					mz += ddz;
				}
				if (x == tx && y == ty && z == tz)
					return true;
				if (opaque(x, y, z))
					return false;
			}
			return true;
		}

		private boolean opaque(int x, int y, int z) {
			ClientLevel level = lvl;
			// Outside build height, in chunks not loaded to FULL (the false argument does not load
			// them) or in empty sections, nothing occludes. A missing chunk stays cached as null
			// until the chunk coordinates change.
			if (y < level.getMinY() || y > level.getMaxY())
				return false;
			// Shift and mask give floor division and the in-chunk offset for negative coordinates
			// too: x = -1 gives chunk -1, local 15.
			int cx = x >> 4, cz = z >> 4;
			if (cx != chunkX || cz != chunkZ) {
				chunk = level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
				chunkX = cx;
				chunkZ = cz;
			}
			LevelChunk c = chunk;
			if (c == null)
				return false;
			int idx = level.getSectionIndex(y);
			LevelChunkSection[] sections = c.getSections();
			if (idx < 0 || idx >= sections.length)
				return false;
			LevelChunkSection s = sections[idx];
			if (s == null || s.hasOnlyAir())
				return false;
			BlockState st = s.getBlockState(x & 15, y & 15, z & 15);
			return st.isSolidRender();
		}
	}
}
