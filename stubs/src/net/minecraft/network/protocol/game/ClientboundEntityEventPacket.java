// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundEntityEventPacket: holds only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public record ClientboundEntityEventPacket(int entityId, byte eventId) implements Packet<Object> {
    public Entity getEntity(Level level) { return level.getEntity(entityId); }

    public byte getEventId() { return eventId; }
}
