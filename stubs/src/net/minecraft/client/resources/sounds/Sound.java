// Stand-in for the game's net.minecraft.client.resources.sounds.Sound: holds only what this project calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.Weighted;
import net.minecraft.resources.Identifier;

/** One sound file of an event: its location and the path of its .ogg under sounds/. */
public record Sound(Identifier location, int weight) implements Weighted<Sound> {
    public Identifier getLocation() { return location; }

    public Identifier getPath() { return Identifier.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg"); }

    public int getWeight() { return weight; }

    public Sound getSound() { return this; }
}
