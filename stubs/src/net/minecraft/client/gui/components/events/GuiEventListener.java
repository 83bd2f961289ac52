// Stand-in for the game's net.minecraft.client.gui.components.events.GuiEventListener: holds only what this project calls.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public interface GuiEventListener {
    default boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) { return false; }

    default boolean mouseReleased(MouseButtonEvent e) { return false; }

    default boolean mouseDragged(MouseButtonEvent e, double dx, double dy) { return false; }

    default boolean mouseScrolled(double x, double y, double sx, double sy) { return false; }

    default boolean keyPressed(KeyEvent e) { return false; }

    default boolean keyReleased(KeyEvent e) { return false; }

    default boolean isMouseOver(double x, double y) { return false; }

    void setFocused(boolean focused);

    boolean isFocused();
}
