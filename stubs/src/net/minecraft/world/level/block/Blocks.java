// Stand-in for the game's net.minecraft.world.level.block.Blocks: holds only what this project calls.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public class Blocks {
    public static final Block AIR = reg("air", new Block(Block.Properties.of().air()));
    /**
     * Map colours here are coarse groups, such as SAND for red sand, WATER for ice and DIRT for
     * terracotta, where the game gives many of these blocks their own colours.
     */
    public static final Block STONE = solid("stone", MapColor.STONE);
    public static final Block GRASS_BLOCK = solid("grass_block", MapColor.GRASS);
    public static final Block DIRT = solid("dirt", MapColor.DIRT);
    public static final Block COARSE_DIRT = solid("coarse_dirt", MapColor.DIRT);
    public static final Block PODZOL = solid("podzol", MapColor.DIRT);
    public static final Block MYCELIUM = solid("mycelium", MapColor.DIRT);
    public static final Block MUD = solid("mud", MapColor.DIRT);
    public static final Block SAND = solid("sand", MapColor.SAND);
    public static final Block RED_SAND = solid("red_sand", MapColor.SAND);
    public static final Block SANDSTONE = solid("sandstone", MapColor.SAND);
    public static final Block GRAVEL = solid("gravel", MapColor.STONE);
    public static final Block TERRACOTTA = solid("terracotta", MapColor.DIRT);
    /**
     * Dyed terracotta is one holder keyed by colour, and every entry has the DIRT map colour; the
     * game has a separate field and its own map colour for each dyed terracotta.
     */
    public static final Dyed DYED_TERRACOTTA = new Dyed("terracotta");
    public static final Block SNOW_BLOCK = solid("snow_block", MapColor.SNOW);
    public static final Block POWDER_SNOW = solid("powder_snow", MapColor.SNOW);
    public static final Block ICE = solid("ice", MapColor.WATER);
    public static final Block PACKED_ICE = solid("packed_ice", MapColor.WATER);
    public static final Block CALCITE = solid("calcite", MapColor.SNOW);
    public static final Block END_STONE = solid("end_stone", MapColor.SAND);
    public static final Block WATER = reg("water", new Block(Block.Properties.of().mapColor(MapColor.WATER).liquid(Fluids.WATER)));
    public static final Block BUBBLE_COLUMN = reg("bubble_column", new Block(Block.Properties.of().mapColor(MapColor.WATER).liquid(Fluids.WATER)));
    public static final Block LAVA = reg("lava", new Block(Block.Properties.of().mapColor(MapColor.FIRE).liquid(Fluids.LAVA).lightLevel(15)));
    public static final Block OAK_LEAVES = leaves("oak_leaves");
    public static final Block SPRUCE_LEAVES = leaves("spruce_leaves");
    public static final Block BIRCH_LEAVES = leaves("birch_leaves");
    public static final Block JUNGLE_LEAVES = leaves("jungle_leaves");
    public static final Block ACACIA_LEAVES = leaves("acacia_leaves");
    public static final Block DARK_OAK_LEAVES = leaves("dark_oak_leaves");
    public static final Block CHERRY_LEAVES = leaves("cherry_leaves");
    public static final Block PALE_OAK_LEAVES = leaves("pale_oak_leaves");
    public static final Block MANGROVE_LEAVES = leaves("mangrove_leaves");
    public static final Block OAK_LOG = solid("oak_log", MapColor.WOOD);
    public static final Block SPRUCE_LOG = solid("spruce_log", MapColor.WOOD);
    public static final Block BIRCH_LOG = solid("birch_log", MapColor.WOOD);
    public static final Block JUNGLE_LOG = solid("jungle_log", MapColor.WOOD);
    public static final Block ACACIA_LOG = solid("acacia_log", MapColor.WOOD);
    public static final Block DARK_OAK_LOG = solid("dark_oak_log", MapColor.WOOD);
    public static final Block CHERRY_LOG = solid("cherry_log", MapColor.WOOD);
    public static final Block PALE_OAK_LOG = solid("pale_oak_log", MapColor.WOOD);
    public static final Block MANGROVE_LOG = solid("mangrove_log", MapColor.WOOD);
    public static final Block MUSHROOM_STEM = solid("mushroom_stem", MapColor.WOOD);
    public static final Block RED_MUSHROOM_BLOCK = solid("red_mushroom_block", MapColor.FIRE);
    public static final Block BROWN_MUSHROOM_BLOCK = solid("brown_mushroom_block", MapColor.DIRT);
    public static final Block SHORT_GRASS = plant("short_grass");
    public static final Block FERN = plant("fern");
    public static final Block TALL_GRASS = plant("tall_grass");
    public static final Block LARGE_FERN = plant("large_fern");
    public static final Block BUSH = plant("bush");
    public static final Block SUGAR_CANE = plant("sugar_cane");
    public static final Block VINE = plant("vine");
    public static final Block GLASS = reg("glass", new TransparentBlock(Block.Properties.of().noOcclusion()));
    public static final Block TINTED_GLASS = reg("tinted_glass", new TintedGlassBlock(Block.Properties.of().noOcclusion()));
    public static final Block GLOWSTONE = reg("glowstone", new Block(Block.Properties.of().mapColor(MapColor.SAND).lightLevel(15)));
    public static final Block SHULKER_BOX = reg("shulker_box", new ShulkerBoxBlock(null, Block.Properties.of().mapColor(MapColor.WOOD)));

    static {
        // Loaded after every block exists, so block items see them all.
        BuiltInRegistries.load("world.item.Items", "world.entity.EntityTypes", "world.effect.MobEffects", "stats.Stats");
    }

    private static Block reg(String id, Block b) { return Registry.register(BuiltInRegistries.BLOCK, id, b); }
    private static Block solid(String id, MapColor c) { return reg(id, new Block(Block.Properties.of().mapColor(c))); }
    private static Block leaves(String id) { return reg(id, new Block(Block.Properties.of().mapColor(MapColor.PLANT).noOcclusion().tag(BlockTags.LEAVES))); }
    private static Block plant(String id) { return reg(id, new Block(Block.Properties.of().mapColor(MapColor.PLANT).noCollision())); }

    public static final class Dyed {
        private final Map<DyeColor, Block> blocks = new EnumMap<>(DyeColor.class);

        Dyed(String suffix) {
            for (DyeColor d : DyeColor.values()) blocks.put(d, solid(d.getSerializedName() + "_" + suffix, MapColor.DIRT));
        }

        public Block get(DyeColor d) { return blocks.get(d); }
        public Block orange() { return get(DyeColor.ORANGE); }
    }
}
