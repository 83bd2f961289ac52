/*
 * Turns the game's registered music sound events into a playlist and plays it through the game's
 * sound manager instead of the normal background music. The track list is built lazily from the
 * sound manager's available sounds, with one entry per individual sound file, and list() filters
 * it by the selected playlist group on each call. All playback state is static: tick is meant to
 * run every client tick while the player takes over, deactivate resets everything when it stops,
 * and toggle and skip drive playback from user input. Instance pins each entry to its own sound so
 * the engine does not pick a random variant.
 */
package dev.ralvevo.vulkanmods.media;

import dev.ralvevo.vulkanmods.module.MediaPlayer;
import dev.ralvevo.vulkanmods.module.Modules;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.client.sounds.Weighted;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Spielt Minecrafts eigene Musik-Tracks und Schallplatten als Playlist des
 * Medienplayers ab. Die Sounds laufen über Minecrafts Sound-Engine, die
 * normale Minecraft-Musik wird dabei angehalten.
 */
public final class McMusic {
    private McMusic() {}

    /** Ein Eintrag der Playlist: Event + konkreter Sound, Anzeigename und Gruppe. */
    public record Track(Identifier event, Sound sound, String name, String group) {}

    // Minecraft nennt die Tracks technisch (calm1, hal2, ...); hier die
    // Anzeigenamen dazu.
    private static final Map<String, String> NAMES = Map.ofEntries(
            Map.entry("calm1", "Minecraft"),
            Map.entry("calm2", "Clark"),
            Map.entry("calm3", "Sweden"),
            Map.entry("hal1", "Subwoofer Lullaby"),
            Map.entry("hal2", "Living Mice"),
            Map.entry("hal3", "Haggstrom"),
            Map.entry("hal4", "Danny"),
            Map.entry("nuance1", "Key"),
            Map.entry("nuance2", "Oxygène"),
            Map.entry("piano1", "Dry Hands"),
            Map.entry("piano2", "Wet Hands"),
            Map.entry("piano3", "Mice on Venus"),
            Map.entry("creative1", "Biome Fest"),
            Map.entry("creative2", "Blind Spots"),
            Map.entry("creative3", "Haunt Muskie"),
            Map.entry("creative4", "Aria Math"),
            Map.entry("creative5", "Dreiton"),
            Map.entry("creative6", "Taswell"),
            Map.entry("menu1", "Mutation"),
            Map.entry("menu2", "Moog City 2"),
            Map.entry("menu3", "Beginning 2"),
            Map.entry("menu4", "Floating Trees"),
            Map.entry("end", "The End"),
            Map.entry("boss", "Boss"),
            Map.entry("credits", "Alpha"));

    /**
     * Cached full track list; null or empty means list() rebuilds it, so an empty build is retried
     * on every call.
     */
    private static List<Track> all;
    /**
     * Instance currently handed to the sound manager; null when stopped or paused, while
     * currentTrack keeps the last chosen track so toggle can resume it.
     */
    private static SoundInstance current;
    private static Track currentTrack;
    /**
     * Play intent: playing() needs wanted plus an instance, and paused() means not wanted while a
     * track is still held.
     */
    private static boolean wanted;
    /**
     * Set by the first tick after activation and cleared by deactivate, so the activation steps
     * run once per takeover.
     */
    private static boolean wasActive;
    private static long startedAt;
    private static int startedTick;
    /**
     * Counter advanced only by tick(); play() stores its value in startedTick to measure the
     * start-up grace period.
     */
    private static int tick;
    /**
     * Position in the filtered list; -1 before the first pick, so stepping forward by 1 lands on
     * 0.
     */
    private static int index = -1;
    private static final RandomSource RANDOM = RandomSource.create();

    /** Übernimmt die Musik gerade (Medienplayer an + Minecraft-Modus). */
    public static boolean takesOver() {
        MediaPlayer m = Modules.MEDIA_PLAYER;
        return m.on() && m.isMinecraft();
    }

    public static Track currentTrack() {
        return currentTrack;
    }

    public static boolean playing() {
        return wanted && current != null;
    }

    public static boolean paused() {
        return !wanted && currentTrack != null;
    }

    /** Laufzeit seit dem Start des aktuellen Tracks. */
    public static double elapsedSeconds() {
        // Based on wall-clock time since play() set startedAt; 0 when no track is held.
        return currentTrack == null ? 0.0 : (System.currentTimeMillis() - startedAt) / 1000.0;
    }

