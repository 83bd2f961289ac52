/*
 * Records the game screen losslessly into an AVI file whose video chunks are PNG images, with a
 * companion ".layers" file and one audio track per sound track. On the render thread, pre reserves
 * one of eight GPU readback buffers for each due frame index, then layers and post queue GPU
 * copies whose callbacks meet in a shared Pending. When the last callback arrives, the slot is
 * freed and the frame goes to a pool of PNG encoder threads. Encoded results wait in a sorted map
 * until the single writer thread appends them in index order. Stopping is deferred until no slot
 * is busy, and then the writer thread finishes and closes the files.
 */
package dev.ralvevo.vulkanmods.clip;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.device.GpuDevice;

import dev.ralvevo.vulkanmods.Keys;
import dev.ralvevo.vulkanmods.L;
import dev.ralvevo.vulkanmods.module.Modules;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

/**
 * Verlustfreie Aufnahme: AVI mit PNG-Frames ("MPNG") und jedem Sound-Track
 * als eigener Tonspur. Das Bild wird direkt aus dem Render-Target der GPU
 * zurueckgelesen.
 */
public final class LosslessRecorder {
    /**
     * Volatile because it is read from several threads; null means no recording, and it is also
     * null again while an earlier session is still finishing on its writer thread.
     */
    private static volatile Session session;
    private static boolean stopping;

    /**
     * Encoded output for frame index k; a null png marks a frame that repeats the previous
     * picture.
     */
    private static final class Result {
        final long k;
        final byte[] png;
        final byte[] layers;
        final int layerCount;

        Result(final long k, final byte[] png, final byte[] layers, final int layerCount) {
            this.k = k;
            this.png = png;
            this.layers = layers;
            this.layerCount = layerCount;
        }
    }

    /**
     * Per-recording state: the container writers, the thread pools, and the ordering counters for
     * video and audio.
     */
    private static final class Session implements ClipAudio.Sink {
        final Path file;
        final Path layerFile;
        final String name;
        final int w;
        final int h;
        final double fps;
        final long t0;
        final long audioStart;
        final AviWriter avi;
        final LayerWriter layers;
        /**
         * All AVI and layer writes run on this one thread (drain, audio and finish), so chunks
         * never interleave mid-write and the counters need no locks.
         */
        final ExecutorService writer;      // serialisiert Avi-Zugriff + Reihenfolge
        final ExecutorService encoders;    // PNG-Kompression im Hintergrund
        /**
         * Encoders may finish out of order, so results are keyed by frame index and drain only
         * takes the next expected one.
         */
        final ConcurrentSkipListMap<Long, Result> ready = new ConcurrentSkipListMap<>();
        /**
         * Captures reserved but not yet encoded; pre refuses new captures once this reaches
         * maxInflight.
         */
        final AtomicInteger inflight = new AtomicInteger();
        final int maxInflight;
        final AtomicLong repeated = new AtomicLong();

        /**
         * nextK is the next frame index the render thread has not scheduled; nextWrite is the next
         * index drain expects; written counts chunks actually appended.
         */
        long nextK;
        long nextWrite;
        long written;
        /**
         * Maps each sound track to its AVI audio stream index; a negative index means the
         * container had no stream left, and that track is then ignored.
         */
        final Map<ClipAudio.Track, Integer> tracks = new HashMap<>();
        /**
         * Per stream, the audio position reached so far in sample frames since audioStart, kept in
         * a one-element array so it can be updated in place.
         */
        final Map<Integer, long[]> trackPos = new HashMap<>();

        volatile boolean closed;
        IOException error;

        /**
         * One encoder and one Deflater per encoder thread, so the pooled threads never share
         * compression state.
         */
        final ThreadLocal<Png> png = ThreadLocal.withInitial(Png::new);
        final ThreadLocal<Deflater> deflater = ThreadLocal.withInitial(() -> new Deflater(1));

