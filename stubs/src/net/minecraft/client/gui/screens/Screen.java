// Stand-in for the game's net.minecraft.client.gui.screens.Screen: holds only what this project calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A screen: its widgets, the focused one, and events handed to them. Escape is scancode 41. */
public class Screen {
    protected final Component title;
    public int width, height;
    protected Minecraft minecraft = Minecraft.getInstance();
    protected Font font = minecraft.font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    /** Sets the size and rebuilds the widgets through init(). */
    public void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        children.clear();
        focused = null;
        init();
    }

    protected void init() {}

    /** Takes the new size and rebuilds the widgets (without init(int, int)). */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    /** Drops the widgets and builds them again. */
    protected void rebuildWidgets() {
        children.clear();
        focused = null;
        init();
    }

    public void removed() {}

    public void onClose() { minecraft.gui.setScreen(null); }

    public boolean isPauseScreen() { return true; }

    public boolean shouldCloseOnEsc() { return true; }

    public List<? extends GuiEventListener> children() { return children; }

    protected <T extends GuiEventListener> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void removeWidget(GuiEventListener widget) {
        children.remove(widget);
        if (focused == widget) setFocused(null);
    }

    public GuiEventListener getFocused() { return focused; }

    public void setFocused(GuiEventListener l) {
        if (focused != null && focused != l) focused.setFocused(false);
        focused = l;
        if (l != null) l.setFocused(true);
    }

    protected void setInitialFocus(GuiEventListener l) { setFocused(l); }

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {}

    /** The frame's pass over the screen: background, then the screen itself. */
    public void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractBackground(g, mouseX, mouseY, partialTick);
        // No tooltip or subtitles are drawn here, unlike the game's method, which draws the queued
        // tooltip after the screen.
        extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** Extracts the visible widgets. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        for (GuiEventListener c : children)
            if (c instanceof AbstractWidget w && w.visible) w.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        for (GuiEventListener c : List.copyOf(children)) {
            if (c.mouseClicked(e, doubleClick)) {
                setFocused(c);
                // Set for any button, unlike the game's screen, which starts dragging only on the
                // left button.
                dragging = true;
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent e) {
        dragging = false;
        return focused != null && focused.mouseReleased(e);
    }

    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        return dragging && focused != null && focused.mouseDragged(e, dx, dy);
    }

    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        for (GuiEventListener c : List.copyOf(children))
            if (c.isMouseOver(x, y) && c.mouseScrolled(x, y, sx, sy)) return true;
        return false;
    }

    public boolean keyPressed(KeyEvent e) {
        if (e.key() == 41 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Other keys go only to the focused widget; the game's screen also moves focus with Tab
        // and the arrow keys before this.
        return focused != null && focused.keyPressed(e);
    }

    public boolean keyReleased(KeyEvent e) { return focused != null && focused.keyReleased(e); }
}
