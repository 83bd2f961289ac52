// Stand-in for the game's net.minecraft.network.protocol.game.ServerboundClientCommandPacket: holds only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundClientCommandPacket(Action action) implements Packet<Object> {
    public enum Action { PERFORM_RESPAWN, REQUEST_STATS }
}
