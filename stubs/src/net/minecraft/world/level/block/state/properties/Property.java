// Stand-in for the game's net.minecraft.world.level.block.state.properties.Property: holds only what this project calls.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) { this.name = name; this.clazz = clazz; }

    public String getName() { return name; }
    public Class<T> getValueClass() { return clazz; }
    /**
     * Lowercases the value's text here; the game's property types each name values their own way.
     */
    public String getName(T value) { return String.valueOf(value).toLowerCase(java.util.Locale.ROOT); }
    @Override public String toString() { return name; }
}
