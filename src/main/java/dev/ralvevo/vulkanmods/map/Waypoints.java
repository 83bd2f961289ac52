/*
 * Keeps every waypoint of the current world in one shared list and mirrors it to a per-world JSON
 * file. tick must run each frame so that a change of client level can clear or reload the list;
 * until a world key is loaded, save writes nothing. Every add, remove or change rewrites the whole
 * file. emitGizmos draws beams and area outlines in the world, and renderMarkers projects icons
 * onto the HUD. Both draw only the visible waypoints of the current dimension, which here()
 * supplies.
 */
package dev.ralvevo.vulkanmods.map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.ralvevo.vulkanmods.L;
import dev.ralvevo.vulkanmods.gui.ItemIcons;
import dev.ralvevo.vulkanmods.module.MapModules;
import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.setting.ColorSetting;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

public final class Waypoints {
    /**
     * Shared by every method; all() hands out this live list itself, so callers' edits land here
     * directly but are only written to disk by add, remove, changed or save.
     */
    private static final List<Waypoint> ALL = new ArrayList<>();
    /**
     * World key whose file filled ALL; null means nothing is loaded, and save then does nothing.
     */
    private static String loadedFor;
    /**
     * Last level seen by tick, compared by identity to notice world or level switches.
     */
    private static ClientLevel level;

    private Waypoints() {}

    public static List<Waypoint> all() { return ALL; }
    
    /**
     * Builds a new list on each call by exact string match against the current dimension.
     */
    public static List<Waypoint> here() {
        List<Waypoint> l = new ArrayList<>();
        String d = MapStore.dimension();
        for (Waypoint w : ALL) if (w.dimension.equals(d)) l.add(w);
        return l;
    }

    /**
     * A waypoint already present (by equals) is not added twice, but the file is still rewritten.
     */
    public static void add(Waypoint w) { if (!ALL.contains(w)) ALL.add(w); save(); }

    public static void remove(Waypoint w) { ALL.remove(w); save(); }

    public static void changed(Waypoint w) { save(); }
    
