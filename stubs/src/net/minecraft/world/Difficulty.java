// Stand-in for the game's net.minecraft.world.Difficulty: holds only what this project calls.
package net.minecraft.world;

public enum Difficulty { PEACEFUL, EASY, NORMAL, HARD }
