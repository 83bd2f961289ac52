// Stand-in for the game's net.minecraft.SharedConstants: holds only what this project calls.
package net.minecraft;

public class SharedConstants {
    /**
     * A fixed name, unlike the game's own release name.
     */
    private static final WorldVersion VERSION = new WorldVersion("stand-in");

    public static WorldVersion getCurrentVersion() { return VERSION; }
}
