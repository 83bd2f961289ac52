// Stand-in for the game's net.minecraft.client.DeltaTracker: holds only what this project calls.
package net.minecraft.client;

public class DeltaTracker {
    private float partialTick;
    private float realtimeDeltaTicks = 1f;

    /**
     * Always 0 here, as nothing sets partialTick; the game returns the fraction of a tick passed
     * since the last tick.
     */
    public float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame) { return partialTick; }

    public float getRealtimeDeltaTicks() { return realtimeDeltaTicks; }
}
