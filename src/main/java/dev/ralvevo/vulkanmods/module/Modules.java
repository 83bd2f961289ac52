/*
 * Builds one ordered registry of every client module, lets callers filter it, and saves each
 * module's state as one JSON file in the Fabric config directory. Each static field constructs a
 * module and passes it through reg, so the shared ALL list fills in declaration order while the
 * class initializes. The static block that follows then assigns menu icons by id. load reads the
 * file and hands each module its own JSON object, and save writes what json builds, so both depend
 * on module ids as the keys.
 */
package dev.ralvevo.vulkanmods.module;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.ralvevo.vulkanmods.Relaunch;
import dev.ralvevo.vulkanmods.gui.ContentScreen;
import dev.ralvevo.vulkanmods.gui.GraphicsScreen;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.debug.DebugOptionsScreen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** Central registry + persistence. */
public final class Modules {
    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private Modules() {
    }

    /**
     * This must stay declared above every reg call. Static initializers run top to bottom, so if
     * it came later, the first reg would add to a null list and class initialization would fail
     * with a NullPointerException.
     */
    public static final List<Module> ALL = new ArrayList<>();

    /**
     * The order of these reg calls is the order of ALL, which hud and json iterate. Moving a field
     * here reorders the list hud returns and the keys in the saved file.
     */
    public static final Features.HudVisibility HUD_VISIBILITY = reg(new Features.HudVisibility());
    public static final Hud.Fps FPS = reg(new Hud.Fps());
    public static final Hud.Cps CPS = reg(new Hud.Cps());
    public static final Hud.Keystrokes KEYSTROKES = reg(new Hud.Keystrokes());
    public static final Hud.Ping PING = reg(new Hud.Ping());
    public static final Hud.Coordinates COORDINATES = reg(new Hud.Coordinates());
    public static final Hud.Clock CLOCK = reg(new Hud.Clock());
    public static final Hud.Playtime PLAYTIME = reg(new Hud.Playtime());
    public static final SystemHud.Ram RAM = reg(new SystemHud.Ram());
    public static final SystemHud.Cpu CPU = reg(new SystemHud.Cpu());
    public static final SystemHud.Gpu GPU = reg(new SystemHud.Gpu());
    public static final Hud.PotionEffects POTION_EFFECTS = reg(new Hud.PotionEffects());
    public static final Hud.Reach REACH = reg(new Hud.Reach());
    public static final Hud.Combo COMBO = reg(new Hud.Combo());
    public static final Hud.Momentum MOMENTUM = reg(new Hud.Momentum());
    public static final Hud.Saturation SATURATION = reg(new Hud.Saturation());
    public static final Hud.ServerAddress SERVER_ADDRESS = reg(new Hud.ServerAddress());
    public static final Hud.ItemCounter ITEM_COUNTER = reg(new Hud.ItemCounter());
    public static final Hud.PotionCounter POTION_COUNTER = reg(new Hud.PotionCounter());
    public static final Hud.TotemCounter TOTEM_COUNTER = reg(new Hud.TotemCounter());
    public static final Hud.Cooldowns COOLDOWNS = reg(new Hud.Cooldowns());
    public static final Hud.AttackIndicator ATTACK_INDICATOR = reg(new Hud.AttackIndicator());
    public static final Hud.HorseStats HORSE_STATS = reg(new Hud.HorseStats());
    public static final MapModules.Minimap MINIMAP = reg(new MapModules.Minimap());
    public static final MiniMods.ShieldStatus SHIELD_STATUS = reg(new MiniMods.ShieldStatus());
    public static final MiniMods.ArmorHud ARMOR_HUD = reg(new MiniMods.ArmorHud());
    public static final MediaPlayer MEDIA_PLAYER = reg(new MediaPlayer());
    /**
     * The lambda turns its two int arguments into four ints. With 480 and 270 it returns {370, 85,
     * 110, 100}, so the first value plus the third equals the first argument, and the second value
     * is 50 below half of the second argument.
     */
    public static final VanillaHudModule SCOREBOARD =
            reg(new VanillaHudModule("scoreboard", "Scoreboard",
                    "Scoreboard verschieben, skalieren oder ausblenden",
                    (w, h) -> new int[]{w - 110, h / 2 - 50, 110, 100}));
    public static final BossBarModule BOSS_BAR = reg(new BossBarModule());
    /**
     * Here the first value is half the first argument minus half the third (184 / 2 = 92), so the
     * span is centered. With 480 and 270 the result is {148, 240, 184, 7}, which runs from 148 to
     * 332 around 240.
     */
    public static final VanillaHudModule LOCATOR_BAR =
            reg(new VanillaHudModule("locator_bar", "XP-Leiste",
                    "Locator-Bar bzw. XP-Leiste verschieben oder skalieren",
                    (w, h) -> new int[]{w / 2 - 92, h - 30, 184, 7}));
    public static final VanillaHudModule VANILLA_EFFECTS =
            reg(new VanillaHudModule("vanilla_effects", "Effekt-Icons",
                    "Vanilla-Effektsymbole oben rechts verschieben",
                    (w, h) -> new int[]{w - 128, 1, 127, 52}));

