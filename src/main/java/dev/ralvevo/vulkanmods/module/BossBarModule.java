/*
 * Extends the vanilla boss bar HUD module with a default box 184 by 22 pixels, centred
 * horizontally and 2 pixels from the top (on a 428-pixel-wide screen the left edge is 214 - 92 =
 * 122), and picks the bar tint for each boss event. colorFor returns null to keep the bar's own
 * colour, one shared colour, or a per-boss colour chosen from the name's translation key or its
 * lowercased text.
 */
package dev.ralvevo.vulkanmods.module;

import dev.ralvevo.vulkanmods.setting.ColorSetting;
import dev.ralvevo.vulkanmods.setting.ModeSetting;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.BossEvent;

public class BossBarModule extends VanillaHudModule {
    public final ModeSetting colorMode = add(new ModeSetting("color_mode", "Farbe", "Original", "Original", "Eine Farbe", "Pro Boss"));
    public final ColorSetting all = add(new ColorSetting("color_all", "Farbe (alle Bosse)", 0xFF7C5CFF));
    public final ColorSetting dragon = add(new ColorSetting("color_dragon", "Pro Boss: Enderdrache", 0xFFFF6BD6));
    public final ColorSetting wither = add(new ColorSetting("color_wither", "Pro Boss: Wither", 0xFF8A8A99));
    public final ColorSetting raid = add(new ColorSetting("color_raid", "Pro Boss: Überfall", 0xFFFF4D6D));
    public final ColorSetting other = add(new ColorSetting("color_other", "Pro Boss: Andere (Server-Bosse)", 0xFF4FA3FF));

    public BossBarModule() {
        super("boss_bar", "Bossleiste",
                "Bossleiste verschieben, skalieren, ausblenden und einfärben",
                (w, h) -> new int[]{w / 2 - 92, 2, 184, 22});
    }

    /** Tönt die Balken abhängig von der Einstellung, null = Original lassen. */
    public Integer colorFor(BossEvent event) {
        // Off module or "Original" mode gives null, which means the bar keeps its own colour.
        if (!on() || colorMode.is("Original")) return null;
        if (colorMode.is("Eine Farbe")) return all.get();
        Component name = event.getName();
        // Only translatable names have a key; literal names, as servers often send, get an empty
        // key, so only the text checks below can match them.
        String key = name.getContents() instanceof TranslatableContents t ? t.getKey() : "";
        // Locale.ROOT keeps lowercasing the same on every system locale, so the matches below do
        // not depend on language settings.
        String text = name.getString().toLowerCase(java.util.Locale.ROOT);
        if (key.equals("entity.minecraft.ender_dragon") || text.contains("ender dragon") || text.contains("enderdrache")) {
            return dragon.get();
        }
        // Text must equal "wither" exactly, so a longer name that merely contains it falls through
        // to the later checks.
        if (key.equals("entity.minecraft.wither") || text.equals("wither")) {
            return wither.get();
        }
        // Checks run dragon, wither, raid in that order, so a name matching several gets the first
        // colour.
        if (key.startsWith("event.minecraft.raid") || text.startsWith("raid") || text.startsWith("überfall")) {
            return raid.get();
        }
        return other.get();
    }
}
