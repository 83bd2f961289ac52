// Stand-in for the game's net.minecraft.client.renderer.state.LightmapRenderState: holds only what this project calls.
package net.minecraft.client.renderer.state;

public class LightmapRenderState {
    public float brightness;
    public boolean needsUpdate;
}
