// Stand-in for the game's net.minecraft.world.entity.ai.attributes.AttributeInstance: holds only what this project calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private double baseValue;

    public AttributeInstance(double baseValue) { this.baseValue = baseValue; }

    /**
     * Returns the base alone; the game adds modifiers.
     */
    public double getValue() { return baseValue; }
    public double getBaseValue() { return baseValue; }
    public void setBaseValue(double v) { baseValue = v; }
}
