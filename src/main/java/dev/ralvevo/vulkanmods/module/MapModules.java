/*
 * Holds the two map modules as nested classes, and each one adds the settings returned by
 * MapStyle.INSTANCE.all() to its own list. Minimap is a HUD module. Each draw sizes the panel from
 * the map size plus 10 pixels per enabled text line. It then configures a MapView with the
 * interpolated player position, zoom and rotation, and draws terrain, entities, waypoints, the
 * player arrow and a north marker in that order. WorldMap has only settings and a help status
 * line. Its enabled state also decides whether the minimap draws waypoints.
 */
package dev.ralvevo.vulkanmods.module;

import dev.ralvevo.vulkanmods.map.MapStyle;
import dev.ralvevo.vulkanmods.map.MapView;
import dev.ralvevo.vulkanmods.setting.BoolSetting;
import dev.ralvevo.vulkanmods.setting.ModeSetting;
import dev.ralvevo.vulkanmods.setting.NumberSetting;
import dev.ralvevo.vulkanmods.setting.Setting;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;

/** Gemeinsame Rahmenklassen fuer die Karten-Module (Minimap-HUD + Weltkarten-Utility). */
public final class MapModules {
    private MapModules() {
    }

    /** Dauerhafte Mini-Karte auf dem Spielfeld. */
    public static class Minimap extends HudModule {
        public final ModeSetting shape = add(new ModeSetting("shape", "Form", "Quadrat", "Quadrat", "Rund"));
        /**
         * The map is drawn as a square of this side length, between 50 and 220 pixels in steps of
         * 5.
         */
        public final NumberSetting size = add(new NumberSetting("size", "Kartengröße", 100, 50, 220, 5, " px"));
        public final NumberSetting zoom = add(new NumberSetting("zoom", "Zoom", 1.0, 0.25, 6.0, 0.25, "x"));
        public final BoolSetting rotate = add(new BoolSetting("rotate", "Mit Blickrichtung drehen", true));
        public final BoolSetting coords = add(new BoolSetting("coords", "Koordinaten darunter", true));
        public final BoolSetting biomeLine = add(new BoolSetting("biome", "Biom darunter", false));
        public final BoolSetting waypoints = add(new BoolSetting("waypoints", "Waypoints zeigen", true));
        public final BoolSetting players = add(new BoolSetting("players", "Spieler zeigen", true));
        public final BoolSetting hostile = add(new BoolSetting("hostile", "Feindliche Mobs zeigen", true));
        public final BoolSetting passive = add(new BoolSetting("passive", "Friedliche Mobs zeigen", true));
        public final BoolSetting items = add(new BoolSetting("items", "Items zeigen", false));
        public final BoolSetting other = add(new BoolSetting("other", "Sonstige Entities", false));

        /**
         * Reused across frames; draw sets its round flag and geometry again on every call before
         * drawing with it.
         */
        private final MapView view = new MapView();

        public Minimap() {
            super("minimap", "Minimap", "Karte der Umgebung mit Entities und Waypoints",
                    Category.HUD, false, 0.84f, 0.02f);
            // Removes these inherited common settings, because the draw code below uses fixed
            // colours for the coordinate, biome and north labels.
            dropCommon(textColor, accentColor, align, shadow);
            // Added after the module's own settings, so in registration order they come after
            // them.
            for (Setting<?> s : MapStyle.INSTANCE.all()) {
                add(s);
            }
        }

