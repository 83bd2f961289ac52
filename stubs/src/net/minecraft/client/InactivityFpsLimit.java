// Stand-in for the game's net.minecraft.client.InactivityFpsLimit: holds only what this project calls.
package net.minecraft.client;

public enum InactivityFpsLimit { MINIMIZED, AFK }
