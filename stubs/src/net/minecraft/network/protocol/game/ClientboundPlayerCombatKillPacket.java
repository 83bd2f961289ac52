// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket: holds only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerCombatKillPacket(int playerId, Component message) implements Packet<Object> {}