    public static final Features.Crosshair CROSSHAIR = reg(new Features.Crosshair());
    public static final Features.Zoom ZOOM = reg(new Features.Zoom());
    public static final Features.Freelook FREELOOK = reg(new Features.Freelook());
    public static final MiniMods.FreeCam FREECAM = reg(new MiniMods.FreeCam());
    public static final MiniMods.Clips CLIPS = reg(new MiniMods.Clips());
    public static final Features.ItemScale ITEM_SCALE = reg(new Features.ItemScale());
    public static final Features.Fullbright FULLBRIGHT = reg(new Features.Fullbright());
    public static final Features.Fog FOG = reg(new Features.Fog());
    public static final Features.BlockOutline BLOCK_OUTLINE = reg(new Features.BlockOutline());
    public static final MiniMods.ParticleToggle PARTICLE_TOGGLE = reg(new MiniMods.ParticleToggle());
    public static final MiniMods.Hitboxes HITBOXES = reg(new MiniMods.Hitboxes());
    public static final Pops.Counter TOTEM_POPS = reg(new Pops.Counter());
    public static final Pops.Ghosts POP_GHOSTS = reg(new Pops.Ghosts());
    public static final Features.ChunkBorders CHUNK_BORDERS = reg(new Features.ChunkBorders());
    public static final Features.ItemPhysics ITEM_PHYSICS = reg(new Features.ItemPhysics());
    public static final Features.Items2D ITEMS_2D = reg(new Features.Items2D());
    public static final Features.ShinyPots SHINY_POTS = reg(new Features.ShinyPots());
    public static final Features.TntCountdown TNT_COUNTDOWN = reg(new Features.TntCountdown());
    public static final Features.Nametags NAMETAGS = reg(new Features.Nametags());
    public static final Features.HurtCam HURT_CAM = reg(new Features.HurtCam());
    public static final Features.TabList TAB_LIST = reg(new Features.TabList());
    public static final Features.Chat CHAT = reg(new Features.Chat());
    public static final Macro MACRO = reg(new Macro());
    public static final MouseTweaks MOUSE_TWEAKS = reg(new MouseTweaks());
    public static final Features.ShulkerPreview SHULKER_PREVIEW = reg(new Features.ShulkerPreview());
    public static final Features.BetterBundle BETTER_BUNDLE = reg(new Features.BetterBundle());
    public static final MapModules.WorldMap WORLD_MAP = reg(new MapModules.WorldMap());
    /**
     * The screen currently shown and the game options are looked up when the lambda runs, not when
     * the field is built, and are then passed into a new KeyBindsScreen.
     */
    public static final Features.Action KEYBINDS = reg(
            new Features.Action("keybinds", "Tasten", "Tasten für Menü, Zoom, Freelook, FreeCam, Clips und HUD ändern",
                    Category.UTILITY,
                    () -> Minecraft.getInstance().gui.setScreen(new KeyBindsScreen(
                            Minecraft.getInstance().gui.screen(), Minecraft.getInstance().options))));
    public static final Features.SkinChanger SKIN_CHANGER = reg(new Features.SkinChanger());
    /**
     * The status text is given as a supplier, so it is produced each time it is asked for rather
     * than fixed at registration.
     */
    public static final Features.Action CONTENT =
            reg(new Features.Action("content", "Downloads", "Resourcepacks, Datapacks und Mods im Spiel laden",
                    Category.UTILITY,
                    () -> Minecraft.getInstance().gui.setScreen(new ContentScreen(Minecraft.getInstance().gui.screen())))
                    .status(() -> "Resource- und Datapacks werden sofort aktiv, Mods per \"Neustart\"."));
    /**
     * Relaunch.available() is checked on every status call, so the text switches between the two
     * messages as that result changes. The action itself always calls Relaunch.restart.
     */
    public static final Features.Action RELOAD_MODS =
            reg(new Features.Action("reload_mods", "Neustart",
                    "Neustart direkt zurück in Welt oder Server", Category.UTILITY,
                    () -> Relaunch.restart(Minecraft.getInstance()))
                    .label("Neu laden")
                    .status(() -> Relaunch.available()
                            ? "Speichert, startet das Spiel neu und bringt dich zurück in dieselbe Welt bzw. auf denselben Server."
                            : "Nur verfügbar, wenn das Spiel aus dem RalveVo gestartet wurde (ohne \"Launcher beim Start schließen\")."));
    public static final Features.Action F3 =
            reg(new Features.Action("f3", "F3-Zeilen", "Wählt, welche F3-Zeilen angezeigt werden", Category.UTILITY,
                    () -> Minecraft.getInstance().gui.setScreen(new DebugOptionsScreen())));

