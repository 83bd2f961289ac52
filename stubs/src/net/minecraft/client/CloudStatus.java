// Stand-in for the game's net.minecraft.client.CloudStatus: holds only what this project calls.
package net.minecraft.client;

public enum CloudStatus { OFF, FAST, FANCY }
