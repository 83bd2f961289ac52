/*
 * Defines the HUD modules that draw game and session information, such as frame rate, click rate,
 * ping, position, clock, play time, reach, combo, speed, saturation, key presses, potion effects,
 * item counts, cooldowns, horse values and attack charge. Each nested module subclasses HudModule,
 * registers its settings through add in field initialisers and overrides draw, which returns false
 * without drawing when the module should stay hidden. Most draw methods fall back to fixed demo
 * values when editing is set, so a module stays visible and sized even without live data. Shared
 * counters such as click rates, reach, combos, speed and session start come from static fields and
 * methods of Stats. Two static helpers, fmt and count, are used across the modules, and Counter is
 * an abstract base whose subclasses only supply the rows to count.
 */
package dev.ralvevo.vulkanmods.module;

import dev.ralvevo.vulkanmods.Stats;
import dev.ralvevo.vulkanmods.gui.Draw;
import dev.ralvevo.vulkanmods.setting.BoolSetting;
import dev.ralvevo.vulkanmods.setting.ColorSetting;
import dev.ralvevo.vulkanmods.setting.ModeSetting;
import dev.ralvevo.vulkanmods.setting.NumberSetting;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.Level;

/** HUD-Informationsanzeigen: FPS, Ping, Koordinaten, Uhr und mehr. */
public final class Hud {
    /**
     * The private constructor means Hud is never instantiated; it only groups the nested module
     * classes and the static helpers.
     */
    private Hud() {
    }

    /**
     * Builds a format pattern such as "%.2f" from the decimal count, so fmt(3.14159, 2) gives
     * "3.14" and zero decimals rounds to a whole number; String.format uses the default locale, so
     * the decimal separator follows that locale.
     */
    private static String fmt(double v, int decimals) {
        return String.format("%." + decimals + "f", v);
    }

    /**
     * Shows the client frame rate, optionally with the frame time, and can colour the value
     * against two thresholds.
     */
    public static class Fps extends HudModule {
        final BoolSetting colored = add(new BoolSetting("colored", "Farbe nach Wert", false));
        /**
         * Higher frame rates are better here, so the green threshold sits above the red one and
         * both are passed to gradeColor in that order.
         */
        final NumberSetting good = add(new NumberSetting("good", "Grün ab", 60, 20, 240, 5, " FPS"));
        final NumberSetting bad = add(new NumberSetting("bad", "Rot unter", 30, 5, 120, 5, " FPS"));
        final BoolSetting frameTime = add(new BoolSetting("frame_time", "Frametime (ms) zeigen", false));

        public Fps() {
            super("fps", "FPS", "Bilder pro Sekunde", Category.HUD, true, 0.005f, 0.01f);
            this.withLabel();
        }

