// Stand-in for the game's net.minecraft.client.renderer.state.gui.GuiTextRenderState: holds only what this project calls.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix3x2fc;

/** A queued text draw; bounds are measured by whoever queues it (it has the font). */
public class GuiTextRenderState implements ScreenArea {
    public final Font font;
    public final FormattedCharSequence text;
    public final Matrix3x2fc pose;
    public final int x, y, color, backgroundColor;
    public final boolean dropShadow, includeEmpty;
    public final ScreenRectangle scissor;
    private final ScreenRectangle bounds;

    public GuiTextRenderState(Font font, FormattedCharSequence text, Matrix3x2fc pose, int x, int y, int color, int backgroundColor,
            boolean dropShadow, boolean includeEmpty, ScreenRectangle scissor, int width, int height) {
        this.font = font;
        this.text = text;
        this.pose = pose;
        this.x = x;
        this.y = y;
        this.color = color;
        this.backgroundColor = backgroundColor;
        this.dropShadow = dropShadow;
        this.includeEmpty = includeEmpty;
        this.scissor = scissor;
        this.bounds = ScreenArea.box(pose, x, y, x + width, y + height, scissor);
    }

    @Override
    public ScreenRectangle bounds() { return bounds; }
}
