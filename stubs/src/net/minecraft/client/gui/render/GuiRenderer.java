// Stand-in for the game's net.minecraft.client.gui.render.GuiRenderer: holds only what this project calls.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

/** Turns a GUI render state into draws; the draws themselves do nothing here. */
public class GuiRenderer implements AutoCloseable {
    private final GuiRenderState renderState;
    private final FeatureRenderDispatcher featureRenderDispatcher;
    private final List<?> pictureInPictureRenderers;
    private int frames;

    public GuiRenderer(GuiRenderState renderState, FeatureRenderDispatcher featureRenderDispatcher, List<?> pictureInPictureRenderers) {
        this.renderState = renderState;
        this.featureRenderDispatcher = featureRenderDispatcher;
        this.pictureInPictureRenderers = pictureInPictureRenderers;
    }

    public void render() {
        renderState.forEachElement(e -> {
            if (e instanceof GuiElementRenderState s) s.buildVertices(VertexConsumer.NONE);
        });
    }

    public void endFrame() { frames++; }

    public int frames() { return frames; }

    /**
     * Empty here, unlike the game's renderer, which frees its buffers and cached textures on
     * close.
     */
    @Override
    public void close() {}
}
