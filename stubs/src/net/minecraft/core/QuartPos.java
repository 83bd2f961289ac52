// Stand-in for the game's net.minecraft.core.QuartPos: holds only what this project calls.
package net.minecraft.core;

public class QuartPos {
    public static int fromBlock(int block) { return block >> 2; }
    public static int toBlock(int quart) { return quart << 2; }
}