        /**
         * Always returns true, with or without a player. The panel is the map plus 2 pixels of
         * padding per side, and each text line adds 10 pixels below it. For example, size 100 with
         * coordinates and biome on gives w 104 and h 124.
         */
        @Override
        public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
            int s = size.i();
            Font font = mc.font;
            int pad = 2;
            int extra = 0;
            String coordLine = null;
            String biome = null;
            if (mc.player != null && coords.on()) {
                BlockPos p = mc.player.blockPosition();
                coordLine = p.getX() + ", " + p.getY() + ", " + p.getZ();
                extra += 10;
            }
            if (mc.player != null && mc.level != null && biomeLine.on()) {
                // Shows the biome key's path with underscores turned into spaces, so "dark_forest"
                // becomes "dark forest". It falls back to "?" when the biome holder has no key.
                biome = mc.level.getBiome(mc.player.blockPosition()).unwrapKey()
                        .map(key -> key.identifier().getPath().replace('_', ' ')).orElse("?");
                extra += 10;
            }
            w = s + pad * 2;
            h = s + pad * 2 + extra;
            // Also picks how the north marker is projected onto the edge further down.
            boolean round = shape.is("Rund");
            if (background.on()) {
                g.fill(0, 0, w, h, backgroundColor.get());
            }
            int mx = pad;
            int my = pad;
            view.round = round;
            if (mc.player != null && mc.level != null) {
                float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
                LocalPlayer pl = mc.player;
                // Interpolates between the previous-tick and current position by the partial tick,
                // so the map moves smoothly between ticks. For example, xo 10, x 11 and pt 0.25
                // give 10.25.
                double px = pl.xo + (pl.getX() - pl.xo) * pt;
                double pz = pl.zo + (pl.getZ() - pl.zo) * pt;
                float yaw = pl.getViewYRot(pt);
                // With rotation on, yaw 0 gives 180 and yaw 90 gives 90. With rotation off, 0 is
                // passed and the map stays fixed.
                double rot = rotate.on() ? (180.0f - yaw) : 0.0;
                view.set(mx, my, s, s, px, pz, zoom.get(), rot);
                view.fillShape(g, 1, border.on() ? borderColor.get() : 0xFF000000);
                view.drawTerrain(g, 0xFF101014);
                // Clips entities, waypoints and the player arrow to the map square. It is disabled
                // before the N and the text lines, which can lie outside it.
                g.enableScissor(mx, my, mx + s, my + s);
                // Entity head models are used only when the style setting is on and the
                // player-list key is held, or when the debug flag is set.
                boolean models = MapStyle.INSTANCE.tabModels.on() && (mc.options.keyPlayerList.isDown() || MapStyle.debugModels);
                view.drawEntities(g, mc, new MapView.EntityFilter(
                        players.on(), hostile.on(), passive.on(), items.on(), other.on(), 300),
                        pl.getY(), pt, models);
                // Waypoints need both this module's toggle and an enabled WorldMap module.
                if (waypoints.on() && Modules.WORLD_MAP.on()) {
                    view.drawWaypoints(g, mc, true, 0.6f, -1.0, -1.0);
                }
                view.drawPlayerArrow(g, mc, px, pz, yaw);
                // Norden am Rand der Karte markieren
                double[] n = view.toScreen(px, pz - 10000.0);
                double cx = mx + s / 2.0;
                double cy = my + s / 2.0;
                double dx = n[0] - cx;
                double dy = n[1] - cy;
                // Scales that direction so the marker sits 5 pixels inside the edge. For a round
                // map it divides by the Euclidean length, giving a circle. For a square map it
                // divides by the larger axis, giving the square's border. For example, with s 100,
                // dx 0 and dy -200, k is 0.225 and the N lands 45 pixels above the centre.
                double k = round ? (s / 2.0 - 5) / Math.hypot(dx, dy) : (s / 2.0 - 5) / Math.max(Math.abs(dx), Math.abs(dy));
                g.disableScissor();
                g.centeredText(font, "N", (int) Math.round(cx + dx * k), (int) Math.round(cy + dy * k) - 4, 0xFFFF5555);
                // Text lines start 2 pixels below the map and are spaced 10 pixels apart, with
                // coordinates first.
                int ty = my + s + 2;
                if (coordLine != null) {
                    g.centeredText(font, coordLine, w / 2, ty, 0xFFECECF2);
                    ty += 10;
                }
                if (biome != null) {
                    g.centeredText(font, biome, w / 2, ty, 0xFFB0B0C0);
                }
            } else {
                // Without a player or level, draws the bordered shape filled with a flat
                // placeholder colour and a centred label.
                view.set(mx, my, s, s, 0, 0, 1.0, 0);
                view.fillShape(g, 1, border.on() ? borderColor.get() : 0xFF000000);
                view.fillShape(g, 0, 0xFF2A3A2A);
                g.centeredText(font, "Minimap", mx + s / 2, my + s / 2 - 4, 0xFFFFFFFF);
            }
            return true;
        }
    }

    /** Taste M: erkundete Karte, Waypoints als Beam oder Bereich. */
    public static class WorldMap extends Module {
        public final BoolSetting beams = add(new BoolSetting("beams", "Beams im Spiel zeigen", true));
        public final NumberSetting beamAlpha = add(new NumberSetting("beam_alpha", "Beam-Deckkraft", 0.55, 0.1, 1.0, 0.05, ""));
        public final BoolSetting areas = add(new BoolSetting("areas", "Bereiche (Fallen) im Spiel zeigen", true));
        public final BoolSetting markers = add(new BoolSetting("markers", "Symbole auf dem Bildschirm", true));
        public final ModeSetting markerNames = add(new ModeSetting("marker_names", "Namen anzeigen", "Beim Anschauen", "Immer", "Beim Anschauen", "Nie"));
        /**
         * Ranges from 50 to 10000 in steps of 50, and the top value is labelled as unlimited.
         */
        public final NumberSetting markerDistance = add(new NumberSetting("marker_distance", "Symbole bis (10000 = unbegrenzt)", 10000, 50, 10000, 50, " m"));
        public final BoolSetting entities = add(new BoolSetting("entities", "Entities auf der Weltkarte", true));
        /**
         * Starting from a minimum of 1 with a step of 2, the offered widths are odd: 1, 3, 5, 7.
         */
        public final NumberSetting brush = add(new NumberSetting("brush", "Pinselbreite beim Bereich-Aufnehmen (B/N halten)", 1, 1, 7, 2, " Blöcke"));

        /**
         * Enabled by default in the UTILITY category, unlike the minimap, which is off by default.
         */
        public WorldMap() {
            super("world_map", "Weltkarte", "Erkundete Karte (M), Waypoints als Beam oder Bereich",
                    Category.UTILITY, true);
            for (Setting<?> s : MapStyle.INSTANCE.all()) {
                add(s);
            }
        }

        /**
         * Returns a fixed help text that explains the map, waypoint and area key bindings.
         */
        @Override
        public Supplier<String> statusLine() {
            return () -> "M: Weltkarte mit Waypoint-Menü. B kurz: Beam-Waypoint, B halten und laufen: Bereich aufnehmen. "
                    + "N kurz: nummerierter Quick-Waypoint auf dem Block unter dir, "
                    + "N halten und laufen: nummerierter Quick-Bereich (ohne Dialog). Tab: Köpfe der Entities auf den Karten.";
        }
    }
}
