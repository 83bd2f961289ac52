// Stand-in for the game's net.minecraft.WorldVersion: holds only what this project calls.
package net.minecraft;

public record WorldVersion(String name) {}
