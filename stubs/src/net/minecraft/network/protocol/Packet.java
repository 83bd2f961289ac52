// Stand-in for the game's net.minecraft.network.protocol.Packet: holds only what this project calls.
package net.minecraft.network.protocol;

public interface Packet<T> {}
