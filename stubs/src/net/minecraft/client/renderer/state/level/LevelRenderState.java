// Stand-in for the game's net.minecraft.client.renderer.state.level.LevelRenderState: holds only what this project calls.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public final SkyRenderState skyRenderState = new SkyRenderState();
    public long gameTime;
    public float worldPartialTicks;
}
