// Stand-in for the game's net.minecraft.world.level.block.IronBarsBlock: holds only what this project calls.
package net.minecraft.world.level.block;

public class IronBarsBlock extends Block {
    public IronBarsBlock(Properties p) { super(p); }
}
