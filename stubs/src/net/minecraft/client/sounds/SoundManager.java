// Stand-in for the game's net.minecraft.client.sounds.SoundManager: holds only what this project calls.
package net.minecraft.client.sounds;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

/** Registered sound events and the instances playing; no audio device. */
public class SoundManager {
    private final Map<Identifier, WeighedSoundEvents> registry = new HashMap<>();
    private final Set<SoundInstance> active = new HashSet<>();
    private final SoundEngine engine = new SoundEngine();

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

    public boolean isActive(SoundInstance s) { return active.contains(s); }
}