    public static final ShaderSettings SHADERS = reg(new ShaderSettings());
    /**
     * The status reads SHADERS.on() and SHADERS.quality when it is asked for. With shaders on it
     * shows "Shader: an (" plus the quality value and ")", otherwise it shows "Shader: aus".
     */
    public static final Features.Action GRAPHICS = reg(new Features.Action("graphics", "Grafik",
            "Video-Einstellungen, Vulkan-Shader und Presets", Category.VISUAL,
            () -> Minecraft.getInstance().gui.setScreen(new GraphicsScreen(Minecraft.getInstance().gui.screen())))
            .label("Öffnen")
            .status(() -> "Shader: " + (SHADERS.on() ? "an (" + SHADERS.quality.get() + ")" : "aus")));
    public static final LodSettings LOD = reg(new LodSettings());
    /**
     * Apply and reset are separate callbacks, one on the label and one on the secondary button.
     * The status depends only on Features.hasLowEndBackup(), so it reports active whenever a
     * backup exists.
     */
    public static final Features.Action LOW_END = reg(new Features.Action("low_end", "Low-End",
            "Setzt alle Grafikoptionen auf maximale Leistung", Category.PERFORMANCE,
            () -> Features.applyLowEnd(Minecraft.getInstance()))
            .label("Anwenden")
            .secondary("Zurücksetzen", () -> Features.resetLowEnd(Minecraft.getInstance()))
            .status(() -> Features.hasLowEndBackup()
                    ? "Aktiv: deine vorherigen Einstellungen sind gesichert."
                    : "Nicht aktiv: \"Anwenden\" sichert zuerst deine aktuellen Einstellungen."));
    public static final Features.OcclusionCulling OCCLUSION = reg(new Features.OcclusionCulling());
    public static final Features.EntityDistance ENTITY_DISTANCE = reg(new Features.EntityDistance());
    public static final Features.BlockEntityDistance BLOCK_ENTITY_DISTANCE = reg(new Features.BlockEntityDistance());
    public static final Features.ParticleLimit PARTICLE_LIMIT = reg(new Features.ParticleLimit());
    public static final Features.Upscaling UPSCALING = reg(new Features.Upscaling());
    public static final Features.DynamicFps DYNAMIC_FPS = reg(new Features.DynamicFps());

    static {
        // This block sits after all the fields, so by the time it runs every module is already in
        // ALL and icon can find it. If it were moved above them, the lookups would find fewer
        // modules or none.
        icon("fps", Items.CLOCK);
        icon("hud_visibility", Items.SPYGLASS);
        icon("keybinds", Items.OAK_SIGN);
        icon("cps", Items.REDSTONE_TORCH);
        icon("keystrokes", Items.NOTE_BLOCK);
        icon("ping", Items.ENDER_EYE);
        icon("coordinates", Items.COMPASS);
        icon("clock", Items.CLOCK);
        icon("playtime", Items.HOPPER);
        icon("ram", Items.BARREL);
        icon("cpu", Items.REPEATER);
        icon("gpu", Items.END_CRYSTAL);
        icon("potion_effects", Items.POTION);
        icon("reach", Items.BOW);
        icon("combo", Items.DIAMOND_SWORD);
        icon("momentum", Items.FEATHER);
        icon("saturation", Items.COOKED_BEEF);
        icon("server_address", Items.NAME_TAG);
        icon("item_counter", Items.CHEST);
        icon("potion_counter", Items.SPLASH_POTION);
        icon("totem_counter", Items.TOTEM_OF_UNDYING);
        icon("cooldowns", Items.ENDER_PEARL);
        icon("attack_indicator", Items.IRON_SWORD);
        icon("horse_stats", Items.SADDLE);
        icon("scoreboard", Items.OAK_SIGN);
        icon("boss_bar", Items.DRAGON_HEAD);
        icon("locator_bar", Items.RECOVERY_COMPASS);
        icon("vanilla_effects", Items.BREWING_STAND);
        icon("crosshair", Items.TARGET);
        icon("zoom", Items.SPYGLASS);
        icon("freelook", Items.ENDER_EYE);
        icon("item_scale", Items.SHIELD);
        icon("fullbright", Items.GLOWSTONE);
        icon("fog", Items.COBWEB);
        icon("block_outline", Items.GLASS);
        icon("chunk_borders", Items.STRUCTURE_VOID);
        icon("item_physics", Items.GOLD_INGOT);
        icon("items_2d", Items.MAP);
        icon("shiny_pots", Items.EXPERIENCE_BOTTLE);
        icon("tnt_countdown", Items.TNT);
        icon("nametags", Items.NAME_TAG);
        icon("hurtcam", Items.IRON_CHESTPLATE);
        icon("tablist", Items.PLAYER_HEAD);
        icon("chat", Items.WRITABLE_BOOK);
        icon("macro", Items.COMMAND_BLOCK_MINECART);
        icon("mouse_tweaks", Items.LEAD);
        icon("shulker_preview", Items.SHULKER_BOX);
        icon("better_bundle", Items.BUNDLE);
        icon("f3", Items.COMMAND_BLOCK);
        icon("skin_changer", Items.PLAYER_HEAD);
        icon("content", Items.KNOWLEDGE_BOOK);
        icon("reload_mods", Items.RECOVERY_COMPASS);
        icon("low_end", Items.REDSTONE);
        icon("occlusion_culling", Items.STONE_BRICKS);
        icon("entity_distance", Items.ZOMBIE_HEAD);
        icon("block_entity_distance", Items.BARREL);
        icon("particle_limit", Items.BLAZE_POWDER);
        icon("dynamic_fps", Items.REPEATER);
        icon("graphics", Items.END_CRYSTAL);
        icon("shaders", Items.AMETHYST_SHARD);
        icon("lod", Items.FILLED_MAP);
        icon("minimap", Items.MAP);
        icon("world_map", Items.CARTOGRAPHY_TABLE);
        icon("freecam", Items.PHANTOM_MEMBRANE);
        icon("clips", Items.JUKEBOX);
        icon("shield_status", Items.SHIELD);
        icon("armor_hud", Items.DIAMOND_CHESTPLATE);
        icon("media_player", Items.NOTE_BLOCK);
        icon("particle_toggle", Items.FIREWORK_STAR);
        icon("hitboxes", Items.TARGET);
        icon("totem_pops", Items.TOTEM_OF_UNDYING);
        icon("pop_ghosts", Items.PHANTOM_MEMBRANE);
    }

