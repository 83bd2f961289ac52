// Stand-in for the game's net.minecraft.client.renderer.fog.FogRenderer: holds only what this project calls.
package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;

/** Works out the frame's fog: both fogs end at the render distance. */
public class FogRenderer implements AutoCloseable {
    private FogData last;
    private int frames;

    public FogData setupFog(Camera camera, int renderDistanceChunks, DeltaTracker deltaTracker, float partialTick, ClientLevel clientLevel) {
        FogData d = new FogData();
        // Set from view distance alone (12 chunks: 172.8 to 192); the game also weighs fluid,
        // effects and dimension.
        float end = renderDistanceChunks * 16.0F;
        d.renderDistanceStart = d.environmentalStart = end * 0.9F;
        d.renderDistanceEnd = d.environmentalEnd = d.skyEnd = d.cloudEnd = end;
        last = d;
        return d;
    }

    public FogData last() { return last; }

    public void endFrame() { frames++; }

    @Override
    public void close() {}
}
