/*
 * Shows a pausing screen that lists the .avi clips found in the recorder's folder, newest first,
 * and plays the selected one. The list shows thumbnails that a low-priority thread decodes from a
 * frame about one second in and scales to a fixed width; the render thread turns them into
 * textures the next time the row is drawn. Playback keeps a position in seconds that advances on
 * each draw. Each draw maps it to a frame index and asks a single decoder thread to decode that
 * frame, handing the RGBA result back through an atomic slot that the render thread copies into
 * the video texture. The decoder thread also closes clip files and deletes files, so these tasks
 * run in submission order, and closing the screen releases all textures and shuts both threads
 * down.
 */
package dev.ralvevo.vulkanmods.gui;

import com.mojang.blaze3d.Blaze3D;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;

import dev.ralvevo.vulkanmods.L;
import dev.ralvevo.vulkanmods.VulkanMods;
import dev.ralvevo.vulkanmods.clip.ClipFile;
import dev.ralvevo.vulkanmods.clip.ClipRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import dev.ralvevo.vulkanmods.compat.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public class ClipViewerScreen extends PanelScreen {
	/**
	 * Thumbnails are scaled to this width and drawn at half of it in the list rows.
	 */
	private static final int THUMB_W = 96; // Pixelbreite der Listenminiatur
	/**
	 * Playback rates; speed is an index into this array and the speed button cycles it, so index 2
	 * is normal speed.
	 */
	private static final double[] SPEEDS = {0.25, 0.5, 1.0, 2.0};

	/**
	 * One listed clip file, with its size in bytes and last-modified time in epoch milliseconds,
	 * read once by reload and used for sorting and display.
	 */
	private record Entry(Path path, String name, long size, long modified) {}

	// frisch dekodiertes RGBA-Bild; der Puffer stammt von stb_image und wird mit stbi_image_free freigegeben
	private record Decoded(int index, ByteBuffer rgba, int w, int h) {}

	/**
	 * Per-clip thumbnail state shared between the thumbnail thread, which writes the volatile
	 * fields, and the render thread, which turns pending into a registered texture id; failed
	 * stops further load attempts until the map is cleared.
	 */
	private static final class Thumb {
		volatile boolean loading, failed;
		volatile @Nullable NativeImage pending;
		volatile double seconds;
		volatile int w, h;
		@Nullable Identifier id;
	}

	// the video is drawn as an ordinary GUI blit; linear sampling with clamp to edge
	// avoids edge smearing at fractional panel coordinates.
	private static final class VideoTexture extends DynamicTexture {
		VideoTexture(String label, NativeImage img) {
			super(() -> label, img);
			this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
		}
	}

	/**
	 * Sorted newest first by reload; rows, arrow-key navigation and deletion all index into this
	 * list.
	 */
	private final List<Entry> clips = new ArrayList<>();
	/**
	 * Keyed by path and touched only on the render thread, including the delete callback that runs
	 * through minecraft.execute.
	 */
	private final Map<Path, Thumb> thumbs = new HashMap<>();
	/**
	 * One thread, so frame decodes, clip closes and file deletes run one at a time in submission
	 * order, and a file's queued close runs before a later delete of it; daemon so it does not
	 * keep the JVM alive.
	 */
	private final ExecutorService decoder = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "VulkanMods clip viewer");
		t.setDaemon(true);
		return t;
	});
	/**
	 * Kept apart from the decoder so thumbnail work is not queued behind playback frames.
	 */
	private final ExecutorService thumbLoader = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "VulkanMods clip thumbnails");
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		return t;
	});

	private @Nullable Entry selected;
	private @Nullable ClipFile clip;
	private @Nullable String error;

	private @Nullable VideoTexture video;
	private @Nullable Identifier videoId;
	/**
	 * -1 means no frame has been uploaded yet; the player blits the video and shows the play
	 * overlay only once this is 0 or more.
	 */
	private int shownFrame = -1;
	/**
	 * True while a decode task is queued or running; request ignores new frames until it clears,
	 * so at most one decode is in flight and the wanted frame is asked for again on a later
	 * update.
	 */
	private volatile boolean decoding;
	/**
	 * Holds at most one decoded frame awaiting upload; both sides take it out with getAndSet, and
	 * whoever removes a frame frees its buffer.
	 */
	private final AtomicReference<Decoded> ready = new AtomicReference<>();

	/**
	 * Playback position in seconds, kept within 0 and the clip length.
	 */
	private double position;
	private boolean playing;
	private long lastNanos;
	private int speed = 2; // 1x
	/**
	 * Set while the progress bar is being dragged; playback does not advance meanwhile.
	 */
	private boolean seeking;
	/**
	 * Progress bar geometry from the last draw, reused by the mouse handlers to hit-test and map x
	 * to time.
	 */
	private int barX, barY, barW;

	/**
	 * Path armed by a first delete click; a second click on the same path deletes it, and select
	 * clears it.
	 */
	private @Nullable Path confirmDelete;
	/**
	 * Counter appended to each registered video and thumbnail texture id so each registration gets
	 * a distinct id.
	 */
	private int generation;

	public ClipViewerScreen(@Nullable Screen parent) { super("Clips", parent); }

	@Override
	protected int[] panel() {
		// The panel is at most 760 by 420 with an 8-pixel margin per side, centred; e.g. a width
		// of 1000 gives pw 760 and x 120.
		int pw = Math.min(this.width - 16, 760), ph = Math.min(this.height - 16, 420);
		return new int[] {(this.width - pw) / 2, (this.height - ph) / 2, pw, ph};
	}

	@Override
	public boolean isPauseScreen() { return true; }

	@Override
	protected void init() {
		super.init();
		// When init runs again with clips already loaded, the list and the current selection are
		// kept.
		if(this.clips.isEmpty()) reload();
	}

	/**
	 * Rescans the folder for regular files ending in .avi in any case; files whose size or time
	 * cannot be read are skipped, and a missing folder or listing error leaves the list empty. The
	 * selection is kept if its path is still listed, otherwise the newest clip is selected paused.
	 */
	private void reload() {
		this.clips.clear();
		Path dir = ClipRecorder.folder(this.minecraft);
		if(Files.isDirectory(dir)) try(Stream<Path> s = Files.list(dir)) {
			s.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".avi") &&
							Files.isRegularFile(p))
					.forEach(p -> {
						try {
							this.clips.add(new Entry(p, p.getFileName().toString(), Files.size(p),
									Files.getLastModifiedTime(p).toMillis()));
						} catch(IOException ignored) {}
					});
		} catch(IOException ignored) {}
		this.clips.sort(Comparator.comparingLong(Entry::modified).reversed());
		if(this.selected == null || this.clips.stream().noneMatch(e -> e.path.equals(this.selected.path)))
			select(this.clips.isEmpty() ? null : this.clips.get(0), false);
	}

	/**
	 * Switches the player to e: the previous clip and texture are dropped first, then the file is
	 * opened, a blank texture of the clip's size registered under a fresh id and frame 0
	 * requested. On any open failure the partial state is closed again and the message is kept in
	 * error, which drawPlayer shows.
	 */
	private void select(@Nullable Entry e, boolean play) {
		closeClip();
		this.selected = e;
		this.confirmDelete = null;
		this.error = null;
		this.position = 0;
		this.playing = false;
		if(e == null) return;
		try {
			this.clip = ClipFile.open(e.path);
			NativeImage img = new NativeImage(this.clip.width, this.clip.height, true);
			this.video = new VideoTexture("vulkanmods clip viewer", img);
			this.videoId = VulkanMods.id("clip_viewer/" + (++this.generation));
			this.minecraft.getTextureManager().register(this.videoId, this.video);
			// Playback starts only after setup succeeded, and lastNanos is reset so time spent
			// opening is not added to the position.
			this.playing = play;
			this.lastNanos = System.nanoTime();
			request(0);
		} catch(IOException | RuntimeException ex) {
			closeClip();
			this.error = L.t(ex.getMessage());
		}
	}

	/**
	 * Frees any decoded frame waiting in ready, releases the video texture and hands the file to
	 * the decoder thread to close, so a decode already queued for it finishes before the file is
	 * closed.
	 */
	private void closeClip() {
		int gen = this.generation;
		Decoded d = this.ready.getAndSet(null);
		if(d != null) STBImage.stbi_image_free(d.rgba);
		if(this.videoId != null) this.minecraft.getTextureManager().release(this.videoId);
		this.videoId = null;
		this.video = null;
		this.shownFrame = -1;
		ClipFile c = this.clip;
		this.clip = null;
		if(c != null) this.decoder.execute(() -> {
			try { c.close(); } catch(IOException ignored) {}
		});
	}

	/**
	 * Maps seconds to a frame index clamped to 0 through frames-1; e.g. at 30 fps, 2.5 s gives
	 * floor(75.0) = 75, and with no clip it returns 0.
	 */
	private int frameAt(double seconds) {
		if(this.clip == null) return 0;
		return Math.max(0, Math.min(this.clip.frames - 1, (int) Math.floor(seconds * this.clip.fps)));
	}

	/**
	 * Queues a decode of frame index unless one is already pending; the result replaces any
	 * undelivered frame in ready, whose buffer is then freed, and a failure leaves ready
	 * unchanged.
	 */
	private void request(int index) {
		ClipFile c = this.clip;
		if(c == null || this.decoding) return;
		this.decoding = true;
		this.decoder.execute(() -> {
			try {
				Decoded d = decode(c, index);
				Decoded old = this.ready.getAndSet(d);
				if(old != null) STBImage.stbi_image_free(old.rgba);
			} catch(IOException | RuntimeException ignored) {
				// defekter Frame: der zuletzt gezeigte Frame bleibt sichtbar
			} finally {
				// Cleared in finally so one failing frame cannot block all later requests.
				this.decoding = false;
			}
		});
	}

	/**
	 * Decodes one stored frame into a 4-channel RGBA buffer that the caller must free with
	 * stbi_image_free; the encoded buffer from frameDirect is freed here on success and failure
	 * alike.
	 */
	private static Decoded decode(ClipFile c, int index) throws IOException {
		ByteBuffer jpeg = c.frameDirect(index);
		try(MemoryStack stack = MemoryStack.stackPush()) {
			IntBuffer w = stack.mallocInt(1), h = stack.mallocInt(1), comp = stack.mallocInt(1);
			ByteBuffer rgba = STBImage.stbi_load_from_memory(jpeg, w, h, comp, 4);
			// A null result means stb could not decode the data, and its reason becomes the
			// exception message.
			if(rgba == null) throw new IOException(STBImage.stbi_failure_reason());
			return new Decoded(index, rgba, w.get(0), h.get(0));
		} finally {
			MemoryUtil.memFree(jpeg);
		}
	}

	/**
	 * Called once per draw: advances the position by real elapsed time, uploads a finished frame
	 * if one is waiting, and requests the frame for the current position when it differs from the
	 * one shown.
	 */
	private void updateVideo() {
		long now = System.nanoTime();
		double dt = (now - this.lastNanos) / 1e9;
		this.lastNanos = now;
		if(this.clip == null || this.video == null) return;
		if(this.playing && !this.seeking) {
			// Elapsed time is capped at 0.25 s per update so a stall does not jump far ahead; e.g.
			// a 1 s hitch at 2x speed adds 0.5 s, not 2 s.
			this.position += Math.min(dt, 0.25) * SPEEDS[this.speed];
			// Reaching the end pauses on the last position; togglePlay then restarts from 0.
			if(this.position >= this.clip.seconds()) {
				this.position = this.clip.seconds();
				this.playing = false;
			}
		}
		Decoded d = this.ready.getAndSet(null);
		if(d != null) {
			NativeImage px = this.video.getPixels();
			// nur Bilder mit passenden Maßen in die Textur kopieren
			if(d.w == px.getWidth() && d.h == px.getHeight()) {
				// Copies width*height*4 bytes straight into the texture's pixel memory; e.g.
				// 1280x720 is 3,686,400 bytes.
				MemoryUtil.memCopy(MemoryUtil.memAddress(d.rgba), px.getPointer(), (long) d.w * d.h * 4L);
				this.video.upload();
				this.shownFrame = d.index;
			}
			// The buffer is freed whether or not it was uploaded.
			STBImage.stbi_image_free(d.rgba);
		}
		int want = frameAt(this.position);
		// While a decode is in flight this request is dropped and retried on a later draw, so
		// during fast playback frames in between can be skipped.
		if(want != this.shownFrame) request(want);
	}

	/**
	 * Starting from within a millisecond of the end rewinds to 0 first; resetting lastNanos keeps
	 * time spent paused out of the next advance.
	 */
	private void togglePlay() {
		if(this.clip == null) return;
		if(!this.playing && this.position >= this.clip.seconds() - 0.001) this.position = 0;
		this.playing = !this.playing;
		this.lastNanos = System.nanoTime();
	}

	private void seekTo(double seconds) {
		if(this.clip == null) return;
		this.position = Math.max(0, Math.min(this.clip.seconds(), seconds));
	}

	/**
	 * Moves by whole frames by seeking to the middle of the target frame; e.g. at 30 fps on frame
	 * 10, step(1) seeks to 11.5/30 s, which frameAt maps back to 11, while the half frame keeps
	 * rounding from landing on frame 10.
	 */
	private void step(int frames) {
		if(this.clip == null) return;
		this.playing = false;
		seekTo((frameAt(this.position) + frames + 0.5) / this.clip.fps);
	}

	/**
	 * Two-click delete: the first call only arms confirmDelete for this path. The second closes
	 * the clip if it is current, deletes the file on the decoder thread after its queued close,
	 * then on the render thread drops the thumbnail and list entry and, if it was current, selects
	 * the clip now at its old index or the new last one.
	 */
	private void delete(Entry e) {
		if(!e.path.equals(this.confirmDelete)) {
			this.confirmDelete = e.path;
			return;
		}
		boolean current = this.selected != null && this.selected.path.equals(e.path);
		if(current) closeClip();
		this.decoder.execute(() -> {
			try { Files.deleteIfExists(e.path); } catch(IOException ex) {
				// The message is set through minecraft.execute so error is written on the render
				// thread, where it is read.
				this.minecraft.execute(() -> this.error = L.t("Löschen fehlgeschlagen: ") + ex.getMessage());
			}
			this.minecraft.execute(() -> {
				Thumb t = this.thumbs.remove(e.path);
				if(t != null && t.id != null) this.minecraft.getTextureManager().release(t.id);
				int i = this.clips.indexOf(e);
				this.clips.remove(e);
				this.confirmDelete = null;
				if(current) {
					this.selected = null;
					select(this.clips.isEmpty() ? null : this.clips.get(Math.min(Math.max(0, i), this.clips.size() - 1)), false);
				}
			});
		});
	}

	/**
	 * Returns the thumbnail state for e, starting at most one background load per Thumb and
	 * registering a finished image as a texture. Called from drawList for each visible row, so a
	 * pending image appears on the draw after it becomes ready.
	 */
	private Thumb thumb(Entry e) {
		Thumb t = this.thumbs.computeIfAbsent(e.path, p -> new Thumb());
		if(t.id == null && t.pending != null) {
			NativeImage img = t.pending;
			t.pending = null;
			// The id mixes the path hash with the generation counter so a thumbnail rebuilt after
			// a reload gets a new id.
			t.id = VulkanMods.id("clip_viewer/thumb_" + Integer.toHexString(e.path.hashCode()) + "_" + (++this.generation));
			this.minecraft.getTextureManager().register(t.id, new VideoTexture("vulkanmods clip thumbnail", img));
		}
		if(!t.loading && t.id == null && !t.failed) {
			t.loading = true;
			// the thumbnail thread opens its own ClipFile and scales the frame down in memory;
			// the texture is registered on the render thread once pending is set
			this.thumbLoader.execute(() -> {
				try(ClipFile c = ClipFile.open(e.path)) {
					t.seconds = c.seconds();
					// a frame one second into the clip
					Decoded d = decode(c, Math.min(c.frames - 1, (int) (c.fps * 1.0)));
					try {
						// Height keeps the source aspect ratio at THUMB_W wide, at least 1; e.g. a
						// 1280x720 frame gives round(96*720/1280) = 54.
						int tw = THUMB_W, th = Math.max(1, Math.round((float) (tw * d.h) / d.w));
						NativeImage scaled = new NativeImage(tw, th, false);
						long src = MemoryUtil.memAddress(d.rgba), dst = scaled.getPointer();
						// Nearest-neighbour scaling: each target pixel copies the source pixel at
						// the proportional position, read as one 32-bit int with its highest byte
						// set to 0xFF.
						for(int y = 0; y < th; y++) {
							int sy = y * d.h / th;
							for(int x = 0; x < tw; x++) {
								int sx = x * d.w / tw;
								MemoryUtil.memPutInt(dst + ((long) y * tw + x) * 4L,
										MemoryUtil.memGetInt(src + ((long) sy * d.w + sx) * 4L) | 0xFF000000);
							}
						}
						t.w = tw;
						t.h = th;
						// pending is written after w and h, so the render thread has the size by
						// the time it registers the texture.
						t.pending = scaled;
					} finally {
						STBImage.stbi_image_free(d.rgba);
					}
				} catch(IOException | RuntimeException ex) {
					// failed stops retries for this clip until the reload button clears the map.
					t.failed = true;
				}
			});
		}
		return t;
	}

	// screen

	@Override
	protected void draw(GuiGraphicsExtractor g, Font f, int px, int py, int pw, int ph, int mx, int my) {
		updateVideo();
		Path dir = ClipRecorder.folder(this.minecraft);

		g.text(f, L.t("Clips"), px + 10, py + 9, Theme.TEXT, false);
		String count = this.clips.size() + " " + L.t(this.clips.size() == 1 ? "Clip" : "Clips");
		g.text(f, count, px + 10 + f.width(L.t("Clips")) + 8, py + 9, Theme.TEXT_WEAK, false);
		// Header buttons share one width clamped to 48..84; e.g. pw 760 gives 660/3 = 220, clamped
		// to 84.
		int bw = Math.max(48, Math.min(84, (pw - 100) / 3));
		button(g, f, px + pw - 10 - bw, py + 5, bw, 16, "✕ Schließen", false, true, mx, my, this::onClose);
		button(g, f, px + pw - 14 - 2 * bw, py + 5, bw, 16, "Ordner öffnen", false, true, mx, my,
				() -> ClipRecorder.openFolder(this.minecraft));
		button(g, f, px + pw - 18 - 3 * bw, py + 5, bw, 16, "↻ Neu laden", false, true, mx, my, () -> {
			// Reloading also drops every thumbnail texture, so all thumbnails are rebuilt from
			// disk.
			for(Thumb t : this.thumbs.values()) if(t.id != null) this.minecraft.getTextureManager().release(t.id);
			this.thumbs.clear();
			reload();
		});
		// Ordnerpfad nur anzeigen, wenn neben den Knöpfen genug Platz ist
		int dirX = px + 26 + f.width(L.t("Clips")) + f.width(count);
		// Space left between the count text and the leftmost header button.
		int dirW = px + pw - 24 - 3 * bw - dirX;
		if(dirW > 40) g.text(f, trim(f, dir.toString(), dirW), dirX, py + 9, 0xFF6E6E80, false);

		// list on the left, player on the right
		int top = py + 28, listW = Math.min(230, pw / 3);
		int lx = px + 8, lh = ph - top + py - 8;
		drawList(g, f, lx, top, listW, lh, mx, my);
		drawPlayer(g, f, lx + listW + 10, top, px + pw - 8 - (lx + listW + 10), lh, mx, my);
	}

	private void drawList(GuiGraphicsExtractor g, Font f, int x, int top, int w, int h, int mx, int my) {
		// Row height from half a 16:9 thumbnail plus text margins: 6 + 54/2 + 14 = 47, never below
		// 34.
		int rowH = 6 + Math.round(THUMB_W * 9f / 16f) / 2 + 14;
		rowH = Math.max(rowH, 34);
		if(this.clips.isEmpty()) {
			Draw.round(g, x, top, w, h, 0x60181820);
			List<FormattedCharSequence> lines = f.split(L.ft("Noch keine Clips. Clips-Mod einschalten und im Spiel F8 drücken, um die letzten Sekunden zu speichern."), w - 16);
			// Lines are drawn only while they fit inside the list height.
			for(int i = 0; i < lines.size() && top + 10 + i * 11 + 9 <= top + h; i++)
				g.text(f, lines.get(i), x + 8, top + 10 + i * 11, Theme.TEXT_WEAK, false);
			return;
		}
		// Content height is one row plus a 4 px gap per clip; y then starts shifted by the current
		// scroll offset.
		beginScroll(g, x, top, w, h, this.clips.size() * (rowH + 4));
		int y = top - (int) this.scroll;
		// Narrow lists drop the year from the date.
		DateTimeFormatter fmt = DateTimeFormatter.ofPattern(w >= 190 ? "dd.MM.yyyy  HH:mm" : "dd.MM.  HH:mm");
		for(Entry e : this.clips) {
			// Only rows overlapping the visible area are drawn, so thumbnails load only for rows
			// that have been on screen.
			if(y + rowH >= top && y <= top + h) {
				boolean sel = this.selected != null && e.path.equals(this.selected.path);
				// Hover also requires the pointer inside the list bounds, since scrolled rows can
				// extend past them.
				boolean hover = Draw.inside(mx, my, x, y, w, rowH) && my >= top && my < top + h;
				Draw.round(g, x, y, w - 4, rowH, sel ? Theme.a(Theme.ACCENT, 112) : hover ? 0x803A3A48 : 0x80242430);

				Thumb t = thumb(e);
				int tw = THUMB_W / 2, th = rowH - 8;
				Draw.round(g, x + 4, y + 4, tw, th, 0xFF101016);
				if(t.id != null && t.w > 0) {
					// Fits the thumbnail into the half-width slot keeping its aspect ratio,
					// limiting to the slot height when it is too tall.
					int dw = tw, dh = Math.round((float) (tw * t.h) / t.w);
					if(dh > th) {
						dh = th;
						dw = Math.round((float) (th * t.w) / t.h);
					}
					int ox = x + 4 + (tw - dw) / 2, oy = y + 4 + (th - dh) / 2;
					g.blit(t.id, ox, oy, ox + dw, oy + dh, 0, 1, 0, 1);
				}
				String date = LocalDateTime.ofInstant(Instant.ofEpochMilli(e.modified), ZoneId.systemDefault()).format(fmt);
				g.text(f, trim(f, date, w - tw - 16), x + tw + 10, y + 6, Theme.TEXT, false);
				// The duration appears only once the thumbnail thread has read it.
				String info = (t.seconds > 0 ? time(t.seconds) + " · " : "") + size(e.size);
				g.text(f, trim(f, info, w - tw - 16), x + tw + 10, y + 18, Theme.TEXT_WEAK, false);
				addHit(x, y, w - 4, rowH, () -> {
					// Clicking the current clip again does nothing; another clip starts playing at
					// once.
					if(this.selected == null || !e.path.equals(this.selected.path)) select(e, true);
				});
			}
			y += rowH + 4;
		}
		endScroll(g, x + w - 2, top);
	}

	/**
	 * Draws the video area, progress bar, playback controls and file actions, stores the bar
	 * geometry for the mouse handlers and registers the click areas. The controls take 44 px, or
	 * 66 when the file actions wrap to a second row.
	 */
	private void drawPlayer(GuiGraphicsExtractor g, Font f, int x, int y, int w, int h, int mx, int my) {
		int b = 22, rb = 76;
		// the file actions move to a second row when they don't fit next to the playback controls
		String tMax = time(this.clip != null ? this.clip.seconds() : 0);
		// Measured with the clip's full length as both times, so the layout does not change as the
		// position grows.
		int playW = 4 * (b + 4) + 4 + f.width(tMax + " / " + tMax) + 10 + 36;
		boolean twoRows = playW + 12 + 2 * rb + 4 > w;
		int controlsH = twoRows ? 66 : 44;
		int vh = h - controlsH;
		Draw.round(g, x, y, w, vh, 0xFF0C0C10);
		// With nothing selected only the message is drawn and no controls exist, which is why sel
		// below cannot be null.
		if(this.selected == null) {
			String s = trim(f, this.clips.isEmpty() ? "Keine Clips im Ordner" : "Clip links auswählen", w - 16);
			g.text(f, s, x + (w - f.width(s)) / 2, y + vh / 2 - 4, Theme.TEXT_WEAK, false);
			return;
		} else if(this.clip == null || this.videoId == null) {
			String s = L.t("Clip kann nicht abgespielt werden") + (this.error != null ? ": " + this.error : "");
			s = trim(f, s, w - 16);
			g.text(f, s, x + (w - f.width(s)) / 2, y + vh / 2 - 4, 0xFFFF4D6D, false);
		} else {
			// Fits the video keeping its aspect ratio, full width first and then limited by
			// height; e.g. 1280x720 in a 500x300 area gives 500x281.
			int dw = w, dh = Math.round((float) (w * this.clip.height) / this.clip.width);
			if(dh > vh) {
				dh = vh;
				dw = Math.round((float) (vh * this.clip.width) / this.clip.height);
			}
			int ox = x + (w - dw) / 2, oy = y + (vh - dh) / 2;
			// Nothing is blitted until the first frame has been uploaded, so the blank texture is
			// not shown.
			if(this.shownFrame >= 0) g.blit(this.videoId, ox, oy, ox + dw, oy + dh, 0, 1, 0, 1);
			// click on the picture toggles play and pause directly
			addHit(ox, oy, dw, dh, this::togglePlay);
			if(!this.playing && this.shownFrame >= 0) {
				int cx = ox + dw / 2, cy = oy + dh / 2;
				Draw.round(g, cx - 16, cy - 12, 32, 24, 0xA0000000);
				g.centeredText(f, "▶", cx, cy - 4, Theme.TEXT);
			}
		}
		// progress bar
		int sy = y + vh + 6;
		this.barX = x + 2;
		this.barW = w - 4;
		this.barY = sy;
		double total = this.clip != null ? this.clip.seconds() : 0;
		// frac drives both the filled bar and the knob; with no clip or zero length it stays 0.
		double frac = total > 0 ? this.position / total : 0;
		boolean barHover = Draw.inside(mx, my, this.barX, sy - 3, this.barW, 9);
		g.fill(this.barX, sy, this.barX + this.barW, sy + 3, 0xFF3A3A48);
		g.fill(this.barX, sy, this.barX + (int) Math.round(this.barW * frac), sy + 3, Theme.ACCENT);
		int knob = this.barX + (int) Math.round(this.barW * frac);
		if(barHover || this.seeking) g.fill(knob - 2, sy - 2, knob + 2, sy + 5, Theme.TEXT);
		// control bar
		int cy = sy + 10;
		button(g, f, x, cy, b, 18, this.playing ? "⏸" : "▶", true, this.clip != null, mx, my, this::togglePlay);
		button(g, f, x + b + 4, cy, b, 18, "⏮", false, this.clip != null, mx, my, () -> seekTo(0));
		button(g, f, x + 2 * (b + 4), cy, b, 18, "‹", false, this.clip != null, mx, my, () -> step(-1));
		button(g, f, x + 3 * (b + 4), cy, b, 18, "›", false, this.clip != null, mx, my, () -> step(1));
		String t = time(this.position) + " / " + time(total);
		if(x + 4 * (b + 4) + 4 + f.width(t) <= x + w)
			g.text(f, t, x + 4 * (b + 4) + 4, cy + 5, Theme.TEXT, false);
		int tx = x + 4 * (b + 4) + 10 + f.width(t);
		// Labels read 0.25x, 0.5x, 1x and 2x: fractional rates print as doubles, whole ones as
		// ints.
		String sp = SPEEDS[this.speed] == 1 ? "1x" : SPEEDS[this.speed] < 1 ? SPEEDS[this.speed] + "x" : (int) SPEEDS[this.speed] + "x";
		// The speed button is left out when it would overflow the player width.
		if(tx + 36 <= x + w)
			button(g, f, tx, cy, 36, 18, sp, false, this.clip != null, mx, my,
					() -> this.speed = (this.speed + 1) % SPEEDS.length);
		// file actions
		Entry sel = this.selected;
		int fy = twoRows ? cy + 22 : cy;
		boolean confirm = sel.path.equals(this.confirmDelete);
		int delX = x + w - rb;
		// Drawn directly rather than through button so it can turn red while the delete is armed.
		Draw.round(g, delX, fy, rb, 18, confirm ? 0xFFD8435A : Draw.inside(mx, my, delX, fy, rb, 18) ? 0xC03A3A48 : 0xA02A2A36);
		String del = trim(f, confirm ? "Wirklich löschen?" : "🗑 Löschen", rb - 6);
		g.text(f, del, delX + (rb - f.width(del)) / 2, fy + 5, confirm ? Theme.TEXT : 0xFFFF4D6D, false);
		addHit(delX, fy, rb, 18, () -> delete(sel));
		button(g, f, delX - 4 - rb, fy, rb, 18, "Im Ordner zeigen", false, true, mx, my,
				() -> showInFolder(sel.path));
		if(this.clip != null) {
			String sz = this.clip.width + "×" + this.clip.height + " · " + Math.round(this.clip.fps) + " FPS · " + size(sel.size);
			// In one row the info is right-aligned against the file buttons; in two rows it starts
			// at the left edge.
			int infoLeft = twoRows ? x + 2 : tx + 42;
			int infoRight = delX - 8 - rb;
			sz = trim(f, sz, Math.max(0, infoRight - infoLeft));
			if(twoRows) g.text(f, sz, infoLeft, fy + 5, Theme.TEXT_WEAK, false);
			else g.text(f, sz, infoRight - f.width(sz), fy + 5, Theme.TEXT_WEAK, false);
		}
	}

	// opens the platform file manager with the file selected on Windows and macOS;
	// otherwise opens the containing folder.
	private static void showInFolder(Path file) {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		// A failure to launch the platform command falls through to opening the parent folder.
		try {
			if(os.contains("win")) {
				new ProcessBuilder("explorer.exe", "/select,", file.toAbsolutePath().toString()).start();
				return;
			}
			if(os.contains("mac")) {
				new ProcessBuilder("open", "-R", file.toAbsolutePath().toString()).start();
				return;
			}
		} catch(IOException ignored) {}
		Blaze3D.openPath(file.getParent());
	}

	/**
	 * Formats whole seconds as m:ss, negatives as 0:00; e.g. 125.9 gives 2:05.
	 */
	private static String time(double s) {
		int t = (int) Math.floor(Math.max(0, s));
		return (t / 60) + ":" + String.format("%02d", t % 60);
	}

	/**
	 * Below 1,048,576 bytes shows whole kilobytes, at least 1; e.g. 300 bytes gives 1 KB and
	 * 5,242,880 bytes gives 5.0 MB.
	 */
	private static String size(long bytes) {
		return bytes >= 1024 * 1024
				? String.format("%.1f MB", bytes / 1048576.0)
				: Math.max(1, bytes / 1024) + " KB";
	}

	// interaction

	@Override
	public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
		// A press of button 1 inside the bar, with a few pixels of slack above and below, starts a
		// seek that maps x linearly to time; e.g. a click halfway along a 20 s clip seeks to 10 s.
		if(e.button() == 1 && this.clip != null &&	Draw.inside(e.x(), e.y(), this.barX, this.barY - 4, this.barW, 11)) {
			this.seeking = true;
			seekTo((e.x() - this.barX) / this.barW * this.clip.seconds());
			return true;
		}
		return super.mouseClicked(e, doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
		if(this.seeking && this.clip != null) {
			// Dragging keeps mapping x to time, and seekTo clamps positions left or right of the
			// bar.
			seekTo(((e.x() - this.barX) / this.barW) * this.clip.seconds());
			return true;
		}
		return super.mouseDragged(e, dx, dy);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent e) {
		// Releasing any button ends a seek.
		if(this.seeking) {
			this.seeking = false;
			this.lastNanos = System.nanoTime();
			return true;
		}
		return super.mouseReleased(e);
	}

	// keyboard shortcuts (scancodes): space play/pause, comma/period step one frame,
	// right/left seek 5 seconds, down/up switch between clips
	@Override
	public boolean keyPressed(KeyEvent e) {
		switch(e.key()) {
			case 44: // space
				togglePlay();
				return true;
			case 54: // comma
				step(-1);
				return true;
			case 55: // period
				step(1);
				return true;
			case 79: // right
				seekTo(this.position + 5);
				return true;
			case 80: // left
				seekTo(this.position - 5);
				return true;
			case 81: // down
			case 82: // up
				// Down moves to the next, older clip and up to the newer one, clamped at both
				// ends; with no selection either key picks the first clip.
				if(this.clips.isEmpty()) return true;
				int i = this.selected == null ? -1 : this.clips.indexOf(this.selected);
				i = Math.max(0, Math.min(this.clips.size() - 1, i + (e.key() == 81 ? 1 : -1)));
				select(this.clips.get(i), true);
				return true;
			default:
				return super.keyPressed(e);
		}
	}

	@Override
	public void removed() {
		closeClip();
		for(Thumb t : this.thumbs.values()) {
			if(t.id != null) this.minecraft.getTextureManager().release(t.id);
			NativeImage p = t.pending;
			if(p != null) p.close();
		}
		this.thumbs.clear();
		this.decoder.shutdown();
		this.thumbLoader.shutdown();
		super.removed();
	}

	// read-only state accessors for debugging
	public int debugClipCount() { return this.clips.size(); }

	public int debugShownFrame() { return this.shownFrame; }

	public double debugPosition() { return this.position; }

	public boolean debugPlaying() { return this.playing; }

	// starts playback if it is paused
	public void debugPlay() {
		if(!this.playing) togglePlay();
	}
}
