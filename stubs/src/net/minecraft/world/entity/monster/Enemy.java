// Stand-in for the game's net.minecraft.world.entity.monster.Enemy: holds only what this project calls.
package net.minecraft.world.entity.monster;

public interface Enemy {}
