// Stand-in for the game's net.minecraft.client.gui.components.debug.DebugScreenEntryStatus: holds only what this project calls.
package net.minecraft.client.gui.components.debug;

public enum DebugScreenEntryStatus { ALWAYS_ON, IN_OVERLAY, NEVER }
