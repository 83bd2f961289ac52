// Stand-in for the game's net.minecraft.world.attribute.EnvironmentAttributes: holds only what this project calls.
package net.minecraft.world.attribute;

public class EnvironmentAttributes {
    public static final EnvironmentAttribute<Float> SKY_LIGHT_FACTOR = new EnvironmentAttribute<>("visual/sky_light_factor", 1f);
}
