/*
 * Shows the current track in a HUD panel and controls playback from one of two sources. The source
 * setting picks either the system media session through MediaBridge or Minecraft's own music
 * through McMusic. Key bindings and the three GUI buttons go through toggle, next and previous,
 * which dispatch to the active source. Operating-system media keys are polled only in tick, and
 * only for the Minecraft source. Each tick keeps just the chosen backend running, and disabling
 * the module stops both. Draw takes an Info snapshot from the active source and lays out the
 * cover, two text lines and an optional progress bar.
 */
package dev.ralvevo.vulkanmods.module;

import dev.ralvevo.vulkanmods.Keys;
import dev.ralvevo.vulkanmods.media.McMusic;
import dev.ralvevo.vulkanmods.media.MediaBridge;
import dev.ralvevo.vulkanmods.media.MediaKeys;
import dev.ralvevo.vulkanmods.setting.BoolSetting;
import dev.ralvevo.vulkanmods.setting.ModeSetting;
import dev.ralvevo.vulkanmods.setting.NumberSetting;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Zeigt den aktuellen Medientitel - systemweit oder als Minecraft-Playlist - und steuert die Wiedergabe. */
public class MediaPlayer extends HudModule {
    /**
     * isMinecraft reads this on every call, so switching sources takes effect on the next tick.
     */
    public final ModeSetting source = add(new ModeSetting("source", "Quelle", "System", "System", "Minecraft"));
    public final ModeSetting playlist = add(new ModeSetting("playlist", "Minecraft-Playlist", "Alle",
            "Alle", "Overworld", "Kreativ", "Menü", "Dimensionen & Biome", "Schallplatten"));
    public final BoolSetting shuffle = add(new BoolSetting("shuffle", "Minecraft-Musik: zufällige Reihenfolge", true));
    public final BoolSetting autoplay = add(new BoolSetting("autoplay", "Minecraft-Musik: automatisch starten", true));
    public final NumberSetting volume = add(new NumberSetting("volume", "Lautstärke (Minecraft-Musik)", 50, 0, 100, 1, " %"));
    public final BoolSetting cover = add(new BoolSetting("cover", "Cover zeigen", true));
    public final BoolSetting progress = add(new BoolSetting("progress", "Fortschrittsbalken und Zeit", true));
    public final NumberSetting width = add(new NumberSetting("width", "Breite", 150, 100, 300, 5, " px"));
    /**
     * When there is no track and the panel is not being edited, draw returns false and nothing is
     * shown.
     */
    public final BoolSetting hideIdle = add(new BoolSetting("hide_idle", "Ausblenden, wenn nichts abgespielt wird", true));

    /**
     * Side length of the cover in pixels. The cover column takes this plus 4 pixels of gap.
     */
    private static final int COVER = 32;

    public MediaPlayer() {
        super("media_player", "Media Player",
                "Zeigt Titel und Cover von Spotify, YouTube (Musik), Apple Music u. a. "
                        + "oder spielt die Minecraft-Musik als Playlist, Steuerung per Taste",
                Category.HUD, false, 0.005f, 0.45f);
        dropCommon(align);
    }

    public boolean isMinecraft() {
        return source.is("Minecraft");
    }

    // -- Steuerung (Tasten und Button) -- //

    public void toggle(Minecraft mc) {
        if (isMinecraft()) McMusic.toggle(mc); else MediaBridge.send("toggle");
    }

    /**
     * McMusic.skip takes a direction: 1 moves forward and -1 moves back.
     */
    public void next(Minecraft mc) {
        if (isMinecraft()) McMusic.skip(mc, 1); else MediaBridge.send("next");
    }

    public void previous(Minecraft mc) {
        if (isMinecraft()) McMusic.skip(mc, -1); else MediaBridge.send("prev");
    }

