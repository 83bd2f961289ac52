// Stand-in for the game's net.minecraft.world.item.BlockItem: holds only what this project calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties p) { super(p); this.block = block; }

    public Block getBlock() { return block; }
    @Override protected String kind() { return "block"; }
}
