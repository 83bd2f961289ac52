// Stand-in for the game's net.minecraft.client.TextureFilteringMethod: holds only what this project calls.
package net.minecraft.client;

public enum TextureFilteringMethod { NONE, RGSS, ANISOTROPIC }
