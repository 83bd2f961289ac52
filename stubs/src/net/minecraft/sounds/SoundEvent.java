// Stand-in for the game's net.minecraft.sounds.SoundEvent: holds only what this project calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {}
