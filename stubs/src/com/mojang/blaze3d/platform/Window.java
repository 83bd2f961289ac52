// Stand-in for the game's com.mojang.blaze3d.platform.Window: holds only what this project calls.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

/** An 854x480 framebuffer at GUI scale 2; the held keys are SDL scancodes. */
public class Window {
    private int x, y;
    /**
     * These are fixed here; the game's Window follows the real framebuffer size and its resizes.
     */
    private int width = 854, height = 480;
    private int guiScale = 2;
    private boolean focused = true;
    private boolean fullscreen;
    private final Set<Integer> heldKeys = new HashSet<>();

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getGuiScale() { return guiScale; }

    public int getGuiScaledWidth() { return (width + guiScale - 1) / guiScale; }

    public int getGuiScaledHeight() { return (height + guiScale - 1) / guiScale; }

    public boolean isFocused() { return focused; }

    /**
     * Only stores the flag and changes no size, unlike the game, which switches the display mode.
     */
    public void setFullscreen(boolean f) { fullscreen = f; }

    public boolean isKeyDown(int scancode) { return heldKeys.contains(scancode); }

    public void setKeyDown(int scancode, boolean down) {
        if (down) heldKeys.add(scancode);
        else heldKeys.remove(scancode);
    }
}
