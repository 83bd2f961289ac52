// Stand-in for the game's net.minecraft.client.renderer.state.gui.ScreenArea: holds only what this project calls.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import org.joml.Matrix3x2fc;

public interface ScreenArea {
    ScreenRectangle bounds();

    /** The screen box covering x0..x1, y0..y1 after the pose, cut to the scissor area when there is one. */
    static ScreenRectangle box(Matrix3x2fc pose, int x0, int y0, int x1, int y1, ScreenRectangle scissor) {
        ScreenRectangle r = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0).transformMaxBounds(pose);
        return scissor == null ? r : r.intersection(scissor);
    }
}
