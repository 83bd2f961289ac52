// Stand-in for the game's net.minecraft.client.renderer.item.ItemStackRenderState: holds only what this project calls.
package net.minecraft.client.renderer.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** The layers an item is drawn from; here each layer is the stack it came from. */
public class ItemStackRenderState {
    public ItemDisplayContext displayContext;
    private final List<ItemStack> layers = new ArrayList<>();

    public void appendLayer(ItemStack stack) { layers.add(stack); }
    public List<ItemStack> layers() { return layers; }
    public boolean isEmpty() { return layers.isEmpty(); }
    public void clear() { layers.clear(); layerTint = -1; }

    /** ARGB colour the layers are multiplied with, -1 = unchanged. */
    private int layerTint = -1;
    public void setLayerTint(int argb) { layerTint = argb; }
    public int layerTint() { return layerTint; }
}
