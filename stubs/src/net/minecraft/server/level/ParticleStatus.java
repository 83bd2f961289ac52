// Stand-in for the game's net.minecraft.server.level.ParticleStatus: holds only what this project calls.
package net.minecraft.server.level;

public enum ParticleStatus { ALL, DECREASED, MINIMAL }
