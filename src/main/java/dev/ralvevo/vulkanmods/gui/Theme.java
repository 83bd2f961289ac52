/*
 * Holds the GUI palette as mutable ARGB ints with defaults, which load() can replace from
 * vulkanmods-theme.json in the config folder. The file gives 24-bit RGB values, and load derives
 * the card and weak-text colours by blending and adds alpha where needed. It parses every value
 * before assigning any, so a bad file leaves the palette unchanged.
 */
package dev.ralvevo.vulkanmods.gui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class Theme {
    /**
     * ACCENT, TEXT and TEXT_WEAK have full alpha, ACCENT_SOFT is the accent at alpha 0x55, and BG,
     * PANEL and CARD carry no alpha byte.
     */
    public static int ACCENT = 0xFF7C5CFF;
    public static int ACCENT_SOFT = 0x557C5CFF;
    public static int BG = 0x0E0E13;
    public static int PANEL = 0x181820;
    public static int CARD = 0x24242F;
    public static int TEXT = 0xFFECECF2;
    public static int TEXT_WEAK = 0xFF9A9AAB;

    public static final int GOOD = 0xFF3DDC97;
    public static final int BAD = 0xFFFF4D6D;

    /**
     * Replaces the alpha byte: a(0x7C5CFF, 0x80) gives 0x807C5CFF.
     */
    public static int a(int rgb, int alpha) {
        return alpha << 24 | (rgb & 0xFFFFFF);
    }

    public static void load() {
        Path p = FabricLoader.getInstance().getConfigDir().resolve("vulkanmods-theme.json");
        if (!Files.isRegularFile(p)) return;
        try {
            JsonObject obj = JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject();
            int accent = rgb(obj, "accent", ACCENT);
            int bg = rgb(obj, "background", BG);
            int panel = rgb(obj, "panel", PANEL);
            int text = rgb(obj, "text", TEXT);
            // dark defaults to true and only changes how far the card colour moves toward the text
            // colour.
            boolean dark = !obj.has("dark") || obj.get("dark").getAsBoolean();

            ACCENT = 0xFF000000 | accent;
            ACCENT_SOFT = 0x55000000 | accent;
            BG = bg;
            PANEL = panel;
            // Panel 0x181820 moved 8% toward text 0xECECF2 gives red 24*0.92 + 236*0.08 = 40.96,
            // which rounds to 41 (0x29).
            CARD = mix(panel, text, dark ? 0.08 : 0.06);
            TEXT = 0xFF000000 | text;
            TEXT_WEAK = 0xFF000000 | mix(text, panel, 0.38);
        } catch (RuntimeException | IOException e) {
            // The error is logged and the current palette is kept.
            System.err.println("[VulkanMods] Theme: " + e);
        }
    }

    private static int rgb(JsonObject o, String key, int def) {
        // A missing key falls back to the current value with its alpha byte stripped.
        if (!o.has(key)) return def & 0xFFFFFF;
        String s = o.get(key).getAsString().trim();
        if (s.startsWith("#")) s = s.substring(1);
        // Accepts hex with or without a leading #, as in "#7C5CFF"; non-hex text throws and is
        // caught in load.
        return Integer.parseInt(s, 16) & 0xFFFFFF;
    }

    /**
     * Blends each channel linearly: fraction 0 gives from, 1 gives to, and alpha is dropped.
     */
    private static int mix(int from, int to, double fraction) {
        int r = (int) Math.round(((from >> 16) & 0xFF) * (1 - fraction) + ((to >> 16) & 0xFF) * fraction);
        int g = (int) Math.round(((from >> 8) & 0xFF) * (1 - fraction) + ((to >> 8) & 0xFF) * fraction);
        int b = (int) Math.round((from & 0xFF) * (1 - fraction) + (to & 0xFF) * fraction);
        return r << 16 | g << 8 | b;
    }

    private Theme() {}
}
