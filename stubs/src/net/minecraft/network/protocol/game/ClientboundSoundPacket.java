// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundSoundPacket: holds only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public record ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z, float volume, float pitch)
        implements Packet<Object> {
    public Holder<SoundEvent> getSound() { return sound; }

    /**
     * Returns the exact coordinate, while the game stores positions in eighths of a block.
     */
    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }
}
