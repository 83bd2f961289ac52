// Stand-in for the game's net.minecraft.stats.Stat: holds only what this project calls.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
    public StatType<T> getType() { return type; }
    public T getValue() { return value; }
}
