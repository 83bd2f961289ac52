// Stand-in for the game's net.minecraft.world.entity.player.PlayerModelType: holds only what this project calls.
package net.minecraft.world.entity.player;

public enum PlayerModelType { SLIM, WIDE }
