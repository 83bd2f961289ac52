// Stand-in for the game's net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent: holds only what this project calls.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** One part of an item tooltip: its size and its drawing. */
public interface ClientTooltipComponent {
    int getHeight(Font font);

    int getWidth(Font font);

    default void extractImage(Font font, int x, int y, int w, int h, GuiGraphicsExtractor g) {}
}
