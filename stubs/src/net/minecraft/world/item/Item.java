// Stand-in for the game's net.minecraft.world.item.Item: holds only what this project calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.core.component.DataComponents;

public class Item {
    private final Properties properties;

    public Item(Properties properties) { this.properties = properties; }

    protected String kind() { return "item"; }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return kind() + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public int getDefaultMaxStackSize() { return properties.maxStackSize; }
    public int getMaxDamage() { return properties.maxDamage; }
    public ItemUseAnimation getUseAnimation() { return properties.useAnimation; }
    public Map<DataComponentType<?>, Object> defaultComponents() { return properties.components; }
    public Holder.Reference<Item> builtInRegistryHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(this); }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    public static class Properties {
        int maxStackSize = 64, maxDamage;
        ItemUseAnimation useAnimation = ItemUseAnimation.NONE;
        final Map<DataComponentType<?>, Object> components = new HashMap<>();

        /**
         * In the game, stacksTo and durability store the max stack size and damage as components;
         * here they only set fields, so defaultComponents holds those values only if component
         * puts them there.
         */
        public Properties stacksTo(int n) { maxStackSize = n; return this; }
        public Properties durability(int d) { maxDamage = d; maxStackSize = 1; return this; }
        public Properties useAnimation(ItemUseAnimation a) { useAnimation = a; return this; }
        public Properties food(FoodProperties f) { return component(DataComponents.FOOD, f).useAnimation(ItemUseAnimation.EAT); }
        public <T> Properties component(DataComponentType<T> type, T value) { components.put(type, value); return this; }
    }
}
