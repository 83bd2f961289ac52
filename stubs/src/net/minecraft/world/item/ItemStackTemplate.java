// Stand-in for the game's net.minecraft.world.item.ItemStackTemplate: holds only what this project calls.
package net.minecraft.world.item;

public record ItemStackTemplate(Item item, int count) {
    public ItemStack create() { return new ItemStack(item, count); }
}
