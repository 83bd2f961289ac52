// Stand-in for the game's net.minecraft.client.resources.sounds.SimpleSoundInstance: holds only what this project calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent event, SoundSource source, float volume, float pitch) {
        super(event.location(), source, RandomSource.create());
        this.volume = volume;
        this.pitch = pitch;
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> event, float pitch) {
        SimpleSoundInstance s = new SimpleSoundInstance(event.value(), SoundSource.UI, 0.25f, pitch);
        s.relative = true;
        s.attenuation = Attenuation.NONE;
        return s;
    }
}