    /**
     * The while loops drain every queued click, so several presses within one tick each trigger
     * their action.
     */
    @Override
    public void tick(Minecraft mc) {
        while (Keys.MEDIA_TOGGLE.consumeClick()) toggle(mc);
        while (Keys.MEDIA_NEXT.consumeClick()) next(mc);
        while (Keys.MEDIA_PREVIOUS.consumeClick()) previous(mc);
        // Stops the bridge every tick while Minecraft is the source. Media keys arrive as a
        // bitmask: 1 toggles, 2 toggles only while playing, 4 skips forward and 8 skips back. For
        // example, 5 toggles and then skips forward. McMusic.tick runs after the key handling.
        if (isMinecraft()) {
            MediaBridge.stop();
            // Media-Tasten des Betriebssystems als Bitmaske
            int keys = MediaKeys.pressed();
            if ((keys & 1) != 0) McMusic.toggle(mc);
            if ((keys & 2) != 0 && McMusic.playing()) McMusic.toggle(mc);
            if ((keys & 4) != 0) McMusic.skip(mc, 1);
            if ((keys & 8) != 0) McMusic.skip(mc, -1);
            McMusic.tick(mc);
        } else {
            // With the system source, Minecraft music is deactivated, media-key state is reset and
            // MediaBridge.ensure is called on every tick.
            McMusic.deactivate(mc);
            MediaKeys.reset();
            MediaBridge.ensure();
        }
    }

    /**
     * Only disabling acts here, by stopping both backends; after enabling, tick handles whichever
     * source is selected.
     */
    @Override
    protected void onToggle(boolean nowEnabled) {
        if (!nowEnabled) {
            MediaBridge.stop();
            McMusic.deactivate(Minecraft.getInstance());
        }
    }

    /**
     * Builds a new list on each call, capturing the client instance; the play/pause button is the
     * primary one.
     */
    @Override
    public List<Module.Button> buttons() {
        Minecraft mc = Minecraft.getInstance();
        return List.of(
                new Button("Zurück", false, () -> previous(mc)),
                new Button("Abspielen / Pause", true, () -> toggle(mc)),
                new Button("Weiter", false, () -> next(mc))
        );
    }

    /**
     * The supplier is re-evaluated on each call. Minecraft shows the playlist count and current
     * track; System shows an unsupported-platform hint, the bridge error, or the connection state.
     */
    @Override
    public Supplier<String> statusLine() {
        return () -> {
            if (isMinecraft()) {
                McMusic.Track t = McMusic.currentTrack();
                return McMusic.count() + " Titel in der Playlist" + (t == null ? "." : ", jetzt: " + t.name() + ".");
            }
            if (!MediaBridge.supported())
                return "Die System-Quelle gibt es nur unter Windows. Wähle \"Minecraft\" als Quelle.";
            if (MediaBridge.error() != null)
                return MediaBridge.error() + ".";
            MediaBridge.State s = MediaBridge.state();
            return s.ok()
                    ? "Verbunden mit " + MediaBridge.appName(s.app()) + ". Steuert die App, die Windows gerade als aktive Wiedergabe führt."
                    : "Keine Wiedergabe gefunden. Starte Musik in Spotify, YouTube Music oder einem anderen Player.";
        };
    }

    // -- Darstellung -- //

    private record Info(String title, String line2, boolean playing, double pos, double dur, Identifier cover) {
    }

    /**
     * Returns null when there is nothing to show: no current McMusic track, or a bridge state that
     * is not ok or has an empty title. Minecraft tracks get duration 0 and no cover, so only
     * elapsed time is shown and the bar stays unfilled. For the system source, the second line
     * falls back to the app name when the artist is empty.
     */
    private Info info(Minecraft mc) {
        if (isMinecraft()) {
            McMusic.Track t = McMusic.currentTrack();
            if (t == null) return null;
            return new Info(t.name(), t.group(), McMusic.playing(), McMusic.elapsedSeconds(), 0, null);
        }
        MediaBridge.State s = MediaBridge.state();
        if (!s.ok() || s.title().isEmpty()) return null;
        String who = s.artist().isEmpty() ? MediaBridge.appName(s.app()) : s.artist();
        return new Info(s.title(), who, s.playing(), s.position(), s.dur(), cover.on() ? MediaBridge.cover(mc) : null);
    }