    /**
     * This is a linear scan by id. Every module with a matching id gets the item, and an id that
     * no module has is ignored without error.
     */
    private static void icon(String id, Item item) {
        for (Module m : ALL) if (m.id.equals(id)) m.setIcon(item);
    }

    /**
     * Returns the same instance typed as its own class, so each field keeps its concrete module
     * type while ALL holds them as Module.
     */
    private static <M extends Module> M reg(M m) {
        ALL.add(m);
        return m;
    }

    /**
     * Builds a fresh list on each call, keeping only HudModule instances in registration order.
     * Changing the returned list does not affect ALL.
     */
    public static List<HudModule> hud() {
        List<HudModule> l = new ArrayList<>();
        for (Module m : ALL) if (m instanceof HudModule h) l.add(h);
        return l;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * The path is resolved on every call rather than cached, and points to vulkanmods.json inside
     * Fabric's config directory.
     */
    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("vulkanmods.json");
    }

    /**
     * A missing file returns early and leaves every module with its current settings. A read
     * failure, a JSON syntax error or a malformed structure ends in the catch below instead of
     * propagating.
     */
    public static void load() {
        Path f = file();
        if (!Files.exists(f)) return;
        try {
            JsonElement root = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) return;
            // getAsJsonObject returns null when "modules" is absent, which the next line handles.
            // It throws a ClassCastException when the member is present but not an object, and the
            // RuntimeException branch catches that.
            JsonObject mods = root.getAsJsonObject().getAsJsonObject("modules");
            if (mods == null) return;
            for (Module m : ALL) {
                // Only entries that are JSON objects are passed on, so a missing or non-object
                // entry leaves that module untouched. If one module's load throws, the loop stops
                // there: modules earlier in ALL keep the loaded values and later ones keep their
                // current ones.
                if (mods.get(m.id) instanceof JsonObject o) m.load(o);
            }
        } catch (IOException | RuntimeException e) {
            // Errors are only printed to standard error, so callers cannot tell whether loading
            // succeeded.
            System.err.println("[VulkanMods] Could not read config: " + e);
        }
    }

    /**
     * Creates the config directory first so the write does not fail when it is missing. The file's
     * content is then replaced with the current state of all modules.
     */
    public static void save() {
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), json(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("[VulkanMods] Could not save config: " + e);
        }
    }

    /** Every module's state in the file's shape; profiles store the same. */
    static String json() {
        // Modules are keyed by id in ALL order. If two modules shared an id, the later add would
        // replace the earlier entry, and load would then hand that one object to both.
        JsonObject mods = new JsonObject();
        for (Module m : ALL) mods.add(m.id, m.save());
        JsonObject root = new JsonObject();
        // load never reads this field; it only checks that the root is an object and looks up
        // "modules".
        root.addProperty("version", 1);
        root.add("modules", mods);
        return GSON.toJson(root);
    }
}
