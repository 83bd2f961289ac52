/*
 * Draws a full-screen world map with a waypoint sidebar and handles mouse and key input on it.
 * Each frame rebuilds a list of clickable Hit rectangles while drawing, and mouseClicked tests
 * clicks against that list, so click handling always reflects the last drawn frame. The center
 * cx/cz tracks the interpolated player position while follow is set. Dragging, zooming away from
 * the center or picking a list row clears follow. A shift-drag records a world rectangle that
 * becomes an area waypoint's cells on release, and the other create and edit actions open
 * WaypointEditScreen with this screen as parent.
 */
package dev.ralvevo.vulkanmods.gui;

import dev.ralvevo.vulkanmods.Keys;
import dev.ralvevo.vulkanmods.L;
import dev.ralvevo.vulkanmods.map.MapStore;
import dev.ralvevo.vulkanmods.map.MapStyle;
import dev.ralvevo.vulkanmods.map.MapView;
import dev.ralvevo.vulkanmods.map.Waypoint;
import dev.ralvevo.vulkanmods.map.Waypoints;
import dev.ralvevo.vulkanmods.module.Modules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class WorldMapScreen extends Screen {

    /**
     * Screen rectangle plus the action to run when a click lands inside it; created only while
     * drawing.
     */
    private record Hit(int x, int y, int w, int h, Runnable click) {}

    /**
     * Static, so the next map opened starts at the zoom last chosen with the wheel; mouseScrolled
     * writes it.
     */
    private static double savedScale = 2;

    /**
     * Buttons and icon buttons insert at index 0 and list rows append at the end, so a click on an
     * icon inside a row runs the icon, not the row.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final MapView view = new MapView();
    /**
     * World coordinates at the map center; scale is screen pixels per block, as the pan math in
     * mouseDragged shows.
     */
    private double cx, cz;
    private double scale = savedScale;
    private boolean follow = true, panning;
    /**
     * Selection corners in world coordinates: the 0 pair is fixed at press, the 1 pair follows the
     * drag.
     */
    private double selX0, selZ0, selX1, selZ1;
    private boolean selecting;
    /**
     * Pixel offset of the waypoint list; listContent and listView are recomputed by sidebar each
     * frame and used for clamping and the scrollbar.
     */
    private double listScroll;
    private int listContent, listView;
    /**
     * Waypoint under the cursor from the last drawWaypoints call; feeds the tooltip and the
     * click-to-edit path.
     */
    private Waypoint hovered;
    private boolean tabDown;

    /**
     * Fixed sidebar width; the map always gets width - SIDEBAR pixels.
     */
    private static final int SIDEBAR = 160;

    public WorldMapScreen() { super(L.lit("Weltkarte")); }

    @Override
    protected void init() {
        // Centers on the player before the first frame so nothing is drawn at the origin.
        if (follow && minecraft.player != null) {
            cx = minecraft.player.getX();
            cz = minecraft.player.getZ();
        }
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float pt) {
        g.fill(0, 0, width, height, 0xFF0B0B10);
    }

    /**
     * Draw order matters: terrain, then clipped overlays, then bars and buttons, then the sidebar,
     * each adding its Hit entries for this frame.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float pt) {
        hits.clear();
        Font f = font;
        LocalPlayer p = minecraft.player;
        // Everything below dereferences the player, so the map closes once it is gone.
        if (p == null) { onClose(); return; }

        if (follow) {
            // Interpolates between last and current tick by the partial tick, e.g. xo 10, x 12, pt
            // 0.25 gives 10.5, so follow mode moves smoothly.
            cx = p.xo + (p.getX() - p.xo) * pt;
            cz = p.zo + (p.getZ() - p.zo) * pt;
        }
        int mw = width - SIDEBAR;
        view.set(0, 0, mw, height, cx, cz, scale, 0);
        view.drawTerrain(g, 0xFF0B0B10);
        // Clips grid, entities, waypoints and selection to the map area so they never cover the
        // sidebar.
        g.enableScissor(0, 0, mw, height);
        grid(g, mw);
        if (Modules.WORLD_MAP.entities.on()) {
            // Entity models need the style option and either Tab held or the debug flag.
            boolean models = MapStyle.INSTANCE.tabModels.on()
                    && (tabDown || MapStyle.debugModels);
            view.drawEntities(g, minecraft,
                    new MapView.EntityFilter(true, true, true, false, false, 2000),
                    p.getY(), pt, models);
        }
        // Waypoints draw at full size from zoom 1 up and at 0.75 below; the return value is the
        // waypoint under the mouse.
        hovered = view.drawWaypoints(g, minecraft, false,
                scale >= 1 ? 1f : 0.75f, mouseX, mouseY);
        // Spieler als Pfeil in Blickrichtung
        double ppx = p.xo + (p.getX() - p.xo) * pt;
        double ppz = p.zo + (p.getZ() - p.zo) * pt;
        view.drawPlayerArrow(g, minecraft, ppx, ppz, p.getViewYRot(pt));
        if (selecting) {
            // Min, max and floor make a drag in any direction give the same inclusive block range,
            // e.g. 5.8 to 2.3 becomes 2..5, labelled as 4 wide.
            int x0 = (int) Math.floor(Math.min(selX0, selX1)), x1 = (int) Math.floor(Math.max(selX0, selX1));
            int z0 = (int) Math.floor(Math.min(selZ0, selZ1)), z1 = (int) Math.floor(Math.max(selZ0, selZ1));
            view.worldRect(g, x0, z0, x1, z1, 0x60FFD166);
            String s = (x1 - x0 + 1) + " × " + (z1 - z0 + 1);
            g.text(f, s, mouseX + 10, mouseY + 4, 0xFFFFD166, true);
        }
        g.disableScissor();

        // Status-Leiste oben
        g.fill(0, 0, mw, 14, 0xA0000000);
        String dim = MapStore.dimension().replace("minecraft:", "");
        String cursor = "";
        if (view.inside(mouseX, mouseY)) {
            double[] wpos = view.toWorld(mouseX, mouseY);
            int bx = (int) Math.floor(wpos[0]), bz = (int) Math.floor(wpos[1]);
            // Integer.MIN_VALUE marks an unknown height, shown as "?".
            int by = MapStore.heightAt(bx, bz, Integer.MIN_VALUE);
            cursor = "X " + bx + "  Y " + (by == Integer.MIN_VALUE ? "?" : String.valueOf(by)) + "  Z " + bz;
        }
        // %.2g keeps two significant digits, e.g. 1.5625 shows as 1.6x.
        String z = String.format("Zoom %.2gx", scale);
        // Zoom is right-aligned and the title is trimmed to the space left of it.
        int zx = mw - f.width(z) - 4;
        String title = trim(f, "Weltkarte · " + dim, zx - 4 - 8);
        g.text(f, title, 4, 3, Theme.ACCENT, false);
        // The cursor text is centered but pushed past the title, and skipped entirely if it would
        // run into the zoom label.
        int curX = Math.max(mw / 2 - f.width(cursor) / 2, 4 + f.width(title) + 12);
        if (curX + f.width(cursor) <= zx - 8) g.text(f, cursor, curX, 3, Theme.TEXT, false);
        g.text(f, z, zx, 3, Theme.TEXT_WEAK, false);

        // Hilfe
        String help = "Ziehen: verschieben · Mausrad: Zoom · Rechtsklick: Beam · Shift+Ziehen: Bereich · Tab: Modelle · Leertaste: zu dir";
        g.fill(0, height - 13, mw, height, 0xA0000000);
        g.text(f, trim(f, help, mw - 8), 4, height - 11, Theme.TEXT_WEAK, false);

        // Shown only after follow was cleared; clicking it only sets the flag, and the next frame
        // re-centers.
        if (!follow) button(g, f, 4, 18, 70, 14, "⌖ Zu mir", false, mouseX, mouseY, () -> follow = true);

        if (hovered != null)
            g.setTooltipForNextFrame(f, Component.literal(
                    hovered.name + " (" + hovered.x + ", " + hovered.y + ", " + hovered.z + ")"),
                    mouseX, mouseY);

        sidebar(g, f, mw, mouseX, mouseY);
        super.extractRenderState(g, mouseX, mouseY, pt);
    }

    private void grid(GuiGraphicsExtractor g, int mw) {
        // Grid lines only from zoom 3 up, where 16-block spacing is at least 48 pixels apart.
        if (scale < 3) return;
        double[] tl = view.toWorld(0, 0), br = view.toWorld(mw, height);
        // Starts at the 16-block multiple at or left of the visible edge, e.g. -20 gives
        // floor(-1.25)*16 = -32.
        for (int x = (int) Math.floor(tl[0] / 16) * 16; x <= br[0]; x += 16) {
            int sx = (int) Math.round(view.toScreen(x, 0)[0]);
            g.fill(sx, 0, sx + 1, height, 0x18FFFFFF);
        }
        for (int zz = (int) Math.floor(tl[1] / 16) * 16; zz <= br[1]; zz += 16) {
            int sy = (int) Math.round(view.toScreen(0, zz)[1]);
            g.fill(0, sy, mw, sy + 1, 0x18FFFFFF);
        }
    }

    private void sidebar(GuiGraphicsExtractor g, Font f, int x0, int mx, int my) {
        int w = SIDEBAR;
        g.fill(x0, 0, width, height, Theme.a(Theme.PANEL, 240));
        g.fill(x0, 0, x0 + 1, height, Theme.a(Theme.ACCENT, 128));
        List<Waypoint> list = Waypoints.here();
        String cnt = String.valueOf(list.size());
        g.text(f, trim(f, "Waypoints", w - 24 - f.width(cnt)), x0 + 8, 8, Theme.TEXT, false);
        g.text(f, cnt, width - 8 - f.width(cnt), 8, Theme.TEXT_WEAK, false);
        // Two buttons with 8-pixel outer margins and a 4-pixel gap: (160 - 20) / 2 = 70 each.
        int bw = (w - 20) / 2;
        button(g, f, x0 + 8, 22, bw, 16, "+ Beam", true, mx, my, () -> newWaypoint(Waypoint.Type.BEAM));
        button(g, f, x0 + 12 + bw, 22, bw, 16, "+ Bereich", true, mx, my, () -> newWaypoint(Waypoint.Type.AREA));

        int top = 44, bottom = height - 28;
        listView = bottom - top;
        int rowH = 24;
        // Each row takes 24 pixels plus a 2-pixel gap; the scroll is clamped to 0..content-view,
        // and to 0 when everything fits.
        listContent = list.size() * (rowH + 2);
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, listContent - listView)));

        if (list.isEmpty()) {
            List<FormattedCharSequence> lines = f.split(
                    L.ft("Noch keine Waypoints. Rechtsklick auf die Karte oder Taste B im Spiel."), w - 16);
            // Prints only the wrapped lines whose 9-pixel height still fits above the list bottom.
            for (int i = 0; i < lines.size() && top + 4 + i * 10 + 9 <= bottom; i++)
                g.text(f, lines.get(i), x0 + 8, top + 4 + i * 10, Theme.TEXT_WEAK, false);
        }
        g.enableScissor(x0, top, width, bottom);
        LocalPlayer p = minecraft.player;
        for (int i = 0; i < list.size(); i++) {
            Waypoint wp = list.get(i);
            int ry = top + i * (rowH + 2) - (int) listScroll;
            // Skips rows fully outside the list band; partly visible ones are drawn and clipped by
            // the scissor.
            if (ry + rowH < top || ry > bottom) continue;
            // Also requires the cursor inside the band, so a clipped part of a row never
            // highlights.
            boolean hover = Draw.inside(mx, my, x0 + 6, ry, w - 12, rowH) && my >= top && my < bottom;
            Draw.round(g, x0 + 6, ry, w - 12, rowH, hover ? 0xC0303040 : 0xA0242430);
            g.fill(x0 + 6, ry + 3, x0 + 8, ry + rowH - 3, 0xFF000000 | wp.color);
            ItemIcons.draw(g, wp.iconItem(), x0 + 11, ry + 4);
            // Horizontal distance only, rounded down to whole blocks.
            int dist = (int) Math.sqrt(Math.pow(wp.cx() - p.getX(), 2) + Math.pow(wp.cz() - p.getZ(), 2));
            // Leaves room for the icon at the left and the two icon buttons at the right.
            int textW = w - 12 - 30 - 30;
            g.text(f, trim(f, wp.name, textW), x0 + 30, ry + 3, wp.visible ? Theme.TEXT : Theme.TEXT_WEAK, false);
            String sub = (wp.type == Waypoint.Type.AREA ? "Bereich · " : "") + dist + " m";
            g.text(f, trim(f, sub, textW), x0 + 30, ry + 13, Theme.TEXT_WEAK, false);
            int ix = width - 8 - 12;
            boolean inList = my >= top && my < bottom;
            // Icon buttons are inactive when the cursor is outside the list band, so hidden ones
            // cannot be clicked.
            iconButton(g, f, ix, ry + 6, "✎", mx, my, inList,
                    () -> minecraft.gui.setScreen(new WaypointEditScreen(this, wp, false)));
            iconButton(g, f, ix - 14, ry + 6, wp.visible ? "◉" : "○", mx, my, inList,
                    () -> { wp.visible = !wp.visible; Waypoints.changed(wp); });
            // The row hit is clipped to the visible band; clicking it centers the map on the
            // waypoint and stops following.
            if (inList)
                hits.add(new Hit(x0 + 6, Math.max(ry, top), w - 12,
                        Math.min(ry + rowH, bottom) - Math.max(ry, top), () -> {
                    follow = false;
                    cx = wp.cx();
                    cz = wp.cz();
                }));
        }
        g.disableScissor();
        if (listContent > listView) {
            // Thumb height is proportional with a 16-pixel minimum, e.g. view 200, content 400
            // gives 100, and scroll 100 of 200 places it 50 pixels down.
            int bh = Math.max(16, listView * listView / listContent);
            int by = top + (int) ((listView - bh) * (listScroll / (listContent - listView)));
            g.fill(width - 3, by, width - 1, by + bh, 0x80FFFFFF);
        }
        button(g, f, x0 + 8, height - 22, w - 16, 16, "Schließen", false, mx, my, this::onClose);
    }

    private void iconButton(GuiGraphicsExtractor g, Font f, int x, int y, String label,
                            int mx, int my, boolean active, Runnable click) {
        // A 13-pixel square hit area around a 10-pixel-wide centered label.
        boolean hover = active && Draw.inside(mx, my, x - 1, y - 1, 12, 12);
        if (hover) Draw.round(g, x - 2, y - 2, 13, 13, 0x40FFFFFF);
        g.text(f, label, x + (10 - f.width(label)) / 2, y + 1,
                hover ? Theme.TEXT : Theme.TEXT_WEAK, false);
        if (active) hits.add(0, new Hit(x - 2, y - 2, 13, 13, click));
    }

    private void button(GuiGraphicsExtractor g, Font f, int x, int y, int w, int h, String label,
                        boolean primary, int mx, int my, Runnable click) {
        boolean hover = Draw.inside(mx, my, x, y, w, h);
        int bg = primary ? (hover ? 0xFF8E72FF : Theme.ACCENT) : (hover ? 0xC03A3A48 : 0xA02A2A36);
        Draw.round(g, x, y, w, h, bg);
        String l = trim(f, label, w - 4);
        g.text(f, l, x + (w - f.width(l)) / 2, y + (h - 8) / 2, Theme.TEXT, false);
        hits.add(0, new Hit(x, y, w, h, click));
    }

    private static String trim(Font f, String s, int max) {
        // Translates first, so the width check measures the text actually shown.
        s = L.t(s);
        if (f.width(s) <= max) return s;
        while (!s.isEmpty() && f.width(s + "…") > max) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    private void newWaypoint(Waypoint.Type type) {
        LocalPlayer p = minecraft.player;
        // Area waypoints are not built here: the map closes and an instruction appears in the
        // overlay.
        if (type == Waypoint.Type.AREA) {
            onClose();
            p.sendOverlayMessage(L.lit("Halte B gedrückt und lauf über die Fläche, die markiert werden soll"));
            return;
        }
        // The third argument is true for waypoints created on this screen and false when an
        // existing one is edited.
        Waypoint w = WaypointEditScreen.atPlayer(minecraft, type);
        minecraft.gui.setScreen(new WaypointEditScreen(this, w, true));
    }

    /** Boden-Y eines Punkts: erst aus dem Kartenspeicher, sonst "eins unter der Spielerhöhe". */
    private int groundY(int x, int z) {
        int h = MapStore.heightAt(x, z, Integer.MIN_VALUE);
        if (h != Integer.MIN_VALUE) return h;
        return minecraft.player.getBlockY() - 1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        // Button index 1 first tries the frame's hits in list order; the first match wins.
        if (e.button() == 1) {
            for (Hit h : hits) {
                if (Draw.inside(e.x(), e.y(), h.x(), h.y(), h.w(), h.h())) {
                    h.click().run();
                    return true;
                }
            }
            if (view.inside(e.x(), e.y())) {
                // Over a waypoint marker the click opens its editor instead of panning or
                // selecting.
                if (hovered != null) {
                    minecraft.gui.setScreen(new WaypointEditScreen(this, hovered, false));
                    return true;
                }
                if (e.hasShiftDown()) {
                    double[] wpos = view.toWorld(e.x(), e.y());
                    selX0 = selX1 = wpos[0];
                    selZ0 = selZ1 = wpos[1];
                    selecting = true;
                } else {
                    panning = true;
                }
                return true;
            }
        } else if (e.button() == 3 && view.inside(e.x(), e.y())) {
            double[] wpos = view.toWorld(e.x(), e.y());
            Waypoint w = WaypointEditScreen.atPlayer(minecraft, Waypoint.Type.BEAM);
            w.x = (int) Math.floor(wpos[0]);
            w.z = (int) Math.floor(wpos[1]);
            w.y = groundY(w.x, w.z);
            minecraft.gui.setScreen(new WaypointEditScreen(this, w, true));
            return true;
        }
        return super.mouseClicked(e, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        if (panning) {
            follow = false;
            // Divides the pixel delta by scale to get blocks, e.g. 40 pixels at scale 2 moves 20
            // blocks, opposite to the drag so the map follows the cursor.
            cx -= dx / scale;
            cz -= dy / scale;
            return true;
        }
        if (selecting) {
            double[] wpos = view.toWorld(e.x(), e.y());
            selX1 = wpos[0];
            selZ1 = wpos[1];
            return true;
        }
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        // Any release ends panning, whichever button it was.
        panning = false;
        if (selecting) {
            selecting = false;
            int x0 = (int) Math.floor(Math.min(selX0, selX1)), x1 = (int) Math.floor(Math.max(selX0, selX1));
            int z0 = (int) Math.floor(Math.min(selZ0, selZ1)), z1 = (int) Math.floor(Math.max(selZ0, selZ1));
            // The long product cannot overflow; the limit is 8192 cells, so 64 × 128 passes and
            // 100 × 82 = 8200 is refused.
            if ((long) (x1 - x0 + 1) * (z1 - z0 + 1) > 8192) {
                minecraft.player.sendOverlayMessage(L.lit("Bereich zu groß (max. 8192 Blöcke)"));
                return true;
            }
            Waypoint w = WaypointEditScreen.atPlayer(minecraft, Waypoint.Type.AREA);
            List<BlockPos> cells = new ArrayList<>();
            // Cells are built row by row, each with its own ground height.
            for (int zz = z0; zz <= z1; zz++)
                for (int xx = x0; xx <= x1; xx++) cells.add(new BlockPos(xx, groundY(xx, zz), zz));
            w.setCells(cells);
            minecraft.gui.setScreen(new WaypointEditScreen(this, w, true));
            return true;
        }
        return super.mouseReleased(e);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // The wheel over the sidebar scrolls 16 pixels per step; sidebar clamps the value on the
        // next frame.
        if (mx >= width - SIDEBAR) {
            listScroll -= sy * 16;
            return true;
        }
        double[] before = view.toWorld(mx, my);
        // Zoom steps by 1.25 in and 0.8 (its inverse) out, clamped to 0.125..16; at a limit
        // nothing changes.
        double ns = Math.max(0.125, Math.min(16, scale * (sy > 0 ? 1.25 : 0.8)));
        if (ns == scale) return true;
        savedScale = ns;
        scale = ns;
        // The view must carry the new scale before the second toWorld, or before and after would
        // match.
        view.set(0, 0, width - SIDEBAR, height, cx, cz, scale, 0);
        double[] after = view.toWorld(mx, my);
        // Shifts the center so the world point under the cursor stays put, e.g. before 100 and
        // after 90 adds 10; following continues only if the cursor is within 2 pixels of the map
        // center.
        if (!follow || Math.abs(mx - (width - SIDEBAR) / 2.0) > 2 || Math.abs(my - height / 2.0) > 2) {
            follow = false;
            cx += before[0] - after[0];
            cz += before[1] - after[1];
        }
        return true;
    }

    @Override
    public boolean keyReleased(KeyEvent e) {
        // Clears the flag that lets entity models show while the player-list key is held.
        if (minecraft.options.keyPlayerList.matches(e)) tabDown = false;
        return super.keyReleased(e);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        if (minecraft.options.keyPlayerList.matches(e)) { tabDown = true; return true; }
        // The map key closes the map from inside it.
        if (Keys.WORLD_MAP.matches(e)) { onClose(); return true; }
        // Key code 44 only re-enables follow; the next frame re-centers on the player.
        if (e.key() == 44) { follow = true; return true; }
        return super.keyPressed(e);
    }
}
