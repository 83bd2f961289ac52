/*
 * Shows a modal editor for one waypoint that works on a copy (`wp`) of the given `original`, so
 * edits stay off the stored waypoint until saved. `init` builds the text boxes, and their
 * responders write straight into the copy. Each frame, `extractRenderState` redraws the panel and
 * rebuilds `hits`, the list of click rectangles for the hand-drawn toggles, swatches, buttons and
 * icon cells. `mouseClicked` then walks that list. Saving either adds the copy as a new waypoint
 * or loads its saved form into `original` and reports the change; cancel and Escape just return to
 * the parent screen.
 */
package dev.ralvevo.vulkanmods.gui;

import dev.ralvevo.vulkanmods.L;
import dev.ralvevo.vulkanmods.map.MapStore;
import dev.ralvevo.vulkanmods.map.Waypoint;
import dev.ralvevo.vulkanmods.map.Waypoints;
import dev.ralvevo.vulkanmods.setting.ColorSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Waypoint editor: name, type, coordinates and a searchable item-icon picker. */
public class WaypointEditScreen extends Screen {
    /**
     * Item list for the icon picker, shared by every instance and built once on the first `init`.
     * Each entry's search text is the registry path plus the localized name, lowercased, using the
     * language active at that moment.
     */
    private static List<ItemEntry> allItems;

    private final Screen parent;
    /**
     * The waypoint passed in; it is only written back to on save, or removed by the delete button.
     */
    private final Waypoint original;
    /**
     * Working copy that all widgets and responders modify.
     */
    private final Waypoint wp;
    private final boolean isNew;

    /**
     * Clickable rectangle recorded during drawing; `mouseClicked` runs `click` for the first one
     * containing the cursor.
     */
    private record Hit(int x, int y, int w, int h, Runnable click) {}

    private record ItemEntry(Item item, String search) {}

    /**
     * Cleared at the start of every frame and refilled in draw order, so it always matches what
     * was last drawn.
     */
    private final List<Hit> hits = new ArrayList<>();
    private EditBox name;
    /**
     * Indexes 0–2 are the first corner and 3–5 the second, matching the order in `setCoord` and
     * `syncCoords`.
     */
    private final EditBox[] coords = new EditBox[6]; // x1 y1 z1 x2 y2 z2
    private EditBox search;
    private List<ItemEntry> filtered = new ArrayList<>();
    /**
     * Top visible icon row, possibly fractional from scrolling; clamped to [0, iconRows -
     * iconViewRows] each frame in `iconGrid`.
     */
    private double iconScroll;
    private int iconRows;
    private int iconViewRows;

    public WaypointEditScreen(Screen parent, Waypoint w, boolean isNew) {
        super(L.lit("Waypoint"));
        this.parent = parent;
        original = w;
        wp = w.copy();
        this.isNew = isNew;
    }

    /** A fresh waypoint at the player, auto-named and colored. */
    public static Waypoint atPlayer(Minecraft mc, Waypoint.Type type) {
        Waypoint w = new Waypoint();
        LocalPlayer p = mc.player;
        w.type = type;
        w.x = w.x2 = p.getBlockX();
        w.y = w.y2 = p.getBlockY() - (type == Waypoint.Type.AREA ? 1 : 0);
        w.z = w.z2 = p.getBlockZ();
        w.dimension = MapStore.dimension();
        int n = Waypoints.here().size() + 1;
        w.name = (type == Waypoint.Type.AREA ? "Bereich " : "Waypoint ") + n;
        w.icon = type == Waypoint.Type.AREA ? "minecraft:tnt" : "minecraft:compass";
        int[] pal = ColorSetting.PALETTE;
        w.color = 0xFF000000 | pal[(n * 3) % pal.length];
        return w;
    }

    /**
     * Centered panel rectangle as {x, y, w, h}, capped at 440x300 with at least 8 px margin. For
     * example, a 300 px wide screen gives pw = 284 and x = 8.
     */
    private int[] panel() {
        int pw = Math.min(width - 16, 440);
        int ph = Math.min(height - 16, 300);
        return new int[] { (width - pw) / 2, (height - ph) / 2, pw, ph };
    }

