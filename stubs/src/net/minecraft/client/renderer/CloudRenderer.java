// Stand-in for the game's net.minecraft.client.renderer.CloudRenderer: holds only what this project calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.level.CameraRenderState;

/** Cloud drawing; draws nothing here. */
public class CloudRenderer implements AutoCloseable {
    public void render(CameraRenderState camera, int color) {}

    public void renderOit(CameraRenderState camera, int color) {}

    @Override
    public void close() {}
}
