// Stand-in for the game's net.minecraft.world.level.LightLayer: holds only what this project calls.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
