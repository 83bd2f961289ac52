// Stand-in for the game's net.minecraft.client.renderer.entity.state.TntRenderState: holds only what this project calls.
package net.minecraft.client.renderer.entity.state;

public class TntRenderState extends EntityRenderState {
    public float fuseRemainingInTicks = -1.0F;
}
