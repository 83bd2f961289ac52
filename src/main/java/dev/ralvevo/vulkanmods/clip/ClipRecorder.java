package dev.ralvevo.vulkanmods.clip;

import com.mojang.blaze3d.Blaze3D;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.ralvevo.vulkanmods.Keys;
import dev.ralvevo.vulkanmods.L;
import dev.ralvevo.vulkanmods.module.MiniMods;
import dev.ralvevo.vulkanmods.module.Modules;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

public final class ClipRecorder {
	private record Frame(byte[] jpeg, long nanos, byte[] layers, int layerCount) {
		/**
		 * Counts the layer bytes too, so MAX_BYTES limits both.
		 */
		long size() { return this.jpeg.length + (this.layers == null ? 0 : this.layers.length); }
	}

	// Memory-only ring of encoded frames.
	private static final ArrayDeque<Frame> FRAMES = new ArrayDeque<>();
	private static long bytes;
	private static int frameW, frameH;

	// Hard cap on buffered bytes (768 MB), regardless of the configured clip length.
	private static final long MAX_BYTES = 805306368L;

	// The capture is submitted on the render thread; the JPEG encode runs on one
	// low-priority daemon thread. A single thread is a strict FIFO, which keeps
	// the ring chronological. The depth cap keeps RAM bounded and lets a slow
	// encoder drop frames rather than lag.
	private static final ExecutorService ENCODER = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "VulkanMods clip encoder");
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY); // never rob the render thread
		return t;
	});
	// Saving runs on its own thread so writing the AVI doesn't stall capture.
	private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "VulkanMods clip writer");
		t.setDaemon(true);
		return t;
	});
	private static final AtomicInteger PENDING = new AtomicInteger();
	private static final int MAX_PENDING = 2;
	// Row arrays recycled between the encoder and the copy step.
	private static final ArrayBlockingQueue<byte[]> ROWS = new ArrayBlockingQueue<>(3);

	// A small ring of download buffers, one per in-flight capture.
	private static final int POOL = 3;
	private static final GpuBuffer[] BUFFERS = new GpuBuffer[POOL];
	private static final boolean[] BUSY = new boolean[POOL];
	private static int bufW, bufH;
	// Bumped on every resize. Completion callbacks carry the generation they
	// were submitted under; a late one must not release a slot of the new ring.
	private static int generation;
	private static GpuTexture small;
	private static GpuTextureView smallView;
	private static GpuTexture base;
	private static GpuTextureView baseView;
	private static long nextCapture;
	private static boolean saving;

	// The layer sidecar rides the same fps timer with one layer buffer per slot.
	private static final GpuBuffer[] LBUFFERS = new GpuBuffer[POOL];
	private static final boolean[] LBUSY = new boolean[POOL];
	private static int slot = -1;
	private static Pending cur;
	// Both copies of one capture share a pending: encoding can only start once
	// the main frame and the layer data are both in.
	private static final class Pending {
		final long nanos;
		final int w, h, slot, gen;
		final float quality;
		final LayerCapture lc;
		byte[] rows, lrows;
		GpuBufferSlice.MappedView view;
		GpuBuffer buf;
		final AtomicInteger need;
		Pending(long nanos, int w, int h, float quality, LayerCapture lc, int slot, int gen) {
			this.nanos = nanos; this.w = w; this.h = h; this.quality = quality;
			this.lc = lc; this.slot = slot; this.gen = gen;
			// Two parts when there is a layer capture (main and layers), otherwise one.
			this.need = new AtomicInteger(lc != null ? 2 : 1);
		}
		// Encoding starts once the last part is in.
		void part() {
			if (this.need.decrementAndGet() == 0) {
				// PENDING counts only frames handed to the encoder. Captures still waiting on the
				// GPU are limited by the POOL slots instead.
				PENDING.incrementAndGet();
				ENCODER.execute(() -> encode(this));
			}
		}
	}

	// Timing of the render-thread capture and of the encoder.
	private static final AtomicLong RT_NS = new AtomicLong();
	private static final AtomicLong ENC_NS = new AtomicLong();
	private static final AtomicInteger RT_N = new AtomicInteger();
	private static final AtomicInteger ENC_N = new AtomicInteger();
	public static String perf() {
		// The max(1, ...) avoids dividing by zero before any capture has run.
		return String.format("render thread %.3f ms/capture (%d), encoder %.2f ms/frame (%d)",
			RT_NS.get() / 1e6 / Math.max(1, RT_N.get()), RT_N.get(),
			ENC_NS.get() / 1e6 / Math.max(1, ENC_N.get()), ENC_N.get());
	}

	private ClipRecorder() {}

	// Called before and after the GUI. Without UI capture only the pre-GUI call
	// records; with it, the post-GUI call records and handles the HUD groups.
	public static void onFrame(boolean afterGui, FeatureRenderDispatcher dispatcher) {
		HudComposite.dispatcher(dispatcher);
		MiniMods.Clips m = Modules.CLIPS;
		Minecraft mc = Minecraft.getInstance();
		boolean ui = m.ui.on();
		if (!afterGui) {
			// With UI capture on, the post-GUI call does the recording, so the pre-GUI call
			// returns at once.
			if (ui) return;
			if (m.on() && pre(mc, m, false)) post(mc);
			LosslessRecorder.pre(mc, false);
			LosslessRecorder.post(mc);
			return;
		}
		// The group list is filled between the submits, so the snapshot and
		// HudComposite.active() only exist now.
		try {
			HudComposite.renderGroups(mc);
			boolean layered = HudComposite.active();
			if (ui) LosslessRecorder.pre(mc, layered);
			boolean replay = m.on() && ui && pre(mc, m, layered);
			// Order matters: pre() blits the target into base before composite() runs, and post()
			// copies the target after it, so the two copies show the frame before and after
			// compositing.
			if (layered) { LosslessRecorder.layers(mc); HudComposite.composite(mc); }
			if (replay) post(mc);
			if (ui) LosslessRecorder.post(mc);
		} finally { HudComposite.endFrame(mc); }
	}

	/** Is a UI clip capture due at the given time? */
	static boolean due(long now) {
		MiniMods.Clips m = Modules.CLIPS;
		return m.on() && m.ui.on() && now >= nextCapture;
	}

	// Picks a free slot and, for layered frames, issues the layer copy; the main
	// copy follows in post().
	private static boolean pre(Minecraft mc, MiniMods.Clips m, boolean layered) {
		slot = -1;
		cur = null;
		if (HudComposite.deferred()) return false;
		if (mc.level == null) {
			// clear() also releases the GPU buffers and textures.
			if (!FRAMES.isEmpty()) clear(); // just logged out
			return false;
		}
		long now = System.nanoTime();
		// Re-read the rate every call so the fps setting takes effect at once.
		long interval = 1_000_000_000L / Math.max(1, m.fpsValue());
		if (now < nextCapture) return false;
		// Keeps a steady cadence without bursts. After a stall, nextCapture + interval would lie
		// in the past, so it is raised to now - interval, which allows at most one catch-up
		// capture. At 30 fps (33 ms), a 200 ms stall gives one immediate extra frame and then the
		// normal rhythm.
		nextCapture = Math.max(nextCapture + interval, now - interval);
		// Queue pressure drops frames rather than buffering latency.
		if (PENDING.get() >= MAX_PENDING) return false;
		RenderTarget target = mc.gameRenderer.mainRenderTarget();
		if (target.getColorTexture() == null || target.getColorTextureView() == null) {
			return false;
		}
		int w = target.width, h = target.height;
		if (w <= 0 || h <= 0) return false;
		// Scaled to the target height, aspect preserved, even-sized.
		int dstH = Math.min(h, m.targetHeight()) & ~1;
		int dstW = Math.max(2, (int)Math.round((double)w * dstH / h) & ~1);

		GpuDevice device = RenderSystem.getDevice();
		if (dstW != bufW || dstH != bufH) {
			closeBuffers(); // also bumps `generation`: invalidates in-flight completions
			synchronized (FRAMES) {
				// Drop old-size frames: the AVI geometry is fixed per clip.
				FRAMES.clear();
				bytes = 0;
			}
			small = device.createTexture("VulkanMods clip frame", 10, GpuFormat.RGBA8_UNORM, dstW, dstH, 1, 1);
			smallView = device.createTextureView(small);
			base = device.createTexture("VulkanMods clip under", 10, GpuFormat.RGBA8_UNORM, dstW, dstH, 1, 1);
			baseView = device.createTextureView(base);
			bufW = dstW;
			bufH = dstH;
		}
		// A slot busy on either side skips the capture.
		int s = -1;
		// The main and layer copies of one capture use the same index, so both sides of the slot
		// must be free.
		for (int i = 0; i < POOL; i++) if (!BUSY[i] && !LBUSY[i]) { s = i; break; }
		if (s < 0) return false;
		long t0 = System.nanoTime();
		LayerCapture lc = null;
		if (layered) {
			lc = LayerCapture.plan(dstW, dstH, (long)dstW * dstH * 4);
			if (lc != null) {
				blit(device, target.getColorTextureView(), baseView);
				HudComposite.scaleGroups(dstW, dstH);
				// Created once per slot. closeBuffers() sets the slots to null, so a new size
				// allocates new buffers.
				if (LBUFFERS[s] == null)
					LBUFFERS[s] = device.createBuffer(() -> "VulkanMods clip layer buffer", 9,
						(long)dstW * dstH * 8);
			}
		}
		slot = s;
		cur = new Pending(now, dstW, dstH, m.quality.f(), lc, s, generation);
		BUSY[s] = true;
		if (lc != null) {
			LBUSY[s] = true;
			Pending p = cur;
			GpuBuffer lbuf = LBUFFERS[s];
			// The callback keeps p and lbuf in locals, because slot and cur are reset by post()
			// and closeBuffers() before the copy lands.
			lc.issue(device, base, HudComposite::small, dstH, lbuf, () -> layersDone(p, lbuf));
		}
		RT_NS.addAndGet(System.nanoTime() - t0);
		return true;
	}

	private static void post(Minecraft mc) {
		// Views queued by the encoder are unmapped here, on the render thread, before the next
		// copy is issued.
		releaseViews();
		if (slot < 0 || cur == null) return;
		long t0 = System.nanoTime();
		GpuDevice device = RenderSystem.getDevice();
		RenderTarget target = mc.gameRenderer.mainRenderTarget();
		if (BUFFERS[slot] == null)
			BUFFERS[slot] = device.createBuffer(() -> "VulkanMods clip buffer", 9, (long) bufW * bufH * 4);
		blit(device, target.getColorTextureView(), smallView);
		// Rows arrive bottom-up; copyRows flips them.
		Pending p = cur;
		GpuBuffer buf = BUFFERS[slot];
		device.createCommandEncoder().copyTextureToBuffer(small, buf, 0, () -> mainDone(p, buf), 0);
		// Reset so that another post() without a fresh pre() does nothing.
		slot = -1;
		cur = null;
		RT_NS.addAndGet(System.nanoTime() - t0);
		RT_N.incrementAndGet();
	}

	private static void blit(GpuDevice device, GpuTextureView src, GpuTextureView dst) {
		try (RenderPass pass = device.createCommandEncoder()
				.createRenderPass(() -> "VulkanMods clip downscale", dst, Optional.empty())) {
			RenderSystem.bindDefaultUniforms(pass);
			pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.TRACY_BLIT));
			pass.setUniform("InSampler", src, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
			pass.draw(3, 1, 0, 0);
		}
	}

	// Views copied by the encoder are queued here and unmapped on the render
	// thread in releaseViews().
	private static final ConcurrentLinkedQueue<Pending> RELEASED = new ConcurrentLinkedQueue<>();
	private static void releaseViews() {
		Pending p;
		while ((p = RELEASED.poll()) != null) {
			p.view.close();
			p.view = null;
			// A slot from an older generation no longer exists in the ring. closeBuffers() skipped
			// it because it was busy, so its buffer is closed here instead.
			if (p.gen == generation) BUSY[p.slot] = false; else p.buf.close();
		}
	}

	private static void mainDone(Pending pend, GpuBuffer buf) {
		boolean handedOn = false;
		try {
			if (pend.gen != generation) return;
			try {
				long r0 = System.nanoTime();
				pend.view = buf.map(true, false);
				pend.buf = buf;
				// Set before part(): once the encoder may run, the slot is freed through RELEASED,
				// and the finally block must not free it a second time.
				handedOn = true; // releaseViews() owns the slot/buffer from here
				RT_NS.addAndGet(System.nanoTime() - r0);
				pend.part();
			} catch (RuntimeException e) {
				System.err.println("[VulkanMods] Clip capture failed: " + e);
			}
		} finally {
			// Every path that doesn't hand the slot on must release it here, or
			// one failure keeps the slot busy for good.
			if (!handedOn) {
				if (pend.gen == generation) BUSY[pend.slot] = false; else buf.close();
			}
		}
	}

	// Runs on the encoder thread: copies the mapped rows top-down into a plain
	// array and queues the view for release.
	private static void copyRows(Pending p) {
		try {
			int fw = p.w, fh = p.h;
			int rowBytes = fw * 4;
			byte[] rows = takeRows(fh * rowBytes);
			ByteBuffer d = p.view.data();
			// Output row y comes from buffer row fh-1-y. At a height of 720, row 0 is read from
			// row 719.
			for (int y = 0; y < fh; y++) d.get((fh - 1 - y) * rowBytes, rows, y * rowBytes, rowBytes);
			p.rows = rows;
		} finally {
			// Queued even if the copy throws, so the view is always unmapped and the slot freed on
			// the render thread.
			RELEASED.add(p);
		}
	}

	private static void layersDone(Pending pend, GpuBuffer lbuf) {
		// Copied to a plain array while the map is live, so the encoder never
		// touches the mapped view.
		try {
			// A stale completion never calls part(). The main part of that capture is stale too,
			// so nothing waits on it.
			if (pend.gen != generation) return;
			int size = (int) pend.lc.bufferBytes();
			byte[] rows = new byte[size];
			try (GpuBufferSlice.MappedView view = lbuf.map(true, false)) {
				view.data().get(0, rows, 0, size);
			}
			pend.lrows = rows;
			pend.part();
		} catch (RuntimeException e) {
			System.err.println("[VulkanMods] Clip layer capture failed: " + e);
			// part() is still called so need can reach zero. Otherwise the main copy's part()
			// would never start the encode, and the slot would never be freed.
			pend.part(); // still counted: the frame is encoded without layers
		} finally {
			if (pend.gen == generation) LBUSY[pend.slot] = false; else lbuf.close();
		}
	}
	private static byte[] takeRows(int size) {
		byte[] pooled = ROWS.poll();
		// A pooled array is reused only if its size matches exactly. A mismatched one is dropped
		// and a new array is allocated.
		return pooled != null && pooled.length == size ? pooled : new byte[size];
	}

	// Only the encoder thread touches these
	private static final FastJpeg JPEG = new FastJpeg();
	private static final Deflater DEFLATER = new Deflater(Deflater.BEST_SPEED);
	private static final byte[] ZTMP = new byte[65536];
	private static volatile boolean choosing;

	private static void encode(Pending p) {
		long e0 = System.nanoTime();
		try {
			if (p.view != null) copyRows(p);
			if (p.rows == null) return;
			int w = p.w, h = p.h;
			int q = Math.round(p.quality * 100);
			byte[] jpeg = JPEG.encode(p.rows, w, h, q);
			byte[] layers = null;
			int count = 0;
			if (p.lc != null && p.lrows != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				count = p.lc.encode(p.lrows, DEFLATER, ZTMP, out);
				if (count > 0) layers = out.toByteArray();
			}
			// ROWS holds at most 3 arrays. offer() drops the array when the queue is full.
			ROWS.offer(p.rows);
			add(new Frame(jpeg, p.nanos, layers, count), w, h);
			ENC_NS.addAndGet(System.nanoTime() - e0);
			ENC_N.incrementAndGet();
		} catch (RuntimeException e) {
			System.err.println("[VulkanMods] Clip encode failed: " + e);
		} finally {
			// Decremented on every path. A failing encode would otherwise count against
			// MAX_PENDING for good and stop all captures.
			PENDING.decrementAndGet();
		}
	}

	private static void add(Frame f, int w, int h) {
		// Drop frames that finish encoding after clips were turned off.
		if (!Modules.CLIPS.on()) return;
		// Seconds to nanoseconds. A 30 s setting keeps frames up to 3e10 ns older than the newest
		// one.
		long keep = (long) (Modules.CLIPS.seconds.get().doubleValue() * 1e9);
		synchronized (FRAMES) {
			if (w != frameW || h != frameH) { FRAMES.clear(); bytes = 0; frameW = w; frameH = h; }
			FRAMES.addLast(f);
			bytes += f.size();
			// Trim on both limits: the single encoder thread adds frames in order,
			// so the head is the oldest.
			while (!FRAMES.isEmpty() && (f.nanos - FRAMES.peekFirst().nanos > keep || bytes > MAX_BYTES)) {
				bytes -= FRAMES.pollFirst().size();
			}
		}
	}

	public static void clear() {
		synchronized (FRAMES) {
			FRAMES.clear();
			bytes = 0;
		}
		ROWS.clear();
		releaseViews();
		closeBuffers();
		HudComposite.closeScaled();
		// Zero sizes force pre() to recreate the textures on the next capture.
		bufH = 0;
		bufW = 0;
	}

	private static void closeBuffers() {
		// Incremented first, so completions still in flight see a generation mismatch and close
		// their own buffers.
		generation++;
		// slot/cur reference generation-owned buffers; a pending capture's
		// post() must not grab a newly created buffer.
		slot = -1;
		cur = null;
		if (smallView != null) smallView.close();
		if (small != null) small.close();
		if (baseView != null) baseView.close();
		if (base != null) base.close();
		baseView = null;
		smallView = null;
		base = null;
		small = null;
		for (int i = 0; i < POOL; i++) {
			// A buffer still in flight must not be closed here: its completion
			// closes it when it lands (generation-guarded).
			if (BUFFERS[i] != null && !BUSY[i]) BUFFERS[i].close();
			BUFFERS[i] = null;
			// Busy flags are cleared because completions from the old generation no longer touch
			// BUSY or LBUSY.
			BUSY[i] = false;
			if (LBUFFERS[i] != null && !LBUSY[i]) LBUFFERS[i].close();
			LBUFFERS[i] = null;
			LBUSY[i] = false;
		}
	}

	public static String status() {
		if (!Modules.CLIPS.on()) return "Aus: es wird nichts aufgenommen.";
		long span = 0;
		int n;
		long b;
		synchronized (FRAMES) {
			n = FRAMES.size();
			b = bytes;
			// A span needs at least two frames. With 0 or 1 frame it stays 0.
			if (n > 1) span = FRAMES.peekLast().nanos - FRAMES.peekFirst().nanos;
		}
		return String.format(L.t("Puffer (nur RAM): %.1f s, %d Bilder, %.1f MB. %s speichert den Clip in %s"),
			span / 1e9, n, b / (1024.0 * 1024), Keys.CLIP.getTranslatedKeyMessage().getString(), folderLabel(Minecraft.getInstance()));
	}

	/**
	 * Writes the current ring to a timestamped MJPEG AVI plus its .layers
	 * sidecar, off the render thread. The ring is snapshotted synchronously
	 * so live capture keeps running; the file appears when the write ends.
	 */
	public static void save(Minecraft mc) {
		if (!Modules.CLIPS.on()) { message(mc, "Clips sind aus: im VulkanMods-Menü unter Komfort einschalten.", false); return; }
		List<Frame> list;
		int w, h;
		synchronized (FRAMES) {
			// Copies only the references, under the lock, so capture can keep adding while the
			// writer runs.
			list = new ArrayList<>(FRAMES);
			w = frameW;
			h = frameH;
		}
		// At least two frames are needed to get a time spread for the fps.
		if (list.size() < 2) { message(mc, "Noch nichts im Clip-Puffer.", false); return; }
		// saving is cleared through mc.execute on both the success and the failure path.
		if (saving) { message(mc, "Clip wird noch gespeichert …", false); return; }
		saving = true;

		boolean notify = Modules.CLIPS.notify.on();
		File dir = folder(mc).toFile();
		String name = "clip_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")) + ".avi";
		// ring spread, not nominal fps: stalls must not show up as sped-up replay
		double secs = (list.get(list.size() - 1).nanos - list.get(0).nanos) / 1e9;
		// Rate from the real spread, clamped to 1..60. For example, 301 frames over 10 s give 30
		// fps, and secs is floored at 1 ms.
		double fps = Math.max(1.0, Math.min(60.0, (list.size() - 1) / Math.max(0.001, secs)));
		long audioStart = list.get(0).nanos;
		// The window is list.size()/fps seconds, one frame longer than the spread. At 301 frames
		// and 30 fps that is about 10.03 s.
		List<ClipAudio.Snapshot> audio = ClipAudio.snapshot(audioStart, audioStart + Math.round(list.size() / fps * 1e9));

		WRITER.execute(() -> {
			try {
				Path file = dir.toPath().resolve(name);
				Files.createDirectories(dir.toPath());
				write(file, list, audio, w, h, fps);
				mc.execute(() -> {
					saving = false;
					if (!notify) return;
					message(mc, String.format("Clip gespeichert (%.0f s)", secs), true);
					// Clickable file name in chat.
					Component link = L.lit(name).withStyle(ChatFormatting.UNDERLINE)
							.withStyle(st -> st.withClickEvent(new ClickEvent.OpenFile(file.toFile().getAbsoluteFile())));
					String tracks = audio.isEmpty() ? "" : String.format(L.t(" (%d Tonspuren)"), audio.size());
					mc.showDebugChat(L.lit(L.t("Clip gespeichert") + tracks + ": ").append(link));
				});
			} catch (IOException | RuntimeException e) {
				mc.execute(() -> { saving = false;
					message(mc, "Clip konnte nicht gespeichert werden: " + e.getMessage(), false); });
			}
		});
	}

	private static void write(Path file, List<Frame> frames, List<ClipAudio.Snapshot> audio,
			int w, int h, double fps) throws IOException {
		String name = file.getFileName().toString();
		// Drops the 4-character ".avi" suffix, so clip_x.avi gets clip_x.layers next to it.
		Path layersFile = file.resolveSibling(name.substring(0, name.length() - 4) + ".layers");
		LayerWriter lw = new LayerWriter(layersFile, w, h);
		try (AviWriter avi = new AviWriter(file, w, h, fps, "MJPG")) {
			int[] handle = new int[audio.size()];
			for (int t = 0; t < audio.size(); t++) handle[t] = avi.addAudio(audio.get(t).name());
			// Stereo 48 kHz samples are cut up to each frame's end time; each
			// sample is written exactly once.
			long[] done = new long[audio.size()];
			for (int i = 0; i < frames.size(); ++i) {
				Frame f = frames.get(i);
				avi.video(f.jpeg, 0, f.jpeg.length);
				lw.frame(f.layers, f.layerCount);
				// Sample frames due by the end of frame i. At 30 fps, frame 0 ends at
				// round(1/30*48000) = 1600.
				long upTo = Math.round((i + 1) / fps * 48000);
				for (int t = 0; t < audio.size(); t++) {
					short[] pcm = audio.get(t).pcm();
					// pcm holds interleaved left/right shorts, so it has pcm.length/2 stereo
					// samples.
					long end = Math.min(upTo, pcm.length / 2);
					int n = (int) (end - done[t]);
					if (n <= 0 || handle[t] < 0) continue;
					byte[] b = new byte[n * 4];
					for (int k = 0; k < n; k++) {
						short l = pcm[(int) (done[t] + k) * 2];
						short r = pcm[(int) (done[t] + k) * 2 + 1];
						// Each stereo sample becomes 4 bytes, little-endian 16-bit, left then
						// right.
						b[k * 4] = (byte) l;
						b[k * 4 + 1] = (byte) (l >> 8);
						b[k * 4 + 2] = (byte) r;
						b[k * 4 + 3] = (byte) (r >> 8);
					}
					avi.audio(handle[t], b, 0, b.length);
					done[t] = end;
				}
			}
		} finally {
			// The layer file is closed even when writing the AVI throws.
			lw.close(LayerCapture::module);
		}
	}

	public static Path folder(Minecraft mc) {
		// Default is clips/ under the game directory.
		Path def = mc.gameDirectory.toPath().resolve("clips");
		String s = Modules.CLIPS.folder.get();
		if (s == null || s.isBlank()) return def;
		try {
			// Tolerate surrounding quotes, a leading ~, and relative paths,
			// which resolve against the game dir like the default does.
			s = s.strip();
			// The length check keeps a lone quote character from being treated as a quoted pair.
			if (s.startsWith("\"") && s.endsWith("\"") && s.length() > 1) s = s.substring(1, s.length() - 1);
			if (s.startsWith("~")) s = System.getProperty("user.home") + s.substring(1);
			Path p = Path.of(s);
			return p.isAbsolute() ? p : mc.gameDirectory.toPath().resolve(p);
		} catch (InvalidPathException e) {
			return def;
		}
	}

	/**
	 * The folder for the status line: a short label for the default, the
	 * resolved path otherwise.
	 */
	public static String folderLabel(Minecraft mc) {
		String s = Modules.CLIPS.folder.get();
		return s == null || s.isBlank() ? ".minecraft/clips" : folder(mc).toString();
	}

	/** Creates the folder then opens it in the platform file manager. */
	public static void openFolder(Minecraft mc) {
		Path dir = folder(mc);
		try {
			Files.createDirectories(dir);
		} catch (IOException | RuntimeException ignored) {
			// best effort; open it anyway
		}
		Blaze3D.openPath(dir);
	}

	/**
	 * Opens the platform folder picker on a daemon thread (the dialog blocks)
	 * and writes the choice into the folder setting.
	 */
	public static void chooseFolder(Minecraft mc) {
		if (choosing) return;
		choosing = true;
		String start = folder(mc).toAbsolutePath().toString();
		Thread t = new Thread(() -> {
			try {
				String picked = pickFolder(L.t("Speicherort für Clips"), start);
				if (picked == null || picked.isBlank()) return; // cancelled
				mc.execute(() -> {
					Modules.CLIPS.folder.set(picked);
					Modules.save();
				});
			} catch (Throwable e) {
				mc.execute(() -> message(mc, "Ordnerauswahl nicht verfügbar – Pfad kopieren und bei Speicherort einfügen.", false));
			} finally {
				// Reset in finally, so a cancel or a failure still allows another picker.
				choosing = false;
			}
		}, "VulkanMods clip folder dialog");
		t.setDaemon(true);
		t.start();
	}

	/** Native picker: PowerShell folder dialog on Windows, osascript on macOS,
	 *  zenity elsewhere. */
	private static String pickFolder(String title, String start) throws IOException, InterruptedException {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		List<String> cmd;
		if (os.contains("win")) {
			// Single quotes are doubled inside PowerShell string literals.
			String esc = start.replace("'", "''"), t = title.replace("'", "''");
			cmd = List.of("powershell.exe", "-NoProfile", "-STA", "-Command",
				"Add-Type -AssemblyName System.Windows.Forms;"
				// A topmost owner form keeps the dialog in front.
				+ "$f = New-Object System.Windows.Forms.Form; $f.TopMost = $true;"
				+ "$d = New-Object System.Windows.Forms.FolderBrowserDialog;"
				+ " $d.Description = '" + t + "';$d.SelectedPath = '" + esc + "'; $d.ShowNewFolderButton = $true;"
				+ "if ($d.ShowDialog($f) -eq 'OK') { [Console]::OutputEncoding = [Text.Encoding]::UTF8; Write-Output $d.SelectedPath }");
		} else if (os.contains("mac")) {
			cmd = List.of("osascript", "-e",
				"POSIX path of (choose folder with prompt \"" + title.replace("\"", "") + "\")");
		} else {
			cmd = List.of("zenity", "--file-selection", "--directory", "--title=" + title, "--filename=" + start + "/");
		}
		Process p = new ProcessBuilder(cmd).redirectErrorStream(false).start();
		// Output is read completely before waitFor(), so a full stdout pipe cannot block the child
		// process.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
		int code = p.waitFor();
		// No output with exit code 1 is a cancel; other non-zero codes without
		// output are failures (outside Windows).
		if (code != 0 && out.isEmpty() && !os.contains("win") && code != 1) throw new IOException("dialog exit " + code);
		// Only the last output line is used as the picked path.
		return out.isEmpty() ? null : out.lines().reduce((x, y) -> y).orElse(null);
	}

	// Shown in the action bar, green on success, yellow otherwise.
	private static void message(Minecraft mc, String text, boolean ok) {
		if (mc.player != null) mc.player.sendOverlayMessage(L.lit(text).withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
	}
}