        Session(final Path file, final String name, final int w, final int h, final double fps) throws IOException {
            this.file = file;
            this.name = name;
            // Strips the last four characters of the name, so "rec_X.avi" gets the sibling
            // "rec_X.layers".
            this.layerFile = file.resolveSibling(name.substring(0, name.length() - 4) + ".layers");
            this.w = w;
            this.h = h;
            this.fps = fps;
            this.avi = new AviWriter(file, w, h, fps, "MPNG");
            this.layers = new LayerWriter(layerFile, w, h);
            // t0 fixes the video timeline, and audioStart is the audio sample at that same
            // instant, so both start together.
            this.t0 = System.nanoTime();
            this.audioStart = ClipAudio.sampleAt(this.t0);
            this.writer = Executors.newSingleThreadExecutor(r -> daemon(r, "VulkanMods recording writer", Thread.NORM_PRIORITY));
            // Leaves two cores free, clamped to 2..10 threads; with 8 cores: min(10, 6) = 6
            // threads and maxInflight 10; with 2 cores: max(2, 0) = 2.
            int threads = Math.max(2, Math.min(10, Runtime.getRuntime().availableProcessors() - 2));
            this.maxInflight = threads + 4;
            this.encoders = Executors.newFixedThreadPool(threads, r -> daemon(r, "VulkanMods recording encoder", Thread.NORM_PRIORITY - 1));
        }

        /** Schreibt alle lueckenlos verfuegbaren Frames in den Container. */
        void drain() {
            if (closed) {
                return;
            }
            try {
                Result r;
                // Takes results strictly in index order and stops at the first missing index;
                // later results stay in the map until that gap is filled.
                while ((r = ready.remove(nextWrite)) != null) {
                    if (r.png == null) {
                        avi.video(new byte[0], 0, 0); // leerer Chunk: vorheriges Bild wird wiederholt
                        layers.repeat();
                    } else {
                        avi.video(r.png, 0, r.png.length);
                        layers.frame(r.layers, r.layerCount);
                    }
                    nextWrite++;
                    written++;
                }
            } catch (IOException e) {
                // The failed frame was already taken from the map; move past it so later frames
                // keep flowing.
                nextWrite++;
                // Only the first error is kept.
                if (error == null) {
                    error = e; // im Stopp-Pfad als Grund angezeigt
                }
            }
        }

        @Override
        public void audio(final ClipAudio.Track track, final long start, final short[] data, final int frames) {
            // Runs on the writer thread, so audio chunks are interleaved with video chunks in
            // submission order.
            writer.execute(() -> {
                if (closed) {
                    return;
                }
                try {
                    Integer t = tracks.get(track);
                    if (t == null) {
                        t = avi.addAudio(track.name);
                        tracks.put(track, t);
                    }
                    if (t < 0) {
                        return; // keine Spur mehr verfuegbar
                    }
                    final long[] p = trackPos.computeIfAbsent(t, x -> new long[1]);
                    // Audio positions are counted in frames since recording start: if the stream
                    // is at 1000 and a buffer of 256 frames starts at 900, skip = 100 and 156
                    // frames are written, leaving the position at 1156. If instead it starts at
                    // 1200, 200 frames of silence are written first.
                    long rel = start - audioStart;
                    int skip = 0;
                    if (rel < p[0]) {
                        // Sound laeuft schon: Anfang abschneiden statt Spur ueberlappen
                        skip = (int) Math.min(frames, p[0] - rel);
                    } else if (rel > p[0]) {
                        silence(t, rel - p[0]);
                        p[0] = rel;
                    }
                    final int n = frames - skip;
                    if (n <= 0) {
                        return;
                    }
                    // Converts interleaved 16-bit stereo samples to little-endian bytes, four
                    // bytes per frame: left low, left high, right low, right high.
                    final byte[] b = new byte[n * 4];
                    for (int i = 0; i < n; i++) {
                        final short l = data[(skip + i) * 2];
                        final short r = data[(skip + i) * 2 + 1];
                        b[i * 4] = (byte) l;
                        b[i * 4 + 1] = (byte) (l >> 8);
                        b[i * 4 + 2] = (byte) r;
                        b[i * 4 + 3] = (byte) (r >> 8);
                    }
                    avi.audio(t, b, 0, b.length);
                    p[0] += n;
                } catch (IOException e) {
                    if (error == null) {
                        error = e;
                    }
                }
            });
        }

        /**
         * Writes zeroed frames in chunks of at most 48000 frames, reusing one buffer so long gaps
         * need no large allocation.
         */
        void silence(final int t, long frames) throws IOException {
            byte[] z = new byte[(int) Math.min(frames, 48000) * 4];
            while (frames > 0) {
                int n = (int) Math.min(frames, z.length / 4);
                avi.audio(t, z, 0, n * 4);
                frames -= n;
            }
        }

