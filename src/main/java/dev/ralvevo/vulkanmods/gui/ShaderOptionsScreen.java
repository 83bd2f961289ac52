/*
 * Shows and edits the option tree of one shader pack. The constructor reads the saved overrides
 * into both `applied` and a live `choices` copy, and every edit to `choices` reparses the pack so
 * that labels, values and layout follow the edit. A stack of screen ids tracks the submenu path.
 * Each draw pass lays out the current screen's items as a scrolling grid and records the clickable
 * cells, and clicks are matched against the cells from the last frame. Apply saves only when the
 * non-default values differ from disk, rereads the overrides, and reloads resources if this pack
 * is the selected one.
 */
package dev.ralvevo.vulkanmods.gui;

import dev.ralvevo.vulkanmods.L;
import dev.ralvevo.vulkanmods.shader.ShaderPacks;
import dev.ralvevo.vulkanmods.shader.pack.IrisOptions;
import dev.ralvevo.vulkanmods.shader.pack.IrisPack;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.FormattedCharSequence;

public class ShaderOptionsScreen extends PanelScreen {
    private final String packName;
    private final Path pack;
    private IrisOptions opts;
    private String error;

    private Map<String, String> applied;          // on disk
    private final Map<String, String> choices;    // live edits

    /**
     * Index 0 is a root placeholder, so size 1 means the main screen; entries after it are submenu
     * ids, innermost last.
     */
    private final List<String> stack = new ArrayList<>(List.of(""));
    /**
     * Rebuilt on every draw and read by mouseClicked, so only cells drawn in the last frame can be
     * clicked.
     */
    private final List<Cell> cells = new ArrayList<>();
    private String hoverTitle = "";
    private String hoverText = "";
    private int gridTop, gridBottom;

    public ShaderOptionsScreen(Screen parent, String packName) {
        super("Shader-Einstellungen", parent);
        this.packName = packName;
        this.pack = ShaderPacks.folder().resolve(packName);
        this.applied = IrisPack.readOverrides(pack);
        this.choices = new LinkedHashMap<>(this.applied);
        reparse();
    }

    /**
     * On any I/O or runtime failure, opts becomes null and error keeps the message; draw and
     * mouseClicked check opts before using it.
     */
    private void reparse() {
        try {
            opts = IrisOptions.load(pack, choices,
                    Minecraft.getInstance().getLanguageManager().getSelected());
            error = null;
        } catch (IOException | RuntimeException e) {
            opts = null;
            error = "Optionen nicht lesbar: " + e.getMessage();
        }
    }

    /**
     * Centers a panel of at most 520x320 with at least 12 pixels of margin on each side; for
     * example, a width of 400 gives pw 376 at x 12.
     */
    protected int[] panel() {
        int pw = Math.min(width - 24, 520), ph = Math.min(height - 24, 320);
        return new int[]{(width - pw) / 2, (height - ph) / 2, pw, ph};
    }

    /**
     * Pops ids that opts no longer has as screens (for example after a reparse) until one
     * resolves, falling back to the main screen.
     */
    private IrisOptions.Screen current() {
        while (stack.size() > 1) {
            IrisOptions.Screen s = opts.screens.get(stack.get(stack.size() - 1));
            if (s != null) return s;
            stack.remove(stack.size() - 1);
        }
        return opts.main;
    }

    /**
     * Compares only entries that differ from their defaults, so an override equal to the default
     * counts as absent: applied {X=true} with default true and empty choices is not dirty.
     */
    private boolean dirty() {
        if (opts == null) return false;
        Map<String, String> a = new LinkedHashMap<>(), b = new LinkedHashMap<>();
        for (var e : applied.entrySet()) if (differs(e.getKey(), e.getValue())) a.put(e.getKey(), e.getValue());
        for (var e : choices.entrySet()) if (differs(e.getKey(), e.getValue())) b.put(e.getKey(), e.getValue());
        return !a.equals(b);
    }

    private boolean differs(String n, String v) {
        IrisOptions.Option o = opts.options.get(n);
        // An unknown option always counts as changed; toggles compare case-insensitively, so
        // "TRUE" matches a default of "true".
        return o == null || (o.toggle() ? !v.equalsIgnoreCase(o.def()) : !v.equals(o.def()));
    }

    /**
     * If saving fails, applied is kept and a toast is shown; on success applied is reread from
     * disk rather than copied from choices.
     */
    private void apply() {
        if (opts == null || !dirty()) return;
        try {
            opts.save(pack, choices, applied);
        } catch (IOException e) {
            say("Nicht gespeichert: " + e.getMessage());
            return;
        }
        applied = IrisPack.readOverrides(pack);
        if (packName.equals(ShaderPacks.selected())) {
            minecraft.reloadResourcePacks();
            say("Eingestellt, Shader wird neu geladen…");
        } else {
            say("Gespeichert (gilt, sobald das Paket aktiv ist).");
        }
    }

    /**
     * Does not reset scroll; current() drops the id again if opts has no such screen.
     */
    public void enter(String id) {
        stack.add(id);
    }

    private long toastUntil;
    private String toast = "";