    /** Pro Tick gerufen, solange der Player die Musik übernimmt. */
    public static void tick(Minecraft mc) {
        // Counted before any early return, so the grace window below is measured in real ticks.
        tick++;
        MediaPlayer m = Modules.MEDIA_PLAYER;
        // First tick of a takeover: stop the game's own music and, only here, honour the autoplay
        // setting.
        if (!wasActive) {
            wasActive = true;
            // Minecrafts eigene Musik anhalten.
            mc.getMusicManager().stopPlaying();
            // Nur beim Aktivieren automatisch starten - ein vom Nutzer
            // gestoppter Player bleibt danach stehen.
            if (m.autoplay.on()) {
                wanted = true;
            }
        }
        if (!wanted) {
            return;
        }
        // Kurze Anlaufzeit abwarten, bevor ein nicht aktiver Sound als beendet gilt.
        if (current != null
                && (tick - startedTick < 40 || mc.getSoundManager().isActive(current))) {
            return;
        }
        // Reached when nothing is loaded yet (current null) or the track has finished; steps one
        // entry forward.
        next(mc, 1);
    }

    /** Hält den Player an und setzt ihn zurück, wenn er die Musik nicht mehr übernimmt. */
    public static void deactivate(Minecraft mc) {
        // No-op unless tick has activated the player since the last reset.
        if (!wasActive) {
            return;
        }
        wasActive = false;
        stopCurrent(mc);
        wanted = false;
        currentTrack = null;
        // Next takeover starts again from the first entry.
        index = -1;
    }

    /**
     * Pausing stops the sound but keeps currentTrack; resuming replays that track from its start,
     * or picks the next one when none is held.
     */
    public static void toggle(Minecraft mc) {
        if (wanted) {
            wanted = false;
            stopCurrent(mc);
        } else {
            wanted = true;
            if (currentTrack != null) {
                play(mc, currentTrack);
            } else {
                next(mc, 1);
            }
        }
    }

    /**
     * dir 1 steps forward and -1 back; wanted is forced so a skip also starts a paused player.
     */
    public static void skip(Minecraft mc, int dir) {
        wanted = true;
        next(mc, dir);
    }

    private static void next(Minecraft mc, int dir) {
        List<Track> l = list();
        // An empty list clears wanted so tick stops retrying every tick.
        if (l.isEmpty()) {
            wanted = false;
            return;
        }
        // Redraws until the pick differs from the current index, which needs at least two entries;
        // with one entry playback falls through to sequential stepping.
        if (Modules.MEDIA_PLAYER.shuffle.on() && l.size() > 1) {
            int n;
            do {
                n = RANDOM.nextInt(l.size());
            } while (n == index);
            index = n;
        } else {
            // floorMod wraps both ways: index 0 with dir -1 in a list of 5 gives 4, and index -1
            // with dir 1 gives 0.
            index = Math.floorMod(index + dir, l.size());
        }
        play(mc, l.get(index));
    }

    private static void play(Minecraft mc, Track t) {
        // Stopping the previous instance first keeps a single track sounding; startedAt and
        // startedTick feed elapsedSeconds and tick's grace window.
        stopCurrent(mc);
        currentTrack = t;
        current = new Instance(t);
        startedAt = System.currentTimeMillis();
        startedTick = tick;
        mc.getSoundManager().play(current);
    }

    private static void stopCurrent(Minecraft mc) {
        if (current != null) {
            mc.getSoundManager().stop(current);
        }
        current = null;
    }

    public static List<Track> list() {
        Minecraft mc = Minecraft.getInstance();
        // An empty cached list is rebuilt as well, so a failed or early build is retried.
        if (all == null || all.isEmpty()) {
            all = build(mc.getSoundManager());
        }
        String g = Modules.MEDIA_PLAYER.playlist.get();
        // "Alle" returns the cached list itself; any other group yields a fresh filtered copy,
        // empty if no track has that group.
        if (g.equals("Alle")) {
            return all;
        }
        List<Track> l = new ArrayList<>();
        for (Track t : all) {
            if (t.group().equals(g)) {
                l.add(t);
            }
        }
        return l;
    }

    public static int count() {
        return list().size();
    }

    public static void invalidate() {
        // The next list() call rebuilds the list from the sound manager's current events.
        all = null;
    }

