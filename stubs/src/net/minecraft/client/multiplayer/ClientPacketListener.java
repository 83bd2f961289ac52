// Stand-in for the game's net.minecraft.client.multiplayer.ClientPacketListener: holds only what this project calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAwardStatsPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;

/** The client's side of the connection: the level, the players online; commands reach the integrated server, the rest goes nowhere. */
public class ClientPacketListener {
    private final ClientLevel level;
    private final List<PlayerInfo> players = new ArrayList<>();

    public ClientPacketListener(ClientLevel level) { this.level = level; }

    public ClientLevel getLevel() { return level; }

    public boolean onlineMode() { return true; }

    public List<PlayerInfo> getOnlinePlayers() { return players; }

    public PlayerInfo getPlayerInfo(UUID id) {
        for (PlayerInfo p : players) if (p.getProfile().id().equals(id)) return p;
        return null;
    }

    public void send(Packet<?> packet) {}

    public void sendCommand(String command) {
        var server = Minecraft.getInstance().singleplayerServer;
        if (server != null) server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
    }

    public void sendChat(String message) {}

    /**
     * No sound plays here, unlike the game's handler, which plays it at the packet's position.
     */
    public void handleSoundEvent(ClientboundSoundPacket packet) {}

    /** Takes the awarded values into the local player's stats. */
    public void handleAwardStats(ClientboundAwardStatsPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) packet.stats().forEach(mc.player.getStats()::setValue);
    }

    /**
     * Ignored here, unlike the game's handler, which passes the event to the entity.
     */
    public void handleEntityEvent(ClientboundEntityEventPacket packet) {}

    public void handlePlayerCombatKill(ClientboundPlayerCombatKillPacket packet) {}
}
