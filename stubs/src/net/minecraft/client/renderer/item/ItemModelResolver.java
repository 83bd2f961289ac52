// Stand-in for the game's net.minecraft.client.renderer.item.ItemModelResolver: holds only what this project calls.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState output, ItemStack item, ItemDisplayContext ctx, Level level, ItemOwner owner, int seed) {
        output.clear();
        output.displayContext = ctx;
        if (!item.isEmpty()) appendItemLayers(output, item, ctx, level, owner, seed);
    }

    public void appendItemLayers(ItemStackRenderState output, ItemStack item, ItemDisplayContext ctx, Level level, ItemOwner owner, int seed) {
        // Adds the stack as one layer; the game builds layers from its model.
        output.appendLayer(item);
    }
}
