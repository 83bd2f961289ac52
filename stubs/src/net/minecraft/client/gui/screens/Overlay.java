// Stand-in for the game's net.minecraft.client.gui.screens.Overlay: holds only what this project calls.
package net.minecraft.client.gui.screens;

public abstract class Overlay {}
