// Stand-in for the game's net.minecraft.client.renderer.state.gui.GuiItemRenderState: holds only what this project calls.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import org.joml.Matrix3x2fc;

/** A queued 16x16 item draw. */
public record GuiItemRenderState(String name, Matrix3x2fc pose, ItemStackRenderState itemStackRenderState, int x, int y,
        ScreenRectangle scissorArea) implements ScreenArea {
    @Override
    public ScreenRectangle bounds() { return ScreenArea.box(pose, x, y, x + 16, y + 16, scissorArea); }
}
