// Stand-in for the game's net.minecraft.client.gui.components.AbstractWidget: holds only what this project calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {
    protected int x, y, width, height;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;
    public boolean visible = true;
    public boolean active = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setX(int x) { this.x = x; }

    public void setY(int y) { this.y = y; }

    public void setWidth(int w) { width = w; }

    public Component getMessage() { return message; }

    public void setMessage(Component m) { message = m; }

    public Tooltip getTooltip() { return tooltip; }

    public void setTooltip(Tooltip t) { tooltip = t; }

    public void setVisible(boolean v) { visible = v; }

    public boolean isFocused() { return focused; }

    public void setFocused(boolean f) { focused = f; }

    public boolean isMouseOver(double mx, double my) {
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    /** A left click (button 1) inside an active, visible widget runs onClick. */
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        // The game's widgets answer button 0, GLFW's left button; this stub accepts only button 1.
        if (!active || e.button() != 1 || !isMouseOver(e.x(), e.y())) return false;
        onClick(e, doubleClick);
        return true;
    }

    public void onClick(MouseButtonEvent e, boolean doubleClick) {}

    /** Drawing records nothing. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {}
}
