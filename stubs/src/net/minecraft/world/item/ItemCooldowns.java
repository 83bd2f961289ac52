// Stand-in for the game's net.minecraft.world.item.ItemCooldowns: holds only what this project calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class ItemCooldowns {
    private record Instance(int start, int end) {}
    private final Map<Identifier, Instance> cooldowns = new HashMap<>();
    private int tickCount;

    /**
     * Always the item's registry key here; the game first uses a cooldown group set by a
     * use-cooldown component on the stack.
     */
    public Identifier getCooldownGroup(ItemStack s) { return BuiltInRegistries.ITEM.getKey(s.getItem()); }
    public boolean isOnCooldown(ItemStack s) { return getCooldownPercent(s, 0) > 0; }

    public float getCooldownPercent(ItemStack s, float pt) {
        Instance c = cooldowns.get(getCooldownGroup(s));
        if (c == null) return 0;
        float f = (c.end - (tickCount + pt)) / (c.end - c.start);
        return Math.max(0, Math.min(1, f));
    }

    public void addCooldown(ItemStack s, int ticks) { cooldowns.put(getCooldownGroup(s), new Instance(tickCount, tickCount + ticks)); }
    public void removeCooldown(Identifier group) { cooldowns.remove(group); }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(c -> c.end <= tickCount);
    }
}
