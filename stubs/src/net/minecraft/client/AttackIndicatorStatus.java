// Stand-in for the game's net.minecraft.client.AttackIndicatorStatus: holds only what this project calls.
package net.minecraft.client;

public enum AttackIndicatorStatus { OFF, CROSSHAIR, HOTBAR }