        @Override
        public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
            // The frame rate is read once so that the label, the frame time and the colour all use
            // the same number.
            int fps = mc.getFps();
            String v = String.valueOf(fps);
            if (this.frameTime.on()) {
                // Dividing by at least 1 keeps a zero frame rate from producing infinity; at 144
                // FPS this appends " (6.9 ms)", and at 0 FPS it shows 1000.0 ms.
                v += " (" + Hud.fmt(1000.0 / Math.max(1, fps), 1) + " ms)";
            }
            // When colouring is off, the module's own text colour is used instead of the graded
            // one.
            labeled(g, mc.font, "FPS", v, this.colored.on() ? gradeColor(fps, this.good.get(), this.bad.get()) : this.textColor.get());
            return true;
        }
    }

    /**
     * Shows left and/or right clicks per second as counted by Stats.cps, joined by a selectable
     * separator when both are shown.
     */
    public static class Cps extends HudModule {
        final BoolSetting left = add(new BoolSetting("left", "Linksklick zeigen", true));
        final BoolSetting right = add(new BoolSetting("right", "Rechtsklick zeigen", true));
        final ModeSetting separator = add(new ModeSetting("separator", "Trennzeichen", "|", "|", "/", "-", "•"));
        final BoolSetting hideZero = add(new BoolSetting("hide_zero", "Bei 0 ausblenden", false));

        public Cps() {
            super("cps", "CPS", "Klicks pro Sekunde", Category.PVP, true, 0.005f, 0.045f);
            this.withLabel();
        }

        @Override
        public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
            // Stats.cps takes true for the left button and false for the right button, matching
            // how Keystrokes reads the same counts.
            int l = Stats.cps(true), r = Stats.cps(false);
            // Hiding only happens when both counts are zero and editing is off, so the editor
            // always shows the module.
            if (this.hideZero.on() && l + r == 0 && !editing) {
                return false;
            }
            String v;
            // The anchor stays -1 unless both counts are shown; labeled then gets no separator
            // position.
            int anchor = -1;
            if (this.left.on() && this.right.on()) {
                v = l + " " + this.separator.get() + " " + r;
                // The anchor is the pixel offset of the separator's centre inside the value text:
                // for "12 | 9" it is the width of "12 " plus half the width of "|".
                anchor = mc.font.width(l + " ") + mc.font.width(this.separator.get()) / 2;
            } else if (this.right.on()) {
                // If only the right count is enabled it is shown alone; in every other case,
                // including both options off, the left count is shown.
                v = String.valueOf(r);
            } else {
                v = String.valueOf(l);
            }
            labeled(g, mc.font, "CPS", v, this.textColor.get(), anchor);
            return true;
        }
    }

    /**
     * Shows the latency of the local player as reported in the server's player list, optionally
     * graded by colour.
     */
    public static class Ping extends HudModule {
        final BoolSetting colored = add(new BoolSetting("colored", "Farbe nach Wert", true));
        /**
         * For ping a lower value is better, so the green threshold lies below the red one, the
         * reverse of the FPS module.
         */
        final NumberSetting good = add(new NumberSetting("good", "Grün bis", 60, 10, 300, 10, " ms"));
        final NumberSetting bad = add(new NumberSetting("bad", "Rot ab", 150, 50, 1000, 10, " ms"));
        final BoolSetting hideSingleplayer = add(new BoolSetting("hide_sp", "In Einzelspieler ausblenden", true));

        public Ping() {
            super("ping", "Ping", "Latenz zum Server", Category.HUD, true, 0.005f, 0.08f);
            this.withLabel();
        }

        @Override
        public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
            // In single player the value is hidden by default unless editing is set.
            if (this.hideSingleplayer.on() && mc.hasSingleplayerServer() && !editing) {
                return false;
            }
            // Ping stays 0 when there is no connection, no player or no player-list entry for the
            // player's UUID, so the module still draws "0 ms".
            int ms = 0;
            if (mc.getConnection() != null && mc.player != null) {
                PlayerInfo info = mc.getConnection().getPlayerInfo(mc.player.getUUID());
                if (info != null) {
                    ms = info.getLatency();
                }
            }
            labeled(g, mc.font, "Ping", ms + " ms", this.colored.on() ? gradeColor(ms, this.good.get(), this.bad.get()) : this.textColor.get());
            return true;
        }
    }

    /**
     * Shows the player's position, optionally with facing, yaw, biome and the matching coordinates
     * in the other dimension, as one or more text lines.
     */
    public static class Coordinates extends HudModule {
        final ModeSetting layout = add(new ModeSetting("layout", "Darstellung", "Eine Zeile", "Eine Zeile", "Untereinander"));
        final NumberSetting decimals = add(new NumberSetting("decimals", "Nachkommastellen", 0, 0, 3, 1, ""));
        final BoolSetting showY = add(new BoolSetting("show_y", "Y anzeigen", true));
        final BoolSetting direction = add(new BoolSetting("direction", "Himmelsrichtung", true));
        final BoolSetting yaw = add(new BoolSetting("yaw", "Blickwinkel (Grad)", false));
        final BoolSetting biome = add(new BoolSetting("biome", "Biom", false));
        final BoolSetting otherDim = add(new BoolSetting("other_dim", "Nether-/Oberwelt-Koordinaten", false));
        final BoolSetting axisColors = add(new BoolSetting("axis_colors", "Achsen farbig", false));

        public Coordinates() {
            super("coordinates", "Koordinaten", "XYZ, Richtung und Biom", Category.HUD, true, 0.005f, 0.115f);
        }

        @Override
        public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
            LocalPlayer p = mc.player;
            if (p == null) {
                return false;
            }
            // The decimals setting is read as an int once and applied to all three axes.
            int d = this.decimals.i();
            String x = Hud.fmt(p.getX(), d), y = Hud.fmt(p.getY(), d), z = Hud.fmt(p.getZ(), d);
            List<String> l = new ArrayList<>();
            List<Integer> c = new ArrayList<>();
            // With axis colours on, each axis gets its own fixed ARGB colour; otherwise the colour
            // entries are 0.
            int ax = this.axisColors.on() ? 0xFFFF6B6B : 0, ay = this.axisColors.on() ? 0xFF3DDC97 : 0, az = this.axisColors.on() ? 0xFF4FA3FF : 0;
            // In the one-line layout X, Y and Z share a single string, so a single colour entry is
            // added and the axis colours are not used.
            if (this.layout.is("Eine Zeile")) {
                l.add("X " + x + (this.showY.on() ? "  Y " + y : "") + "  Z " + z);
                c.add(0);
            } else {
                // In the stacked layout each axis gets its own line and its colour is pushed into
                // c at the same index as the line in l; the two lists must stay in step for lines
                // to pair them correctly.
                l.add("X " + x);
                c.add(ax);
                if (this.showY.on()) {
                    l.add("Y " + y);
                    c.add(ay);
                }
                l.add("Z " + z);
                c.add(az);
            }
            if (this.direction.on() || this.yaw.on()) {
                String dir = this.direction.on() ? p.getDirection().getName().toUpperCase() : "";
                if (this.yaw.on()) {
                    // Java's % keeps the sign of the dividend, so adding 360 and taking % again
                    // brings the yaw into 0 to 360: a yaw of -90 becomes 270.0°, and a yaw of 450
                    // becomes 90.0°.
                    dir += (dir.isEmpty() ? "" : "  ") + Hud.fmt(((p.getYRot() % 360) + 360) % 360, 1) + "°";
                }
                // The facing name is upper-cased; when only the yaw is enabled the line starts
                // directly with the angle because no separator is added to an empty string.
                l.add(dir);
                c.add(0);
            }
            // The conversion needs a loaded level to decide which dimension the player is in.
            if (this.otherDim.on() && mc.level != null) {
                boolean nether = mc.level.dimension() == Level.NETHER;
                // In the Nether coordinates are multiplied by 8 and labelled as Overworld; in any
                // other dimension they are multiplied by 0.125 and labelled as Nether, so X 800
                // shows as Nether 100.
                double f = nether ? 8.0 : 0.125;
                l.add((nether ? "Oberwelt " : "Nether ") + Hud.fmt(p.getX() * f, 0) + " / " + Hud.fmt(p.getZ() * f, 0));
                c.add(this.accentColor.get());
            }
            if (this.biome.on() && mc.level != null) {
                // Shows the path part of the biome key with underscores turned into spaces, or "?"
                // when the biome holder has no key.
                l.add(mc.level.getBiome(p.blockPosition()).unwrapKey().map(k -> k.identifier().getPath().replace('_', ' ')).orElse("?"));
                c.add(0);
            }
            // The boxed colour list is turned into an int array in line order for lines.
            lines(g, mc.font, l, c.stream().mapToInt(Integer::intValue).toArray());
            return true;
        }
    }

    /**
     * Shows the real local time, optionally with the date, and optionally the in-game time of day
     * on a second line.
     */
    public static class Clock extends HudModule {
        final ModeSetting format = add(new ModeSetting("format", "Format", "24h", "24h", "12h"));
        final BoolSetting seconds = add(new BoolSetting("seconds", "Sekunden", false));
        final BoolSetting date = add(new BoolSetting("date", "Datum", false));
        final BoolSetting gameTime = add(new BoolSetting("game_time", "Ingame-Uhrzeit", false));

        public Clock() {
            super("clock", "Uhr", "Echte Uhrzeit, Datum und Ingame-Zeit", Category.HUD, false, 0.005f, 0.15f);
        }

        @Override
        public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
            // The pattern is built from the settings: 24h with seconds gives "HH:mm:ss", and 12h
            // without seconds gives "hh:mm a" with an AM/PM marker.
            String pat = (this.format.is("24h") ? "HH:mm" : "hh:mm") + (this.seconds.on() ? ":ss" : "") + (this.format.is("12h") ? " a" : "");
            List<String> l = new ArrayList<>();
            String t = LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern(pat));
            if (this.date.on()) {
                // The date is placed before the time on the same line in day.month.year order.
                t = LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")) + "  " + t;
            }
            l.add(t);
            if (this.gameTime.on() && mc.level != null) {
                // Adding 6000 ticks before taking the remainder of a 24000-tick day shifts tick 0
                // to 06:00; a clock value of 18000 wraps to 0 and shows 00:00.
                long ticks = (mc.level.getOverworldClockTime() + 6000) % 24000;
                // Each 1000 ticks is one hour and the remainder is scaled to minutes: 6500 ticks
                // gives 06:30.
                l.add(String.format("Ingame %02d:%02d", ticks / 1000, (ticks % 1000) * 60 / 1000));
            }
            lines(g, mc.font, l);
            return true;
        }
    }

    /**
     * Shows the time elapsed since Stats.sessionStart in one of three formats.
     */
    public static class Playtime extends HudModule {
        final ModeSetting format = add(new ModeSetting("format", "Format", "h:mm:ss", "h:mm:ss", "h:mm", "Minuten"));

        public Playtime() {
            super("playtime", "Spielzeit", "Zeit seit dem Betreten der Welt", Category.HUD, false, 0.005f, 0.185f);
            this.withLabel();
        }

        @Override
        public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
            // Elapsed milliseconds are cut down to whole seconds; all three formats derive from
            // this one value.
            long s = (System.currentTimeMillis() - Stats.sessionStart) / 1000;
            // For 3725 seconds the formats give "1:02:05", "1:02" and "62 min"; any mode not
            // matched falls back to h:mm:ss.
            String v = switch (this.format.get()) {
                case "h:mm" -> String.format("%d:%02d", s / 3600, (s / 60) % 60);
                case "Minuten" -> (s / 60) + " min";
                default -> String.format("%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
            };
            labeled(g, mc.font, "Spielzeit", v);
            return true;
        }
    }

    /**
     * Shows the distance of the last hit recorded in Stats while it is recent, otherwise a dash or
     * a demo value.
     */
    public static class Reach extends HudModule {
        final NumberSetting decimals = add(new NumberSetting("decimals", "Nachkommastellen", 2, 0, 3, 1, ""));
        final NumberSetting timeout = add(new NumberSetting("timeout", "Anzeigedauer", 3, 1, 15, 1, " s"));
        final BoolSetting hideIdle = add(new BoolSetting("hide_idle", "Ohne Treffer ausblenden", false));
        final BoolSetting colored = add(new BoolSetting("colored", "Farbe nach Wert", false));

        public Reach() {
            super("reach", "Reichweite", "Distanz deines letzten Treffers", Category.PVP, false, 0.005f, 0.22f);
            this.withLabel();
        }

        @Override
        public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
            // A reach value counts as fresh only if one was recorded (lastReach not negative) and
            // it is younger than the timeout; with a timeout of 3 s a hit 2500 ms ago is fresh and
            // one 3000 ms ago is not.
            boolean fresh = Stats.lastReach >= 0 && System.currentTimeMillis() - Stats.lastReachAt < this.timeout.get() * 1000;
            if (!fresh && this.hideIdle.on() && !editing) {
                return false;
            }
            // 3.0 is only a placeholder used when the value is not fresh, which shows up when
            // editing is set.
            double r = fresh ? Stats.lastReach : 3.0;
            // Outside the editor a stale value is shown as "-" rather than the placeholder.
            String v = fresh || editing ? Hud.fmt(r, this.decimals.i()) : "-";
            // Colour grading applies only to fresh values, with 3.0 and 2.5 passed as the two
            // thresholds.
            labeled(g, mc.font, "Reach", v, this.colored.on() && fresh ? gradeColor(r, 3.0, 2.5) : this.textColor.get());
            return true;
        }
    }

    /**
     * Shows the hit combo from Stats, either as one total or split into players and mobs.
     */
    public static class Combo extends HudModule {
        /**
         * The field is public, so code outside this class can read the chosen target mode.
         */
        public final ModeSetting targets = add(new ModeSetting("targets", "Zählen bei", "Alle", "Alle", "Nur Spieler", "Nur Mobs", "Getrennt"));
        final BoolSetting hideZero = add(new BoolSetting("hide_zero", "Bei 0 ausblenden", true));
        final NumberSetting highlight = add(new NumberSetting("highlight", "Hervorheben ab", 3, 2, 20, 1, " Treffer"));

        public Combo() {
            super("combo", "Combo", "Treffer in Folge ohne getroffen zu werden (Spieler/Mobs wählbar)", Category.PVP, false, 0.005f, 0.255f);
            this.withLabel();
        }

        @Override
        public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
            // The split mode builds its own text and returns early, so the single-count path below
            // never sees it.
            if (this.targets.is("Getrennt")) {
                // Demo values 3 and 1 are used only when editing and both combos are zero, so real
                // combos still show in the editor.
                int p = (editing && Stats.comboPlayers + Stats.comboMobs == 0) ? 3 : Stats.comboPlayers;
                int m = (editing && Stats.comboPlayers + Stats.comboMobs == 0) ? 1 : Stats.comboMobs;
                if (p + m == 0 && this.hideZero.on()) {
                    return false;
                }
                // Highlighting uses the larger of the two counts, so a combo of 3 on players with
                // 0 on mobs reaches a threshold of 3.
                int col = Math.max(p, m) >= this.highlight.i() ? this.accentColor.get() : this.textColor.get();
                labeled(g, mc.font, "Combo", "Spieler " + p + "  Mobs " + m, col);
                return true;
            }
            // Any mode other than the two single-target ones, including "Alle", uses the overall
            // combo counter.
            int raw = switch (this.targets.get()) {
                case "Nur Spieler" -> Stats.comboPlayers;
                case "Nur Mobs" -> Stats.comboMobs;
                default -> Stats.combo;
            };
            // In the editor a zero combo is replaced by 3, which also stops hideZero from hiding
            // it there.
            int c = editing && raw == 0 ? 3 : raw;
            if (c == 0 && this.hideZero.on()) {
                return false;
            }
            labeled(g, mc.font, "Combo", String.valueOf(c), c >= this.highlight.i() ? this.accentColor.get() : this.textColor.get());
            return true;
        }
    }

    /**
     * Shows horizontal speed from Stats in the chosen unit.
     */
    public static class Momentum extends HudModule {
        final ModeSetting unit = add(new ModeSetting("unit", "Einheit", "m/s", "m/s", "km/h", "Blöcke/Tick"));
        final NumberSetting decimals = add(new NumberSetting("decimals", "Nachkommastellen", 2, 0, 3, 1, ""));
        final BoolSetting hideStill = add(new BoolSetting("hide_still", "Im Stillstand ausblenden", false));

        public Momentum() {
            super("momentum", "Momentum", "Horizontale Geschwindigkeit", Category.HUD, false, 0.005f, 0.29f);
            this.withLabel();
        }

        @Override
        public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
            // Speeds under 0.01 count as standing still for the hide option.
            if (this.hideStill.on() && Stats.speed < 0.01 && !editing) {
                return false;
            }
            // Stats.speed is taken as metres per second: 5.6 becomes 20.16 km/h with the factor
            // 3.6, or 0.28 blocks per tick by dividing by 20.
            double v = switch (this.unit.get()) {
                case "km/h" -> Stats.speed * 3.6;
                case "Blöcke/Tick" -> Stats.speed / 20.0;
                default -> Stats.speed;
            };
            labeled(g, mc.font, "Speed", Hud.fmt(v, this.decimals.i()) + " " + this.unit.get());
            return true;
        }
    }

    /**
     * Shows the address of the current server, optionally with the number of players online.
     */
    public static class ServerAddress extends HudModule {
        final BoolSetting hideSingleplayer = add(new BoolSetting("hide_sp", "In Einzelspieler ausblenden", false));
        final BoolSetting playerCount = add(new BoolSetting("players", "Spieleranzahl", false));

        public ServerAddress() {
            super("server_address", "Server-IP", "Zeigt die Adresse des Servers", Category.HUD, false, 0.005f, 0.325f);
            this.withLabel();
        }

        @Override
        public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
            // Having no current server entry is treated as single player, even when no world is
            // open.
            boolean sp = mc.getCurrentServer() == null;
            if (sp && this.hideSingleplayer.on() && !editing) {
                return false;
            }
            // Without a server entry the text is "Einzelspieler" when an integrated server runs
            // and "-" otherwise.
            String s = sp ? (mc.hasSingleplayerServer() ? "Einzelspieler" : "-") : mc.getCurrentServer().ip;
            // The player count is the size of the online-players collection from the connection
            // and is skipped when there is no connection.
            if (this.playerCount.on() && mc.getConnection() != null) {
                s += " (" + mc.getConnection().getOnlinePlayers().size() + ")";
            }
            labeled(g, mc.font, "Server", s);
            return true;
        }
    }

    /**
     * Shows hidden saturation either as icons drawn over the hunger bar through drawOverlay, as
     * text through draw, or both, with an optional preview of what the held food would add.
     */
    public static class Saturation extends HudModule {
        public final ModeSetting display = add(new ModeSetting("display", "Anzeige", "Über Hungerleiste", "Über Hungerleiste", "Als Text", "Beides"));
        public final ColorSetting barColor = add(new ColorSetting("bar_color", "Sättigungsfarbe (Leiste)", 0xD0FFC21A));
        public final BoolSetting preview = add(new BoolSetting("preview", "Vorschau beim Halten von Essen", true));
        public final BoolSetting tooltip = add(new BoolSetting("tooltip", "Hunger und Sättigung im Item-Tooltip", true));
        final BoolSetting hunger = add(new BoolSetting("hunger", "Hunger zeigen (Text)", true));
        final NumberSetting decimals = add(new NumberSetting("decimals", "Nachkommastellen (Text)", 1, 0, 2, 1, ""));
        final BoolSetting warn = add(new BoolSetting("warn", "Rot bei wenig Sättigung (Text)", true));

        public Saturation() {
            super("saturation", "Sättigung", "Versteckte Sättigung direkt über der Hungerleiste (wie AppleSkin)",
                    Category.HUD, false, 0.005f, 0.36f);
            this.withLabel();
        }

        /** true, wenn die Leiste selbst gezeichnet wird (Text dann optional nebenbei). */
        public boolean overlay() {
            // Both "Über Hungerleiste" and "Beides" count as overlay modes; only "Als Text" turns
            // the icons off.
            return this.on() && !this.display.is("Als Text");
        }

        /**
         * FULL and HALF are the vanilla full and half hunger icon sprites, reused for the
         * saturation and preview icons.
         */
        private static final Identifier FULL = Identifier.withDefaultNamespace("hud/food_full");
        private static final Identifier HALF = Identifier.withDefaultNamespace("hud/food_half");

        /**
         * Zeichnet Sättigung (und optional das Essens-Preview) über der normalen Hungerleiste.
         * {@code yLine} = Oberkante der Leiste, {@code xRight} = rechte Kante der Leiste.
         */
        public void drawOverlay(GuiGraphicsExtractor g, Player player, int yLine, int xRight) {
            // Hunger and saturation start as the predicted values too, so without food in hand no
            // preview is drawn.
            FoodData fd = player.getFoodData();
            int food = fd.getFoodLevel();
            float sat = fd.getSaturationLevel();
            int newFood = food;
            float newSat = sat;
            // The main hand is checked first; the off hand is used only when the main-hand item
            // has no food component.
            if (this.preview.on()) {
                ItemStack held = player.getMainHandItem();
                FoodProperties fp = held.get(DataComponents.FOOD);
                if (fp == null) {
                    fp = player.getOffhandItem().get(DataComponents.FOOD);
                }
                if (fp != null) {
                    // Predicted hunger is capped at 20, and predicted saturation can never exceed
                    // the predicted hunger; at hunger 14, saturation 3.0 and food giving 5
                    // nutrition and 6.0 saturation, this yields 19 and 9.0.
                    newFood = Math.min(20, food + fp.nutrition());
                    newSat = Math.min(newFood, sat + fp.saturation());
                }
            }
            // The configured bar colour is used as the full ARGB tint for real saturation icons.
            int satVal = this.barColor.get();
            // The sine makes the preview alpha pulse between 0 and about 179 (0.35 ± 0.35 of 255),
            // with a period of about one second; the value is shifted into the alpha byte so it
            // can be ORed with an RGB colour.
            int ghostAlpha = Math.round(255 * (0.35f + 0.35f * (float) Math.sin(System.currentTimeMillis() / 160.0))) << 24;

            // Ten icons each stand for two points; i runs from the right edge leftwards, so icon i
            // covers points unit and unit+1.
            for (int i = 0; i < 10; i++) {
                // Each icon is 9 pixels wide with an 8-pixel step, so icon 0 starts 9 pixels left
                // of xRight.
                int xo = xRight - i * 8 - 9;
                int unit = i * 2;
                // 1) vorhergesagte Hungerfüllung bis zum neuen Wert (geisterhaft)
                if (newFood > food) {
                    // A full preview icon goes where the new hunger fills both points but the
                    // current hunger does not fill them yet; in the 14 to 19 example this holds
                    // for icons 7 and 8.
                    if (newFood > unit + 1 && food <= unit + 1) {
                        g.blitSprite(RenderPipelines.GUI_TEXTURED, FULL, xo, yLine, 9, 9, ghostAlpha | 0xFFFFFF);
                    } else if (newFood == unit + 1 && food <= unit) {
                        g.blitSprite(RenderPipelines.GUI_TEXTURED, HALF, xo, yLine, 9, 9, ghostAlpha | 0xFFFFFF);
                    }
                }
                // 2) tatsächliche Sättigung (über der Hungerleiste)
                float s = sat - unit;
                // Real saturation is drawn from the right: with 3.0 saturation, icon 0 has s = 3
                // and is full, icon 1 has s = 1 and is half, and icon 2 has s = -1, so it falls
                // through to the preview branch.
                if (s >= 2) {
                    g.blitSprite(RenderPipelines.GUI_TEXTURED, FULL, xo, yLine, 9, 9, satVal);
                } else if (s > 0) {
                    g.blitSprite(RenderPipelines.GUI_TEXTURED, HALF, xo, yLine, 9, 9, satVal);
                } else if (newSat > sat) {
                    // 3) vorhergesagte Sättigung (eingefärbt, geisterhaft)
                    float ns = newSat - unit;
                    // The preview icons keep the bar colour's RGB but take the pulsing alpha; with
                    // predicted saturation 9.0, icons 2 and 3 are full and icon 4 is half.
                    int pc = ghostAlpha | (satVal & 0xFFFFFF);
                    if (ns >= 2) {
                        g.blitSprite(RenderPipelines.GUI_TEXTURED, FULL, xo, yLine, 9, 9, pc);
                    } else if (ns > 0) {
                        g.blitSprite(RenderPipelines.GUI_TEXTURED, HALF, xo, yLine, 9, 9, pc);
                    }
                }
            }
        }

        /**
         * The text form only draws when the mode is not "Über Hungerleiste"; in "Beides" both this
         * text and the overlay are drawn.
         */
        @Override
        public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
            if (mc.player == null) {
                return false;
            }
            if (this.display.is("Über Hungerleiste")) {
                return false; // wird über drawOverlay gezeichnet
            }
            FoodData f = mc.player.getFoodData();
            // With hunger on the text looks like "17 / 4.5"; otherwise only the saturation is
            // shown.
            String v = (this.hunger.on() ? f.getFoodLevel() + " / " : "")
                    + Hud.fmt(f.getSaturationLevel(), this.decimals.i());
            // The warning colour replaces the text colour when saturation is below 2.
            int col = this.warn.on() && f.getSaturationLevel() < 2 ? 0xFFFF4D6D : this.textColor.get();
            labeled(g, mc.font, "Sättigung", v, col);
            return true;
        }
    }

    /**
     * Draws WASD keys, optionally mouse buttons with CPS, a space bar and a shift key as rounded
     * boxes, and sets the module's size from the finished layout.
     */
    public static class Keystrokes extends HudModule {
        final NumberSetting size = add(new NumberSetting("size", "Tastengröße", 18, 12, 30, 1, " px"));
        final NumberSetting gap = add(new NumberSetting("gap", "Abstand", 2, 0, 6, 1, " px"));
        final BoolSetting mouse = add(new BoolSetting("mouse", "Maustasten", true));
        final BoolSetting space = add(new BoolSetting("space", "Leertaste", true));
        final BoolSetting sneak = add(new BoolSetting("sneak", "Schleichen-Taste", false));
        final BoolSetting cps = add(new BoolSetting("cps", "CPS in Maustasten", true));
        final ModeSetting labels = add(new ModeSetting("labels", "Beschriftung", "Buchstaben", "Buchstaben", "Pfeile"));
        final ColorSetting pressedText = add(new ColorSetting("pressed_text", "Textfarbe gedrückt", 0xFFFFFFFF));

        public Keystrokes() {
            super("keystrokes", "Keystrokes", "WASD, Maus und Leertaste", Category.PVP, true, 0.005f, 0.6f);
            // Only the align setting is passed to dropCommon; the other common settings (colours,
            // border, shadow) are still used by key.
            dropCommon(this.align);
        }

        /**
         * Draws one key box filled with the accent colour when pressed and with the background
         * colour otherwise, then the centred label.
         */
        private void key(GuiGraphicsExtractor g, Font font, int x, int y, int kw, int kh, String label, boolean down) {
            Draw.round(g, x, y, kw, kh, down ? this.accentColor.get() : this.backgroundColor.get());
            if (this.border.on()) {
                Draw.outline(g, x, y, kw, kh, this.borderColor.get());
            }
            // The label is centred horizontally by its measured width and vertically by assuming
            // 8-pixel tall text, so with kh 18 it starts 5 pixels down.
            g.text(font, label, x + (kw - font.width(label)) / 2, y + (kh - 8) / 2, down ? this.pressedText.get() : this.textColor.get(), this.shadow.on());
        }

        /**
         * With size 18 and gap 2, W sits at (20,0), and A, S and D sit at (0,20), (20,20) and
         * (40,20).
         */
        @Override
        public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
            Options o = mc.options;
            Font f = mc.font;
            int s = this.size.i(), gp = this.gap.i();
            boolean arrows = this.labels.is("Pfeile");
            // WASD-Kreuz
            this.key(g, f, s + gp, 0, s, s, arrows ? "▲" : "W", o.keyUp.isDown());
            this.key(g, f, 0, s + gp, s, s, arrows ? "◀" : "A", o.keyLeft.isDown());
            this.key(g, f, s + gp, s + gp, s, s, arrows ? "▼" : "S", o.keyDown.isDown());
            this.key(g, f, 2 * (s + gp), s + gp, s, s, arrows ? "▶" : "D", o.keyRight.isDown());
            // The full row width is three keys plus two gaps, 58 pixels in the example, and yy
            // starts below the WASD block at 40.
            int yy = 2 * (s + gp), full = 3 * s + 2 * gp;
            if (this.mouse.on()) {
                // The mouse row splits the full width around one gap: 28 pixels for the left
                // button and the remainder, also 28, for the right one, so both end flush with the
                // D key.
                int mw = (full - gp) / 2;
                String l = this.cps.on() ? Stats.cps(true) + " CPS" : "LMB";
                String r = this.cps.on() ? Stats.cps(false) + " CPS" : "RMB";
                this.key(g, f, 0, yy, mw, s, l, Keystrokes.isDown(o.keyAttack));
                this.key(g, f, mw + gp, yy, full - mw - gp, s, r, Keystrokes.isDown(o.keyUse));
                yy += s + gp;
            }
            if (this.space.on()) {
                // The space bar is half a key tall but never less than 7 pixels; at size 18 it is
                // 9 pixels.
                int sh = Math.max(7, s / 2);
                boolean down = o.keyJump.isDown();
                Draw.round(g, 0, yy, full, sh, down ? this.accentColor.get() : this.backgroundColor.get());
                // Instead of a text label the space bar gets a centred 16-pixel wide, 1-pixel tall
                // line.
                g.fill(full / 2 - 8, yy + sh / 2, full / 2 + 8, yy + sh / 2 + 1,
                        down ? this.pressedText.get() : this.textColor.get());
                yy += sh + gp;
            }
            if (this.sneak.on()) {
                // The shift key uses a minimum height of 9 so its text still fits at small key
                // sizes.
                int sh = Math.max(9, s / 2);
                this.key(g, f, 0, yy, full, sh, "Shift", o.keyShift.isDown());
                yy += sh + gp;
            }
            // The size is set after layout; the trailing gap is removed from the height, giving 80
            // pixels for size 18 and gap 2 with all rows shown.
            this.w = full;
            this.h = yy - gp;
            return true;
        }

        private static boolean isDown(KeyMapping k) {
            return k.isDown();
        }
    }

    /**
     * Lists active potion effects with optional icon, name and remaining time, supports sorting
     * and blinking near the end, and can replace the vanilla effect display.
     */
    public static class PotionEffects extends HudModule {
        final BoolSetting icons = add(new BoolSetting("icons", "Symbole", true));
        final BoolSetting names = add(new BoolSetting("names", "Namen", true));
        final BoolSetting durations = add(new BoolSetting("durations", "Restzeit", true));
        final BoolSetting effectColor = add(new BoolSetting("effect_color", "Name in Effektfarbe", true));
        final BoolSetting blink = add(new BoolSetting("blink", "Blinken kurz vor Ende", true));
        final NumberSetting blinkAt = add(new NumberSetting("blink_at", "Blinken ab", 10, 3, 30, 1, " s"));
        final ModeSetting sort = add(new ModeSetting("sort", "Sortierung", "Restzeit", "Restzeit", "Name", "Keine"));
        final BoolSetting hideAmbient = add(new BoolSetting("hide_ambient", "Leuchtfeuer-Effekte ausblenden", false));
        /**
         * This setting only takes effect through hidesVanilla.
         */
        final BoolSetting hideVanilla = add(new BoolSetting("hide_vanilla", "Vanilla-Anzeige ausblenden", true));

        public PotionEffects() {
            super("potion_effects", "Trankeffekte", "Aktive Effekte mit Restzeit", Category.HUD, false, 0.8f, 0.30f);
        }

        /**
         * Hiding the vanilla display needs both the module switched on and the setting on.
         */
        public boolean hidesVanilla() {
            return this.on() && this.hideVanilla.on();
        }

        @Override
        public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
            if (mc.player == null) {
                return false;
            }
            // The effects are copied into a new list, so removing ambient effects and sorting do
            // not touch the player's own collection.
            List<MobEffectInstance> list = new ArrayList<>(mc.player.getActiveEffects());
            if (this.hideAmbient.on()) {
                list.removeIf(MobEffectInstance::isAmbient);
            }
            if (this.sort.is("Restzeit")) {
                // Sorting by duration puts the effects with the fewest remaining ticks first; name
                // sort compares the strings built by name, including the level suffix.
                list.sort(Comparator.comparingInt(MobEffectInstance::getDuration));
            } else if (this.sort.is("Name")) {
                list.sort(Comparator.comparing(PotionEffects::name));
            }
            // With no effects the module is hidden, except in the editor where a placeholder is
            // drawn below.
            if (list.isEmpty() && !editing) {
                return false;
            }
            Font f = mc.font;
            int p = this.padding.i();
            int iconW = this.icons.on() ? 20 : 0;
            boolean twoLines = this.names.on() && this.durations.on();
            // Row height is the larger of the icon height and the text height, plus 2 spacing:
            // with icons and two text lines that is max(18, 19) + 2 = 21.
            int rowH = Math.max(this.icons.on() ? 18 : 0, twoLines ? 19 : 9) + 2;
            int width = 40;
            for (MobEffectInstance e : list) {
                // Width starts at 40 and grows to the widest name or duration; durations are
                // always measured, even when hidden.
                width = Math.max(width, Math.max(this.names.on() ? f.width(name(e)) : 0, f.width(duration(e))));
            }
            // The editor placeholder uses the width of its sample text instead of the 40-pixel
            // minimum.
            if (list.isEmpty()) {
                width = f.width("Speed II");
            }
            this.w = iconW + width + 2 * p;
            // At least one row is reserved so the placeholder has room, and the spacing after the
            // last row is removed: three rows of 21 with padding 4 give 63 - 2 + 8 = 69.
            this.h = Math.max(1, list.size()) * rowH - 2 + 2 * p;
            panel(g);
            int y = p;
            if (list.isEmpty()) {
                g.text(f, "Speed II", p + iconW, y, this.textColor.get(), this.shadow.on());
                g.text(f, "1:30", p + iconW, y + 10, this.accentColor.get(), this.shadow.on());
                return true;
            }
            long now = System.currentTimeMillis();
            for (MobEffectInstance e : list) {
                // An effect blinks when it is finite and has fewer ticks left than the threshold
                // in seconds times 20, so 10 s means under 200 ticks.
                boolean ending = this.blink.on() && !e.isInfiniteDuration() && e.getDuration() < this.blinkAt.get() * 20;
                // Every other 300 ms window the row is skipped, but y still advances, so the rows
                // below keep their positions.
                if (ending && (now / 300) % 2 == 0) {
                    y += rowH;
                    continue;
                }
                if (this.icons.on()) {
                    g.blitSprite(RenderPipelines.GUI_TEXTURED, net.minecraft.client.gui.Hud.getMobEffectSprite(e.getEffect()), p, y, 18, 18);
                }
                // A single text line is moved down 4 pixels, centring 9-pixel text in an 18-pixel
                // row; two lines start at the row top.
                int tx = p + iconW, ty = y + (twoLines ? 0 : (Math.max(18, 9) - 9) / 2);
                if (this.names.on()) {
                    // The effect's colour is ORed with a full alpha byte so it is drawn opaque.
                    g.text(f, name(e), tx, ty, this.effectColor.on() ? 0xFF000000 | e.getEffect().value().getColor() : this.textColor.get(), this.shadow.on());
                    ty += 10;
                }
                if (this.durations.on()) {
                    g.text(f, duration(e), tx, ty, this.accentColor.get(), this.shadow.on());
                }
                y += rowH;
            }
            return true;
        }

        /**
         * Levels come from the amplifier plus one; level 1 shows only the name, and amplifier 1
         * gives a name ending in " II".
         */
        static String name(MobEffectInstance e) {
            String n = e.getEffect().value().getDisplayName().getString();
            int lvl = e.getAmplifier() + 1;
            return lvl > 1 ? n + " " + roman(lvl) : n;
        }

        /**
         * Durations are in ticks and are divided by 20 into whole seconds, so 1800 ticks shows
         * "1:30"; infinite effects show "∞".
         */
        private static String duration(MobEffectInstance e) {
            if (e.isInfiniteDuration()) {
                return "∞";
            }
            int s = e.getDuration() / 20;
            return String.format("%d:%02d", s / 60, s % 60);
        }

        /**
         * Levels up to 10 use the table; larger levels fall back to plain digits, and index 0 is
         * never used because name only calls this above 1.
         */
        private static String roman(int n) {
            String[] r = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
            return n < r.length ? r[n] : String.valueOf(n);
        }
    }

    // --- Item-Zähler -------------------------------------------------------------------------

    /** Zählt passende Items im Inventar der Spielerin. */
    public static int count(LocalPlayer p, java.util.function.Predicate<ItemStack> filter) {
        // Scans every slot of the inventory container and adds the full stack size of each
        // non-empty stack that passes the filter, so two stacks of 16 and 5 give 21.
        int n = 0;
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && filter.test(s)) {
                n += s.getCount();
            }
        }
        return n;
    }

    /** Gemeinsamer Renderer für die Zähler-Module (Icon, Menge, optional als Stacks). */
    public abstract static class Counter extends HudModule {
        final BoolSetting showIcon = add(new BoolSetting("icon", "Symbol zeigen", true));
        final BoolSetting hideZero = add(new BoolSetting("hide_zero", "Bei 0 ausblenden", false));
        /**
         * A count below this value is drawn in the warning colour; a value of 0 never warns
         * because counts are never negative.
         */
        final NumberSetting warnBelow = add(new NumberSetting("warn_below", "Rot unter", 1, 0, 64, 1, ""));
        /**
         * The stacks display applies only when the count is at least one full stack of a stackable
         * item.
         */
        final BoolSetting stacks = add(new BoolSetting("stacks", "Als Stacks zeigen (z.B. 2x64+3)", false));

        protected Counter(String id, String name, String desc, float x, float y) {
            super(id, name, desc, Category.PVP, false, x, y);
            dropCommon(this.align);
        }

        /**
         * Subclasses supply a single icon and filter; the default entries wraps them into one row.
         */
        protected abstract ItemStack icon(Minecraft mc);

        protected abstract java.util.function.Predicate<ItemStack> filter(Minecraft mc);

        /** Eine Zeile im Zähler: Symbol + Filter. Standard: eine Zeile. */
        protected record Entry(ItemStack icon, java.util.function.Predicate<ItemStack> filter) {
        }

        /**
         * Overriding this allows several rows, as PotionCounter does; the row order here is the
         * drawing order.
         */
        protected List<Entry> entries(Minecraft mc) {
            return List.of(new Entry(this.icon(mc), this.filter(mc)));
        }

        /**
         * Builds three parallel lists, icon, text and count, one element per visible row, then
         * sizes the panel and draws each row.
         */
        @Override
        public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
            if (mc.player == null) {
                return false;
            }
            // Zeilen sammeln: (Icon, Text, Zahl für die Warnung)
            List<ItemStack> icons = new ArrayList<>();
            List<String> texts = new ArrayList<>();
            List<Integer> counts = new ArrayList<>();
            for (Entry e : this.entries(mc)) {
                ItemStack icon = e.icon();
                // An empty icon, such as an empty hand, hides the row outside the editor; in the
                // editor it is kept with count 0.
                if (icon.isEmpty() && !editing) {
                    continue;
                }
                // Counting is skipped for an empty icon, since its filter would have nothing
                // meaningful to match.
                int count = icon.isEmpty() ? 0 : Hud.count(mc.player, e.filter());
                if (count == 0 && this.hideZero.on() && !editing) {
                    continue;
                }
                // The stack size comes from the icon item, with 64 assumed for an empty icon.
                int max = icon.isEmpty() ? 64 : icon.getMaxStackSize();
                icons.add(icon);
                counts.add(count);
                // With max 64, a count of 131 shows "2x64+3" and 128 shows "2x64"; counts below
                // one stack, or items that do not stack, show the plain number.
                texts.add(this.stacks.on() && count >= max && max > 1
                        ? (count / max) + "x" + max + (count % max > 0 ? "+" + (count % max) : "")
                        : String.valueOf(count));
            }
            // If every row was skipped the module draws nothing.
            if (icons.isEmpty()) {
                return false;
            }
            int p = this.padding.i();
            int iconW = this.showIcon.on() ? 18 : 0;
            // Rows are 16 pixels tall with icons and 8 without.
            int rowH = Math.max(this.showIcon.on() ? 16 : 8, 8);
            int tw = 0;
            for (String t : texts) {
                tw = Math.max(tw, mc.font.width(t));
            }
            this.w = iconW + tw + 2 * p;
            // Rows are separated by 2 pixels, so three icon rows with padding 2 give 48 + 4 + 4 =
            // 56.
            this.h = icons.size() * rowH + (icons.size() - 1) * 2 + 2 * p;
            panel(g);
            for (int i = 0; i < icons.size(); i++) {
                int y = p + i * (rowH + 2);
                if (this.showIcon.on() && !icons.get(i).isEmpty()) {
                    g.item(icons.get(i), p, y);
                }
                // The text is centred vertically in the row, which is 4 pixels down for 16-pixel
                // rows.
                g.text(mc.font, texts.get(i), p + iconW, y + (rowH - 8) / 2,
                        counts.get(i) < this.warnBelow.i() ? 0xFFFF4D6D : this.textColor.get(), this.shadow.on());
            }
            return true;
        }
    }

    /**
     * Counts how many of the currently held item the inventory holds, from the main or the off
     * hand.
     */
    public static class ItemCounter extends Counter {
        final BoolSetting offhand = add(new BoolSetting("offhand", "Nebenhand statt Haupthand", false));

        public ItemCounter() {
            super("item_counter", "Item-Zähler", "Anzahl des gehaltenen Items im Inventar", 0.92f, 0.55f);
        }

        /**
         * This reads mc.player without a check; the draw method of Counter only runs it after
         * confirming the player is not null.
         */
        private ItemStack held(Minecraft mc) {
            return this.offhand.on() ? mc.player.getOffhandItem() : mc.player.getMainHandItem();
        }

        @Override
        protected ItemStack icon(Minecraft mc) {
            return this.held(mc);
        }

        @Override
        protected java.util.function.Predicate<ItemStack> filter(Minecraft mc) {
            ItemStack held = this.held(mc);
            // The held stack is captured once, so the filter compares every inventory stack with
            // the same item using isSameItem.
            return s -> ItemStack.isSameItem(s, held);
        }
    }

    /**
     * Counts potions of the chosen kind, either all of them or only those containing a chosen
     * effect, in up to three rows.
     */
    public static class PotionCounter extends Counter {
        private record Fx(Holder<MobEffect> effect, Holder<Potion> potion) {
        }

        /**
         * A LinkedHashMap keeps insertion order, so the effect names appear in the mode lists in
         * the order given below; it is filled in the static block before any instance field calls
         * effectModes.
         */
        private static final Map<String, Fx> EFFECTS = new LinkedHashMap<>();
        static {
            // A local anonymous object provides a short put helper that wraps each effect and
            // potion pair in an Fx record.
            var E = new Object() { void put(String n, Holder<MobEffect> e, Holder<Potion> p) { EFFECTS.put(n, new Fx(e, p)); } };
            E.put("Heilung", MobEffects.INSTANT_HEALTH, Potions.HEALING);
            E.put("Stärke", MobEffects.STRENGTH, Potions.STRENGTH);
            E.put("Schnelligkeit", MobEffects.SPEED, Potions.SWIFTNESS);
            E.put("Feuerresistenz", MobEffects.FIRE_RESISTANCE, Potions.FIRE_RESISTANCE);
            E.put("Regeneration", MobEffects.REGENERATION, Potions.REGENERATION);
            // The potion holder is used only to build the row icon; the filter matches on the
            // effect holder alone.
            E.put("Resistenz", MobEffects.RESISTANCE, Potions.TURTLE_MASTER);
            E.put("Unsichtbarkeit", MobEffects.INVISIBILITY, Potions.INVISIBILITY);
            E.put("Sprungkraft", MobEffects.JUMP_BOOST, Potions.LEAPING);
            E.put("Nachtsicht", MobEffects.NIGHT_VISION, Potions.NIGHT_VISION);
            E.put("Wasseratmung", MobEffects.WATER_BREATHING, Potions.WATER_BREATHING);
            E.put("Sanfter Fall", MobEffects.SLOW_FALLING, Potions.SLOW_FALLING);
            E.put("Gift", MobEffects.POISON, Potions.POISON);
            E.put("Schaden", MobEffects.INSTANT_DAMAGE, Potions.HARMING);
            E.put("Schwäche", MobEffects.WEAKNESS, Potions.WEAKNESS);
            E.put("Langsamkeit", MobEffects.SLOWNESS, Potions.SLOWNESS);
        }

        /**
         * Prepends the neutral first option, such as "Alle Effekte" or "Keiner", to the effect
         * names, which gives each mode setting its choices.
         */
        private static String[] effectModes(String first) {
            List<String> l = new ArrayList<>();
            l.add(first);
            l.addAll(EFFECTS.keySet());
            return l.toArray(String[]::new);
        }

        final ModeSetting kind = add(new ModeSetting("kind", "Trankart", "Wurftränke", "Wurftränke", "Alle Tränke", "Trinkbare", "Verweiltränke"));
        /**
         * The first row defaults to all effects, while the second and third rows default to none
         * and are left out when set to none.
         */
        final ModeSetting effect1 = add(new ModeSetting("effect", "Effekt", "Alle Effekte", effectModes("Alle Effekte")));
        final ModeSetting effect2 = add(new ModeSetting("effect2", "2. Effekt (eigene Zeile)", "Keiner", effectModes("Keiner")));
        final ModeSetting effect3 = add(new ModeSetting("effect3", "3. Effekt (eigene Zeile)", "Keiner", effectModes("Keiner")));

        public PotionCounter() {
            super("potion_counter", "Trank-Zähler", "Tränke im Inventar, nach Art und Effekt (z.B. nur Heilung)", 0.92f, 0.62f);
        }

        /**
         * Picks the item used for the icon; "Alle Tränke" shows the plain drinkable potion.
         */
        private Item item() {
            return switch (this.kind.get()) {
                case "Trinkbare", "Alle Tränke" -> Items.POTION;
                case "Verweiltränke" -> Items.LINGERING_POTION;
                default -> Items.SPLASH_POTION;
            };
        }

        /**
         * Each kind is matched by item type, and "Alle Tränke" accepts splash, drinkable and
         * lingering potions; the casts give the switch arms one lambda type.
         */
        private java.util.function.Predicate<ItemStack> kindFilter() {
            return switch (this.kind.get()) {
                case "Alle Tränke" ->
                        (java.util.function.Predicate<ItemStack>) s ->
                                s.is(Items.SPLASH_POTION) || s.is(Items.POTION) || s.is(Items.LINGERING_POTION);
                case "Trinkbare" -> (java.util.function.Predicate<ItemStack>) s -> s.is(Items.POTION);
                case "Verweiltränke" -> (java.util.function.Predicate<ItemStack>) s -> s.is(Items.LINGERING_POTION);
                default -> (java.util.function.Predicate<ItemStack>) s -> s.is(Items.SPLASH_POTION);
            };
        }

        /**
         * Builds one row for an effect name, pairing an icon with a filter.
         */
        private Entry entry(String effectName) {
            java.util.function.Predicate<ItemStack> k = this.kindFilter();
            Fx fx = EFFECTS.get(effectName);
            // A name missing from EFFECTS, such as "Alle Effekte", gives a row that only filters
            // by kind and shows an uncoloured potion of that kind.
            if (fx == null) {
                return new Entry(new ItemStack(this.item()), k);
            }
            // The effect filter first applies the kind filter, then needs potion contents, then
            // looks for any effect whose effect value is the same object as the chosen one.
            java.util.function.Predicate<ItemStack> f = s -> {
                if (!k.test(s)) {
                    return false;
                }
                PotionContents pc = s.get(DataComponents.POTION_CONTENTS);
                if (pc == null) {
                    return false;
                }
                for (MobEffectInstance e : pc.getAllEffects()) {
                    if (e.getEffect().value() == fx.effect().value()) {
                        return true;
                    }
                }
                return false;
            };
            // The icon is a potion of the chosen kind carrying the matching potion, so each row
            // shows the potion being counted.
            return new Entry(PotionContents.createItemStack(this.item(), fx.potion()), f);
        }

        /**
         * icon and filter both read effect1; Counter.draw goes through the overridden entries,
         * which builds all rows itself.
         */
        @Override
        protected ItemStack icon(Minecraft mc) {
            return this.entry(this.effect1.get()).icon();
        }

        @Override
        protected java.util.function.Predicate<ItemStack> filter(Minecraft mc) {
            return this.entry(this.effect1.get()).filter();
        }

        /**
         * Rows follow effect1, effect2 and effect3 in order, and the first row is always present.
         */
        @Override
        protected List<Entry> entries(Minecraft mc) {
            List<Entry> l = new ArrayList<>();
            l.add(this.entry(this.effect1.get()));
            if (!this.effect2.is("Keiner")) {
                l.add(this.entry(this.effect2.get()));
            }
            if (!this.effect3.is("Keiner")) {
                l.add(this.entry(this.effect3.get()));
            }
            return l;
        }
    }

    /**
     * Counts totems of undying in the inventory, with a fixed totem icon.
     */
    public static class TotemCounter extends Counter {
        public TotemCounter() {
            super("totem_counter", "Totem-Zähler", "Totems der Unsterblichkeit im Inventar", 0.92f, 0.69f);
        }

        @Override
        protected ItemStack icon(Minecraft mc) {
            return new ItemStack(Items.TOTEM_OF_UNDYING);
        }

        @Override
        protected java.util.function.Predicate<ItemStack> filter(Minecraft mc) {
            return s -> s.is(Items.TOTEM_OF_UNDYING);
        }
    }

    /**
     * Shows items on cooldown, one per cooldown group, with a progress bar or a percentage, laid
     * out in a row or a column.
     */
    public static class Cooldowns extends HudModule {
        final ModeSetting layout = add(new ModeSetting("layout", "Anordnung", "Nebeneinander", "Nebeneinander", "Untereinander"));
        final BoolSetting seconds = add(new BoolSetting("seconds", "Prozent statt Balken", false));
        final BoolSetting bar = add(new BoolSetting("bar", "Fortschrittsbalken", true));

        public Cooldowns() {
            super("cooldowns", "Cooldowns", "Abklingzeiten von Enderperlen, Schild, Windladung ...", Category.PVP, false, 0.6f, 0.82f);
            dropCommon(this.align);
        }

        @Override
        public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
            if (mc.player == null) {
                return false;
            }
            ItemCooldowns cd = mc.player.getCooldowns();
            // Nur je Abklinggruppe einen Stack zeigen (z.B. alle Perlen-Slots = ein Cooldown).
            java.util.Map<String, ItemStack> active = new java.util.LinkedHashMap<>();
            // Keys are the string form of each cooldown group and putIfAbsent keeps the first
            // matching slot, so several stacks sharing a group produce one entry; the
            // LinkedHashMap keeps slot order.
            Inventory inv = mc.player.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack s = inv.getItem(i);
                if (!s.isEmpty() && cd.isOnCooldown(s)) {
                    active.putIfAbsent(cd.getCooldownGroup(s).toString(), s);
                }
            }
            if (active.isEmpty() && !editing) {
                return false;
            }
            // The demo entry, an ender pearl, is only added when editing, because the empty case
            // outside the editor has already returned.
            if (active.isEmpty()) {
                active.put("demo", new ItemStack(Items.ENDER_PEARL));
            }
            // The partial tick makes the cooldown percentage move smoothly between game ticks.
            float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            boolean row = this.layout.is("Nebeneinander");
            int p = this.padding.i();
            // Percent mode uses wider, shorter cells (40 by 18) for the text; bar mode uses 20 by
            // 22 cells to fit the 2-pixel bar under the item.
            int cell = this.seconds.on() ? 40 : 20, cellH = this.seconds.on() ? 18 : 22;
            // In a row the width grows with the number of entries and the height is one cell, and
            // the column layout does the reverse: three entries in bar mode with padding 2 give 64
            // by 26.
            this.w = (row ? active.size() * cell : cell) + 2 * p;
            this.h = (row ? cellH : active.size() * cellH) + 2 * p;
            panel(g);
            int x = p, y = p;
            for (ItemStack s : active.values()) {
                // The demo stack is not on cooldown, so it shows a fixed 60 %.
                float pct = cd.isOnCooldown(s) ? cd.getCooldownPercent(s, pt) : 0.6f; // Demo: 60 %
                g.item(s, x, y);
                if (this.seconds.on()) {
                    g.text(mc.font, Math.round(pct * 100) + "%", x + 18, y + 4, this.textColor.get(), this.shadow.on());
                } else if (this.bar.on()) {
                    g.fill(x, y + 18, x + 16, y + 20, 0xFF3A3A48);
                    // The filled part shows the part of the cooldown still to run: at 25 % the bar
                    // is round(16 × 0.75) = 12 pixels wide.
                    g.fill(x, y + 18, x + Math.round(16 * (1 - pct)), y + 20, this.accentColor.get());
                }
                if (row) {
                    x += cell;
                } else {
                    y += cellH;
                }
            }
            return true;
        }
    }

    /**
     * Shows a horse's speed, jump height and health, either as a panel beside the horse inventory
     * or as HUD lines for the horse being ridden or looked at.
     */
    public static class HorseStats extends HudModule {
        final BoolSetting speed = add(new BoolSetting("speed", "Tempo", true));
        final BoolSetting jump = add(new BoolSetting("jump", "Sprunghöhe", true));
        final BoolSetting health = add(new BoolSetting("health", "Leben", true));
        final ModeSetting speedUnit = add(new ModeSetting("unit", "Tempo-Einheit", "m/s", "m/s", "km/h"));
        public final BoolSetting inInventory = add(new BoolSetting("in_inventory", "Im Pferde-Inventar anzeigen", true));
        final BoolSetting bars = add(new BoolSetting("bars", "Balken (im Vergleich zum Maximum)", true));
        final BoolSetting inHud = add(new BoolSetting("in_hud", "Zusätzlich im HUD anzeigen", false));
        final BoolSetting onlyRiding = add(new BoolSetting("only_riding", "HUD: nur beim Reiten", false));

        public HorseStats() {
            super("horse_stats", "Pferde-Werte", "Tempo, Sprunghöhe und Leben – direkt im Pferde-Inventar",
                    Category.UTILITY, false, 0.40f, 0.70f);
        }

        /** @return [tempo m/s, sprung Blöcke, leben max, leben current] */
        private static double[] stats(net.minecraft.world.entity.animal.equine.AbstractHorse horse) {
            // Speed is the movement attribute scaled by 42.16, so 0.225 gives about 9.5 m/s, which
            // matches the editor demo value.
            double sp = horse.getAttributeValue(Attributes.MOVEMENT_SPEED) * 42.16;
            double j = horse.getAttributeValue(Attributes.JUMP_STRENGTH);
            // Jump strength is turned into a height with a cubic polynomial: strength 0.7 gives
            // about 2.9.
            double jp = (-0.1817584952 * j * j * j) + (3.689713992 * j * j) + (2.128599134 * j) - 0.343930367;
            // Health is halved so the values read in hearts; 30 health shows as 15 ♥.
            return new double[] {sp, jp, horse.getMaxHealth() / 2.0f, horse.getHealth() / 2.0f};
        }

        /**
         * Builds one line per enabled value in a fixed order of speed, jump and health;
         * drawInInventory relies on this order to pair each line with its bar.
         */
        private java.util.List<String> texts(double[] s, boolean withCurrent) {
            java.util.List<String> l = new java.util.ArrayList<>();
            boolean kmh = this.speedUnit.is("km/h");
            if (this.speed.on()) {
                l.add("Tempo " + Hud.fmt(kmh ? s[0] * 3.6 : s[0], 1) + (kmh ? " km/h" : " m/s"));
            }
            if (this.jump.on()) {
                l.add("Sprung " + Hud.fmt(s[1], 1) + " Blöcke");
            }
            if (this.health.on()) {
                // With withCurrent the health line reads current/max, such as "12/15 ♥"; otherwise
                // only the maximum is shown.
                l.add("Leben " + (withCurrent ? Hud.fmt(s[3], 0) + "/" : "") + Hud.fmt(s[2], 0) + " ♥");
            }
            return l;
        }

        @Override
        public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
            if (mc.player == null) {
                return false;
            }
            // The HUD form is off unless "in_hud" is on, except in the editor.
            if (!this.inHud.on() && !editing) {
                return false;
            }
            net.minecraft.world.entity.animal.equine.AbstractHorse horse = null;
            // A ridden horse takes priority; the horse under the crosshair is used only when
            // onlyRiding is off.
            if (mc.player.getVehicle() instanceof net.minecraft.world.entity.animal.equine.AbstractHorse h) {
                horse = h;
            } else if (!this.onlyRiding.on() && mc.crosshairPickEntity instanceof net.minecraft.world.entity.animal.equine.AbstractHorse h) {
                horse = h;
            }
            // Demo values fill the editor when no horse is found; outside the editor that case
            // returns without drawing.
            double[] s = {9.5, 3.1, 14, 14}; // Demowerte für den Editor
            if (horse == null) {
                if (!editing) {
                    return false;
                }
            } else {
                s = Hud.HorseStats.stats(horse);
            }
            java.util.List<String> l = this.texts(s, false);
            // With all three values switched off there is nothing to draw.
            if (l.isEmpty()) {
                return false;
            }
            lines(g, mc.font, l);
            return true;
        }

        /** Vergleichsbalken direkt im Pferde-Inventar, rechts neben dem Fenster. */
        public void drawInInventory(GuiGraphicsExtractor g, Font f, net.minecraft.world.entity.animal.equine.AbstractHorse horse,
                int left, int top, int imageW, int screenW) {
            // Current health is included here, unlike in the HUD lines.
            double[] s = Hud.HorseStats.stats(horse);
            java.util.List<String> l = this.texts(s, true);
            if (l.isEmpty()) {
                return;
            }
            // The three values are used as the denominators for the bar fractions of speed, jump
            // and health.
            double[] max = {14.57, 5.29, 15}; // Pferd-Grenzen: Tempo, Sprung, Leben
            java.util.List<Double> frac = new java.util.ArrayList<>();
            // Fractions are added under the same conditions as the lines in texts, so frac.get(i)
            // belongs to line i.
            if (this.speed.on()) frac.add(s[0] / max[0]);
            if (this.jump.on()) frac.add(s[1] / max[1]);
            if (this.health.on()) frac.add(s[2] / max[2]);
            // Rows are 15 pixels tall when bars are drawn under the text and 10 without.
            int p = 5, rowH = this.bars.on() ? 15 : 10;
            int tw = f.width("Pferde-Werte");
            for (String t : l) {
                tw = Math.max(tw, f.width(t));
            }
            // The panel is at least 80 pixels wide plus padding; its height is a 12-pixel title
            // plus the rows plus padding, 12 + 45 + 10 - 2 = 65 for three bar rows.
            int pw = Math.max(tw, 80) + 2 * p, ph = 12 + l.size() * rowH + 2 * p - 2;
            // The panel goes 4 pixels right of the inventory window; if it would pass the screen
            // edge it moves to the left of the window, but never closer than 2 pixels to the
            // screen's left edge.
            int x = left + imageW + 4;
            if (x + pw > screenW - 2) {
                x = Math.max(2, left - pw - 4);
            }
            Draw.round(g, x, top, pw, ph, 0xE0181820);
            Draw.outline(g, x, top, pw, ph, this.accentColor.get());
            g.text(f, "Pferde-Werte", x + p, top + p, this.accentColor.get(), false);
            int y = top + p + 12;
            for (int i = 0; i < l.size(); i++) {
                g.text(f, l.get(i), x + p, y, this.textColor.get(), false);
                if (this.bars.on()) {
                    // Fractions are clamped to 0..1, so a value above the reference fills the bar
                    // and never overflows it.
                    double fr = Math.max(0, Math.min(1, frac.get(i)));
                    int bw = pw - 2 * p;
                    g.fill(x + p, y + 10, x + p + bw, y + 12, 0xFF3A3A48);
                    // Bars at 0.8 or more, at 0.55 or more, and below 0.55 each get a different
                    // fixed colour.
                    int col = fr >= 0.8 ? 0xFF3DDC97 : fr >= 0.55 ? 0xFFFFD166 : 0xFFFF4D6D;
                    g.fill(x + p, y + 10, x + p + (int) Math.round(bw * fr), y + 12, col);
                }
                y += rowH;
            }
        }
    }

    /** Angriffs-Aufladung als Balken. */
    public static class AttackIndicator extends HudModule {
        /**
         * By default the bar is hidden once the attack is fully charged.
         */
        final BoolSetting always = add(new BoolSetting("always", "Immer anzeigen", false));
        final NumberSetting width = add(new NumberSetting("width", "Breite", 34, 16, 120, 2, " px"));
        final NumberSetting height = add(new NumberSetting("height", "Höhe", 5, 2, 12, 1, " px"));
        final BoolSetting percent = add(new BoolSetting("percent", "Prozent anzeigen", false));
        final ColorSetting readyColor = add(new ColorSetting("ready_color", "Farbe wenn bereit", 0xFF3DDC97));

        public AttackIndicator() {
            super("attack_indicator", "Angriffsbalken", "Aufladung des Angriffs als Balken",
                    Category.PVP, false, 0.47f, 0.56f);
            // These common settings are passed to dropCommon; draw positions everything at fixed
            // offsets without padding or alignment and always draws the percent text with shadow.
            dropCommon(this.align, this.padding, this.shadow);
        }

        @Override
        public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
            if (mc.player == null) {
                return false;
            }
            // The charge scale is requested with a partial tick of 0; a value of 1 or more means
            // fully charged.
            float s = mc.player.getAttackStrengthScale(0);
            if (s >= 1 && !this.always.on() && !editing) {
                return false;
            }
            // In the editor a full charge is shown as 0.7, so the partially filled look is visible
            // while editing.
            float shown = editing && s >= 1 ? 0.7f : s;
            int bw = this.width.i(), bh = this.height.i();
            this.w = bw;
            this.h = bh + (this.percent.on() ? 10 : 0);
            Draw.round(g, 0, 0, bw, bh, this.backgroundColor.get());
            if (this.border.on()) {
                Draw.outline(g, 0, 0, bw, bh, this.borderColor.get());
            }
            // The fill is inset by 1 pixel on each side: with width 34 and charge 0.5 it spans
            // round(32 × 0.5) = 16 pixels, and at full charge it switches to the ready colour.
            g.fill(1, 1, 1 + Math.round((bw - 2) * shown), bh - 1,
                    shown >= 1 ? this.readyColor.get() : this.accentColor.get());
            if (this.percent.on()) {
                String t = Math.round(shown * 100) + "%";
                g.text(mc.font, t, (bw - mc.font.width(t)) / 2, bh + 2, this.textColor.get(), true);
            }
            return true;
        }
    }
}
