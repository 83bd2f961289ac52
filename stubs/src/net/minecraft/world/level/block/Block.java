// Stand-in for the game's net.minecraft.world.level.block.Block: holds only what this project calls.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public class Block {
    protected final Properties properties;
    private final StateDefinition<Block, BlockState> stateDefinition;

    public Block(Properties properties) {
        this.properties = properties;
        // Each block gets a single state with no properties; in the game the state definition
        // lists every combination of the block's properties.
        this.stateDefinition = new StateDefinition<>(List.of(new BlockState(this)));
    }

    public BlockState defaultBlockState() { return stateDefinition.getPossibleStates().get(0); }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }
    public Properties properties() { return properties; }
    @Override public String toString() { return "Block{" + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this) + "}"; }

    public static class Properties {
        public MapColor mapColor = MapColor.NONE;
        public int lightEmission;
        public boolean air, collision = true, occlusion = true;
        public Fluid fluid = Fluids.EMPTY;
        public final Set<TagKey<Block>> tags = new HashSet<>();

        public static Properties of() { return new Properties(); }
        public Properties mapColor(MapColor c) { mapColor = c; return this; }
        public Properties lightLevel(int level) { lightEmission = level; return this; }
        public Properties air() { air = true; collision = false; occlusion = false; return this; }
        public Properties noCollision() { collision = false; occlusion = false; return this; }
        public Properties noOcclusion() { occlusion = false; return this; }
        public Properties liquid(Fluid f) { fluid = f; return noCollision(); }
        public Properties tag(TagKey<Block> t) { tags.add(t); return this; }
    }
}
