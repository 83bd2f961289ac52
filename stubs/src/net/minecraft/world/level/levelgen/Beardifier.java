// Stand-in for the game's net.minecraft.world.level.levelgen.Beardifier: holds only what this project calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.context.ContextKey;

public class Beardifier {
    public static final ContextKey<Beardifier> CONTEXT_KEY = ContextKey.vanilla("beardifier");
}
