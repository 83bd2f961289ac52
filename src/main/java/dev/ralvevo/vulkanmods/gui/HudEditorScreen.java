/*
 * Lets the user move and resize each enabled HUD module as an editor screen over the running game.
 * init and removed raise and clear VulkanMods.editing for as long as the screen is open. A mouse
 * press picks the topmost box under the cursor and stores in dragging or scaling, plus the grab
 * offsets, what the following drag events act on. mouseReleased clears that state. A move runs
 * through snap unless shift is held, is clamped to the screen and is passed to moveTo. Rendering
 * draws boxes, guides, labels, help and the two top buttons from the same state.
 */
package dev.ralvevo.vulkanmods.gui;

import dev.ralvevo.vulkanmods.L;
import dev.ralvevo.vulkanmods.VulkanMods;
import dev.ralvevo.vulkanmods.module.HudModule;
import dev.ralvevo.vulkanmods.module.Modules;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * In-game HUD editor. Elements are dragged with the mouse, resized with the
 * bottom-right handle or the scroll wheel, snap to screen edges / centre lines
 * and to each other, and are kept on screen while dragging.
 */
public class HudEditorScreen extends Screen {
    /**
     * Snap radius in pixels. A candidate wins only when it is at most this far from the dragged
     * edge, because bestDist starts at SNAP + 1.
     */
    private static final int SNAP = 4;
    /**
     * Side length of the square resize grip in each box's bottom-right corner. onHandle widens its
     * hit area by 2 px.
     */
    private static final int HANDLE = 5;

    private final Screen parent;
    /**
     * dragging and scaling last only from mouseClicked to mouseReleased, and one press sets at
     * most one of them. selected persists across presses. It is the target of key actions, and of
     * scrolling when no box is under the cursor.
     */
    private HudModule dragging, scaling, selected;
    /**
     * For a move, the cursor's offset from the box's top-left corner. For a resize only grabX is
     * used, holding the cursor x at the press.
     */
    private double grabX, grabY;
    /**
     * Box width when the resize began, at least 1 so the ratio in mouseDragged never divides by
     * zero.
     */
    private int scaleStartW;
    private float scaleStart;
    /**
     * Screen coordinate of the visible snap guide on each axis, or null when no snap applied on
     * that axis.
     */
    private Integer guideX, guideY;
    private boolean showHelp = true;

