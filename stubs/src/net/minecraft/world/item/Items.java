// Stand-in for the game's net.minecraft.world.item.Items: holds only what this project calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class Items {
    public static final Item AIR = reg("air", new Item(new Item.Properties()));
    public static final Item AMETHYST_SHARD = item("amethyst_shard");
    public static final Item BARREL = item("barrel");
    public static final Item BARRIER = item("barrier");
    public static final Item BEACON = item("beacon");
    public static final Item BLAZE_POWDER = item("blaze_powder");
    /**
     * Durability 400 here; the game's bow has 384.
     */
    public static final Item BOW = item("bow", p().durability(400).useAnimation(ItemUseAnimation.BOW));
    public static final Item BREWING_STAND = item("brewing_stand");
    public static final Item BUNDLE = item("bundle", p().stacksTo(1).component(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY));
    public static final Item CARTOGRAPHY_TABLE = item("cartography_table");
    public static final Item CHEST = item("chest");
    public static final Item CLOCK = item("clock");
    public static final Item COBWEB = item("cobweb");
    public static final Item COMMAND_BLOCK = item("command_block");
    public static final Item COMMAND_BLOCK_MINECART = item("command_block_minecart", p().stacksTo(1));
    public static final Item COMPASS = item("compass");
    public static final Item COOKED_BEEF = item("cooked_beef", p().food(new FoodProperties(8, 12.8f, false)));
    /**
     * Durability 400 here; the game's crossbow has 465.
     */
    public static final Item CROSSBOW = reg("crossbow", new CrossbowItem(p().durability(400).useAnimation(ItemUseAnimation.CROSSBOW)));
    /**
     * Diamond armor here has 520, 360 and 490 durability; the game gives 528 for the chestplate,
     * 363 for the helmet and 495 for the leggings.
     */
    public static final Item DIAMOND_CHESTPLATE = item("diamond_chestplate", p().durability(520));
    public static final Item DIAMOND_HELMET = item("diamond_helmet", p().durability(360));
    public static final Item DIAMOND_LEGGINGS = item("diamond_leggings", p().durability(490));
    /**
     * Durability 1500 here; the game's diamond sword has 1561.
     */
    public static final Item DIAMOND_SWORD = item("diamond_sword", p().durability(1500));
    public static final Item DRAGON_HEAD = item("dragon_head");
    public static final Item ENDER_EYE = item("ender_eye");
    public static final Item ENDER_PEARL = item("ender_pearl", p().stacksTo(16));
    public static final Item END_CRYSTAL = item("end_crystal");
    public static final Item EXPERIENCE_BOTTLE = item("experience_bottle");
    public static final Item FEATHER = item("feather");
    public static final Item FILLED_MAP = item("filled_map");
    public static final Item FIREWORK_STAR = item("firework_star");
    public static final Item GLASS = block("glass", Blocks.GLASS);
    public static final Item GLOWSTONE = block("glowstone", Blocks.GLOWSTONE);
    public static final Item GOLD_INGOT = item("gold_ingot");
    public static final Item HOPPER = item("hopper");
    public static final Item IRON_CHESTPLATE = item("iron_chestplate", p().durability(240));
    public static final Item IRON_LEGGINGS = item("iron_leggings", p().durability(225));
    public static final Item IRON_SWORD = item("iron_sword", p().durability(250));
    public static final Item JUKEBOX = item("jukebox");
    public static final Item KNOWLEDGE_BOOK = item("knowledge_book", p().stacksTo(1));
    public static final Item LEAD = item("lead");
    public static final Item LINGERING_POTION = potion("lingering_potion", ItemUseAnimation.NONE);
    public static final Item MAP = item("map");
    public static final Item NAME_TAG = item("name_tag");
    /**
     * Durability 480 here; the game's netherite boots have 481.
     */
    public static final Item NETHERITE_BOOTS = item("netherite_boots", p().durability(480));
    public static final Item NOTE_BLOCK = item("note_block");
    public static final Item OAK_SIGN = item("oak_sign");
    public static final Item PAPER = item("paper");
    public static final Item PHANTOM_MEMBRANE = item("phantom_membrane");
    public static final Item PLAYER_HEAD = item("player_head");
    public static final Item POTION = potion("potion", ItemUseAnimation.DRINK);
    public static final Item RECOVERY_COMPASS = item("recovery_compass");
    public static final Item REDSTONE = item("redstone");
    public static final Item REDSTONE_TORCH = item("redstone_torch");
    public static final Item REPEATER = item("repeater");
    public static final Item SADDLE = item("saddle", p().stacksTo(1));
    /**
     * Durability 300 here; the game's shield has 336.
     */
    public static final Item SHIELD = item("shield", p().durability(300).useAnimation(ItemUseAnimation.BLOCK).component(DataComponents.BLOCKS_ATTACKS, new BlocksAttacks(0.25f, 1f)));
    public static final Item SHULKER_BOX = reg("shulker_box", new BlockItem(Blocks.SHULKER_BOX, new Item.Properties().stacksTo(1)));
    public static final Item SPLASH_POTION = potion("splash_potion", ItemUseAnimation.NONE);
    public static final Item SPYGLASS = item("spyglass", p().stacksTo(1).useAnimation(ItemUseAnimation.SPYGLASS));
    public static final Item STONE = block("stone", Blocks.STONE);
    public static final Item STONE_BRICKS = item("stone_bricks");
    public static final Item STRUCTURE_VOID = item("structure_void");
    public static final Item TARGET = item("target");
    public static final Item TIPPED_ARROW = item("tipped_arrow", p().component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY));
    public static final Item TNT = item("tnt");
    public static final Item TOTEM_OF_UNDYING = item("totem_of_undying", p().stacksTo(1));
    public static final Item WRITABLE_BOOK = item("writable_book", p().stacksTo(1));
    public static final Item ZOMBIE_HEAD = item("zombie_head");

    private static Item.Properties p() { return new Item.Properties(); }
    private static Item reg(String id, Item item) { return Registry.register(BuiltInRegistries.ITEM, id, item); }
    private static Item item(String id) { return item(id, p()); }
    private static Item item(String id, Item.Properties p) { return reg(id, new Item(p)); }
    /**
     * Only glass, glowstone, stone and the shulker box are BlockItems here; placeable blocks made
     * with item(), such as chest, barrel or hopper, stay plain Items, unlike the game.
     */
    private static Item block(String id, Block b) { return reg(id, new BlockItem(b, p())); }

    private static Item potion(String id, ItemUseAnimation a) {
        return item(id, p().stacksTo(1).useAnimation(a).component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY));
    }
}
