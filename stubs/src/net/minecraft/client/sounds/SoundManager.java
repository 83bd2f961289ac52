// Stand-in for the game's net.minecraft.client.sounds.SoundManager: holds only what this project calls.
package net.minecraft.client.sounds;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

/** Registered sound events and the instances playing, each started on the sound engine. */
public class SoundManager {
    private final Map<Identifier, WeighedSoundEvents> registry = new HashMap<>();
    private final Set<SoundInstance> active = new HashSet<>();
    private final SoundEngine engine = new SoundEngine();

    /** A handful of the game's own music events and their sound files, as its sound index lists them, and the note the mod's harnesses play. */
    private static final Map<String, List<String>> INDEX = Map.of(
            "block.note_block.pling", List.of("note/pling"),
            "music.menu", List.of("music/menu/menu1", "music/menu/menu2", "music/menu/menu3", "music/menu/menu4"),
            "music.game", List.of("music/game/calm1", "music/game/calm2", "music/game/calm3", "music/game/hal1", "music/game/hal2",
                    "music/game/hal3", "music/game/hal4", "music/game/nuance1", "music/game/nuance2", "music/game/piano1"),
            "music.creative", List.of("music/game/creative/creative1", "music/game/creative/creative2", "music/game/creative/creative3"),
            "music.end", List.of("music/game/end/end"),
            "music_disc.13", List.of("records/13"),
            "music_disc.cat", List.of("records/cat"),
            "music_disc.blocks", List.of("records/blocks"));

    /** The sound reload: registers the index's events, each sound with weight 1. */
    public void apply() {
        // Events come from this fixed table rather than from each resource pack's sounds.json, as
        // the game reads them.
        INDEX.forEach((id, files) -> {
            WeighedSoundEvents events = new WeighedSoundEvents();
            for (String f : files) events.addSound(new Sound(Identifier.withDefaultNamespace(f), 1));
            register(Identifier.withDefaultNamespace(id), events);
        });
    }

    public void register(Identifier id, WeighedSoundEvents events) { registry.put(id, events); }

    public Collection<Identifier> getAvailableSounds() { return registry.keySet(); }

    public WeighedSoundEvents getSoundEvent(Identifier id) { return registry.get(id); }

    public void play(SoundInstance s) {
        s.getOrResolve(this);
        active.add(s);
        engine.play(s);
    }

    public void stop(SoundInstance s) {
        active.remove(s);
        engine.stop(s);
    }

    /**
     * An instance counts as active until stop is called, even after its sound has ended, whereas
     * the game asks the engine whether it is still playing.
     */
    public boolean isActive(SoundInstance s) { return active.contains(s); }
}
