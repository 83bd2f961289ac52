// Stand-in for the game's net.minecraft.world.attribute.EnvironmentAttribute: holds only what this project calls.
package net.minecraft.world.attribute;

public record EnvironmentAttribute<T>(String name, T defaultValue) {}