    /**
     * The message replaces the hover description in draw for 3000 ms.
     */
    private void say(String s) {
        toast = s;
        toastUntil = System.currentTimeMillis() + 3000;
    }

    /**
     * Reset removes the override so the default applies again. A slider click with frac in [0,1]
     * picks index floor(frac*n), clamped to n-1: with 4 values, 0.6 gives 2 and 1.0 gives 4,
     * clamped to 3. Otherwise it steps from the current value. A frac of -1 skips the slider path.
     */
    private void change(String name, boolean forward, boolean reset, double frac) {
        IrisOptions.Option o = opts.options.get(name);
        if (o == null) return;
        if (reset) {
            choices.remove(name);
        } else if (frac >= 0 && !o.toggle() && opts.sliders.contains(name) && o.values().size() > 1) {
            int i = (int) Math.min(o.values().size() - 1, Math.floor(frac * o.values().size()));
            choices.put(name, o.values().get(i));
        } else {
            choices.put(name, opts.step(name, opts.value(name, choices), forward));
        }
        reparse();
    }

    /**
     * Hover fields are cleared here, set by cell() during the grid pass, and read later in the
     * same call for the description area.
     */
    protected void draw(GuiGraphicsExtractor g, Font f, int px, int py, int pw, int ph, int mx, int my) {
        cells.clear();
        hoverTitle = "";
        hoverText = "";
        g.text(f, trim(f, packName, pw - 20), px + 10, py + 10, Theme.ACCENT, false);
        if (opts == null) {
            g.text(f, trim(f, error == null ? "?" : error, pw - 20), px + 10, py + 30, 0xFFFF4D6D, false);
            button(g, f, px + pw - 80, py + ph - 24, 70, 18, "Zurück", true, true, mx, my, this::onClose);
            return;
        }
        IrisOptions.Screen cur = current();
        StringBuilder path = new StringBuilder();
        // Starts at 1 to skip the root placeholder.
        for (int i = 1; i < stack.size(); i++)
            path.append(i > 1 ? " > " : "").append(opts.screenTitle(stack.get(i)));
        g.text(f, trim(f, path.length() == 0 ? opts.options.size() + " Einstellungen" : path.toString(), pw - 20),
                px + 10, py + 21, Theme.TEXT_WEAK, false);

        int cols = cur.columns(), gx = px + 10, gw = pw - 24, gap = 4;
        // With pw 520 and 2 columns, gw is 496 and cw is (496-4)/2 = 246.
        int cw = (gw - (cols - 1) * gap) / cols, ch = 18;
        gridTop = py + 36;
        gridBottom = py + ph - 62;
        List<List<String>> grid = new ArrayList<>();
        // Items are chunked into rows of cols; a row made only of "<empty>" is dropped, while
        // partly empty rows keep their placeholders, which cell() skips.
        for (int i = 0; i < cur.items().size(); i += cols) {
            List<String> row = cur.items().subList(i, Math.min(cur.items().size(), i + cols));
            if (row.stream().anyMatch(t -> !t.equals("<empty>"))) grid.add(row);
        }
        beginScroll(g, gx, gridTop, gw, gridBottom - gridTop, grid.size() * (ch + 3));
        int y0 = gridTop - (int) scroll;
        for (int r = 0; r < grid.size(); r++) {
            int y = y0 + r * (ch + 3);
            // Rows wholly outside the visible band are not drawn and add no cells, so they cannot
            // be clicked.
            if (y + ch < gridTop || y > gridBottom) continue;
            for (int c = 0; c < grid.get(r).size(); c++)
                cell(g, f, grid.get(r).get(c), gx + c * (cw + gap), y, cw, ch, mx, my);
        }
        endScroll(g, px + pw - 8, gridTop);

        int dy = py + ph - 58;
        // A live toast takes priority over the hover description.
        if (System.currentTimeMillis() < toastUntil) {
            g.text(f, trim(f, toast, pw - 20), px + 10, dy, 0xFF3DDC97, false);
        } else if (!hoverTitle.isEmpty()) {
            g.text(f, trim(f, hoverTitle, pw - 20), px + 10, dy, Theme.TEXT, false);
            int ly = dy + 10;
            if (!hoverText.isEmpty())
                for (FormattedCharSequence line : f.split(L.ft(hoverText), pw - 20)) {
                    // Stops wrapped lines before they reach the button row at the bottom of the
                    // panel.
                    if (ly + 9 > py + ph - 28) break;
                    g.text(f, line, px + 10, ly, Theme.TEXT_WEAK, false);
                    ly += 10;
                }
        }
        // Four equal buttons with 4-pixel gaps; pw 520 gives bw = (520-42)/4 = 119.
        int by = py + ph - 24, bw = (pw - 30 - 12) / 4;
        // In a submenu this pops one level and resets scroll; at the root it closes the screen.
        button(g, f, px + 10, by, bw, 18, stack.size() > 1 ? "Zurück" : "Abbrechen", false, true, mx, my, () -> {
            if (stack.size() > 1) {
                stack.remove(stack.size() - 1);
                scroll = 0;
            } else onClose();
        });
        // Enabled while any override exists live or on disk; it clears only choices, and disk
        // stays unchanged until apply.
        button(g, f, px + 14 + bw, by, bw, 18, "Zurücksetzen", false, !choices.isEmpty() || !applied.isEmpty(), mx, my, () -> {
            choices.clear();
            reparse();
        });
        button(g, f, px + 18 + 2 * bw, by, bw, 18, "Anwenden", false, dirty(), mx, my, this::apply);
        // apply() returns early when nothing is dirty, so Done then only returns to the parent.
        button(g, f, px + 22 + 3 * bw, by, bw, 18, "Fertig", true, true, mx, my, () -> {
            apply();
            minecraft.gui.setScreen(parent);
        });
    }

