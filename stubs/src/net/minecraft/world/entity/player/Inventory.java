// Stand-in for the game's net.minecraft.world.entity.player.Inventory: holds only what this project calls.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Slots 0-8 hotbar, 9-35 main, 36-39 feet/legs/chest/head, 40 offhand. */
public class Inventory implements Container {
    public static final int SLOT_OFFHAND = 40;
    public final Player player;
    private final ItemStack[] items = new ItemStack[41];
    private int selected;

    public Inventory(Player player) { this.player = player; Arrays.fill(items, ItemStack.EMPTY); }

    @Override public int getContainerSize() { return items.length; }
    @Override public ItemStack getItem(int slot) { return items[slot]; }
    @Override public void setItem(int slot, ItemStack stack) { items[slot] = stack; }
    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { selected = slot; }
    public ItemStack getSelectedItem() { return items[selected]; }

    /**
     * Puts the whole stack in the first empty slot from 0 to 35 and never merges it into matching
     * stacks as the game's add does.
     */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < 36; i++) if (items[i].isEmpty()) { items[i] = stack; return true; }
        return false;
    }
}