        /** Wartet auf alle Restframes und schliesst den Container. Writer-Thread, einmal. */
        void finish() throws IOException {
            // Lets queued encodes complete, waiting at most 30 seconds; their drain tasks queue
            // behind this method on the same writer thread, so drain is called here directly.
            encoders.shutdown();
            try {
                encoders.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            drain();
            // Verbleibende Luecken mit Wiederholungen fuellen
            while (!ready.isEmpty() || nextWrite < nextK) {
                Result r = ready.remove(nextWrite);
                if (r == null) {
                    ready.put(nextWrite, new Result(nextWrite, null, null, 0));
                }
                drain();
            }

            // Pads every audio stream to the video length: 600 written frames at 60 FPS are 10 s,
            // so want = 480000 frames.
            long want = Math.round((double) written / fps * 48000.0);
            for (Map.Entry<Integer, long[]> e : trackPos.entrySet()) {
                if (e.getValue()[0] < want) {
                    silence(e.getKey(), want - e.getValue()[0]);
                }
            }
            // Set before closing, so drain or audio tasks still queued on the writer thread return
            // without touching the closed writers.
            closed = true;
            avi.close();
            layers.close(LayerCapture::module);
            if (error != null) {
                throw error;
            }
        }
    }

    // --- Render-Thread: Puffer, Slots, Zeitleiste ---
    private static final int POOL = 8; // Frame-Puffer
    /**
     * Per-slot frame and layer readback buffers and their busy flags, touched by the render thread
     * and the readback callbacks.
     */
    private static final GpuBuffer[] FBUF = new GpuBuffer[POOL];
    private static final GpuBuffer[] LBUF = new GpuBuffer[POOL];
    private static final boolean[] BUSY = new boolean[POOL];
    private static int bufW;
    private static int bufH;

    // Uebergabe zwischen den pre/post-Hooks derselben Frame (gleicher Thread)
    private static int slot = -1;
    /**
     * Frame index and layer plan of the slot that pre reserved, consumed by layers and post in the
     * same frame.
     */
    private static long slotK;
    private static LayerCapture slotLayers;
    /**
     * Recycles readback arrays: frameDone takes one, and the encoder returns it after encoding;
     * offer drops arrays beyond the capacity.
     */
    private static final ArrayBlockingQueue<byte[]> ROWS = new ArrayBlockingQueue<>(POOL + 2); // wiederverwendete Readback-Arrays
    private static Pending current;

    private LosslessRecorder() {
    }

    /**
     * False while a stop is pending, even though the session still exists.
     */
    public static boolean recording() {
        return session != null && !stopping;
    }

    /**
     * Daemon threads do not keep the JVM running at exit.
     */
    private static Thread daemon(final Runnable r, final String name, final int prio) {
        final Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.setPriority(prio);
        return t;
    }

