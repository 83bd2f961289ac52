// Stand-in for the game's net.minecraft.stats.Stats: holds only what this project calls.
package net.minecraft.stats;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public class Stats {
    public static final StatType<Identifier> CUSTOM = new StatType<>();
    public static final StatType<Item> ITEM_USED = new StatType<>();
    public static final Identifier DEATHS = custom("deaths");
    public static final Identifier MOB_KILLS = custom("mob_kills");
    public static final Identifier PLAYER_KILLS = custom("player_kills");
    public static final Identifier JUMP = custom("jump");

    /**
     * Only registers the id, while the game also creates the custom stat with its display
     * formatter.
     */
    private static Identifier custom(String id) {
        Identifier i = Identifier.withDefaultNamespace(id);
        return Registry.register(BuiltInRegistries.CUSTOM_STAT, id, i);
    }
}
