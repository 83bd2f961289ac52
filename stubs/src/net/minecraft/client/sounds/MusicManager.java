// Stand-in for the game's net.minecraft.client.sounds.MusicManager: holds only what this project calls.
package net.minecraft.client.sounds;

/** Background music; no audio device, so stopping does nothing. */
public class MusicManager {
    public void stopPlaying() {}
}
