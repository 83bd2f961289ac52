// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundAwardStatsPacket: holds only what this project calls.
package net.minecraft.network.protocol.game;

import java.util.Map;

import net.minecraft.network.protocol.Packet;
import net.minecraft.stats.Stat;

public record ClientboundAwardStatsPacket(Map<Stat<?>, Integer> stats) implements Packet<Object> {}
