// Stand-in for the game's net.minecraft.util.Util: holds only what this project calls.
package net.minecraft.util;

public class Util {
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
    public static long toMillis(double seconds) { return Math.round(seconds * 1000.0); }
}
