// Stand-in for the game's net.minecraft.server.network.ServerGamePacketListenerImpl: holds only what this project calls.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    /**
     * Moves the player but sends nothing to the client, unlike the game's listener.
     */
    public void teleport(double x, double y, double z, float yRot, float xRot) { player.snapTo(x, y, z, yRot, xRot); }
}