    @Override
    protected void init() {
        // Skips air so it can't be chosen as an icon.
        if (allItems == null) {
            allItems = new ArrayList<>();
            for (var it : BuiltInRegistries.ITEM) {
                if (it == Items.AIR) continue;
                String path = BuiltInRegistries.ITEM.getKey(it).getPath();
                String local = Component.translatable(it.getDescriptionId()).getString();
                allItems.add(new ItemEntry(it, (path + " " + local).toLowerCase(Locale.ROOT)));
            }
        }
        int[] p = panel();
        int fx = p[0] + 10, fw = 190;
        name = new EditBox(font, fx + 42, p[1] + 28, fw - 42, 14, L.lit("Name"));
        name.setMaxLength(48);
        name.setValue(wp.name);
        // The responder keeps `wp.name` in sync on every keystroke.
        name.setResponder(v -> wp.name = v);
        addRenderableWidget(name);

        int[] vals = {wp.x, wp.y, wp.z, wp.x2, wp.y2, wp.z2};
        for (int i = 0; i < 6; i++) {
            int row = i / 3, col = i % 3;
            // Three boxes share the 148 px left after the label column, with 4 px gaps: cw =
            // (190-42-8)/3 = 46, so columns start at +0, +50 and +100. The second row sits 34 px
            // lower.
            int cw = (fw - 42 - 8) / 3;
            EditBox b =
                    new EditBox(
                            font, fx + 42 + col * (cw + 4), p[1] + 70 + row * 34, cw, 14, L.lit("coord"));
            // Nine characters are enough for a signed coordinate of up to eight digits.
            b.setMaxLength(9);
            b.setValue(String.valueOf(vals[i]));
            final int idx = i;
            b.setResponder(v -> setCoord(idx, v));
            coords[i] = b;
            addRenderableWidget(b);
        }

        search = new EditBox(font, p[0] + 214, p[1] + 28, p[2] - 224, 14, L.lit("Suche"));
        search.setHint(L.lit("Item suchen…").withColor(0x9A9AAB));
        search.setResponder(v -> refilter());
        addRenderableWidget(search);
        // Fills `filtered` before the first frame and hides coordinate boxes to match the current
        // type.
        refilter();
        updateAreaFields();
    }

    /**
     * Input that doesn't parse, such as "" or a lone "-" while typing, is ignored. The waypoint
     * then keeps its last valid value instead of being reset.
     */
    private void setCoord(int i, String v) {
        int n;
        try {
            n = Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return;
        }
        switch (i) {
            case 0: wp.x = n; break;
            case 1: wp.y = n; break;
            case 2: wp.z = n; break;
            case 3: wp.x2 = n; break;
            case 4: wp.y2 = n; break;
            default: wp.z2 = n; break;
        }
    }

    /**
     * Writes the waypoint's current coordinates back into the boxes after code-driven changes
     * (type switch, player or look position). The null check covers calls made before `init` has
     * created the boxes.
     */
    private void syncCoords() {
        int[] vals = {wp.x, wp.y, wp.z, wp.x2, wp.y2, wp.z2};
        for (int i = 0; i < 6; i++)
            if (coords[i] != null) coords[i].setValue(String.valueOf(vals[i]));
    }

    /**
     * Beam mode shows only the first-corner boxes; area mode hides all six, so `field` skips
     * drawing their frames too.
     */
    private void updateAreaFields() {
        boolean area = wp.type == Waypoint.Type.AREA;
        for (int i = 0; i < 6; i++)
            coords[i].visible = !area && i < 3; // beam: single point
    }

