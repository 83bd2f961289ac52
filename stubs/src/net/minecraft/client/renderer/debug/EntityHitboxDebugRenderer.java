// Stand-in for the game's net.minecraft.client.renderer.debug.EntityHitboxDebugRenderer: holds only what this project calls.
package net.minecraft.client.renderer.debug;

import net.minecraft.client.renderer.culling.Frustum;

public class EntityHitboxDebugRenderer {
    private int emitted;

    /** Emits the vanilla hitbox gizmos; the stand-in only counts the calls. */
    public void emitGizmos(Frustum frustum, double camX, double camY, double camZ, float partialTicks) { emitted++; }

    public int emitted() { return emitted; }
}
