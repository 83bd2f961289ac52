/*
 * Drawing helpers built only from rectangle fills on a GuiGraphicsExtractor; toggle composes its
 * track and knob from two rounded boxes.
 */
package dev.ralvevo.vulkanmods.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Shared drawing helpers of the menus and HUD boxes. */
public final class Draw {
    private Draw() {}

    /**
     * Filled rectangle with corners cut by a 2 px radius: the outer row is inset by 2, the next
     * by 1. Boxes smaller than 4 px get a smaller radius.
     */
    public static void round(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb) {
        // Example: 20x10 gives r = 2, so the middle fill spans rows 2..7, rows 0 and 9 are inset 2
        // and rows 1 and 8 inset 1. A box 3 px tall gets r = 1, and zero or negative sizes get r =
        // 0.
        int r = Math.max(0, Math.min(2, Math.min(w, h) / 2));
        g.fill(x, y + r, x + w, y + h - r, argb);
        for (int i = 0; i < r; i++) {
            int in = r - i;
            g.fill(x + in, y + i, x + w - in, y + i + 1, argb);
            g.fill(x + in, y + h - 1 - i, x + w - in, y + h - i, argb);
        }
    }

    /** 1 px frame lying on the rectangle's outermost pixels. */
    public static void outline(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb) {
        g.fill(x, y, x + w, y + 1, argb);
        g.fill(x, y + h - 1, x + w, y + h, argb);
        // The sides skip the corner pixels the top and bottom rows already drew.
        g.fill(x, y + 1, x + 1, y + h - 1, argb);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, argb);
    }

    /** On/off switch, 20x10: accent track with the knob right when on, grey with it left when off. */
    public static void toggle(GuiGraphicsExtractor g, int x, int y, boolean on) {
        round(g, x, y, 20, 10, on ? Theme.ACCENT : 0xFF3A3A48);
        // The 8 px knob inside the 20 px track leaves 1 px at either end: x + 1 to x + 9 when off,
        // x + 11 to x + 19 when on.
        int kx = on ? x + 11 : x + 1;
        round(g, kx, y + 1, 8, 8, on ? Theme.TEXT : Theme.TEXT_WEAK);
    }

    /** Half-open hit test: x <= px < x + w and y <= py < y + h. */
    public static boolean inside(double px, double py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }
}
