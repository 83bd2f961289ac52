// Stand-in for the game's net.minecraft.world.inventory.AbstractContainerMenu: holds only what this project calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    public AbstractContainerMenu(int containerId) { this.containerId = containerId; }

    public Slot addSlot(Slot s) { s.index = slots.size(); slots.add(s); return s; }
    public Slot getSlot(int i) { return slots.get(i); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack s) { carried = s; }

    /** PICKUP: button 0 takes, puts or swaps the whole stack, button 1 puts one item; other inputs do nothing here. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (input != ContainerInput.PICKUP || slotId < 0 || slotId >= slots.size()) return;
        Slot s = slots.get(slotId);
        ItemStack in = s.getItem();
        // Takes the whole stack whatever the button, while the game's right click (button 1) takes
        // only half, rounded up.
        if (carried.isEmpty()) { carried = in; s.set(ItemStack.EMPTY); return; }
        if (!s.mayPlace(carried)) return;
        if (in.isEmpty() || ItemStack.isSameItemSameComponents(in, carried)) {
            int room = s.getMaxStackSize(carried) - in.getCount();
            int n = Math.min(room, button == 1 ? 1 : carried.getCount());
            if (n <= 0) return;
            ItemStack put = carried.copy();
            put.setCount(in.getCount() + n);
            s.set(put);
            carried.shrink(n);
            if (carried.getCount() <= 0) carried = ItemStack.EMPTY;
        } else if (button == 0) {
            s.set(carried); carried = in;
        }
    }
}
