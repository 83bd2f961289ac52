// Stand-in for the game's net.minecraft.world.item.component.BundleContents: holds only what this project calls.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.ItemStackTemplate;

public final class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(List.of(), -1);
    private final List<ItemStackTemplate> items;
    private final int selectedItem;

    public BundleContents(List<ItemStackTemplate> items, int selectedItem) { this.items = List.copyOf(items); this.selectedItem = selectedItem; }

    public List<ItemStackTemplate> items() { return items; }
    public int size() { return items.size(); }
    public boolean isEmpty() { return items.isEmpty(); }
    public int getSelectedItemIndex() { return selectedItem; }
}
