// Stand-in for the game's net.minecraft.client.sounds.Weighted: holds only what this project calls.
package net.minecraft.client.sounds;

public interface Weighted<T> {
    int getWeight();

    /**
     * Takes no random source here, unlike the game's.
     */
    T getSound();
}
