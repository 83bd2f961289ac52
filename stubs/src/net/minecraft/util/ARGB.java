// Stand-in for the game's net.minecraft.util.ARGB: holds only what this project calls.
package net.minecraft.util;

public class ARGB {
    public static int alpha(int argb) { return argb >>> 24; }
}
