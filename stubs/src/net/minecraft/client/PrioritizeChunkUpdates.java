// Stand-in for the game's net.minecraft.client.PrioritizeChunkUpdates: holds only what this project calls.
package net.minecraft.client;

public enum PrioritizeChunkUpdates { NONE, PLAYER_AFFECTED, NEARBY }
