// Stand-in for the game's net.minecraft.client.gui.GuiGraphicsExtractor: holds only what this project calls.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;

/** Collects a frame's GUI drawing; here the draw calls record nothing, the pose and scissor stacks are kept. */
public class GuiGraphicsExtractor {
    private final Minecraft minecraft;
    private final GuiRenderState guiRenderState;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final ScissorStack scissorStack = new ScissorStack();

    /**
     * Here mouseX and mouseY are dropped and guiRenderState is stored but never written, so none
     * of the draw calls below reach a render state.
     */
    public GuiGraphicsExtractor(Minecraft minecraft, GuiRenderState guiRenderState, int mouseX, int mouseY) {
        this.minecraft = minecraft;
        this.guiRenderState = guiRenderState;
    }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }

    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }

    public Matrix3x2fStack pose() { return pose; }

    /** Clips to the rectangle as the current pose places it on screen. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        scissorStack.push(new ScreenRectangle(x0, y0, x1 - x0, y1 - y0).transformMaxBounds(pose));
    }

    public void disableScissor() { scissorStack.pop(); }

    public void fill(int x0, int y0, int x1, int y1, int color) {}

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {}

    public void text(Font font, String s, int x, int y, int color, boolean shadow) {}

    public void text(Font font, String s, int x, int y, int color) { text(font, s, x, y, color, true); }

    public void text(Font font, FormattedCharSequence s, int x, int y, int color, boolean shadow) {}

    public void text(Font font, Component s, int x, int y, int color, boolean shadow) {}

    public void text(Font font, Component s, int x, int y, int color) { text(font, s, x, y, color, true); }

    public void centeredText(Font font, String s, int x, int y, int color) { text(font, s, x - font.width(s) / 2, y, color); }

    public void item(ItemStack stack, int x, int y) {}

    public void item(ItemStack stack, int x, int y, int seed) {}

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {}

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {}

    /** An item tooltip: the lines record nothing; the image is made into its drawn part and drawn at x, y. */
    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<TooltipComponent> image, int x, int y) {
        // The game keeps the tooltip for the end of the frame and positions it there; this stub
        // draws only the image, at once, at x, y.
        image.map(ClientTooltipComponent::create).ifPresent(c -> c.extractImage(font, x, y, c.getWidth(font), c.getHeight(font), this));
    }

    public void blit(GpuTextureView view, GpuSampler sampler, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {}

    public void blit(Identifier tex, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {}

    public void blit(RenderPipeline p, Identifier tex, int x, int y, float u, float v, int w, int h, int texW, int texH) {}

    public void blit(RenderPipeline p, Identifier tex, int x, int y, float u, float v, int w, int h, int uw, int vh, int texW, int texH) {}

    public void blitSprite(RenderPipeline p, Identifier sprite, int x, int y, int w, int h) {}

    public void blitSprite(RenderPipeline p, Identifier sprite, int x, int y, int w, int h, int color) {}

    public void blitSprite(RenderPipeline p, TextureAtlasSprite sprite, int x, int y, int w, int h) {}

    public void blitSprite(RenderPipeline p, Identifier sprite, int texW, int texH, int u, int v, int x, int y, int w, int h) {}

    public void blitSprite(RenderPipeline p, Identifier sprite, int texW, int texH, int u, int v, int x, int y, int w, int h, int color) {}

    private static class ScissorStack {
        private final Deque<ScreenRectangle> stack = new ArrayDeque<>();

        void push(ScreenRectangle r) {
            ScreenRectangle top = stack.peekLast();
            stack.addLast(top == null ? r : r.intersection(top) == null ? new ScreenRectangle(r.x(), r.y(), 0, 0) : r.intersection(top));
        }

        /**
         * Popping an empty stack silently does nothing here, whereas the game's scissor stack
         * throws on underflow.
         */
        void pop() { stack.pollLast(); }

        ScreenRectangle peek() { return stack.peekLast(); }
    }
}