    /**
     * An empty or blank query keeps every item. The scroll resets to the top so a shorter result
     * list isn't viewed from a row past its end.
     */
    private void refilter() {
        String q = search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT);
        filtered = new ArrayList<>();
        for (ItemEntry e : allItems)
            if (q.isEmpty() || e.search().contains(q)) filtered.add(e);
        iconScroll = 0;
    }

    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float pt) {
        g.fill(0, 0, width, height, 0x90000000);
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor g, int mouseX, int mouseY, float pt) {
        // Hits must be rebuilt before drawing because each helper below appends its rectangle as
        // it draws.
        hits.clear();
        Font f = font;
        int[] p = panel();
        int px = p[0], py = p[1], pw = p[2], ph = p[3];
        Draw.round(g, px, py, pw, ph, Theme.a(Theme.PANEL, 240));
        Draw.outline(g, px, py, pw, ph, Theme.a(Theme.ACCENT, 0x90));
        g.text(
                f,
                trim(f, isNew ? "Neuer Waypoint" : "Waypoint bearbeiten", pw - 20),
                px + 10,
                py + 9,
                Theme.TEXT,
                false);

        int fx = px + 10, fw = 190;
        g.text(f, "Name", fx, py + 31, Theme.TEXT_WEAK, false);
        field(g, name);

        g.text(f, "Typ", fx, py + 51, Theme.TEXT_WEAK, false);
        // Two toggles split 144 px with a 4 px gap: tw = (190-42-4)/2 = 72.
        int tw = (fw - 42 - 4) / 2;
        toggle(
                g, f, fx + 42, py + 47, tw, "Beam", wp.type == Waypoint.Type.BEAM, mouseX, mouseY,
                () -> setType(Waypoint.Type.BEAM));
        toggle(
                g, f, fx + 46 + tw, py + 47, tw, "Bereich", wp.type == Waypoint.Type.AREA,
                mouseX, mouseY, () -> setType(Waypoint.Type.AREA));

        boolean area = wp.type == Waypoint.Type.AREA;
        int sb = (fw - 42 - 4) / 2, cy;
        if (area) {
            g.text(f, "Fläche", fx, py + 73, Theme.TEXT_WEAK, false);
            // The area's block extents are shown as max - min + 1 on X and Z. For example, minX =
            // -2 and maxX = 2 gives 5.
            if (wp.cellCount() > 0) {
                int sx = wp.maxX() - wp.minX() + 1, sz = wp.maxZ() - wp.minZ() + 1;
                g.text(
                        f,
                        trim(f, wp.cellCount() + " Blöcke (" + sx + " × " + sz + ")", fw - 42),
                        fx + 42,
                        py + 73,
                        Theme.TEXT,
                        false);
            } else
                g.text(f, "noch leer", fx + 42, py + 73, 0xFFFF4D6D, false);
            // Hint for drawing a new area by walking.
            var hint = f.split(L.ft("Neu aufnehmen: im Spiel B gedrückt halten und über die Fläche laufen."), fw - 42);
            // At most three wrapped lines are drawn so the hint stays within the 34 px before `cy`
            // = py + 120.
            for (int i = 0; i < Math.min(3, hint.size()); i++)
                g.text(f, hint.get(i), fx + 42, py + 86 + i * 10, Theme.TEXT_WEAK, false);
            cy = py + 120;
        } else {
            g.text(f, "X Y Z", fx, py + 73, Theme.TEXT_WEAK, false);
            for (int i = 0; i < 3; i++) field(g, coords[i]);
            small(
                    g, f, fx + 42, py + 87, sb, "Meine Pos.", mouseX, mouseY,
                    () -> fromPlayer(false));
            small(
                    g, f, fx + 46 + sb, py + 87, sb, "Blickziel", mouseX, mouseY,
                    () -> fromLook(false));
            cy = py + 104;
        }

        // Color swatches.
        g.text(f, "Farbe", fx, cy + 4, Theme.TEXT_WEAK, false);
        int[] pal = ColorSetting.PALETTE;
        int perRow = 8;
        for (int i = 0; i < pal.length; i++) {
            int col = 0xFF000000 | pal[i];
            int bx = fx + 42 + (i % perRow) * 18, by = cy + (i / perRow) * 14;
            // Selection compares RGB only, so a stored color with a different alpha still
            // highlights its swatch.
            boolean sel = (wp.color & 0xFFFFFF) == (pal[i] & 0xFFFFFF);
            if (sel) g.fill(bx - 1, by - 1, bx + 15, by + 12, Theme.TEXT);
            g.fill(bx, by, bx + 14, by + 11, col);
            hits.add(new Hit(bx, by, 14, 11, () -> wp.color = col));
        }
        // Ceiling division: 20 colors at 8 per row gives 3 rows.
        int rows = (pal.length + perRow - 1) / perRow;

        // Selected icon preview.
        int iy = cy + rows * 14 + 6;
        g.text(f, "Symbol", fx, iy + 5, Theme.TEXT_WEAK, false);
        Draw.round(g, fx + 42, iy, 20, 20, 0xA0181820);
        // A one-pixel bar under the icon preview shows the chosen color.
        g.fill(fx + 42, iy + 19, fx + 62, iy + 20, 0xFF000000 | wp.color);
        ItemIcons.draw(g, wp.iconItem(), fx + 44, iy + 2);
        g.text(
                f,
                trim(f, Component.translatable(wp.iconItem().getDescriptionId()).getString(), fw - 72),
                fx + 68,
                iy + 6,
                Theme.TEXT,
                false);

        // Buttons.
        int by = py + ph - 24, bw = 60;
        // Buttons are laid out right to left with 4 px gaps: Save at the far right, Cancel next to
        // it, and Delete only when editing an existing waypoint.
        button(g, f, px + pw - 10 - bw, by, bw, 16, "Speichern", true, mouseX, mouseY, this::saveAndClose);
        button(
                g, f, px + pw - 14 - bw * 2, by, bw, 16, "Abbrechen", false, mouseX, mouseY, this::onClose);
        if (!isNew)
            button(
                    g, f, px + pw - 18 - bw * 3, by, bw, 16, "Löschen", false, mouseX, mouseY,
                    () -> {
                        Waypoints.remove(original);
                        minecraft.gui.setScreen(parent);
                    });

        // Item icon picker (right column).
        iconGrid(g, f, px + 214, py + 48, pw - 224, by - 22 - (py + 48), mouseX, mouseY);

        // Drawn last so the real EditBoxes render on top of the frames drawn by `field`.
        super.extractRenderState(g, mouseX, mouseY, pt);
    }

    private void iconGrid(
            GuiGraphicsExtractor g, Font f, int x, int y, int w, int h, int mx, int my) {
        field(g, search);
        Draw.round(g, x, y, w, h, 0x80181820);
        // Column count is at least 1 even for a very narrow picker. With 100 matches, 10 columns
        // and 6 visible rows, iconRows = 10 and the scroll is clamped to 0..4.
        int cell = 18, cols = Math.max(1, (w - 6) / cell);
        iconRows = (filtered.size() + cols - 1) / cols;
        iconViewRows = Math.max(1, (h - 4) / cell);
        iconScroll = Math.max(0, Math.min(iconScroll, Math.max(0, iconRows - iconViewRows)));
        int first = (int) iconScroll;
        Item hoverItem = null;
        for (int r = 0; r < iconViewRows; r++)
            for (int c = 0; c < cols; c++) {
                // Index of the item in `filtered`; the break stops the row once the list runs out,
                // and later rows then hit the same break at c = 0.
                int i = (first + r) * cols + c;
                if (i >= filtered.size()) break;
                Item it = filtered.get(i).item();
                int cx = x + 3 + c * cell, cy = y + 2 + r * cell;
                boolean sel = it == wp.iconItem();
                boolean hover = Draw.inside(mx, my, cx, cy, cell, cell);
                if (sel) Draw.round(g, cx, cy, cell, cell, Theme.ACCENT_SOFT);
                else if (hover) Draw.round(g, cx, cy, cell, cell, 0x40FFFFFF);
                ItemIcons.draw(g, it, cx + 1, cy + 1);
                if (hover) hoverItem = it;
                // Each visible cell registers a hit that sets the icon on the working copy.
                hits.add(new Hit(cx, cy, cell, cell, () -> wp.setIcon(it)));
            }
        // scrollbar
        if (iconRows > iconViewRows) {
            // The thumb height is proportional to the visible fraction, but at least 10 px. Its
            // offset follows iconScroll over the maximum scroll, so the thumb reaches the bottom
            // at full scroll.
            int bh = Math.max(10, h * iconViewRows / iconRows);
            int byy = y + (int) ((h - bh) * (iconScroll / (iconRows - iconViewRows)));
            g.fill(x + w - 2, byy, x + w, byy + bh, 0x80FFFFFF);
        }
        if (hoverItem != null)
            g.setTooltipForNextFrame(f, Component.translatable(hoverItem.getDescriptionId()), mx, my);
    }

    /**
     * Draws only a background frame and a focus outline; the EditBox draws its own text later
     * through `super`.
     */
    private void field(GuiGraphicsExtractor g, EditBox b) {
        if (b == null || !b.visible) return;
        Draw.round(g, b.getX() - 2, b.getY() - 1, b.getWidth() + 4, b.getHeight() + 2, b.isFocused() ? 0xE0303040 : 0xA0181820);
        if (b.isFocused())
            Draw.outline(g, b.getX() - 2, b.getY() - 1, b.getWidth() + 4, b.getHeight() + 2, Theme.ACCENT);
    }

    /**
     * Switching to beam moves the point to the floored midpoint of the two corners: x = -3 and x2
     * = 0 gives floorDiv(-3, 2) = -2, where plain division would give -1. The beam then sits one
     * block above the higher corner.
     */
    private void setType(Waypoint.Type t) {
        if (wp.type == t) return;
        // An empty area gets a 3x3 patch below the point; a beam moves to the area's centre.
        wp.type = t;
        if (t == Waypoint.Type.AREA && wp.cellCount() == 0) {
            wp.fillRect(wp.x - 1, wp.z - 1, wp.x + 1, wp.z + 1, wp.y - 1);
        } else if (t == Waypoint.Type.BEAM) {
            wp.x = Math.floorDiv(wp.x + wp.x2, 2);
            wp.z = Math.floorDiv(wp.z + wp.z2, 2);
            wp.y = Math.max(wp.y, wp.y2) + 1;
        }
        syncCoords();
        updateAreaFields();
    }

    /**
     * For areas the Y is the block under the player, as in `atPlayer`. `second` picks which corner
     * is set.
     */
    private void fromPlayer(boolean second) {
        LocalPlayer p = minecraft.player;
        if (p == null) return;
        int y = p.getBlockY() - (wp.type == Waypoint.Type.AREA ? 1 : 0);
        if (second) {
            wp.x2 = p.getBlockX();
            wp.y2 = y;
            wp.z2 = p.getBlockZ();
        } else {
            wp.x = p.getBlockX();
            wp.y = y;
            wp.z = p.getBlockZ();
        }
        syncCoords();
    }

    /**
     * Looks up to 256 blocks along the view ray. A beam is placed on top of the targeted block (y
     * + 1), while an area uses the block itself. A miss leaves everything unchanged.
     */
    private void fromLook(boolean second) {
        LocalPlayer p = minecraft.player;
        if (p == null) return;
        HitResult hr = p.pick(256, 1, false);
        if (hr instanceof BlockHitResult b && hr.getType() == HitResult.Type.BLOCK) {
            BlockPos bp = b.getBlockPos();
            int y = wp.type == Waypoint.Type.BEAM ? bp.getY() + 1 : bp.getY();
            if (second) {
                wp.x2 = bp.getX();
                wp.y2 = y;
                wp.z2 = bp.getZ();
            } else {
                wp.x = bp.getX();
                wp.y = y;
                wp.z = bp.getZ();
            }
            syncCoords();
        }
    }

    /**
     * A blank name falls back to a generic one. An empty area refuses to save and keeps the screen
     * open. Beams drop their cells and collapse the second corner onto the first. An existing
     * waypoint is updated in place through save/load, so other holders of `original` see the
     * change.
     */
    private void saveAndClose() {
        if (wp.name.isBlank()) wp.name = wp.type == Waypoint.Type.AREA ? "Bereich" : "Waypoint";
        if (wp.type == Waypoint.Type.AREA && wp.cellCount() == 0) return;
        if (wp.type == Waypoint.Type.BEAM) {
            wp.cells = new int[0];
            wp.x2 = wp.x;
            wp.y2 = wp.y;
            wp.z2 = wp.z;
        }
        if (isNew) Waypoints.add(wp);
        else {
            original.load(wp.save());
            Waypoints.changed(original);
        }
        minecraft.gui.setScreen(parent);
    }

    // ---- widget helpers ----
    private void toggle(
            GuiGraphicsExtractor g, Font f, int x, int y, int w, String label, boolean on,
            int mx, int my, Runnable click) {
        boolean hover = Draw.inside(mx, my, x, y, w, 14);
        Draw.round(g, x, y, w, 14, on ? Theme.ACCENT : (hover ? 0xC03A3A48 : 0xA02A2A36));
        String l = trim(f, label, w - 4);
        g.text(f, l, x + (w - f.width(l)) / 2, y + 3, Theme.TEXT, false);
        hits.add(new Hit(x, y, w, 14, click));
    }

    private void small(
            GuiGraphicsExtractor g, Font f, int x, int y, int w, String label, int mx, int my,
            Runnable click) {
        boolean hover = Draw.inside(mx, my, x, y, w, 12);
        Draw.round(g, x, y, w, 12, hover ? 0xC03A3A48 : 0xA02A2A36);
        String l = trim(f, label, w - 4);
        g.text(f, l, x + (w - f.width(l)) / 2, y + 2, Theme.TEXT_WEAK, false);
        hits.add(new Hit(x, y, w, 12, click));
    }

    private void button(
            GuiGraphicsExtractor g, Font f, int x, int y, int w, int h, String label,
            boolean primary, int mx, int my, Runnable click) {
        boolean hover = Draw.inside(mx, my, x, y, w, h);
        int bg = primary ? (hover ? 0xFF8E72FF : Theme.ACCENT) : (hover ? 0xC03A3A48 : 0xA02A2A36);
        Draw.round(g, x, y, w, h, bg);
        String l = trim(f, label, w - 4);
        g.text(f, l, x + (w - f.width(l)) / 2, y + (h - 8) / 2, Theme.TEXT, false);
        hits.add(new Hit(x, y, w, h, click));
    }

    /**
     * Translates first, so the width check applies to the text actually shown. It then drops
     * characters until the text plus "…" fits; for very small widths this can leave just "…".
     */
    private static String trim(Font f, String s, int max) {
        s = L.t(s);
        if (f.width(s) <= max) return s;
        while (!s.isEmpty() && f.width(s + "…") > max) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    // ---- input ----
    @Override
    public boolean mouseClicked(
            MouseButtonEvent e, boolean doubleClick) {
        // EditBoxes get the click first. The hit list is checked only for button code 1, and focus
        // is cleared so typing no longer goes to a text box.
        if (super.mouseClicked(e, doubleClick)) return true;
        if (e.button() == 1) {
            for (Hit h : hits)
                if (Draw.inside(e.x(), e.y(), h.x(), h.y(), h.w(), h.h())) {
                    setFocused(null);
                    h.click().run();
                    return true;
                }
            setFocused(null);
        }
        return false;
    }

    /**
     * Scrolling up (positive sy) moves toward row 0. The value isn't clamped here, because
     * `iconGrid` clamps it on the next frame, and the event is always consumed.
     */
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        iconScroll -= sy;
        return true;
    }

    @Override
    public boolean keyPressed(
            KeyEvent e) {
        // Key code 40 saves the waypoint, except while the search box has focus, where the key
        // goes on to the normal handling.
        if (e.key() == 40 && getFocused() != search) {
            saveAndClose();
            return true;
        }
        return super.keyPressed(e);
    }

    /**
     * Returns without saving anything, which discards the working copy.
     */
    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
