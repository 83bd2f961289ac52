/*
 * Declares the mod's key mappings as constants under one registered category and hands them to
 * callers through all(). Mappings given a number start with that default key code. Those given
 * InputConstants.UNKNOWN start with no key assigned. The translation key string of each mapping is
 * its identity.
 */
package dev.ralvevo.vulkanmods;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/** Key mappings of the mod. */
public final class Keys {
    /**
     * Declared first so the static initializers below find the category already registered; moving
     * it lower would hand them a null category.
     */
    public static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(VulkanMods.id("main"));

    public static final KeyMapping MENU = new KeyMapping("key.vulkanmods.menu", 229, CATEGORY);
    public static final KeyMapping ZOOM = new KeyMapping("key.vulkanmods.zoom", 6, CATEGORY);
    public static final KeyMapping FREELOOK = new KeyMapping("key.vulkanmods.freelook", 226, CATEGORY);
    public static final KeyMapping TOGGLE_HUD = new KeyMapping("key.vulkanmods.toggle_hud", 11, CATEGORY);
    public static final KeyMapping WORLD_MAP = new KeyMapping("key.vulkanmods.world_map", 16, CATEGORY);
    public static final KeyMapping ADD_WAYPOINT = new KeyMapping("key.vulkanmods.add_waypoint", 5, CATEGORY);
    public static final KeyMapping QUICK_WAYPOINT = new KeyMapping("key.vulkanmods.quick_waypoint", 17, CATEGORY);
    public static final KeyMapping FREECAM = new KeyMapping("key.vulkanmods.freecam", 63, CATEGORY);
    public static final KeyMapping CLIP = new KeyMapping("key.vulkanmods.clip", 65, CATEGORY);
    public static final KeyMapping RECORD = new KeyMapping("key.vulkanmods.record", 66, CATEGORY);
    /**
     * This mapping and those after it start unbound until the player assigns a key.
     */
    public static final KeyMapping CLIP_VIEWER = new KeyMapping("key.vulkanmods.clip_viewer", InputConstants.UNKNOWN.getValue(), CATEGORY);
    public static final KeyMapping PARTICLES = new KeyMapping("key.vulkanmods.particles", InputConstants.UNKNOWN.getValue(), CATEGORY);
    public static final KeyMapping POP_RESET = new KeyMapping("key.vulkanmods.pop_reset", InputConstants.UNKNOWN.getValue(), CATEGORY);

    /** Global chat toggle (on/off). */
    public static final KeyMapping CHAT_TOGGLE = new KeyMapping("key.vulkanmods.chat_toggle", InputConstants.UNKNOWN.getValue(), CATEGORY);

    /** Macro key. */
    public static final KeyMapping MACRO = new KeyMapping("key.vulkanmods.macro", InputConstants.UNKNOWN.getValue(), CATEGORY);

    /** Media controls: toggle, next, previous. */
    public static final KeyMapping MEDIA_TOGGLE = new KeyMapping("key.vulkanmods.media_toggle", InputConstants.UNKNOWN.getValue(), CATEGORY);
    public static final KeyMapping MEDIA_NEXT = new KeyMapping("key.vulkanmods.media_next", InputConstants.UNKNOWN.getValue(), CATEGORY);
    public static final KeyMapping MEDIA_PREVIOUS = new KeyMapping("key.vulkanmods.media_previous", InputConstants.UNKNOWN.getValue(), CATEGORY);

    /**
     * Builds a fresh array on each call holding all 18 mappings in declaration order, so a caller
     * can change the array without touching this class. A new mapping must also be added here, or
     * all() does not return it.
     */
    public static KeyMapping[] all() {
        return new KeyMapping[]{MENU, ZOOM, FREELOOK, TOGGLE_HUD, WORLD_MAP, ADD_WAYPOINT,
                QUICK_WAYPOINT, FREECAM, CLIP, RECORD, CLIP_VIEWER, PARTICLES, POP_RESET, CHAT_TOGGLE, MACRO, MEDIA_TOGGLE, MEDIA_NEXT, MEDIA_PREVIOUS};
    }

    private Keys() {}
}
