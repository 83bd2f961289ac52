// Stand-in for the game's net.minecraft.client.renderer.LightmapRenderStateExtractor: holds only what this project calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.LightmapRenderState;

public class LightmapRenderStateExtractor {
    private float brightness = 1.0F;

    public void setBrightness(float brightness) { this.brightness = brightness; }

    public void extract(LightmapRenderState state, float partialTicks) {
        state.needsUpdate = state.brightness != brightness;
        state.brightness = brightness;
    }
}
