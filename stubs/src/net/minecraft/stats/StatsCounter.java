// Stand-in for the game's net.minecraft.stats.StatsCounter: holds only what this project calls.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class StatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public int getValue(Stat<?> stat) { return values.getOrDefault(stat, 0); }
    public <T> int getValue(StatType<T> type, T value) { return getValue(type.get(value)); }
    public void setValue(Stat<?> stat, int value) { values.put(stat, value); }
    /**
     * Sums without a cap, so it can wrap past Integer.MAX_VALUE, while the game stops at that
     * value.
     */
    public void increment(Stat<?> stat, int by) { values.merge(stat, by, Integer::sum); }
}
