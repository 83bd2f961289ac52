// Stand-in for the game's net.minecraft.client.GraphicsPreset: holds only what this project calls.
package net.minecraft.client;

public enum GraphicsPreset { FAST, FANCY, FABULOUS, CUSTOM }
