// Stand-in for the game's net.minecraft.client.renderer.entity.state.ItemEntityRenderState: holds only what this project calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;

public class ItemEntityRenderState extends EntityRenderState {
    public final ItemStackRenderState item = new ItemStackRenderState();
    public int count;
    public int seed;
    public float bobOffset;
}
