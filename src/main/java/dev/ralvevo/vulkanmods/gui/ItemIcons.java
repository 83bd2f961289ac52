/*
 * Draws a 16 px icon for an item or a module. Once Module.itemsReady is true, a cached ItemStack
 * per item goes through the normal item renderer. Before that, sprite looks up a texture by the
 * item's registry path in the item or block atlas, and FALLBACK replaces the guesses for the paths
 * it lists. Both caches are keyed by item identity. The sprite cache is emptied whenever the item
 * atlas's missing-sprite object changes.
 */
package dev.ralvevo.vulkanmods.gui;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Minecraft item icons.
 *
 * <p>Two paths: once items are ready, an {@link ItemStack} is rendered as the
 * live in-inventory item. Before that, a texture-atlas sprite lookup is used,
 * with hand-picked overrides for names a generic guess would miss.
 */
public final class ItemIcons {
    /**
     * One stack per item, created on first use and reused for every later draw.
     */
    private static final Map<Item, ItemStack> STACKS = new IdentityHashMap<>();
    private static final Map<Item, TextureAtlasSprite> SPRITES = new IdentityHashMap<>();
    /**
     * Missing-sprite object of the item atlas that SPRITES was filled against. When a different
     * object shows up, the atlas is treated as new and the cache is cleared.
     */
    private static Object atlasKey;

    /** Item path -> a sprite that actually represents it. */
    private static final Map<String, String> FALLBACK = new HashMap<>();

    static {
        FALLBACK.put("chest", "block/barrel_side");
        FALLBACK.put("shield", "item/iron_chestplate");
        FALLBACK.put("player_head", "item/leather_helmet");
        FALLBACK.put("zombie_head", "item/rotten_flesh");
        FALLBACK.put("dragon_head", "item/dragon_breath");
        FALLBACK.put("shulker_box", "item/shulker_shell");
        FALLBACK.put("tnt", "block/tnt_side");
        FALLBACK.put("target", "block/target_side");
        FALLBACK.put("barrel", "block/barrel_top");
        FALLBACK.put("command_block", "block/command_block_front");
        FALLBACK.put("note_block", "block/note_block");
        FALLBACK.put("glowstone", "block/glowstone");
        FALLBACK.put("glass", "block/glass");
        FALLBACK.put("cobweb", "block/cobweb");
        FALLBACK.put("redstone_torch", "block/redstone_torch");
    }

    public static ItemStack stack(Item item) {
        return STACKS.computeIfAbsent(item, ItemStack::new);
    }

    /** The module's own icon if there is one, else its item icon. */
    public static void draw(GuiGraphicsExtractor g, dev.ralvevo.vulkanmods.module.Module m, int x, int y) {
        // ModIcons.draw reports whether it drew anything. Only when it returns false is the
        // module's item icon drawn.
        if (!ModIcons.draw(g, m.id, x, y)) draw(g, m.iconItem(), x, y);
    }

    public static void draw(GuiGraphicsExtractor g, Item item, int x, int y) {
        if (dev.ralvevo.vulkanmods.module.Module.itemsReady()) {
            g.item(stack(item), x, y);
            return;
        }
        TextureAtlasSprite s = sprite(item);
        // sprite returns null while the item atlas cannot be fetched, and then nothing is drawn.
        if (s != null) g.blitSprite(RenderPipelines.GUI_TEXTURED, s, x, y, 16, 16);
    }

    private static TextureAtlasSprite sprite(Item item) {
        Minecraft mc = Minecraft.getInstance();
        TextureAtlas items;
        try {
            items = mc.getAtlasManager().getAtlasOrThrow(AtlasIds.ITEMS);
        } catch (RuntimeException e) {
            return null; // atlas not available yet
        }
        if (atlasKey != items.missingSprite()) {
            atlasKey = items.missingSprite();
            SPRITES.clear();
        }
        // Candidates are tried in order, and the first that is not the missing texture wins. For
        // path "stone" the order is item/stone, item/stone_00, block/stone, then its _top, _side
        // and _front forms. Paths in FALLBACK try only their mapped name. If every try misses,
        // item/paper is stored.
        return SPRITES.computeIfAbsent(item, it -> {
            String name = BuiltInRegistries.ITEM.getKey(it).getPath();
            TextureAtlas blocks = mc.getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
            String fb = FALLBACK.get(name);
            String[] tries = fb != null ? new String[]{fb}
                    : new String[]{"item/" + name, "item/" + name + "_00", "block/" + name,
                    "block/" + name + "_top", "block/" + name + "_side", "block/" + name + "_front"};
            for (String t : tries) {
                TextureAtlas atlas = t.startsWith("block/") ? blocks : items;
                TextureAtlasSprite sp = atlas.getSprite(Identifier.withDefaultNamespace(t));
                if (!sp.contents().name().equals(MissingTextureAtlasSprite.getLocation())) return sp;
            }
            return items.getSprite(Identifier.withDefaultNamespace("item/paper"));
        });
    }

    private ItemIcons() {
    }
}
