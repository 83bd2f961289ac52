// Stand-in for the game's net.minecraft.client.sounds.WeighedSoundEvents: holds only what this project calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;

/** The sounds of one event. */
public class WeighedSoundEvents implements Weighted<Sound> {
    private final List<Weighted<Sound>> list = new ArrayList<>();

    public void addSound(Weighted<Sound> s) { list.add(s); }

    public int getWeight() {
        int w = 0;
        for (Weighted<Sound> s : list) w += s.getWeight();
        return w;
    }

    /**
     * Always gives the first entry's sound, or null; the game picks one by weight.
     */
    public Sound getSound() { return list.isEmpty() ? null : list.getFirst().getSound(); }
}
