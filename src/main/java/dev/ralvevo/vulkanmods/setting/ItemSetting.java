/*
 * Item option stored as a registry id string and resolved to an Item on demand, with the resolved
 * item cached until the string changes.
 */
package dev.ralvevo.vulkanmods.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public class ItemSetting extends Setting<String> {

    private Item cached;

    private String cachedId;

    public ItemSetting(String id, String name, String def) { super(id, name, def); }

    public Item item() {
        // Re-resolves when the id differs from the cached one; an unparsable id, a missing entry
        // or air all fall back to the compass.
        if (cached == null || !value.equals(cachedId)) {
            cachedId = value;
            Identifier id = Identifier.tryParse(value);
            cached = id == null ? Items.COMPASS : BuiltInRegistries.ITEM.getValue(id);
            if (cached == null || cached == Items.AIR) cached = Items.COMPASS;
        }

        return cached;
    }

    /**
     * Stores the item's registry key string, so item() re-resolves it on the next call.
     */
    public void set(Item item) { set(BuiltInRegistries.ITEM.getKey(item).toString()); }

    @Override
    public JsonElement toJson() { return new JsonPrimitive(value); }

    @Override
    public void fromJson(JsonElement e) {
        if (e.isJsonPrimitive()) set(e.getAsString());
    }
}
