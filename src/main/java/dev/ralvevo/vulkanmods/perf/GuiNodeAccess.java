package dev.ralvevo.vulkanmods.perf;

import net.minecraft.client.gui.navigation.ScreenRectangle;

/** Duck interface: whether a GUI node intersects the given rectangle. */
public interface GuiNodeAccess {
	/**
	 * The vulkanmods$ prefix keeps this method apart from the node's own members.
	 */
	boolean vulkanmods$intersects(ScreenRectangle bounds);
}
