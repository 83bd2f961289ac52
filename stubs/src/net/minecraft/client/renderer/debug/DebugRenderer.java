// Stand-in for the game's net.minecraft.client.renderer.debug.DebugRenderer: holds only what this project calls.
package net.minecraft.client.renderer.debug;

import net.minecraft.client.renderer.culling.Frustum;

public class DebugRenderer {
    public final EntityHitboxDebugRenderer hitboxRenderer = new EntityHitboxDebugRenderer();
    public boolean renderHitBoxes;

    public void emitGizmos(Frustum frustum, double camX, double camY, double camZ, float partialTicks) {
        if (renderHitBoxes) hitboxRenderer.emitGizmos(frustum, camX, camY, camZ, partialTicks);
    }
}
