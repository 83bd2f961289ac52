package dev.ralvevo.vulkanmods.gui;

import dev.ralvevo.vulkanmods.L;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Shared layout for the client's popup panels. Remembers the last drawn rectangle of every
 * registered control and runs its action when it is clicked with button 1. Each panel supplies
 * {@link #draw}; the base handles the backdrop, the px-scroll list, and the editable-text
 * behaviour (only the focused box steals typing, Enter to send).
 */
public abstract class PanelScreen extends Screen {

    /**
     * A screen-space rectangle from the current frame. y and h may already be cropped to the
     * scroll clip band.
     */
    protected record Hit(int x, int y, int w, int h, Runnable click) {
    }

    /**
     * Reopened by onClose.
     */
    protected final Screen parent;
    /**
     * Rebuilt on every frame, so a control not drawn this frame cannot be clicked.
     */
    protected final List<Hit> hits = new ArrayList<>();
    /**
     * Pixels scrolled down, kept within 0 to contentHeight minus viewHeight.
     */
    protected double scroll;
    protected int contentHeight;
    protected int viewHeight;
    /** Vertical clip band for the scrollable list — only rows inside it are clickable. */
    private int clipTop = Integer.MIN_VALUE;
    /**
     * The MIN/MAX pair means no clipping is applied outside a beginScroll/endScroll region.
     */
    private int clipBottom = Integer.MAX_VALUE;

    protected PanelScreen(String title, Screen parent) {
        super(L.lit(title));
        this.parent = parent;
    }

    /** Centred card geometry: {x, y, w, h}. */
    protected int[] panel() {
        // Leaves a 12px margin on each side, capped at 460 by 280. A 320 by 240 window gives a 296
        // by 216 card at (12, 12).
        int pw = Math.min(width - 24, 460);
        int ph = Math.min(height - 24, 280);
        return new int[]{(width - pw) / 2, (height - ph) / 2, pw, ph};
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the panel.
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // In a world, a light translucent gradient keeps the scene visible behind the card.
        if (minecraft.level != null) {
            g.fillGradient(0, 0, width, height, 0x10000000, 0x40000000);
        } else {
            super.extractBackground(g, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Clearing first drops last frame's rectangles before draw registers new ones.
        hits.clear();
        int[] p = panel();
        Draw.round(g, p[0], p[1], p[2], p[3], Theme.a(Theme.PANEL, 200));
        draw(g, font, p[0], p[1], p[2], p[3], mouseX, mouseY);
        // super runs last so the screen's own widgets draw over the card and body.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** Draw the panel body, registering clickable controls with {@link #addHit}. */
    protected abstract void draw(GuiGraphicsExtractor g, Font f, int x, int y, int w, int h, int mouseX, int mouseY);

    /** Records a control's last-drawn rectangle; clicking it runs {@code click}. */
    protected void addHit(int x, int y, int w, int h, Runnable click) {
        // Clip to the scroll viewport so only visible rows can be clicked.
        int y1 = Math.max(y, clipTop);
        // A partly visible row keeps only its visible slice. y=90, h=20 with clipBottom 100
        // registers h=10. A fully hidden row registers nothing.
        int y2 = Math.min(y + h, clipBottom);
        if (y2 <= y1) {
            return;
        }
        hits.add(new Hit(x, y1, w, y2 - y1, click));
    }

    /** Standard button: rounded fill, centred label, registered for clicks. */
    protected void button(GuiGraphicsExtractor g, Font f, int x, int y, int w, int h, String label,
                          boolean primary, boolean enabled, int mx, int my, Runnable click) {
        // Hover also requires the mouse inside the clip band, so scrolled-out rows never
        // highlight.
        boolean hover = enabled && Draw.inside(mx, my, x, y, w, h) && my >= clipTop && my < clipBottom;
        int bg = !enabled ? 0x702A2A36
                : primary ? (hover ? 0xFF8E72FF : Theme.ACCENT)
                : (hover ? 0xC03A3A48 : 0xA02A2A36);
        Draw.round(g, x, y, w, h, bg);
        String s = trim(f, label, w - 6);
        // (h - 8) / 2 centres an 8px text line, and trim leaves 3px padding on each side.
        g.text(f, s, x + (w - f.width(s)) / 2, y + (h - 8) / 2,
                enabled ? Theme.TEXT : Theme.TEXT_WEAK, false);
        // Disabled buttons register no hit, so clicks on them fall through to super.
        if (enabled) {
            addHit(x, y, w, h, click);
        }
    }

    /** Creates a text field styled for the panels. It does NOT auto-focus. */
    protected EditBox field(int x, int y, int w, String hint, String value) {
        // The 4px inset and 10px height match fieldBg's 16px card.
        EditBox box = new EditBox(font, x + 4, y + 4, w - 8, 10, L.lit(hint));
        box.setBordered(false);
        box.setMaxLength(256);
        box.setHint(L.lit(hint).withColor(0x9A9AAB));
        box.setValue(value);
        return box;
    }

    /** Draws a field's card, outlined when focused. Call before the box itself is extracted. */
    protected void fieldBg(GuiGraphicsExtractor g, EditBox box) {
        int x = box.getX() - 4;
        int y = box.getY() - 4;
        int w = box.getWidth() + 8;
        boolean focus = box.isFocused();
        Draw.round(g, x, y, w, 16, focus ? 0xE0303040 : 0xA0181820);
        if (focus) {
            Draw.outline(g, x, y, w, 16, Theme.ACCENT);
        }
    }

    /** Clamps {@link #scroll} to this frame's {@code content} height and scissors subsequent
     *  drawing + clicks to the list viewport — call before the rows. */
    protected void beginScroll(GuiGraphicsExtractor g, int x, int top, int w, int h, int content) {
        viewHeight = h;
        contentHeight = content;
        // Content 300 in a 200 view clamps scroll to 0..100. Content that fits pins it at 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentHeight - viewHeight)));
        // Must be paired with endScroll, or the scissor and clip band stay active for everything
        // drawn after.
        g.enableScissor(x, top, x + w, top + h);
        clipTop = top;
        clipBottom = top + h;
    }

    /** Pops the scissor and draws the scroll-bar thumb. Call after the rows. */
    protected void endScroll(GuiGraphicsExtractor g, int barX, int top) {
        g.disableScissor();
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
        if (contentHeight > viewHeight) {
            // The thumb is proportional with a 16px minimum. View 200 over content 400 gives
            // bh=100, and scroll 100 of 200 puts it at top+50. The guard keeps the divisor
            // positive.
            int bh = Math.max(16, viewHeight * viewHeight / contentHeight);
            int by = top + (int) ((viewHeight - bh) * (scroll / (contentHeight - viewHeight)));
            g.fill(barX, by, barX + 2, by + bh, 0x80FFFFFF);
        }
    }

    /** Truncates with an ellipsis to fit a pixel budget. */
    protected static String trim(Font f, String s, int max) {
        s = L.t(s);
        if (s == null) {
            return "";
        }
        if (f.width(s) <= max) {
            return s;
        }
        // Drops one character at a time until the text plus the ellipsis fits. A very small budget
        // returns the ellipsis alone.
        while (!s.isEmpty() && f.width(s + "\u2026") > max) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "\u2026";
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        if (e.button() == 1) {
            // Hits are tested in registration order, so the earliest-drawn overlapping control
            // wins.
            for (Hit h : hits) {
                if (Draw.inside(e.x(), e.y(), h.x(), h.y(), h.w(), h.h())) {
                    // Focus is cleared before the action so typing no longer goes into the box.
                    if (getFocused() instanceof EditBox box) {
                        box.setFocused(false);
                        setFocused(null);
                    }
                    h.click().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(e, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        // Moves 16px per wheel step and clamps using the heights from the last frame.
        scroll -= sy * 16.0;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentHeight - viewHeight)));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Only a focused box intercepts these keys. Otherwise super handles them as usual.
        if (getFocused() instanceof EditBox box && box.isFocused()) {
            if (e.key() == 41) { // Escape: drop the caret instead of closing the panel
                box.setFocused(false);
                setFocused(null);
                return true;
            }
            if (e.key() == 40 || e.key() == 88) { // Enter / Numpad-Enter
                onEnter(box);
                return true;
            }
        }
        return super.keyPressed(e);
    }

    /** Called when Enter is pressed in a focused box. No-op by default. */
    protected void onEnter(EditBox box) {
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this panel.
        minecraft.gui.setScreen(parent);
    }
}
