// Stand-in for the game's net.minecraft.client.renderer.debug.DebugRenderer: holds only what this project calls.
package net.minecraft.client.renderer.debug;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.Vec3;

public class DebugRenderer {
    public final EntityHitboxDebugRenderer hitboxRenderer = new EntityHitboxDebugRenderer();
    public boolean renderHitBoxes, renderChunkBorders;

    public void emitGizmos(Frustum frustum, double camX, double camY, double camZ, float partialTicks) {
        if (renderHitBoxes) hitboxRenderer.emitGizmos(frustum, camX, camY, camZ, partialTicks);
        if (renderChunkBorders) emitChunkBorders(camX, camY, camZ);
    }

    /** The four corner posts of the camera's chunk, as gizmo lines. */
    private void emitChunkBorders(double camX, double camY, double camZ) {
        double x0 = Math.floor(camX / 16) * 16, z0 = Math.floor(camZ / 16) * 16;
        for (int i = 0; i < 4; i++) {
            double x = x0 + (i & 1) * 16, z = z0 + (i >> 1) * 16;
            // Just four posts 64 blocks above and below the camera; the game's chunk border view
            // also draws grid lines.
            Gizmos.line(new Vec3(x, camY - 64, z), new Vec3(x, camY + 64, z), 0xFFFFFF00, 1f);
        }
    }
}
