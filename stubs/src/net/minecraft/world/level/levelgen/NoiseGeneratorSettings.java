// Stand-in for the game's net.minecraft.world.level.levelgen.NoiseGeneratorSettings: holds only what this project calls.
package net.minecraft.world.level.levelgen;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, NoiseRouter noiseRouter, int seaLevel) {}
