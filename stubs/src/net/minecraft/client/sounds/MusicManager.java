// Stand-in for the game's net.minecraft.client.sounds.MusicManager: holds only what this project calls.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** Background music: each tick starts the menu's music (the game's in a world) when none is playing. */
public class MusicManager {
    private final Minecraft minecraft;
    private SoundInstance currentMusic;

    public MusicManager(Minecraft minecraft) { this.minecraft = minecraft; }

    /**
     * Starts a new track at once whenever none is active, with none of the game's random wait
     * between tracks, and only ever picks menu or in-world music.
     */
    public void tick() {
        if (currentMusic != null && minecraft.getSoundManager().isActive(currentMusic)) return;
        Identifier music = Identifier.withDefaultNamespace(minecraft.level == null ? "music.menu" : "music.game");
        currentMusic = new SimpleSoundInstance(new SoundEvent(music), SoundSource.MUSIC, 1f, 1f);
        minecraft.getSoundManager().play(currentMusic);
    }

    public void stopPlaying() {
        if (currentMusic != null) minecraft.getSoundManager().stop(currentMusic);
        currentMusic = null;
    }
}
