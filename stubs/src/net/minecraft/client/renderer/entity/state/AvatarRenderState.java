// Stand-in for the game's net.minecraft.client.renderer.entity.state.AvatarRenderState: holds only what this project calls.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends LivingEntityRenderState {
    public int id;
}
