/*
 * Per-item list option holding two numbers for each item id, bounded by min, max and step. Entries
 * are looked up and added through an ItemStack's registry key, saved as a JSON array of objects,
 * and loaded back with each number clamped.
 */
package dev.ralvevo.vulkanmods.setting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.ralvevo.vulkanmods.module.Module;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ItemListSetting extends Setting<List<ItemListSetting.Entry>> {

    public final double min, max, step;

    public static final class Entry {
        public final String item;

        public double main, off;

        /**
         * Built lazily by icon and kept once items are ready.
         */
        private ItemStack icon;

        public Entry(String item, double main, double off) {
            this.item = item;
            this.main = main;
            this.off = off;
        }

        public ItemStack icon() {
            // Returns EMPTY without caching until items are ready, so a later call still resolves
            // the real item.
            if (!Module.itemsReady()) return ItemStack.EMPTY;
            if (icon == null) {
                Item it;
                try {
                    it = BuiltInRegistries.ITEM.getValue(Identifier.parse(item));
                } catch (RuntimeException ex) {
                    // A malformed id makes parse throw, and the entry then shows a barrier.
                    it = Items.BARRIER;
                }
                icon = new ItemStack(it == null ? Items.BARRIER : it);
            }
            return icon;
        }
    }

    public ItemListSetting(String id, String name, double min, double max, double step) {
        super(id, name, new ArrayList<>());
        this.min = min;
        this.max = max;
        this.step = step;
    }

    /**
     * Clamps to [min, max], then snaps to a multiple of step; with min 0, max 2 and step 0.25,
     * 1.13 becomes 1.25 and 3 becomes 2.0. A step of 0 or less skips snapping.
     */
    public double clamp(double v) {
        double c = Math.max(min, Math.min(max, v));
        return step > 0 ? Math.round(c / step) * step : c;
    }

    public Entry find(ItemStack stack) {
        if (value.isEmpty() || stack.isEmpty()) return null;
        String key = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        for (Entry e : value) if (e.item.equals(key)) return e;

        return null;
    }

    /**
     * Returns true for any non-empty stack, even when the item is already listed; the existing
     * entry then keeps its numbers. New values are stored without clamp.
     */
    public boolean add(ItemStack stack, double main, double off) {
        if (stack.isEmpty()) return false;
        if (find(stack) == null)
            value.add(new Entry(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), main, off));

        return true;
    }

    @Override
    public int rows() { return 1 + value.size(); }

    /**
     * Gives a fresh list rather than def, since value starts as the very list held in def and add
     * mutates it.
     */
    @Override
    public void reset() { value = new ArrayList<>(); }

    @Override
    public JsonElement toJson() {
        var a = new JsonArray();
        for (Entry e : value) {
            var o = new JsonObject();
            o.addProperty("item", e.item);
            o.addProperty("main", e.main);
            o.addProperty("off", e.off);
            a.add(o);
        }
        return a;
    }

    @Override
    public void fromJson(JsonElement e) {
        if (!e.isJsonArray()) return;
        var l = new ArrayList<Entry>();
        for (JsonElement el : e.getAsJsonArray()) {
            if (!(el instanceof JsonObject o) || !o.has("item")) continue;
            // Missing numbers default to 1.0 unclamped; elements that aren't objects or lack item
            // are dropped, and the list is replaced whole.
            double m = o.has("main") ? clamp(o.get("main").getAsDouble()) : 1.0;
            double f = o.has("off") ? clamp(o.get("off").getAsDouble()) : 1.0;
            l.add(new Entry(o.get("item").getAsString(), m, f));
        }
        value = l;
    }
}
