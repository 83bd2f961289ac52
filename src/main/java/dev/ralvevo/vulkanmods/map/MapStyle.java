/*
 * Holds the map renderers' appearance settings in one shared instance, each built from an id, a
 * German label, a default and, for modes, the option list. all() returns every setting in
 * declaration order for code that registers or displays them.
 */
package dev.ralvevo.vulkanmods.map;

import dev.ralvevo.vulkanmods.setting.BoolSetting;
import dev.ralvevo.vulkanmods.setting.ColorSetting;
import dev.ralvevo.vulkanmods.setting.ItemSetting;
import dev.ralvevo.vulkanmods.setting.ModeSetting;
import dev.ralvevo.vulkanmods.setting.NumberSetting;
import dev.ralvevo.vulkanmods.setting.Setting;

import java.util.List;

/**
 * Appearance settings for the map renderers: own-player marker, entity symbol shapes & colours,
 * entity heads in the tab view and waypoint markers.
 */
public final class MapStyle {

    /**
     * Single shared instance; the constructor is private.
     */
    public static final MapStyle INSTANCE = new MapStyle();

    /** Debug flag read from the {@code vulkanmods.fpsbench.tab} system property. */
    public static boolean debugModels = Boolean.getBoolean("vulkanmods.fpsbench.tab");

    // Own player.
    public final ModeSetting ownMarker = new ModeSetting("own_marker", "Eigenes Symbol",
            "Pfeil", "Pfeil", "Kopf", "Kopf + Pfeil", "Item", "Item + Pfeil");
    /**
     * Default item is given as a namespaced item id string.
     */
    public final ItemSetting ownItem = new ItemSetting("own_item", "Eigenes Item-Symbol", "minecraft:diamond_sword");
    /**
     * Colour defaults here are ARGB with alpha byte 0xFF, i.e. fully opaque.
     */
    public final ColorSetting ownColor = new ColorSetting("own_color", "Farbe eigener Pfeil", 0xFFFFFFFF);
    /**
     * Numeric arguments after the label: default 8, then 4, 24 and 0.5, with a " px" suffix.
     */
    public final NumberSetting arrowSize = new NumberSetting("arrow_size", "Größe eigener Pfeil", 8, 4, 24, 0.5, " px");
    public final NumberSetting arrowBorder = new NumberSetting("arrow_border", "Randdicke eigener Pfeil", 1, 0, 4, 0.25, " px");
    public final ColorSetting arrowBorderColor = new ColorSetting("arrow_border_color", "Randfarbe eigener Pfeil", 0xFF000000);

    // Entities.
    public final ModeSetting entityShape = new ModeSetting("entity_shape", "Entity-Symbol",
            "Punkt", "Punkt", "Quadrat", "Raute", "Pfeil");
    /**
     * Integer step of 1 with " px" suffix.
     */
    public final NumberSetting entitySize = new NumberSetting("entity_size", "Entity-Symbolgröße", 2, 1, 5, 1, " px");
    /**
     * The third argument "Kopf" repeats one of the listed options.
     */
    public final ModeSetting playerShape = new ModeSetting("player_shape", "Andere Spieler",
            "Kopf", "Kopf", "Symbol", "Item");
    public final ItemSetting playerItem = new ItemSetting("player_item", "Item-Symbol für Spieler", "minecraft:player_head");
    public final ColorSetting playerColor = new ColorSetting("player_color", "Farbe Spieler", 0xFFFFFFFF);
    /**
     * Each mob category gets its own default colour; all are opaque.
     */
    public final ColorSetting hostileColor = new ColorSetting("hostile_color", "Farbe feindliche Mobs", 0xFFFF4D4D);
    public final ColorSetting passiveColor = new ColorSetting("passive_color", "Farbe friedliche Mobs", 0xFF6BE06B);
    public final ColorSetting waterColor = new ColorSetting("water_color", "Farbe Wassertiere", 0xFF5AB4FF);
    public final ColorSetting itemColor = new ColorSetting("item_color", "Farbe Items", 0xFFFFD166);
    /**
     * Fallback colour for entities outside the named categories.
     */
    public final ColorSetting otherColor = new ColorSetting("other_color", "Farbe sonstige", 0xFFB0B0B0);

    // Tab view entity heads.
    public final BoolSetting tabModels = new BoolSetting("tab_models", "Tab: Köpfe der Entities zeigen", true);
    public final NumberSetting modelSize = new NumberSetting("model_size", "Kopfgröße (Tab)", 12, 6, 32, 1, " px");
    /**
     * Empty suffix: this count has no unit.
     */
    public final NumberSetting modelMax = new NumberSetting("model_max", "Max. Köpfe gleichzeitig", 60, 5, 200, 5, "");

    // Waypoint markers.
    public final NumberSetting waypointSize = new NumberSetting("wp_icon_size", "Waypoint-Symbolgröße", 1.0, 0.4, 2.0, 0.1, "x");
    /**
     * Waypoint options are booleans with their defaults as the last argument.
     */
    public final BoolSetting waypointPlate = new BoolSetting("wp_plate", "Waypoint-Symbol mit Hintergrund", true);
    public final BoolSetting waypointNames = new BoolSetting("wp_names", "Waypoint-Namen auf der Karte", false);

    /**
     * Lists all 22 setting fields; a new setting field appears nowhere else unless it is added
     * here too. List.of returns an immutable list.
     */
    public List<Setting<?>> all() {
        return List.of(ownMarker, ownItem, ownColor, arrowSize, arrowBorder,
                arrowBorderColor, entityShape, entitySize, playerShape, playerItem, playerColor,
                hostileColor, passiveColor, waterColor, itemColor, otherColor,
                tabModels, modelSize, modelMax, waypointSize, waypointPlate, waypointNames);
    }

    /**
     * Private so INSTANCE is the only instance this class creates.
     */
    private MapStyle() {
    }
}
