package dev.ralvevo.vulkanmods.clip;

import static org.lwjgl.openal.AL10.*;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.ListenerTransform;

import dev.ralvevo.vulkanmods.L;
import dev.ralvevo.vulkanmods.module.MiniMods;
import dev.ralvevo.vulkanmods.module.Modules;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTThreadLocalContext;
import org.lwjgl.openal.SOFTLoopback;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Clip audio: the sound engine's channels are mirrored onto OpenAL Soft
 * loopback devices, which never play anything themselves but are rendered
 * against the monotonic wall clock at an exact 48 kHz into a ring per lane,
 * from which clips are cut.
 *
 * <p>One loopback context per lane (a sound's namespace, the media player, voice chat, or
 * "other" once {@link #MAX_TRACKS} lanes exist), so each lane is kept on its
 * own. Minecraft's "directional audio" setting is forwarded, so the loopback
 * HRTF is on or off like the game's.
 *
 * <p>Strictly optional: if the loopback capability is missing or fails, the
 * feature is marked failed and {@link #running()} turns false.
 */
public final class ClipAudio {
    /** Everything is rendered at one fixed rate. */
    public static final int RATE = 48000;

    /** AL_SOURCE_DISTANCE_MODEL - enabled per lane so each source can use its
     *  own distance model (see {@link #linearAttenuation}). */
    private static final int AL_SOURCE_DISTANCE_MODEL = 0x200;
    /** Upper bound on separate lanes; further mods share "other". */
    private static final int MAX_TRACKS = 16;

    /** Decoded or captured PCM of one sound. */
    record Pcm(byte[] data, int alFormat, int rate) {
    }

    /**
     * One lane == one loopback context.
     * {@link #ring} holds the last seconds in interleaved 16-bit stereo,
     * indexed by render sample modulo its capacity.
     */
    public static final class Track {
        public final int index;
        public final String key;
        public final String name;
        final long device, context;
        volatile short[] ring;
        /** Render sample at which this lane's context was created: a clip must
         *  never pull stale pre-clip audio out of the ring. */
        final long created;
        /** End of the last render block containing any signal: a clip must not
         *  mix in a lane that fell silent before its window started. */
        volatile long lastLoud = Long.MIN_VALUE;
        /** AL buffers of static PCM already imported into this lane's context. */
        final Map<Pcm, Integer> buffers = Collections.synchronizedMap(new HashMap<>());
        final ByteBuffer out;

        Track(int index, String key, String name, long device, long context, long created, int ringFrames) {
            this.index = index;
            this.key = key;
            this.name = name;
            this.device = device;
            this.context = context;
            this.created = created;
            this.ring = new short[ringFrames * 2];
            // One second of stereo 16-bit (192,000 bytes), which is twice the largest render
            // block. It is freed in stop().
            this.out = MemoryUtil.memAlloc(RATE * 2 * 2).order(ByteOrder.nativeOrder());
        }
    }

    /** Mirror of the sound engine's per-channel state. */
    private static final class Src {
        final Track t;
        final int id;
        final Identifier path;
        float pitch = 1f;
        boolean looping, wantPlay, hasBuffer;
        /** When playback was last requested, by monotonic time: a buffer that
         *  arrives later is started at the offset already reached. */
        long playNanos;
        Src(Track t, int id, Identifier path) {
            this.t = t; this.id = id; this.path = path;
        }
    }

    private static final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock();
    private static final List<Track> TRACKS = new CopyOnWriteArrayList<>();
    private static final Map<String, Track> BY_KEY = new ConcurrentHashMap<>();
    private static final Map<Object, Src> SRC = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Weak keys: an entry can vanish once the engine no longer holds its buffer object.
     */
    private static final Map<Object, Pcm> CAPTURED = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Identifier, Pcm> DECODED = new ConcurrentHashMap<>();
    /**
     * Guarded by the DECODED monitor in decode, and reset under the write lock in stop().
     */
    private static long decodedBytes;

    /**
     * Live PCM consumers: they receive every rendered block together with its
     * track.
     */
    public static final List<Sink> SINKS = new CopyOnWriteArrayList<>();

    public interface Sink {
        void audio(Track track, long startSample, short[] pcm, int frames);
    }

    /** Full, finite file decodes run here - never on the game thread. */
    private static final ExecutorService DECODER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VulkanMods clip audio decode");
        t.setDaemon(true);
        return t;
    });

    /**
     * failed is only ever set to true, so once loopback fails, update() never starts recording
     * again.
     */
    private static volatile boolean running, failed;
    private static volatile long startNanos;
    /** Render position in samples. */
    private static volatile long rendered;
    private static int ringFrames;
    private static Thread thread;
    private static final int AL11_SEC_OFFSET = 0x1024;

    private ClipAudio() {
    }

    /** True while clip audio is being recorded. */
    public static boolean running() {
        return running;
    }

    /** Follows the module config. Cheap. */
    public static void update() {
        MiniMods.Clips c = Modules.CLIPS;
        // A failure while running turns want false, and the next update() stops everything.
        boolean want = c.on() && c.audio.on() && !failed;
        if (want && !running) start();
        else if (!want && running) stop();
        else if (running) {
            int frames = ringFramesFor();
            // ringFrames is read only when a Track is constructed, so a larger value sizes the
            // lanes created after this.
            if (frames > ringFrames) ringFrames = frames; // more room only, never truncates
        }
    }

    /** Ring capacity: a reconfigured longer replay window needs more samples. */
    private static int ringFramesFor() {
        // A 30 s window gives (30 + 5) * 48000 = 1,680,000 frames, which is 3,360,000 shorts per
        // lane.
        return (int) ((Modules.CLIPS.seconds.get().doubleValue() + 5.0) * RATE);
    }

    private static void start() {
        ringFrames = ringFramesFor();
        startNanos = System.nanoTime();
        // Sample 0 is the start instant.
        rendered = 0;
        running = true;
        thread = new Thread(ClipAudio::renderLoop, "VulkanMods clip audio");
        thread.setDaemon(true);
        thread.setPriority(Thread.MAX_PRIORITY - 1);
        thread.start();
    }

    private static void stop() {
        running = false;
        Thread t = thread;
        thread = null;
        if (t != null) {
            try {
                t.join(500);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        // The write lock waits for the render pass and any mirror operation to finish. Callbacks
        // only tryLock, so they skip rather than block while this runs.
        LOCK.writeLock().lock();
        try {
            SRC.clear();
            for (Track tr : TRACKS) {
                // No context may be current on this thread while it is destroyed.
                EXTThreadLocalContext.alcSetThreadContext(0L);
                ALC10.alcDestroyContext(tr.context);
                ALC10.alcCloseDevice(tr.device);
                MemoryUtil.memFree(tr.out);
            }
            TRACKS.clear();
            BY_KEY.clear();
            DECODED.clear();
            decodedBytes = 0;
        } catch (Throwable e) {
            System.err.println("[VulkanMods] Clip audio shutdown: " + e);
        } finally {
            LOCK.writeLock().unlock();
        }
    }

    /** Render position in samples for a monotonic-clock instant. */
    public static long sampleAt(long nanos) {
        // Ten milliseconds after start gives 10,000,000 * 48000 / 1e9 = 480. floorDiv rounds
        // toward negative infinity, so instants before start map to negative positions. The
        // product fits a long only while the difference stays under about 1.9e14 ns (about 53
        // hours).
        return Math.floorDiv((nanos - startNanos) * RATE, 1_000_000_000L);
    }

    /** Current render position in samples. */
    public static long rendered() {
        return rendered;
    }

    /** The live tracks, for sinks. */
    public static List<Track> tracks() {
        return TRACKS;
    }

    private static void renderLoop() {
        // One second of shorts is 24000 stereo frames, which is the largest n the loop allows.
        // Raising the 24000 cap without growing this array would overflow it.
        short[] tmp = new short[RATE];
        while (running) {
            long target = sampleAt(System.nanoTime());
            int n = (int) Math.min(target - rendered, 24000); // never more than ~500 ms per render timeslice
            // Order matters here: n was computed before this jump, so after a backlog over one
            // second (48000 samples) it is exactly 24000 and the block ends at target. For
            // example, target 100000 and rendered 40000 give a block covering 76000 to 100000; the
            // samples in between are never rendered.
            if (target - rendered > 48000) rendered = target - 24000; // long freeze/stutter: latency over backlog
            // Blocks under 240 samples (5 ms) wait for the next pass.
            if (n >= 240) {
                LOCK.readLock().lock();
                try {
                    for (Track tr : TRACKS) {
                        tr.out.clear();
                        SOFTLoopback.alcRenderSamplesSOFT(tr.device, tr.out, n);
                        tr.out.asShortBuffer().get(tmp, 0, n * 2);
                        // write the block into the ring at its render position
                        short[] ring = tr.ring;
                        int cap = ring.length / 2;
                        boolean loud = false;
                        for (int i = 0; i < n; i++) {
                            int at = (int) Math.floorMod(rendered + i, cap) * 2;
                            short l = tmp[i * 2], r = tmp[i * 2 + 1];
                            ring[at] = l;
                            ring[at + 1] = r;
                            if (l != 0 || r != 0) loud = true;
                        }
                        // The end of the block, not its start, is recorded.
                        if (loud) tr.lastLoud = rendered + n;
                        if (!SINKS.isEmpty()) {
                            // One copy per lane per block, shared by all sinks.
                            short[] copy = Arrays.copyOf(tmp, n * 2); // shared across sinks: never mutated
                            for (Sink s : SINKS) s.audio(tr, rendered, copy, n);
                        }
                    }
                    // The position advances only after every lane has written the block. If a lane
                    // throws, it stays put and the next pass renders those samples again.
                    rendered += n;
                } catch (Throwable e) {
                    // a torn-down device mid-render must not kill the recording
                    System.err.println("[VulkanMods] Clip audio render failed: " + e);
                } finally {
                    LOCK.readLock().unlock();
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public record Snapshot(String name, short[] pcm) {
    }

    /** One operation mirrored onto a loopback source. */
    private interface Op {
        void run(Src src);
    }

    /** The buffered tracks covering the wall-clock window [fromNanos, toNanos]. */
    public static List<Snapshot> snapshot(long fromNanos, long toNanos) {
        List<Snapshot> out = new ArrayList<>();
        if (!running) return out;
        long s0 = sampleAt(fromNanos), s1 = sampleAt(toNanos);
        // at most ~10 min: a clock jump must not OOM the game
        int frames = (int) Math.max(0, Math.min(s1 - s0, 10L * 60 * RATE));
        LOCK.readLock().lock();
        try {
            long end = rendered;
            for (Track tr : TRACKS) {
                // a lane without any signal inside the window adds nothing:
                // no copy, no entry
                if (tr.lastLoud < s0 || tr.created >= s1) continue;
                short[] ring = tr.ring;
                short[] pcm = new short[frames * 2];
                int cap = ring.length / 2;
                // The copy starts at the latest of three points: the window start, the lane's
                // birth, and the oldest sample still in the ring. With cap 1,680,000 and end
                // 2,000,000, the oldest kept sample is 320,001. Frames outside [from, to) stay
                // zero, which is silence.
                long from = Math.max(s0, Math.max(tr.created, end - cap + 1));
                // Samples past the current render position have not been written yet.
                long to = Math.min(s1, end);
                boolean loud = false;
                for (long s = from; s < to; s++) {
                    int at = (int) Math.floorMod(s, cap) * 2, o = (int) (s - s0) * 2;
                    pcm[o] = ring[at];
                    pcm[o + 1] = ring[at + 1];
                    if (!loud && (pcm[o] != 0 || pcm[o + 1] != 0)) loud = true;
                }
                // A lane whose copied range holds only zeros is dropped.
                if (loud) out.add(new Snapshot(tr.name, pcm));
            }
        } finally {
            LOCK.readLock().unlock();
        }
        return out;
    }

    /** Lane key and display name of a sound: our own classes go to the media
     *  player lane, everything else by the sound's namespace. */
    private static String[] trackOf(SoundInstance s) {
        // Sound classes from this mod's own package land in the media player lane.
        if (s.getClass().getName().startsWith("dev.ralvevo.vulkanmods.")) {
            return new String[]{"vulkanmods:media_player", L.t("Media-Player")};
        }
        String ns;
        try {
            ns = s.getIdentifier().getNamespace();
        } catch (RuntimeException e) {
            // If the sound's identifier cannot be read, the sound goes to the Minecraft lane.
            ns = "minecraft";
        }
        if (ns.equals("minecraft")) return new String[]{"minecraft", "Minecraft"};
        return new String[]{ns, modName(ns)};
    }

    /** A mod's display name, or its id when it has none. */
    private static String modName(String id) {
        try {
            return FabricLoader.getInstance().getModContainer(id).map(c -> c.getMetadata().getName()).orElse(id);
        } catch (Throwable e) {
            return id;
        }
    }

    private static Track track(String key, String name) {
        Track t = BY_KEY.get(key);
        if (t != null) return t;
        // Once 16 lanes exist, "other" is itself created as a further lane, so TRACKS can hold 17.
        // The overflowing namespace is never put into BY_KEY, so every later call for it goes
        // through this lookup again.
        if (TRACKS.size() >= MAX_TRACKS) { // too many lanes: the rest share one
            t = BY_KEY.get("other");
            if (t != null) return t;
            key = "other";
            name = L.t("Andere Mods");
        }
        long dev = SOFTLoopback.alcLoopbackOpenDeviceSOFT((CharSequence) null);
        if (dev == 0) throw new IllegalStateException("no loopback device");
        long ctx;
        try (MemoryStack st = MemoryStack.stackPush()) {
            // directional audio follows the game's own setting
            boolean hrtf;
            try {
                hrtf = Minecraft.getInstance().options.directionalAudio().get();
            } catch (RuntimeException e) {
                hrtf = false;
            }
            // Stereo 16-bit at RATE must match the render loop, which reads n * 2 shorts per
            // block.
            IntBuffer attrs = st.ints(
                    SOFTLoopback.ALC_FORMAT_CHANNELS_SOFT, SOFTLoopback.ALC_STEREO_SOFT,
                    SOFTLoopback.ALC_FORMAT_TYPE_SOFT, SOFTLoopback.ALC_SHORT_SOFT,
                    ALC10.ALC_FREQUENCY, RATE,
                    0x1992 /*ALC_HRTF_SOFT*/, hrtf ? 1 : 0,
                    0x1010 /*ALC_MONO_SOURCES*/, 255,
                    0x1011 /*ALC_STEREO_SOURCES*/, 32,
                    0);
            ctx = ALC10.alcCreateContext(dev, attrs);
        }
        if (ctx == 0) {
            ALC10.alcCloseDevice(dev);
            throw new IllegalStateException("no loopback context");
        }
        // A lane is born at the live render position: its ring holds no audio
        // from before this, and a clip must not reach into that silence.
        t = new Track(TRACKS.size(), key, name, dev, ctx, rendered, ringFrames);
        // The context is current only on this thread, and only for this setup.
        EXTThreadLocalContext.alcSetThreadContext(ctx);
        try {
            // per-context: sources in this lane choose their own distance model
            AL10.alEnable(AL_SOURCE_DISTANCE_MODEL);
            // Before the first transform, listener is null and nothing is set.
            applyListener(listener);
        } finally {
            EXTThreadLocalContext.alcSetThreadContext(0L);
        }
        TRACKS.add(t);
        BY_KEY.put(key, t);
        return t;
    }

    /** Wraps a channel operation so the channel it runs on joins the mirror
     *  first. */
    public static Consumer<Channel> tagging(SoundInstance inst, Consumer<Channel> op) {
        // When not running, the operation is returned unchanged and no mirror source is created.
        if (!running) return op;
        String[] tr = trackOf(inst);
        Identifier path;
        try {
            path = inst.getSound().getPath();
        } catch (RuntimeException e) {
            path = null;
        }
        Identifier p = path;
        return ch -> {
            tag(ch, tr[0], tr[1], p);
            op.accept(ch);
        };
    }

    private static void tag(Object ch, String key, String name, Identifier path) {
        // never wait for the lock
        if (running && LOCK.readLock().tryLock()) {
            try {
                Track t = track(key, name);
                EXTThreadLocalContext.alcSetThreadContext(t.context);
                try {
                    int id = AL10.alGenSources();
                    if (AL10.alGetError() != AL10.AL_NO_ERROR) return; // source limit: this one stays unrecorded
                    SRC.put(ch, new Src(t, id, path));
                } finally {
                    EXTThreadLocalContext.alcSetThreadContext(0L);
                }
            } catch (Throwable e) {
                // Any failure, including a missing loopback device or context, disables the
                // feature for good.
                failed = true;
                System.err.println("[VulkanMods] Clip audio disabled (no OpenAL loopback): " + e);
            } finally {
                LOCK.readLock().unlock();
            }
        }
    }

    /** Runs the operation on the loopback source mirroring this channel, in
     *  its lane's context. */
    private static void mirror(Object ch, Op op) {
        if (!running) return;
        Src s = SRC.get(ch);
        // If the lock is unavailable the operation is dropped, not queued.
        if (s != null && LOCK.readLock().tryLock()) {
            try {
                // operations on one source never interleave
                synchronized (s) {
                    EXTThreadLocalContext.alcSetThreadContext(s.t.context);
                    try {
                        op.run(s);
                    } finally {
                        EXTThreadLocalContext.alcSetThreadContext(0L);
                    }
                }
            } catch (Throwable e) {
                // the engine above is authoritative: one failing mirror must
                // never escape into the game's sound thread
                System.err.println("[VulkanMods] Clip audio mirror failed: " + e);
            } finally {
                LOCK.readLock().unlock();
            }
        }
    }

    public static void position(Object ch, Vec3 p) {
        mirror(ch, s -> alSource3f(s.id, AL10.AL_POSITION, (float) p.x, (float) p.y, (float) p.z));
    }

    public static void pitch(Object ch, float v) {
        mirror(ch, s -> {
            s.pitch = v;
            alSourcef(s.id, AL10.AL_PITCH, v);
        });
    }

    public static void looping(Object ch, boolean v) {
        mirror(ch, s -> {
            s.looping = v;
            alSourcei(s.id, AL10.AL_LOOPING, v ? AL10.AL_TRUE : AL10.AL_FALSE);
        });
    }

    public static void volume(Object ch, float v) {
        mirror(ch, s -> alSourcef(s.id, AL10.AL_GAIN, v));
    }

    // ---- attenuation mirror: positional sounds get their distance falloff
    // applied here, on the loopback source.

    /** AL_SOURCE_RELATIVE: the source position is taken relative to the
     *  listener. */
    public static void relative(Object ch, boolean v) {
        mirror(ch, s -> alSourcei(s.id, 0x202, v ? AL10.AL_TRUE : AL10.AL_FALSE));
    }

    /** NONE model: no distance attenuation for this source. */
    public static void noAttenuation(Object ch) {
        mirror(ch, s -> alSourcei(s.id, AL10.AL_DISTANCE_MODEL, AL10.AL_NONE));
    }

    /** Linear falloff from full level at 0 to silence at {@code dist}. */
    public static void linearAttenuation(Object ch, float dist) {
        mirror(ch, s -> {
            alSourcei(s.id, AL10.AL_DISTANCE_MODEL, AL11.AL_LINEAR_DISTANCE);
            alSourcef(s.id, AL10.AL_MAX_DISTANCE, dist);
            alSourcef(s.id, AL10.AL_ROLLOFF_FACTOR, 1f);
            alSourcef(s.id, AL10.AL_REFERENCE_DISTANCE, 0f);
        });
    }

    public static void play(Object ch) {
        mirror(ch, s -> {
            s.wantPlay = true;
            s.playNanos = System.nanoTime();
            // Without a buffer yet, attach or the streaming-queue path starts
            // it once data lands.
            if (s.hasBuffer) alSourcePlay(s.id);
        });
    }

    public static void pause(Object ch) {
        mirror(ch, s -> alSourcePause(s.id));
    }

    public static void unpause(Object ch) {
        mirror(ch, s -> {
            if (alGetSourcei(s.id, AL10.AL_SOURCE_STATE) == AL10.AL_PAUSED) alSourcePlay(s.id);
        });
    }

    public static void stop(Object ch) {
        mirror(ch, s -> {
            s.wantPlay = false;
            alSourceStop(s.id);
        });
    }

    public static void destroy(Object ch) {
        mirror(ch, s -> {
            s.wantPlay = false;
            alSourceStop(s.id);
            unqueue(s); // streams: give back all queued buffers
            alDeleteSources(s.id);
        });
        // Removed outside mirror so the entry goes even when the mirror was skipped.
        SRC.remove(ch);
    }

    /**
     * One chunk of a remote voice chat speaker. On its first chunk the speaker joins the lane of
     * the voice chat mod the way tag() joins a channel, so destroy() releases it; the PCM is
     * queued on its streaming source, placed and attenuated like a game sound. A speaker without
     * a position is heard at the listener. At most {@code maxQueued} chunks wait unplayed; more
     * are dropped, so voice never lags behind the clip clock.
     */
    public static void voice(Object speaker, short[] pcm, int alFormat, int sampleRate, Vec3 position,
                             float maxDistance, float volume, float maxQueued) {
        if (!running || pcm == null || pcm.length == 0) return;
        if (!SRC.containsKey(speaker)) tag(speaker, "voicechat", modName("voicechat"), null);
        relative(speaker, position == null);
        position(speaker, position != null ? position : new Vec3(0, 0, 0));
        if (position != null) linearAttenuation(speaker, maxDistance);
        else noAttenuation(speaker);
        volume(speaker, volume);
        mirror(speaker, s -> {
            unqueue(s);
            if (alGetSourcei(s.id, AL10.AL_BUFFERS_QUEUED) >= maxQueued) return;
            ShortBuffer d = MemoryUtil.memAllocShort(pcm.length);
            try {
                d.put(pcm).flip();
                int buf = alGenBuffers();
                alBufferData(buf, alFormat, d, sampleRate);
                alSourceQueueBuffers(s.id, buf);
            } finally {
                MemoryUtil.memFree(d);
            }
            s.hasBuffer = true;
            s.wantPlay = true;
            // A speaker that ran dry between chunks starts again.
            if (alGetSourcei(s.id, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) alSourcePlay(s.id);
        });
    }

    /** Static sounds deliver their created buffer before playing: keep the PCM. */
    public static void captureBuffer(Object buffer, ByteBuffer data, AudioFormat format) {
        if (!running || data == null || CAPTURED.containsKey(buffer)) return;
        // Reads through a duplicate so the caller's buffer position does not move. The first
        // capture for a buffer object wins.
        ByteBuffer d = data.duplicate();
        byte[] b = new byte[d.remaining()];
        d.get(b);
        CAPTURED.put(buffer, new Pcm(b, alFormat(format), (int) format.getSampleRate()));
    }

    public static void attachStatic(Object ch, Object buffer) {
        Src s = SRC.get(ch);
        if (s == null) return;
        Pcm p = CAPTURED.get(buffer);
        // Order: the captured PCM first, then a cached decode, else an asynchronous decode by
        // path.
        if (p == null && s.path != null) p = DECODED.get(s.path);
        if (p != null) {
            final Pcm pcm = p;
            mirror(ch, src -> attach(src, pcm));
            return;
        }
        Identifier path = s.path;
        // Without a resolvable path there is nothing to decode, and the source stays silent.
        if (path == null) return;
        DECODER.execute(() -> {
            Pcm decoded = decode(path);
            // mirror looks the channel up again, so a channel destroyed during decoding receives
            // nothing.
            if (decoded != null) mirror(ch, src -> attach(src, decoded));
        });
    }

    private static void attach(Src s, Pcm p) {
        if (s.hasBuffer) return;
        // A record compares its byte[] component by array identity. Only the same capture or the
        // same decode reuses an AL buffer; identical audio from another source gets its own.
        Integer buf;
        synchronized (s.t.buffers) {
            buf = s.t.buffers.get(p);
            if (buf == null) {
                buf = alGenBuffers();
                // The PCM is copied into native memory for alBufferData, which copies it into the AL
                // buffer, so the memory is freed right after.
                ByteBuffer d = MemoryUtil.memAlloc(p.data.length);
                try {
                    d.put(p.data).flip();
                    alBufferData(buf, p.alFormat, d, p.rate);
                } finally {
                    MemoryUtil.memFree(d);
                }
                s.t.buffers.put(p, buf);
            }
        }
        alSourcei(s.id, AL10.AL_BUFFER, buf);
        s.hasBuffer = true;
        if (s.wantPlay) {
            // The buffer may arrive after play was requested (decode runs
            // asynchronously): start at the offset the sound has reached.
            float late = (System.nanoTime() - s.playNanos) / 1e9f * s.pitch;
            // Under 2 ms late, the sound starts from the beginning.
            if (late > 0.002f) {
                // For example, 44100 Hz stereo 16-bit is 44100 * 2 * 16 / 8 = 176,400 bytes per
                // second, and len is the buffer's length in seconds.
                int bytesPerSec = p.rate * channels(p.alFormat) * bits(p.alFormat) / 8;
                float len = (float) p.data.length / Math.max(1, bytesPerSec);
                // a loop continues from its wall-clock phase instead of sitting
                // dead until the sound is freshly triggered
                if (s.looping && len > 0) late %= len;
                // The source keeps its buffer but is not started; hasBuffer stays true, so a later
                // attach is skipped.
                if (late >= len) return; // a one-shot that already ran out
                alSourcef(s.id, AL11_SEC_OFFSET, late);
            }
            alSourcePlay(s.id);
        }
    }

    private static Pcm decode(Identifier path) {
        Pcm p = DECODED.get(path);
        if (p != null) return p;
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(path);
             JOrbisAudioStream stream = new JOrbisAudioStream(in)) {
            ByteBuffer all = stream.readAll();
            byte[] b = new byte[all.remaining()];
            all.get(b);
            p = new Pcm(b, alFormat(stream.getFormat()), (int) stream.getFormat().getSampleRate());
            synchronized (DECODED) {
                // Above 96 MiB (100,663,296 bytes) the whole cache is dropped before the new entry
                // is added, so it can exceed the limit by one file.
                if (decodedBytes > 96L << 20) { // cache limit: start over
                    DECODED.clear();
                    decodedBytes = 0;
                }
                DECODED.put(path, p);
                decodedBytes += b.length;
            }
            return p;
        } catch (Exception e) {
            // Any read or decode failure yields null, and no buffer is attached.
            return null;
        }
    }

    public static void streamData(Object ch, ByteBuffer data, AudioFormat format) {
        if (!running || data == null || !data.hasRemaining()) return;
        if (!SRC.containsKey(ch)) return;
        // Duplicated on the caller's thread and length taken now; the copy into native memory
        // happens later, inside mirror.
        ByteBuffer d = data.duplicate();
        int len = d.remaining();
        mirror(ch, s -> {
            ByteBuffer copy = MemoryUtil.memAlloc(len);
            try {
                copy.put(d).flip();
                // One fresh buffer per queued chunk; unqueue deletes processed
                // ones, so nothing accumulates.
                int buf = alGenBuffers();
                alBufferData(buf, alFormat(format), copy, (int) format.getSampleRate());
                alSourceQueueBuffers(s.id, buf);
                s.hasBuffer = true;
                // Kick the source if it ran dry before the first buffer arrived
                // or after it starved between chunks.
                if (s.wantPlay) {
                    int state = alGetSourcei(s.id, AL10.AL_SOURCE_STATE);
                    // Only a source that is initial or stopped, such as one that starved, is
                    // restarted; a paused one stays paused.
                    if (state != AL10.AL_PLAYING && state != AL10.AL_PAUSED) alSourcePlay(s.id);
                }
            } finally {
                MemoryUtil.memFree(copy);
            }
        });
    }

    /** Removes all processed queue buffers of the mirrored stream. */
    public static void updateStream(Object ch) {
        mirror(ch, ClipAudio::unqueue);
    }

    /** Unqueues processed buffers and deletes those that are not cached. */
    private static void unqueue(Src s) {
        int done = alGetSourcei(s.id, AL10.AL_BUFFERS_PROCESSED);
        if (done <= 0) return;
        int[] ids = new int[done];
        alSourceUnqueueBuffers(s.id, ids);
        // a cached static buffer must not be deleted out from under the cache
        for (int id : ids)
            if (!s.t.buffers.containsValue(id)) alDeleteBuffers(id);
    }

    public static void listener(ListenerTransform t) {
        // Stored even when nothing runs, so a lane created later starts with the latest listener.
        listener = t;
        // A skipped update is made good by the next transform.
        if (!running || TRACKS.isEmpty() || !LOCK.readLock().tryLock()) return;
        try {
            for (Track tr : TRACKS) {
                EXTThreadLocalContext.alcSetThreadContext(tr.context);
                try {
                    applyListener(t);
                } finally {
                    EXTThreadLocalContext.alcSetThreadContext(0L);
                }
            }
        } catch (Throwable e) {
            System.err.println("[VulkanMods] Clip audio listener: " + e);
        } finally {
            LOCK.readLock().unlock();
        }
    }

    private static volatile ListenerTransform listener;

    private static void applyListener(ListenerTransform t) {
        if (t == null) return;
        Vec3 p = t.position(), f = t.forward(), up = t.up();
        alListener3f(AL10.AL_POSITION, (float) p.x, (float) p.y, (float) p.z);
        alListenerfv(AL10.AL_ORIENTATION, new float[]{
                (float) f.x, (float) f.y, (float) f.z,
                (float) up.x, (float) up.y, (float) up.z});
    }

    private static int alFormat(AudioFormat f) {
        // More than one channel counts as stereo, and more than 8 bits as 16-bit. channels() and
        // bits() invert this.
        boolean stereo = f.getChannels() > 1, b16 = f.getSampleSizeInBits() > 8;
        return stereo ? (b16 ? AL10.AL_FORMAT_STEREO16 : AL10.AL_FORMAT_STEREO8)
                : (b16 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_MONO8);
    }

    private static int channels(int alFormat) {
        return alFormat == AL10.AL_FORMAT_STEREO16 || alFormat == AL10.AL_FORMAT_STEREO8 ? 2 : 1;
    }

    private static int bits(int alFormat) {
        return alFormat == AL10.AL_FORMAT_MONO8 || alFormat == AL10.AL_FORMAT_STEREO8 ? 8 : 16;
    }

    public static String status() {
        if (!running) return failed ? "Ton: OpenAL-Loopback nicht verfügbar" : "Ton: aus";
        StringBuilder b = new StringBuilder("Ton-Spuren: ");
        if (TRACKS.isEmpty()) b.append("(noch keine)");
        for (int i = 0; i < TRACKS.size(); i++)
            b.append(i > 0 ? ", " : "").append(TRACKS.get(i).name);
        return b.toString();
    }
}