    private void cell(GuiGraphicsExtractor g, Font f, String item, int x, int y, int w, int h, int mx, int my) {
        // Placeholder items draw nothing and record no cell.
        if (item.equals("<empty>") || item.equals("<profile>") || item.equals("*")) return;
        // Hover also requires the mouse inside the grid band, so a cell scrolled partly out is not
        // hovered outside it.
        boolean hover = Draw.inside(mx, my, x, y, w, h) && my >= gridTop && my < gridBottom;
        // A bracketed item links to the submenu whose id is between the brackets.
        if (item.startsWith("[") && item.endsWith("]")) {
            String id = item.substring(1, item.length() - 1);
            Draw.round(g, x, y, w, h, hover ? 0xC03A3A48 : 0xA02A2A36);
            g.text(f, trim(f, opts.screenTitle(id) + " …", w - 8), x + 5, y + 5, Theme.TEXT, false);
            if (hover) {
                hoverTitle = opts.screenTitle(id);
                hoverText = opts.screenComment(id) == null ? "" : opts.screenComment(id);
            }
            cells.add(new Cell(x, y, w, h, item));
        } else {
            IrisOptions.Option o = opts.options.get(item);
            // A non-option item is drawn only as a label, and only when its label differs from the
            // raw name and is non-empty; it records no cell, so it cannot be clicked.
            if (o == null) {
                String l = opts.label(item);
                if (!l.equals(item) && l.length() > 0)
                    g.text(f, trim(f, l, w - 4), x + 2, y + 5, Theme.TEXT_WEAK, false);
            } else {
                String v = opts.value(item, choices);
                boolean mod = differs(item, v);
                boolean slider = opts.sliders.contains(item) && !o.toggle() && o.values().size() > 1;
                Draw.round(g, x, y, w, h, hover ? 0xC03A3A48 : 0xA02A2A36);
                if (slider) {
                    // A value missing from the list gives -1, which is clamped to the first slot.
                    int i = Math.max(0, o.values().indexOf(v));
                    // With w 246, 5 values and index 2, the bar is (244*3)/5 = 146 pixels wide.
                    int fill = (int) ((double) ((w - 2) * (i + 1)) / o.values().size());
                    Draw.round(g, x + 1, y + h - 4, fill, 3, Theme.ACCENT);
                }
                String val = opts.display(item, v);
                int vw = f.width(L.t(val));
                // The value text is capped at half the cell width, and the label gets the rest
                // minus padding.
                vw = Math.min(vw, w / 2);
                int valColor = o.toggle()
                        ? (v.equalsIgnoreCase("true") ? 0xFF3DDC97 : Theme.TEXT_WEAK)
                        : (mod ? Theme.ACCENT : Theme.TEXT);
                g.text(f, trim(f, opts.label(item), w - vw - 14), x + 5, y + 5, mod ? Theme.ACCENT : Theme.TEXT, false);
                g.text(f, trim(f, val, vw), x + w - vw - 5, y + 5, valColor, false);
                if (hover) {
                    hoverTitle = opts.label(item) + "  (Standard: " + opts.display(item, o.def()) + ")";
                    hoverText = opts.comment(item) == null ? "" : opts.comment(item);
                }
                cells.add(new Cell(x, y, w, h, item));
            }
        }
    }

    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        // Only clicks inside the grid band reach the cells, and the first recorded cell containing
        // the point handles it.
        if (opts != null && e.y() >= gridTop && e.y() < gridBottom) {
            for (Cell c : cells) {
                if (!Draw.inside(e.x(), e.y(), c.x(), c.y(), c.w(), c.h())) continue;
                String item = c.item();
                if (item.startsWith("[")) {
                    // Only button 1 enters a submenu, but any button on a link is consumed.
                    if (e.button() == 1) {
                        stack.add(item.substring(1, item.length() - 1));
                        scroll = 0;
                    }
                    return true;
                }
                boolean shift = e.hasShiftDown();
                // Button 1 steps forward and passes the click's horizontal fraction for sliders;
                // button 3 steps backward without the slider path; shift turns either into a
                // reset; other buttons are consumed without a change.
                if (e.button() == 1) change(item, true, shift, (e.x() - c.x()) / (double) c.w());
                else if (e.button() == 3) change(item, false, shift, -1);
                return true;
            }
        }
        return super.mouseClicked(e, doubleClick);
    }

    private record Cell(int x, int y, int w, int h, String item) {}
}