    public HudEditorScreen(Screen parent) {
        super(L.lit("HUD bearbeiten"));
        this.parent = parent;
    }

    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        VulkanMods.editing = true;
    }

    @Override
    public void removed() {
        VulkanMods.editing = false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float pt) {
        // keep the world clearly visible behind the editor
        g.fill(0, 0, width, height, 0x18000000);
    }

    /**
     * Enabled HUD modules in Modules.hud order, which is also the order extractRenderState draws
     * them in.
     */
    private java.util.List<HudModule> active() {
        return Modules.hud().stream().filter(dev.ralvevo.vulkanmods.module.Module::on).toList();
    }

    /**
     * Walks the list backwards so the last-drawn box wins where boxes overlap. Each box is grown
     * by 1 px per side to match its outline. Returns null when nothing is hit.
     */
    private HudModule at(double mx, double my) {
        // later draw order = on top
        java.util.List<HudModule> l = active();
        for (int i = l.size() - 1; i >= 0; i--) {
            int[] b = l.get(i).box(width, height);
            if (Draw.inside(mx, my, b[0] - 1, b[1] - 1, b[2] + 2, b[3] + 2))
                return l.get(i);
        }
        return null;
    }

    /**
     * The hit square starts HANDLE px inside the box's right and bottom edges and is HANDLE + 2 px
     * wide. For a box at x=100 with width 40, it starts at x=135 and spans 7 px.
     */
    private static boolean onHandle(int[] b, double mx, double my) {
        return Draw.inside(mx, my, b[0] + b[2] - HANDLE, b[1] + b[3] - HANDLE, HANDLE + 2, HANDLE + 2);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float pt) {
        Font f = font;

        // centre reference lines
        g.fill(width / 2, 0, width / 2 + 1, height, 0x14FFFFFF);
        g.fill(0, height / 2, width, height / 2 + 1, 0x14FFFFFF);

        // active snap guides
        if (guideX != null) g.fill(guideX, 0, guideX + 1, height, Theme.ACCENT);
        if (guideY != null) g.fill(0, guideY, width, guideY + 1, Theme.ACCENT);

        // While dragging, the dragged box stays highlighted even if the cursor briefly leaves it.
        HudModule hover = dragging != null ? dragging : at(mouseX, mouseY);
        for (HudModule m : active()) {
            int[] b = m.box(width, height);
            boolean hot = (m == hover || m == selected);
            g.fill(b[0], b[1], b[0] + b[2], b[1] + b[3], hot ? 0x307C5CFF : 0x18FFFFFF);
            Draw.outline(g, b[0] - 1, b[1] - 1, b[2] + 2, b[3] + 2, hot ? Theme.ACCENT : 0x70FFFFFF);
            // resize handle
            g.fill(b[0] + b[2] - HANDLE + 1, b[1] + b[3] - HANDLE + 1, b[0] + b[2] + 1, b[1] + b[3] + 1,
                    hot ? Theme.ACCENT : 0x90FFFFFF);
            if (hot) {
                String label = m.name + "  " + Math.round(m.scale * 100) + "%";
                // The name and scale label goes above the box when more than 12 px are free,
                // otherwise just below it. It is then pulled up to stay on screen. A box at y=5
                // with height 20 gets its label at y=27.
                int ly = b[1] > 12 ? b[1] - 11 : b[1] + b[3] + 2;
                ly = Math.min(ly, height - 11);
                // Keeps the label's background, text width plus 6 px, between x=1 and the right
                // screen edge.
                int lx = Math.max(1, Math.min(b[0] - 1, width - f.width(label) - 7));
                Draw.round(g, lx, ly - 1, f.width(label) + 6, 11, 0xD0181820);
                g.text(f, label, lx + 3, ly + 1, Theme.TEXT, false);
            }
        }

        // help hint
        String[] help = !showHelp ? new String[]{"H: Hilfe"} : new String[]{
                "Ziehen: bewegen  •  Ecke / Mausrad: skalieren  •  Shift: frei platzieren",
                "R: zurücksetzen  •  Entf: ausblenden  •  Rechtsklick: Einstellungen"
        };
        // keep long (translated) help lines inside the screen
        int hw = 0;
        // Each line is first shortened to width - 20 px. The box is then the widest line plus 12
        // px padding, capped at width - 8.
        for (int i = 0; i < help.length; i++) help[i] = trim(f, help[i], width - 20);
        for (String l : help) hw = Math.max(hw, f.width(l));
        hw = Math.min(width - 8, hw + 12);
        // The help box starts below the top buttons, which end at y=22.
        int hy = 26;
        Draw.round(g, (width - hw) / 2, hy, hw, help.length * 10 + 4, 0xC0181820);
        for (int i = 0; i < help.length; i++)
            g.text(f, help[i], (width - f.width(help[i])) / 2, hy + 3 + i * 10, Theme.TEXT_WEAK, false);

        // top config/back buttons while editing
        int bw = 70;
        // Two 70 px buttons with a 6 px gap around the screen centre: the left one starts 73 px
        // left of centre, the right one 3 px right of it. mouseClicked repeats these numbers, so
        // both places must change together.
        int bx = width / 2 - bw - 3;
        int by = 6;
        drawButton(g, f, bx, by, bw, "Mods", false, mouseX, mouseY);
        drawButton(g, f, bx + bw + 6, by, bw, "Fertig", true, mouseX, mouseY);
        super.extractRenderState(g, mouseX, mouseY, pt);
    }

    private void drawButton(GuiGraphicsExtractor g, Font f, int x, int y, int w, String label, boolean primary,
                            int mx, int my) {
        // Buttons are a fixed 16 px high. Primary ones use the accent colours, the others a dark
        // fill, and each turns lighter under the cursor.
        boolean hover = Draw.inside(mx, my, x, y, w, 16);
        int bg = primary ? (hover ? 0xFF8E72FF : Theme.ACCENT) : (hover ? 0xE03A3A48 : 0xC02A2A36);
        Draw.round(g, x, y, w, 16, bg);
        // never let a (translated, longer) button label overflow the button
        String l = trim(f, label, w - 4);
        g.text(f, l, x + (w - f.width(l)) / 2, y + 4, Theme.TEXT, false);
    }

    /** Truncates {@code s} with an ellipsis so it fits in {@code max} px. */
    private static String trim(Font f, String s, int max) {
        s = L.t(s);
        // Width is measured on the L.t result, so the limit applies to the text actually drawn.
        // Text that fits is returned unchanged. Otherwise one trailing character is dropped per
        // pass until text plus ellipsis fits, or the text is empty, leaving only the ellipsis.
        if (f.width(s) <= max) return s;
        while (!s.isEmpty() && f.width(s + "…") > max) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        double mx = e.x(), my = e.y();
        int bw = 70;
        int bx = width / 2 - bw - 3;
        // Hit areas repeat the button geometry from extractRenderState. Mods saves first, then
        // reuses the parent if it is already a ModMenuScreen, else builds one with the parent.
        if (Draw.inside(mx, my, bx, 6, bw, 16)) {
            Modules.save();
            minecraft.gui.setScreen(parent instanceof ModMenuScreen ? parent : new ModMenuScreen(parent));
            return true;
        }
        if (Draw.inside(mx, my, bx + bw + 6, 6, bw, 16)) {
            onClose();
            return true;
        }

        // Any other click replaces the selection, with null on empty space, and collapses the help
        // to one line.
        HudModule m = at(mx, my);
        selected = m;
        showHelp = false;
        if (m == null) return super.mouseClicked(e, doubleClick);
        // Button 3 saves and opens the settings screen with this module selected. Button 1 goes on
        // to start a resize or move, and any other button only selects.
        if (e.button() == 1 || e.button() == 3) {
            if (e.button() == 3) {
                Modules.save();
                minecraft.gui.setScreen(new ModMenuScreen(null).select(m));
                return true;
            }
        } else {
            return true;
        }
        int[] b = m.box(width, height);
        // A press on the corner grip starts a resize, anywhere else a move. The grab offset stops
        // the box from jumping so its corner sits at the cursor.
        if (onHandle(b, mx, my)) {
            scaling = m;
            scaleStart = m.scale;
            scaleStartW = Math.max(1, b[2]);
            grabX = mx;
        } else {
            dragging = m;
            grabX = mx - b[0];
            grabY = my - b[1];
        }
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        if (scaling != null) {
            // scale by horizontal drag distance from the grab point
            double newW = scaleStartW + (e.x() - grabX);
            scaling.setScale((float) (scaleStart * newW / scaleStartW));
            return true;
        }
        if (dragging == null) return super.mouseDragged(e, dx, dy);
        int[] b = dragging.box(width, height);
        int nx = (int) Math.round(e.x() - grabX);
        int ny = (int) Math.round(e.y() - grabY);
        // Guides are cleared on every drag event, so a guide disappears once the box leaves snap
        // range.
        guideX = null;
        guideY = null;
        boolean free = hasShiftDown(); // hold shift for free placement
        if (!free) {
            int[] sx = snap(nx, b[2], true);
            nx = sx[0];
            if (sx[1] >= 0) guideX = sx[1];
            int[] sy = snap(ny, b[3], false);
            ny = sy[0];
            if (sy[1] >= 0) guideY = sy[1];
        }
        // always keep the panel on screen
        nx = Math.max(0, Math.min(nx, width - b[2]));
        ny = Math.max(0, Math.min(ny, height - b[3]));
        dragging.moveTo(nx, ny, width, height);
        return true;
    }

    private static boolean hasShiftDown() {
        return Minecraft.getInstance().hasShiftDown();
    }

    /** Snaps an edge (left/top) position to screen edges, centre, and other HUDs. */
    private int[] snap(int pos, int size, boolean horizontal) {
        int screen = horizontal ? width : height;
        // screen edge / centre guides, each as {targetEdge, guideLineAtTarget}
        int[][] targets = {{2, 2}, {screen - 2, screen - 2}, {screen / 2, screen / 2}};
        // Returns {position, guide}, with guide -1 when nothing within SNAP px matched. The
        // closest candidate wins, and on a tie the earlier one stays. With width 320, size 40 and
        // pos 141, the centre target 160 offers 140 at distance 1, so 140 is returned with guide
        // 160.
        int best = pos, guide = -1, bestDist = SNAP + 1;
        for (int[] t : targets) {
            // snap left edge to t, right edge to t, or centre to t
            int[] cands = {t[0], t[0] - size, t[0] - size / 2};
            for (int c : cands) {
                int d = Math.abs(pos - c);
                if (d < bestDist) {
                    bestDist = d;
                    best = c;
                    guide = t[1];
                }
            }
        }
        // Other modules are compared on the matching axis of their box, and the dragged one is
        // skipped so it never snaps to itself. The guide is drawn on the other box's edge, which
        // may differ from the returned position.
        for (HudModule o : active()) {
            if (o == dragging) continue;
            int[] ob = o.box(width, height);
            int start = horizontal ? ob[0] : ob[1], len = horizontal ? ob[2] : ob[3];
            int[][] edges = {
                    {start, start},
                    {start + len - size, start + len},      // align right/bottom
                    {start - size - 2, start},              // place before, touching
                    {start + len + 2, start + len}          // place after, touching
            };
            for (int[] c : edges) {
                int d = Math.abs(pos - c[0]);
                if (d < bestDist) {
                    bestDist = d;
                    best = c[0];
                    guide = c[1];
                }
            }
        }
        return new int[]{best, guide};
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        // Ends any move or resize and hides the guides. selected is kept for keys and scrolling.
        dragging = null;
        scaling = null;
        guideX = null;
        guideY = null;
        return super.mouseReleased(e);
    }

    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        // The box under the cursor, or else the selected one, changes by 5 percentage points per
        // event, whatever the scroll amount. Returns false when neither exists.
        HudModule m = at(x, y);
        if (m == null) m = selected;
        if (m == null) return false;
        m.setScale(m.scale + (sy > 0 ? 0.05f : -0.05f));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // toggle help
        if (e.key() == 11) {
            showHelp = !showHelp;
            return true;
        }
        // Reset and hide act only on a selected module. Hiding disables it, which removes it from
        // active(), and drops the selection.
        if (selected != null) {
            // reset position
            if (e.key() == 21) {
                selected.resetPosition();
                return true;
            }
            // hide the selected element
            if (e.key() == 76 || e.key() == 42) {
                selected.setEnabled(false);
                selected = null;
                return true;
            }
        }
        return super.keyPressed(e);
    }

    @Override
    public void onClose() {
        // Fertig also ends here, so every way out through this method saves module changes first.
        Modules.save();
        minecraft.gui.setScreen(parent);
    }
}
