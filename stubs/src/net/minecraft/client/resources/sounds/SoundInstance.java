// Stand-in for the game's net.minecraft.client.resources.sounds.SoundInstance: holds only what this project calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;

public interface SoundInstance {
    Identifier getIdentifier();

    Sound getSound();

    float getVolume();

    WeighedSoundEvents getOrResolve(SoundManager manager);

    enum Attenuation { NONE, LINEAR }
}