    // --- Bedienung ---
    public static void toggle(final Minecraft mc) {
        if (session != null) {
            stop(mc);
            return;
        }
        // A second press while a session exists stops it, even if the module was switched off
        // meanwhile.
        if (!Modules.CLIPS.on()) {
            message(mc, "Clips sind aus: im VulkanMods-Menü unter Komfort einschalten.", false);
            return;
        }
        if (mc.level == null) {
            return;
        }
        final RenderTarget t = mc.gameRenderer.mainRenderTarget();
        final int w = t.width;
        final int h = t.height;
        if (w <= 0 || h <= 0) {
            return;
        }
        final Path dir = ClipRecorder.folder(mc);
        // The timestamped name has second precision and ends in ".avi", which Session relies on to
        // derive the layer file name.
        final String name = "rec_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")) + ".avi";
        try {
            Files.createDirectories(dir);
            final Session s = new Session(dir.resolve(name), name, w, h, Modules.CLIPS.recFps());
            // The session is registered as an audio sink before it is published, so audio() can
            // arrive as soon as recording() turns true.
            ClipAudio.SINKS.add(s);
            session = s;
            stopping = false;
            message(mc, L.t("Verlustfreie Aufnahme läuft") + " (" + w + "x" + h + ", " + (int) s.fps + " FPS) – " + Keys.RECORD.getTranslatedKeyMessage().getString() + " " + L.t("stoppt"), true);
        } catch (final IOException e) {
            message(mc, "Aufnahme konnte nicht starten: " + e.getMessage(), false);
        }
    }

    /**
     * Only marks the stop and detaches the audio sink; the files are finished later by pre through
     * finishWhenIdle once no readback is pending.
     */
    private static void stop(final Minecraft mc) {
        final Session s = session;
        if (s == null || stopping) {
            return;
        }
        stopping = true;
        ClipAudio.SINKS.remove(s);
        message(mc, "Aufnahme wird gespeichert …", true);
    }

    /** Modul aus oder Welt verlassen → sauberer Stopp. */
    public static void tick(final Minecraft mc) {
        if (session != null && !stopping && (mc.level == null || !Modules.CLIPS.on())) {
            stop(mc);
        }
    }

    /** Ob diese Frame dran ist. */
    static boolean due(final long now) {
        // Uses the same frame index formula as pre, so it reports true exactly when pre would
        // capture or repeat.
        final Session s = session;
        return s != null && !stopping && (long) Math.floor((now - s.t0) * s.fps / 1e9) >= s.nextK;
    }

    /** Reserviert einen Readback-Puffer fuer die naechste faellige Frame. */
    static void pre(final Minecraft mc, final boolean withLayers) {
        // Cleared on every call so that layers and post do nothing unless this call reserves a
        // slot.
        slot = -1;
        final Session s = session;
        if (s == null) {
            return;
        }
        // When HudComposite.deferred() reports true while recording, this call reserves nothing
        // and leaves nextK untouched.
        if (!stopping && HudComposite.deferred()) {
            return; // zurueckgestellte Frame
        }
        if (stopping) {
            finishWhenIdle(mc, s);
            return;
        }
        final RenderTarget target = mc.gameRenderer.mainRenderTarget();
        if (target.width != s.w || target.height != s.h) {
            stop(mc); // Fensteraenderung: Aufnahme sauber beenden
            message(mc, "Fenstergröße geändert: Aufnahme beendet.", false);
            return;
        }
        // Index of the frame slot the current time falls into: 0.5 s after start at 60 FPS gives k
        // = 30.
        final long k = (long) Math.floor((System.nanoTime() - s.t0) * s.fps / 1e9);
        if (k < s.nextK) {
            return;
        }
        // If nextK was 28 and k is 30, indices 28 and 29 become repeats, 30 is captured, and nextK
        // becomes 31.
        for (long j = s.nextK; j < k; j++) {
            repeat(s, j); // PC schafft die Ziel-FPS nicht: ehrlich wiederholen, nicht mogeln
        }
        s.nextK = k + 1;

        // Buffers sized for another resolution are released and recreated lazily below.
        if (bufW != s.w || bufH != s.h) {
            closeBuffers();
        }
        bufW = s.w;
        bufH = s.h;
        int free = -1;
        for (int i = 0; i < POOL; i++) {
            if (!BUSY[i]) {
                free = i;
                break;
            }
        }
        // When no slot is free or the encoders are behind, frame k is repeated instead of
        // captured, bounding memory.
        if (free < 0 || s.inflight.get() >= s.maxInflight) {
            repeat(s, k); // Encoder hinterher: Frame wiederholen, Puffer nicht unbegrenzt volllaufen lassen
            return;
        }
        final GpuDevice device = RenderSystem.getDevice();
        // The frame buffer holds w*h*4 bytes and is allocated only on first use of the slot.
        if (FBUF[free] == null) {
            FBUF[free] = device.createBuffer(() -> "VulkanMods recording frame",
                    9,
                    (long) s.w * s.h * 4);
        }
        slot = free;
        slotK = k;
        slotLayers = null;
        // The slot stays busy and inflight stays counted until part has run for this capture.
        BUSY[free] = true;
        s.inflight.incrementAndGet();
        if (withLayers) {
            // A null plan means this frame is captured without layers, and Pending then waits for
            // a single callback.
            final LayerCapture lc = LayerCapture.plan(s.w, s.h, (long) s.w * s.h * 4);
            if (lc != null) {
                if (LBUF[free] == null) {
                    LBUF[free] = device.createBuffer(() -> "VulkanMods recording layers",
                            9,
                            (long) s.w * s.h * 8);
                }
                slotLayers = lc;
            }
        }
    }

    /** Stoesst den Ebenen-Readback des reservierten Slots an. */
    static void layers(final Minecraft mc) {
        // Must run before post, because post clears slot.
        if (slot < 0 || slotLayers == null) {
            return;
        }
        final Session s = session;
        final RenderTarget target = mc.gameRenderer.mainRenderTarget();
        // Gets the same Pending that post will use for this frame, so both callbacks decrement one
        // counter.
        final Pending p = pending(s, slot, slotK, slotLayers);
        slotLayers.issue(RenderSystem.getDevice(), target.getColorTexture(),
                HudComposite::full, s.h, LBUF[slot], () -> layersDone(p));
    }

    /** Kopiert das Bild in den Puffer des reservierten Slots. */
    static void post(final Minecraft mc) {
        if (slot < 0) {
            return;
        }
        final Session s = session;
        final RenderTarget target = mc.gameRenderer.mainRenderTarget();
        final Pending p = pending(s, slot, slotK, slotLayers);
        final int sl = slot;
        // Cleared before the copy is queued, so a second post in the same frame cannot reuse the
        // slot.
        slot = -1;
        RenderSystem.getDevice().createCommandEncoder().copyTextureToBuffer(
                target.getColorTexture(), FBUF[sl], 0, () -> frameDone(p), 0);
    }

    /** Ein oder zwei Readback-Callbacks pro Frame, dann erst geht der Puffer zurueck in den Pool. */
    private static final class Pending {
        final Session s;
        final int slot;
        final long k;
        final LayerCapture lc;
        final AtomicInteger need;
        byte[] frame;
        byte[] layerBytes;

        Pending(final Session s, final int slot, final long k, final LayerCapture lc) {
            this.s = s;
            this.slot = slot;
            this.k = k;
            this.lc = lc;
            // Counts outstanding readback callbacks: two with a layer plan, otherwise one.
            this.need = new AtomicInteger(lc != null ? 2 : 1);
        }
    }

    private static Pending pending(final Session s, final int sl, final long k, final LayerCapture lc) {
        // A new Pending is made only for a new frame index or session; otherwise layers() and
        // post() of one frame share it.
        if (current == null || current.k != k || current.s != s) {
            current = new Pending(s, sl, k, lc);
        }
        return current;
    }

    private static void frameDone(final Pending p) {
        try {
            final int size = p.s.w * p.s.h * 4;
            byte[] rows = ROWS.poll();
            // A recycled array is reused only if it matches the current frame size.
            if (rows == null || rows.length != size) {
                rows = new byte[size];
            }
            try (final GpuBufferSlice.MappedView view = FBUF[p.slot].map(true, false)) {
                view.data().get(0, rows, 0, size);
            }
            p.frame = rows;
        } catch (final RuntimeException e) {
            // On failure p.frame stays null, and part turns this capture into a repeat.
            System.err.println("[VulkanMods] Recording readback failed: " + e);
        }
        part(p);
    }

    private static void layersDone(final Pending p) {
        try {
            final int size = (int) p.lc.bufferBytes();
            final byte[] b = new byte[size];
            try (final GpuBufferSlice.MappedView view = LBUF[p.slot].map(true, false)) {
                final ByteBuffer d = view.data();
                d.get(0, b, 0, size);
            }
            p.layerBytes = b;
        } catch (final RuntimeException e) {
            System.err.println("[VulkanMods] Recording layer readback failed: " + e);
        }
        part(p);
    }

    private static void part(final Pending p) {
        // Only the last of the callbacks continues past this point.
        if (p.need.decrementAndGet() != 0) {
            return;
        }
        // The data has been copied out of the GPU buffer, so the slot can be reused before
        // encoding.
        BUSY[p.slot] = false;
        final Session s = p.s;
        if (p.frame == null) {
            s.inflight.decrementAndGet();
            repeat(s, p.k);
            return;
        }
        s.encoders.execute(() -> {
            try {
                final byte[] png = s.png.get().encode(p.frame, s.w, s.h);
                byte[] blob = null;
                int count = 0;
                if (p.lc != null && p.layerBytes != null) {
                    final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                    count = p.lc.encode(p.layerBytes, s.deflater.get(),
                            new byte[65536], out);
                    blob = out.toByteArray();
                }
                // The readback array goes back to the pool after the PNG is built.
                ROWS.offer(p.frame);
                s.ready.put(p.k, new Result(p.k, png, blob, count));
            } catch (final RuntimeException e) {
                System.err.println("[VulkanMods] Recording encode failed: " + e);
                // A failed encode still fills its index, so drain is not blocked at a gap.
                s.ready.put(p.k, new Result(p.k, null, null, 0));
                s.repeated.incrementAndGet();
            } finally {
                s.inflight.decrementAndGet();
                // Every encoded frame triggers a drain on the writer thread, which writes whatever
                // now lies contiguously in order.
                s.writer.execute(s::drain);
            }
        });
    }

    /**
     * Queues a placeholder so drain writes an empty chunk that repeats the previous picture.
     */
    private static void repeat(final Session s, final long k) {
        s.repeated.incrementAndGet();
        s.ready.put(k, new Result(k, null, null, 0));
        s.writer.execute(s::drain);
    }

    /**
     * Called from pre on each frame while stopping; it returns until every slot's callbacks have
     * completed.
     */
    private static void finishWhenIdle(final Minecraft mc, final Session s) {
        for (final boolean b : BUSY) {
            if (b) {
                return; // naechste Frame erneut pruefen
            }
        }
        // Clearing the session here lets a new recording start while this one is still being
        // finalized on its writer thread.
        session = null;
        stopping = false;
        closeBuffers();
        // nextK counts all scheduled frames, captured or repeated.
        final long frames = s.nextK;
        final long rep = s.repeated.get();
        s.writer.execute(() -> {
            try {
                s.finish();
                // The chat message is built and shown on the client thread.
                mc.execute(() -> {
                    final double secs = frames / s.fps;
                    final String extra = rep > 0 ? String.format(L.t(" – %d von %d Bildern wiederholt (PC zu langsam für %d FPS)"), rep, frames, (int) s.fps) : "";
                    final Component link = L.lit(s.name)
                            .withStyle(ChatFormatting.UNDERLINE)
                            .withStyle(st -> st.withClickEvent(new ClickEvent.OpenFile(s.file.toFile().getAbsoluteFile())));
                    mc.showDebugChat(L.lit(String.format(L.t("Verlustfreie Aufnahme gespeichert (%.0f s, %d Tonspuren)"), secs, s.tracks.size())
                            + extra + ": ").append(link));
                });
            } catch (IOException | RuntimeException e) {
                mc.execute(() -> message(mc, "Aufnahme konnte nicht gespeichert werden: " + e.getMessage(), false));
            } finally {
                // The writer thread ends after this last task, whether or not finish succeeded.
                s.writer.shutdown();
            }
        });
    }

    private static void closeBuffers() {
        for (int i = 0; i < POOL; i++) {
            if (BUSY[i]) {
                // A busy slot's buffers are left alone, since its callback still reads them.
                continue; // Rest eines Callbacks schreibt noch rein
            }
            if (FBUF[i] != null) {
                FBUF[i].close();
            }
            if (LBUF[i] != null) {
                LBUF[i].close();
            }
            FBUF[i] = null;
            LBUF[i] = null;
        }
        // Dropping recycled arrays and resetting the size forces fresh allocations for the next
        // recording.
        ROWS.clear();
        bufW = 0;
        bufH = 0;
    }

    /** "REC" rechts oben ueber dem Spiel. */
    public static void drawIndicator(final Minecraft mc, final int sw, final int sh) {
        final Session s = session;
        if (s == null) {
            return;
        }
        final GuiGraphicsExtractor g = HudComposite.overlay();
        if (g == null) {
            return;
        }
        // Elapsed seconds since start: 125 s is shown as "REC 2:05".
        final long secs = (System.nanoTime() - s.t0) / 1_000_000_000L;
        final String t = stopping ? L.t("Speichert …")
                : String.format("REC %d:%02d", secs / 60, secs % 60);
        final Font f = mc.font;
        final int tw = f.width(t);
        // Leaves 14 pixels at the right edge after the text, room for the dot drawn to its left.
        final int x = sw - tw - 14;
        final int y = 4;
        g.fill(x - 4, y - 2, sw - 2, y + 10, 0x90000000);
        // The dot blinks, visible during even half-second intervals, and stays on while saving.
        if (stopping || System.currentTimeMillis() / 500 % 2 == 0) {
            g.fill(x - 1, y + 2, x + 4, y + 7, 0xFFFF3030);
        }
        g.text(f, t, x + 7, y, 0xFFFFFFFF, false);
    }

    public static String status() {
        final Session s = session;
        if (s == null) {
            return L.t("Verlustfreie Aufnahme: bereit (") + Keys.RECORD.getTranslatedKeyMessage().getString() + ")";
        }
        // nextK counts scheduled frames, captured and repeated.
        return String.format(L.t("Verlustfreie Aufnahme läuft: %d Bilder, %d wiederholt"), s.nextK, s.repeated.get());
    }

    /**
     * The text goes through L.t before it is shown, and nothing is shown when there is no player.
     */
    private static void message(final Minecraft mc, final String text, final boolean ok) {
        if (mc.player != null) {
            mc.player.sendOverlayMessage(L.lit(L.t(text)).withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        }
    }
}
