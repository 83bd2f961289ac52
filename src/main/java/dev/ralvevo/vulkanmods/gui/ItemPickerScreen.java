/*
 * Lets the user choose an item, filtered by a search field, from a scrollable grid of 18 px cells.
 * The grid lists every registered item except air. That list is built on the first init and kept
 * in a static field for later openings. Each frame records the drawn cells and their items, and
 * mouseClicked hit-tests against them, so a click maps to what the last frame showed. A pick is
 * passed to the consumer before the parent screen comes back.
 */
package dev.ralvevo.vulkanmods.gui;

import dev.ralvevo.vulkanmods.L;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** Grid picker for an item's in-UI symbol, rendered with real item icons. */
public class ItemPickerScreen extends Screen {
    /**
     * search joins the lowercase registry path and display name with a space, so one query can
     * match either.
     */
    private record Entry(Item item, String search) {
    }

    /**
     * Shared by all instances and built once, so display names in it stay as they read at that
     * first build.
     */
    private static List<Entry> all;
    private final Screen parent;
    private final Item current;
    private final Consumer<Item> pick;
    private EditBox search;

    private List<Entry> filtered = new ArrayList<>();
    private double scroll;
    /**
     * Parallel lists refilled on each render: the {x, y, size} rectangle of each visible cell and
     * the item drawn in it.
     */
    private final List<int[]> cells = new ArrayList<>();
    private final List<Item> cellItems = new ArrayList<>();

    public ItemPickerScreen(Screen parent, Item current, Consumer<Item> pick) {
        super(L.lit("Symbol wählen"));
        this.parent = parent;
        this.current = current;
        this.pick = pick;
    }

    /**
     * The panel is centred, at most 360 by 260 px, and keeps 8 px from each edge on smaller
     * screens.
     */
    private int[] panel() {
        int pw = Math.min(width - 16, 360);
        int ph = Math.min(height - 16, 260);
        return new int[]{(width - pw) / 2, (height - ph) / 2, pw, ph};
    }

    @Override
    protected void init() {
        if (all == null) {
            all = new ArrayList<>();
            for (Item it : BuiltInRegistries.ITEM) {
                if (it == Items.AIR) continue;
                String path = BuiltInRegistries.ITEM.getKey(it).getPath();
                all.add(new Entry(it,
                        (path + " "
                        + Component.translatable(it.getDescriptionId()).getString())
                        .toLowerCase(Locale.ROOT)));
            }
        }
        int[] p = panel();
        search = new EditBox(font, p[0] + 10, p[1] + 24, p[2] - 20, 14, L.lit("Suche"));
        search.setHint(L.lit("Item suchen…").withColor(0x9A9AAB));
        // Each edit of the field reruns the filter at once.
        search.setResponder(v -> refilter());
        addRenderableWidget(search);
        setInitialFocus(search);
        refilter();
    }

    private void refilter() {
        // An empty or blank query keeps every item, otherwise a substring match is made on the
        // lowercase text. Scroll goes back to the top so the first matches are visible.
        String q = search.getValue().trim().toLowerCase(Locale.ROOT);
        filtered = new ArrayList<>();
        for (Entry e : all) {
            if (!q.isEmpty() && !e.search().contains(q)) continue;
            filtered.add(e);
        }
        scroll = 0;
    }

    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0x90000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        int[] p = panel();
        Draw.round(g, p[0], p[1], p[2], p[3], Theme.a(Theme.PANEL, 240));
        Draw.outline(g, p[0], p[1], p[2], p[3], Theme.a(Theme.ACCENT, 144));
        g.text(font, "Symbol wählen", p[0] + 10, p[1] + 9, Theme.TEXT, false);

        int x = p[0] + 10;
        int y = p[1] + 44;
        int w = p[2] - 20;
        int h = p[3] - 54;
        Draw.round(g, x, y, w, h, 0x80181820);

        int cell = 18;
        // Columns and visible rows come from the grid area, and rows is a ceiling division: 100
        // matches in 18 columns give 6 rows. scroll counts whole rows and is clamped here, which
        // corrects any overshoot from mouseScrolled before use.
        int cols = Math.max(1, (w - 6) / cell);
        int viewRows = Math.max(1, (h - 4) / cell);
        int rows = (filtered.size() + cols - 1) / cols;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows - viewRows)));

        cells.clear();
        cellItems.clear();
        Item hover = null;
        for (int r = 0; r < viewRows; r++) {
            for (int c = 0; c < cols; c++) {
                // The break ends a row once matches run out, and every later row then stops at its
                // first cell.
                int i = ((int) scroll + r) * cols + c;
                if (i >= filtered.size()) break;
                Item it = filtered.get(i).item();
                int cx = x + 3 + c * cell;
                int cy = y + 2 + r * cell;
                boolean in = Draw.inside(mx, my, cx, cy, cell, cell);
                // The current item keeps its accent background even when hovered.
                if (it == current) Draw.round(g, cx, cy, cell, cell, Theme.ACCENT_SOFT);
                else if (in) Draw.round(g, cx, cy, cell, cell, 0x40FFFFFF);
                ItemIcons.draw(g, it, cx + 1, cy + 1);
                if (in) hover = it;
                cells.add(new int[]{cx, cy, cell});
                cellItems.add(it);
            }
        }
        if (hover != null)
            g.setTooltipForNextFrame(font, Component.translatable(hover.getDescriptionId()), mx, my);

        super.extractRenderState(g, mx, my, pt);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        // The search field gets the click first. Only button 1 then picks a cell.
        if (super.mouseClicked(e, dbl)) return true;
        if (e.button() == 1) {
            for (int i = 0; i < cells.size(); i++) {
                int[] c = cells.get(i);
                if (Draw.inside(e.x(), e.y(), c[0], c[1], c[2], c[2])) {
                    pick.accept(cellItems.get(i));
                    onClose();
                    return true;
                }
            }
        }
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // One row per unit of vertical scroll. Fractions accumulate and are truncated when
        // indexing, and the range is clamped at the next render.
        scroll -= sy;
        return true;
    }

    @Override
    public void onClose() {
        // Closing without a pick returns to the parent and never calls the consumer.
        minecraft.gui.setScreen(parent);
    }
}