    /**
     * Without info, editing shows a sample (83 of 225 seconds, "1:23 / 3:45"). With hideIdle off,
     * it shows an idle panel; otherwise it returns false.
     */
    @Override
    public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
        Info in = info(mc);
        if (in == null) {
            if (editing || !hideIdle.on())
                in = editing ? new Info("Titel des Songs", "Interpret", true, 83, 225, null)
                        : new Info("Nichts abgespielt", "-", false, 0, 0, null);
            else
                return false;
        }
        Font f = mc.font;
        int p = padding.i();
        boolean showCover = cover.on();
        int coverW = showCover ? COVER + 4 : 0;
        // For example, width 150 with padding 4 leaves inner 142, and with the cover shown the
        // text gets 106 pixels.
        int inner = width.i() - 2 * p;
        int textW = inner - coverW;
        boolean bar = progress.on();
        // Two lines plus 2 pixels, plus a line and 3 pixels for the bar. With a line height of 9
        // that is 20, or 32 with the bar. The panel height is the larger of this and the cover.
        int textH = 2 * f.lineHeight + 2 + (bar ? f.lineHeight + 3 : 0);
        w = width.i();
        h = Math.max(showCover ? COVER : 0, textH) + 2 * p;
        panel(g);
        // Cover oder Platzhalter
        if (showCover) {
            if (in.cover() != null) {
                g.blit(RenderPipelines.GUI_TEXTURED, in.cover(), p, p, 0, 0, COVER, COVER, 64, 64, 64, 64);
            } else {
                // Without a cover texture, draws a translucent square with a centred note while
                // playing, or "II" when paused.
                g.fill(p, p, p + COVER, p + COVER, 0x40FFFFFF);
                String note = in.playing() ? "♪" : "II";
                int noteX = p + (COVER - f.width(note)) / 2;
                g.text(f, note, noteX, p + (COVER - f.lineHeight) / 2, accentColor.get(), shadow.on());
            }
        }
        // Text
        int tx = p + coverW;
        // Centres the text block vertically when the cover is taller. For example, textH 20 next
        // to a 32-pixel cover is offset by 6.
        int ty = p + (h - 2 * p - textH) / 2;
        g.text(f, fit(f, in.title(), textW), tx, ty, textColor.get(), shadow.on());
        // Paused playback is marked with an "II " prefix on the second line.
        String l2 = in.playing() ? in.line2() : "II " + in.line2();
        g.text(f, fit(f, l2, textW), tx, ty + f.lineHeight + 1, accentColor.get(), shadow.on());
        if (bar) {
            int by = ty + 2 * f.lineHeight + 4;
            String time = in.dur() > 0
                    ? time(in.pos()) + " / " + time(in.dur()) : time(in.pos());
            int tw = f.width(time);
            // The bar leaves a 4-pixel gap before the time. Below 20 pixels the bar is dropped and
            // the time starts at the text's left edge.
            int barW = textW - tw - 4;
            if (barW >= 20) {
                int mid = by + f.lineHeight / 2 - 1;
                g.fill(tx, mid, tx + barW, mid + 2, 0x40FFFFFF);
                if (in.dur() > 0) {
                    // Clamps the progress fraction to the range 0 to 1. For example, barW 60, pos
                    // 83 and dur 225 give 0.369, or 22 pixels. There is no fill when the duration
                    // is unknown.
                    int fill = (int) Math.round(barW * Math.max(0, Math.min(1, in.pos() / in.dur())));
                    g.fill(tx, mid, tx + fill, mid + 2, accentColor.get());
                }
                g.text(f, time, tx + barW + 4, by, textColor.get(), shadow.on());
            } else {
                g.text(f, time, tx, by, textColor.get(), shadow.on());
            }
        }
        return true;
    }

    /**
     * Clamps negatives to 0 and drops fractions. From 3600 on it uses h:mm:ss, so 3725 gives
     * 1:02:05; below that it uses m:ss, so 83 gives 1:23.
     */
    private static String time(double s) {
        int t = (int) Math.max(0, s);
        return t >= 3600
                ? String.format("%d:%02d:%02d", t / 3600, (t / 60) % 60, t % 60)
                : String.format("%d:%02d", t / 60, t % 60);
    }

    /**
     * Returns s unchanged if it fits. Otherwise it drops characters from the end until the prefix
     * plus "..." fits, stopping at one character even if that is still too wide, and strips
     * trailing spaces before adding the dots.
     */
    private static String fit(Font f, String s, int max) {
        if (f.width(s) <= max) return s;
        String dots = "...";
        int n = s.length();
        while (n > 1 && f.width(s.substring(0, n)) + f.width(dots) > max) n--;
        return s.substring(0, n).stripTrailing() + dots;
    }
}
