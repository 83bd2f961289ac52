// Stand-in for the game's net.minecraft.client.renderer.state.WindowRenderState: holds only what this project calls.
package net.minecraft.client.renderer.state;

public class WindowRenderState {
    public int width, height;
    public int guiScale = 1;
}
