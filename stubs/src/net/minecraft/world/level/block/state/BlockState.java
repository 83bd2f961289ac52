// Stand-in for the game's net.minecraft.world.level.block.state.BlockState: holds only what this project calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block) { this(block, Map.of()); }

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block; this.values = new LinkedHashMap<>(values);
    }

    public Block getBlock() { return block; }
    public boolean is(Block b) { return block == b; }
    public boolean is(TagKey<Block> tag) { return block.properties().tags.contains(tag); }
    public boolean isAir() { return block.properties().air; }
    public boolean blocksMotion() { return block.properties().collision; }
    public boolean isSolidRender() { return block.properties().occlusion; }
    public int getLightEmission() { return block.properties().lightEmission; }
    public FluidState getFluidState() { return block.properties().fluid.defaultFluidState(); }
    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return block.properties().mapColor; }
    /**
     * Collision is a full cube or nothing and ignores level and pos, unlike the game, where the
     * shape follows the block's geometry.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.properties().collision ? VoxelShape.BLOCK : VoxelShape.EMPTY; }
    public Collection<Property<?>> getProperties() { return values.keySet(); }

    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p.getName() + " of " + block);
        return p.getValueClass().cast(v);
    }

    @Override public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
