// Stand-in for the game's net.minecraft.client.resources.sounds.AbstractSoundInstance: holds only what this project calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected Sound sound;
    protected WeighedSoundEvents soundEvent;
    protected final SoundSource source;
    protected final Identifier identifier;
    protected final RandomSource random;
    protected float volume = 1f;
    protected float pitch = 1f;
    protected boolean relative;
    protected Attenuation attenuation = Attenuation.LINEAR;

    protected AbstractSoundInstance(Identifier identifier, SoundSource source, RandomSource random) {
        this.identifier = identifier;
        this.source = source;
        this.random = random;
    }

    public Identifier getIdentifier() { return identifier; }

    public Sound getSound() { return sound; }

    public float getVolume() { return volume; }

    /** Looks the event up and takes its first sound. */
    public WeighedSoundEvents getOrResolve(SoundManager manager) {
        // A missing event leaves sound null, where the game substitutes its empty sound, and the
        // random field takes no part in choosing the sound.
        soundEvent = manager.getSoundEvent(identifier);
        sound = soundEvent == null ? null : soundEvent.getSound();
        return soundEvent;
    }
}