    /**
     * Baut die Track-Liste aus Minecrafts registrierten Sound-Events - so
     * greifen Ressourcenpakete (ausgetauschte OGGs) automatisch.
     */
    private static List<Track> build(SoundManager sm) {
        List<Track> out = new ArrayList<>();
        Field f;
        try {
            // The event's individual sounds are read from its private "list" field by reflection;
            // if the field is missing, an empty list is returned and list() tries again later.
            f = WeighedSoundEvents.class.getDeclaredField("list");
            f.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            return out;
        }
        List<Identifier> ids = new ArrayList<>(sm.getAvailableSounds());
        // Natural identifier order keeps the playlist order stable between builds.
        ids.sort(null);
        for (Identifier id : ids) {
            String p = id.getPath();
            boolean disc = p.startsWith("music_disc.");
            // Only music_disc.* and music.* events are kept; discs form one group, and any music
            // path not listed below falls into the default group.
            if (!disc && !p.startsWith("music.")) {
                continue;
            }
            WeighedSoundEvents ev = sm.getSoundEvent(id);
            if (ev == null) {
                continue;
            }
            String group = disc ? "Schallplatten"
                    : switch (p) {
                        case "music.game" -> "Overworld";
                        case "music.creative" -> "Kreativ";
                        case "music.menu" -> "Menü";
                        default -> "Dimensionen & Biome";
                    };
            try {
                // Jeder einzelne Sound eines Events wird ein eigener Track.
                for (Weighted<Sound> w : (List<Weighted<Sound>>) f.get(ev)) {
                    // Entries that are not a Sound are skipped.
                    if (!(w instanceof Sound s)) {
                        continue;
                    }
                    String stem = s.getLocation().getPath();
                    // Keeps the file stem after the last slash; with no slash lastIndexOf gives -1
                    // and the whole path is kept.
                    stem = stem.substring(stem.lastIndexOf('/') + 1);
                    String name = NAMES.get(stem);
                    if (disc) {
                        // Platten-Namen (jukebox_song.<ns>.<id>) - ein
                        // Ressourcenpaket mit eigenen Titeln greift so
                        // ebenfalls.
                        String key = "jukebox_song." + id.getNamespace() + "."
                                + p.substring("music_disc.".length());
                        // For discs the translated song title replaces the map lookup: id
                        // minecraft:music_disc.cat gives key jukebox_song.minecraft.cat; without a
                        // translation name becomes null and falls back to pretty.
                        name = Language.getInstance().has(key)
                                ? Language.getInstance().getOrDefault(key)
                                : null;
                    }
                    if (name == null) {
                        name = pretty(stem);
                    }
                    out.add(new Track(id, s, name, group));
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return out;
    }

    /**
     * Splits on underscores and hyphens, skips empty pieces and capitalises each one:
     * "foo_bar-baz" becomes "Foo Bar Baz".
     */
    private static String pretty(String stem) {
        StringBuilder b = new StringBuilder();
        for (String part : stem.split("[_\\-]")) {
            if (part.isEmpty()) {
                continue;
            }
            if (b.length() > 0) {
                b.append(' ');
            }
            b.append(part.substring(0, 1).toUpperCase(Locale.ROOT)).append(part.substring(1));
        }
        return b.toString();
    }

    /** Statischer Sound ohne Welt-Position/Dämpfung und ohne Zufalls-Pool. */
    private static final class Instance extends AbstractSoundInstance {
        private final Sound chosen;

        Instance(Track t) {
            // Uses the master source; the volume field set here is superseded by getVolume.
            super(t.event(), SoundSource.MASTER, RandomSource.create());
            this.chosen = t.sound();
            this.sound = chosen;
            this.volume = 1.0F;
            this.pitch = 1.0F;
            // Relative with no attenuation, so the sound is not placed in the world.
            this.relative = true;
            this.attenuation = Attenuation.NONE;
        }

        @Override
        public float getVolume() {
            // Derived from the volume setting on each call: a setting of 50 gives 0.5.
            return Modules.MEDIA_PLAYER.volume.f() / 100F;
        }

        @Override
        public WeighedSoundEvents getOrResolve(SoundManager manager) {
            // Event auflösen, aber den gewählten Sound statt eines zufälligen
            // aus dem Pool behalten.
            this.soundEvent = manager.getSoundEvent(this.identifier);
            this.sound = this.chosen;
            return this.soundEvent;
        }
    }
}
