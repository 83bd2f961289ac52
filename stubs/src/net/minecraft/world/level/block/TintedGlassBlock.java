// Stand-in for the game's net.minecraft.world.level.block.TintedGlassBlock: holds only what this project calls.
package net.minecraft.world.level.block;

public class TintedGlassBlock extends TransparentBlock {
    public TintedGlassBlock(Properties p) { super(p); }
}