    /**
     * Example: with names "#2", "#7" and "#x", the parse of "#x" fails and is skipped, so n ends
     * at 7 and the new waypoint is "#8".
     */
    public static void quick(Minecraft mc, Collection<BlockPos> cells) {
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) return;
        // next free number after the highest existing "#n" waypoint
        int n = 0;
        for (Waypoint w : ALL) if (w.name.startsWith("#")) {
            try { n = Math.max(n, Integer.parseInt(w.name.substring(1).trim())); }
            catch (NumberFormatException ignored) {}
        }
        n++;
        BlockPos on = p.getOnPos();
        Waypoint w = new Waypoint();
        w.type = Waypoint.Type.BEAM;
        w.name = "#" + n;
        w.x = w.x2 = on.getX();
        w.y = w.y2 = on.getY();
        w.z = w.z2 = on.getZ();
        w.dimension = MapStore.dimension();
        w.icon = "minecraft:paper";
        // A non-empty selection turns the waypoint into an area; its x/y/z still hold the player's
        // block.
        if (cells != null && !cells.isEmpty()) {
            w.type = Waypoint.Type.AREA;
            w.setCells(cells);
        }
        int[] pal = ColorSetting.PALETTE;
        // Each quick number steps three palette entries further, wrapping by the palette length;
        // alpha is forced opaque.
        w.color = 0xFF000000 | pal[(n * 3) % pal.length];
        add(w);
        String what = w.type == Waypoint.Type.AREA
                ? "Quick-Bereich " + w.name + " gesetzt (" + w.cellCount() + " Blöcke)"
                : "Quick-Waypoint " + w.name + " gesetzt (" + w.x + ", " + w.y + ", " + w.z + ")";
        p.sendOverlayMessage(L.lit(what));
    }

    /**
     * Gives gameDirectory/vulkanmods/waypoints/<key>.json, with the key from WorldKey.
     */
    private static Path file(Minecraft mc, String world) {
        return mc.gameDirectory.toPath().resolve("vulkanmods").resolve("waypoints").resolve(world + ".json");
    }

    /**
     * On leaving a world the key is cleared before the list, so no later save can overwrite the
     * file with the emptied list. A new level with the same key keeps the current list without
     * rereading.
     */
    public static void tick(Minecraft mc) {
        if (mc.level != level) {
            level = mc.level;
            if (level == null) { loadedFor = null; ALL.clear(); return; }
            String key = WorldKey.get(mc);
            if (key.equals(loadedFor)) return;
            load(mc, key);
        }
    }

    /**
     * The key is set and the list is cleared before reading. A missing file therefore leaves an
     * empty list that the next save writes over. If reading or parsing fails, the entries read so
     * far stay loaded and the file is copied aside as .json.bak before the next save replaces it.
     */
    private static void load(Minecraft mc, String key) {
        loadedFor = key;
        ALL.clear();
        Path f = file(mc, key);
        if (!Files.isRegularFile(f)) return;
        try {
            JsonElement root = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8));
            // A file without a "waypoints" array makes the loop fail, which takes the backup path
            // below.
            JsonArray arr = root.getAsJsonObject().getAsJsonArray("waypoints");
            for (JsonElement e : arr) {
                Waypoint w = new Waypoint();
                w.load(e.getAsJsonObject());
                ALL.add(w);
            }
        } catch (Exception e) {
            System.err.println("[VulkanMods] waypoints " + f + ": " + e);
            try {
                // Any earlier backup of this world is replaced.
                Files.copy(f, f.resolveSibling(key + ".json.bak"), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception copy) {
                System.err.println("[VulkanMods] waypoints " + f + ": " + copy);
            }
        }
    }

    public static void save() {
        if (loadedFor == null) return;
        JsonArray arr = new JsonArray();
        for (Waypoint w : ALL) arr.add(w.save());
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.add("waypoints", arr);
        Path f = file(Minecraft.getInstance(), loadedFor);
        try {
            Files.createDirectories(f.getParent());
            // The file is overwritten with the full pretty-printed list; errors are only logged
            // and the in-memory list stays as it is.
            Files.writeString(f, new GsonBuilder().setPrettyPrinting().create().toJson(root),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("[VulkanMods] waypoints save: " + e);
        }
    }
    
    public static void emitGizmos(double camX, double camY, double camZ) {
        MapModules.WorldMap cfg = Modules.WORLD_MAP;
        Minecraft mc = Minecraft.getInstance();
        if (!cfg.on() || mc.level == null) return;
        AreaRecorder.emitGizmos();
        // Beams run from just above the waypoint block to one above the level's maximum height.
        int top = mc.level.getMaxY() + 1;
        // Example: a render distance of 12 chunks gives 12 * 16 + 32 = 224 blocks.
        double maxDist = mc.options.getEffectiveRenderDistance() * 16.0 + 32;
        for (Waypoint w : here()) {
            if (!w.visible) continue;
            // Distance is horizontal only, measured to the waypoint's centre as given by cx/cz.
            double dx = w.cx() - camX, dz = w.cz() - camZ;
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (w.type == Waypoint.Type.BEAM) {
                if (!cfg.beams.on()) continue;
                double bx = w.x + 0.5, bz = w.z + 0.5;
                // beams beyond render distance are pulled in towards the camera
                if (dist > maxDist) { double t = maxDist / dist; bx = camX + dx * t; bz = camZ + dz * t; }
                int a = (int) Math.round(cfg.beamAlpha.get() * 255);
                int rgb = w.color & 0xFFFFFF;
                // Width grows with distance so far beams stay visible: 100 blocks gives 0.4, and
                // the cap at maxDist 224 gives at most 0.896.
                double r = Math.max(0.18, Math.min(dist, maxDist) * 0.004);
                // Fades in from 1 to 4 blocks away; at 2.5 blocks fade is 0.5, so a beam is hidden
                // when standing inside it.
                double fade = Math.max(0, Math.min(1, (dist - 1.0) / 3.0));
                // The outer glow is twice as wide at a third of the alpha.
                int ai = (int) (a * fade), ao = (int) ((a / 3) * fade);
                if (ai > 0) Gizmos.cuboid(new AABB(bx - r, w.y + 1, bz - r, bx + r, top, bz + r),
                        GizmoStyle.fill((ai << 24) | rgb));
                if (ao > 0) Gizmos.cuboid(new AABB(bx - r * 2, w.y + 1, bz - r * 2, bx + r * 2, top, bz + r * 2),
                        GizmoStyle.fill((ao << 24) | rgb));
                // The block outline is skipped when the beam has been pulled in, as it would not
                // mark the waypoint there.
                if (dist <= maxDist)
                    Gizmos.cuboid(new AABB(w.x, w.y, w.z, w.x + 1, w.y + 1, w.z + 1),
                            GizmoStyle.strokeAndFill(0xFF000000 | rgb, 2.5f, 0x30000000 | rgb));
            } else {
                if (!cfg.areas.on() || dist > maxDist) continue;
                int rgb = w.color & 0xFFFFFF;
                area(w, 0x60000000 | rgb, 0xE0000000 | rgb);
            }
        }
    }
    
    /**
     * Cells are flat x, y, z triples. An edge gets a line only when the neighbouring x/z column
     * holds no cell at any height, so cells stacked in one column count as one column.
     */
    static void area(Waypoint w, int argbFill, int argbLine) {
        int[] c = w.cells;
        Set<Long> cols = new HashSet<>();
        for (int i = 0; i < c.length; i += 3) cols.add(MapStore.key(c[i], c[i + 2]));
        for (int i = 0; i < c.length; i += 3) {
            int bx = c[i], top = c[i + 1] + 1, bz = c[i + 2];
            // A thin inset plate just above the cell's top face.
            Gizmos.cuboid(new AABB(bx + 0.02, top + 0.005, bz + 0.02, bx + 0.98, top + 0.03, bz + 0.98),
                    GizmoStyle.fill(argbFill));
            double y = top + 0.04;
            // outline only the edges that border a column outside the area
            if (!cols.contains(MapStore.key(bx, bz - 1)))
                Gizmos.line(new Vec3(bx, y, bz), new Vec3(bx + 1, y, bz), argbLine, 3);
            if (!cols.contains(MapStore.key(bx, bz + 1)))
                Gizmos.line(new Vec3(bx, y, bz + 1), new Vec3(bx + 1, y, bz + 1), argbLine, 3);
            if (!cols.contains(MapStore.key(bx - 1, bz)))
                Gizmos.line(new Vec3(bx, y, bz), new Vec3(bx, y, bz + 1), argbLine, 3);
            if (!cols.contains(MapStore.key(bx + 1, bz)))
                Gizmos.line(new Vec3(bx + 1, y, bz), new Vec3(bx + 1, y, bz + 1), argbLine, 3);
        }
    }
    
    public static void renderMarkers(GuiGraphicsExtractor g, Minecraft mc) {
        MapModules.WorldMap cfg = Modules.WORLD_MAP;
        if (!cfg.on() || !cfg.markers.on() || mc.level == null || mc.player == null) return;
        Camera cam = mc.gameRenderer.mainCamera();
        if (!cam.isInitialized()) return;
        Vec3 pos = cam.position();
        Vector3fc fw = cam.forwardVector(), up = cam.upVector(), left = cam.leftVector();
        double fov = Math.toRadians(cam.getFov());
        int sw = g.guiWidth(), sh = g.guiHeight();
        // Pinhole projection from the vertical FOV: at 480 px height and 70°, focal is 240 /
        // tan(35°) ≈ 343 px.
        double focal = sh / 2.0 / Math.tan(fov / 2.0);
        Font font = mc.font;
        double maxDist = cfg.markerDistance.get();
        String names = cfg.markerNames.get();
        for (Waypoint w : here()) {
            if (!w.visible) continue;
            double rx = w.cx() - pos.x, ry = w.cy() - pos.y, rz = w.cz() - pos.z;
            double dist = Math.sqrt(rx * rx + ry * ry + rz * rz);
            // A marker distance of 10000 or more means no limit; waypoints closer than 3 blocks
            // are always hidden.
            if (maxDist < 10000 && dist > maxDist || dist < 3) continue;
            // project into camera space and then onto the screen
            double zf = rx * fw.x() + ry * fw.y() + rz * fw.z();
            // Skips points behind or almost level with the camera plane, which would also give
            // huge screen offsets.
            if (zf < 0.2) continue;
            double xs = rx * left.x() + ry * left.y() + rz * left.z();
            double ys = rx * up.x() + ry * up.y() + rz * up.z();
            // Screen x grows to the right, opposite to the left vector: xs / zf = 0.1 with focal
            // 343 lands about 34 px left of centre.
            int px = (int) Math.round(sw / 2.0 - xs / zf * focal);
            int py = (int) Math.round(sh / 2.0 - ys / zf * focal);
            // A 20 px margin lets markers that are partly off-screen still draw.
            if (px < -20 || py < -20 || px > sw + 20 || py > sh + 20) continue;
            // True when the marker is within 40 px of the screen centre on both axes, the case the
            // looking-at name mode uses.
            boolean near = Math.abs(px - sw / 2) < 40 && Math.abs(py - sh / 2) < 40;
            g.fill(px - 10, py - 10, px + 10, py + 10, 0x70000000);
            g.fill(px - 10, py + 9, px + 10, py + 10, 0xFF000000 | w.color);
            ItemIcons.draw(g, w.iconItem(), px - 8, py - 9);
            // Example: 1534 blocks shows "1.5k m" with the default locale's decimal mark; 999.9
            // shows "999 m".
            String d = dist >= 1000 ? String.format("%.1fk m", dist / 1000) : (int) dist + " m";
            g.centeredText(font, d, px, py + 12, 0xFFFFFFFF);
            // Exact string match on the setting; any other value shows no name.
            if (names.equals("Immer") || (names.equals("Beim Anschauen") && near)) {
                int tw = font.width(w.name);
                g.fill(px - tw / 2 - 2, py - 22, px + tw / 2 + 2, py - 12, 0x90000000);
                g.centeredText(font, w.name, px, py - 21, 0xFF000000 | w.color);
            }
        }
    }
}
