// Stand-in for the game's net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent: holds only what this project calls.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

/** One part of an item tooltip: its size and its drawing. */
public interface ClientTooltipComponent {
    int getHeight(Font font);

    int getWidth(Font font);

    default void extractImage(Font font, int x, int y, int w, int h, GuiGraphicsExtractor g) {}

    /** The drawn part for an item's tooltip image; no kind is known here, so every image is refused. */
    static ClientTooltipComponent create(TooltipComponent image) {
        // Always throws here, unlike the game, which maps known images, such as a bundle's, to
        // their drawn part.
        throw new IllegalArgumentException("Unknown TooltipComponent: " + image);
    }
}
