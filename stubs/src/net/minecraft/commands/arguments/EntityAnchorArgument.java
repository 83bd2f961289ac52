// Stand-in for the game's net.minecraft.commands.arguments.EntityAnchorArgument: holds only what this project calls.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public enum Anchor { FEET, EYES }
}
