// Stand-in for the game's net.minecraft.client.renderer.entity.state.LivingEntityRenderState: holds only what this project calls.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot, yRot, xRot;
    public float scale = 1.0F;
    public boolean isBaby;
}
