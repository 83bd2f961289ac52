// Stand-in for the game's net.minecraft.world.level.block.TransparentBlock: holds only what this project calls.
package net.minecraft.world.level.block;

public class TransparentBlock extends Block {
    public TransparentBlock(Properties p) { super(p); }
}
