// Stand-in for the game's net.minecraft.client.renderer.state.OptionsRenderState: holds only what this project calls.
package net.minecraft.client.renderer.state;

public class OptionsRenderState {
    /** In seconds. */
    public double chunkSectionFadeInTime;
}
