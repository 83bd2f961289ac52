/*
 * Draws a centred settings menu with three parts: a sidebar of category filters, a profiles entry
 * and footer buttons, and a main area. The main area shows one of three views: a card grid of
 * modules, the settings of one selected module, or the list of saved profiles. Each frame, the
 * render pass rebuilds the list of clickable regions while it draws and clips them to the current
 * scroll view. The mouse handlers then test clicks against the regions from the most recent frame.
 * All three views share the scroll offset and the content and view heights, and clamp them while
 * drawing. The search field and profile-name field are created in init and moved, shown or hidden
 * by the render pass; closing the menu saves module state and returns to the parent screen.
 */
package dev.ralvevo.vulkanmods.gui;

import dev.ralvevo.vulkanmods.L;
import dev.ralvevo.vulkanmods.VulkanMods;
import dev.ralvevo.vulkanmods.module.Category;
import dev.ralvevo.vulkanmods.module.Features;
import dev.ralvevo.vulkanmods.module.HudModule;
import dev.ralvevo.vulkanmods.module.LodSettings;
import dev.ralvevo.vulkanmods.module.Module;
import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.module.Profiles;
import dev.ralvevo.vulkanmods.setting.BoolSetting;
import dev.ralvevo.vulkanmods.setting.ColorSetting;
import dev.ralvevo.vulkanmods.setting.ItemListSetting;
import dev.ralvevo.vulkanmods.setting.ItemSetting;
import dev.ralvevo.vulkanmods.setting.ModeSetting;
import dev.ralvevo.vulkanmods.setting.NumberSetting;
import dev.ralvevo.vulkanmods.setting.Setting;
import dev.ralvevo.vulkanmods.setting.TextSetting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;

public class ModMenuScreen extends Screen {

    /**
     * Screen that onClose switches back to after saving modules.
     */
    private final Screen parent;

    /** A clickable region; {@code drag} handles sliders (value 0..1 between x and x + w). */
    private record Hit(int x, int y, int w, int h, Runnable click, java.util.function.DoubleConsumer drag) {}

    /**
     * Rebuilt during every render pass. mouseClicked takes the first region that contains the
     * pointer, so a region added earlier wins over any later region that overlaps it.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Null means every category; the filter is ignored while the search query is non-empty.
     */
    private Category category;
    /**
     * When non-null, the main area shows this module's settings, even if profilesView is also set.
     */
    private Module selected; // master-detail
    private boolean profilesView; // sidebar entry for local profile persistence
    /**
     * Recomputed every frame from the panel height and the number of sidebar entries, so
     * categoryEntry and profilesEntry always use the current value.
     */
    private int entryStep = 18; // adaptive spacing for the sidebar entries
    private EditBox profileName;
    private List<String> profiles = List.of();
    private List<Integer> profileCounts = List.of();
    /**
     * Name of the profile whose delete button needs a second click; the arming lapses once
     * deleteArmedUntil, a millisecond timestamp, has passed.
     */
    private String deleteArmed; // two-click delete confirmation
    private long deleteArmedUntil;
    /**
     * Status text under the profile name field, green when profileMsgOk and red otherwise, drawn
     * only until profileMsgUntil.
     */
    private String profileMsg;
    private boolean profileMsgOk;
    private long profileMsgUntil;
    /**
     * Pixel offset of the scrolled area, shared by whichever view is showing; view switches reset
     * it to 0, and clampScroll keeps it within range.
     */
    private double scroll;

    /** Debug hook: is the profiles view active? */
    public boolean debugProfilesView() { return profilesView; }

    /** Debug hook: arm the first profile's delete button and show a "Demo" saved message. */
    public void debugProfileDemo() {
        // With no profiles there is nothing to arm, so only the message is shown.
        if (!profiles.isEmpty()) {
            deleteArmed = profiles.get(0);
            // Arms for 60 s instead of the normal 3 s, so the armed state stays visible long
            // enough to inspect.
            deleteArmedUntil = System.currentTimeMillis() + 60000;
        }
        profileMessage("Profil \"Demo\" gespeichert.", true);
    }

    /** Debug hook: open directly in the profiles view. */
    public ModMenuScreen showProfiles() { openProfiles(); return this; }

    /**
     * Clearing selected is required because drawing shows profiles only when no module is
     * selected; any earlier delete arming is dropped so reopening never deletes on one click.
     */
    private void openProfiles() {
        profilesView = true;
        selected = null;
        scroll = 0;
        deleteArmed = null;
        refreshProfiles();
    }

    /**
     * Builds counts as a list parallel to profiles by index; drawProfiles falls back to -1 for any
     * index the counts list does not cover.
     */
    private void refreshProfiles() {
        profiles = Profiles.list();
        List<Integer> c = new ArrayList<>();
        for (String n : profiles) c.add(Profiles.enabledCount(n));
        profileCounts = c;
    }

    /**
     * Messages stay visible for 4000 ms after the call, then drawProfiles stops drawing them.
     */
    private void profileMessage(String text, boolean ok) {
        profileMsg = text;
        profileMsgOk = ok;
        profileMsgUntil = System.currentTimeMillis() + 4000;
    }

    private void saveProfile() {
        // A missing field counts as empty input, so a save still falls back to a generated name.
        String raw = profileName == null ? "" : profileName.getValue();
        // Blank input uses Profiles.nextName(); either way the name passes through safeName, and
        // an empty result is treated as invalid and nothing is saved.
        String name = Profiles.safeName(raw.isBlank() ? Profiles.nextName() : raw);
        if (name.isEmpty()) {
            profileMessage("Ungültiger Profilname.", false);
            return;
        }

        // Checked before saving, because after Profiles.save the name would always exist and every
        // save would read as an update.
        boolean overwrite = Profiles.exists(name);
        String saved = Profiles.save(name);
        // A null result from Profiles.save marks a failed write; the field keeps its text so the
        // user can retry.
        if (saved == null) {
            profileMessage("Profil konnte nicht gespeichert werden.", false);
            return;
        }

        profileMessage(overwrite
            ? "Profil \"" + saved + "\" aktualisiert."
            : "Profil \"" + saved + "\" gespeichert.", true);
        // After a successful save the field is emptied and unfocused, so later keys go back to the
        // screen's shortcuts.
        if (profileName != null) {
            profileName.setValue("");
            profileName.setFocused(false);
            setFocused(null);
        }
        refreshProfiles();
    }

    /** Debug hook: dump the clickable regions. */
    public java.util.List<int[]> debugHits() {
        java.util.List<int[]> l = new java.util.ArrayList<>();
        // Reports the clipped bounds as stored, so regions cut by the scroll view show their
        // visible height only.
        for (Hit h : hits) l.add(new int[]{h.x(), h.y(), h.w(), h.h()});
        return l;
    }

    /** Debug hook: the currently selected module id. */
    public String debugSelected() { return selected == null ? "-" : selected.id; }

    /** Debug hook: current scroll offset. */
    public double debugScroll() { return scroll; }

    /** Debug hook: simulate typing into the search field; returns the visible ids. */
    public java.util.List<String> debugSearchIds(String q) {
        // Relies on the responder installed in init to copy the new text into query, which
        // visibleModules reads; without a search field the current query is used unchanged.
        if (search != null) search.setValue(q);
        return visibleModules().stream().map(m -> m.id).toList();
    }

    /** Debug hook: simulate typing into the search field; returns the visible count. */
    public int debugSearch(String q) {
        if (search != null) search.setValue(q);
        return visibleModules().size();
    }


    /** Rows are clipped to the scroll view; only visibly intersected parts stay clickable
     * ({@code hits} is transient and rebuilt every frame). */
    private int clipTop = Integer.MIN_VALUE, clipBottom = Integer.MAX_VALUE;

    /**
     * Keeps only the vertical overlap with the clip band, e.g. a region at y 100 with h 20 and
     * clipTop 110 is stored as y 110, h 10.
     */
    private void addHit(Hit h) {
        int y1 = Math.max(h.y(), clipTop);
        int y2 = Math.min(h.y() + h.h(), clipBottom);
        // No overlap with the visible band means the region is dropped entirely and cannot be
        // clicked.
        if (y2 <= y1) return;
        hits.add(new Hit(h.x(), y1, h.w(), y2 - y1, h.click(), h.drag()));
    }

    /**
     * Written by whichever view draws this frame and read by clampScroll, scrollbar and
     * mouseScrolled.
     */
    private int contentHeight, viewHeight;
    /**
     * The slider region captured on mouse press; drags keep updating it even after the pointer
     * leaves its bounds, until release.
     */
    private Hit dragging;
    /**
     * query lives outside the widget so a rebuild in init, for example after a resize, restores
     * the search text.
     */
    private EditBox search; private String query = "";

    /** {@code {px, py, pw, ph, sbw}}. */
    private int[] layout() {
        int pw = Math.min(width - 24, 460);
        int ph = Math.min(height - 24, 280);
        return new int[]{(width - pw) / 2, (height - ph) / 2, pw, ph, 104};
    }

    @Override
    protected void init() {
        int[] l = layout();
        // Positioned inside the search pill that the render pass draws at px + 8, py + 33 in the
        // sidebar.
        search = new EditBox(font, l[0] + 13, l[1] + 37, l[4] - 24, 10, L.lit("Suche"));
        search.setBordered(false);
        search.setHint(L.lit("🔍 Mods suchen…").withColor(0x9a9aab));
        search.setValue(query);
        // Any non-empty text leaves the profiles view; every change, including clearing, drops the
        // selected module and resets scroll.
        search.setResponder(v -> { query = v; if (!v.isEmpty()) profilesView = false; selected = null; scroll = 0; });
        addRenderableWidget(search);
        // Created at 0,0 and hidden; drawProfiles moves, sizes and shows it on each frame that the
        // profiles view is drawn.
        profileName = new EditBox(font, 0, 0, 100, 10, L.lit("Profilname"));
        profileName.setBordered(false);
        profileName.setMaxLength(32);
        profileName.setHint(L.lit("Name des neuen Profils…").withColor(0x9a9aab));
        profileName.setVisible(false);
        addRenderableWidget(profileName);
    }

    public ModMenuScreen(Screen parent) {
        super(L.lit("VulkanMods"));
        this.parent = parent;
    }

    /**
     * Lets callers open the menu straight on a module's settings.
     */
    public ModMenuScreen select(Module m) { selected = m; return this; }

    public boolean isPauseScreen() { return false; }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float pt) {
        // Without a loaded world the default background is drawn; in-game only a translucent
        // gradient is drawn over the world.
        if (minecraft.level == null) {
            super.extractBackground(g, mouseX, mouseY, pt);
            return;
        }
        g.fillGradient(0, 0, width, height, 0x10000000, 0x40000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float pt) {
        // Clearing first means every region a click can hit comes from this frame's drawing.
        hits.clear();
        Font f = font;
        int pw = Math.min(width - 24, 460);
        int ph = Math.min(height - 24, 280);
        int px = (width - pw) / 2, py = (height - ph) / 2;
        // Must match the sidebar width that layout() gives init for the search field.
        int sbw = 104; // sidebar width

        // ---- container + sidebar
        Draw.round(g, px, py, pw, ph, Theme.a(Theme.PANEL, 180));
        Draw.round(g, px, py, sbw, ph, Theme.a(Theme.BG, 180));

        // brand
        g.text(f, "Vulkan", px + 10, py + 10, Theme.ACCENT, false);
        g.text(f, "Mods", px + 10 + f.width("Vulkan"), py + 10, Theme.TEXT, false);
        g.text(f, "RalveVo", px + 10, py + 21, Theme.TEXT_WEAK, false);


        // search
        boolean sf = search != null && search.isFocused();
        Draw.round(g, px + 8, py + 33, sbw - 16, 15, sf ? 0xE0303040 : 0xA0242430);
        if (sf) Draw.outline(g, px + 8, py + 33, sbw - 16, 15, Theme.ACCENT);

        // sidebar entries land in the rail and never reach the footer buttons
        int cy = py + 52;
        // One entry per category plus "Alle Mods" and "Profile". Spacing is the free rail height
        // split between them and held to 13..18 px; with ph 280 and 10 entries, 178 / 10 gives 17.
        int entries = Category.values().length + 2;
        entryStep = Math.max(13, Math.min(18, (ph - 48 - 52 - 2) / entries));
        // Each entry helper returns the y for the next one, so cy ends just below the last sidebar
        // entry.
        cy = categoryEntry(g, f, null, "Alle Mods", px, cy, sbw, mouseX, mouseY);
        for (Category c : Category.values()) {
            cy = categoryEntry(g, f, c, c.title, px, cy, sbw, mouseX, mouseY);
        }
        cy = profilesEntry(g, f, px, cy, sbw, mouseX, mouseY);

        // open the dedicated HUD editor
        int by = py + ph - 26;
        button(g, f, px + 8, by, sbw - 16, 18, "HUD bearbeiten", true, mouseX, mouseY,
            () -> minecraft.gui.setScreen(new HudEditorScreen(this)));
        button(g, f, px + 8, by - 22, sbw - 16, 18, "Schließen", false, mouseX, mouseY, this::onClose);

        // the extra footer buttons only appear when they fit below the sidebar entries
        if (by - 44 >= cy + 2) {
            lodButton(g, f, px + 8, by - 44, sbw - 16, mouseX, mouseY);
        }
        if (by - 66 >= cy + 2) {
            button(g, f, px + 8, by - 66, sbw - 16, 18, "Grafik & Shader", false, mouseX, mouseY,
                () -> minecraft.gui.setScreen(new GraphicsScreen(this)));
        }

        // ---- main area
        int mx = px + sbw + 10, my = py + 10, mw = pw - sbw - 20, mh = ph - 20;
        boolean showProfiles = profilesView && selected == null;
        // When the profiles view is not shown, the name field is hidden and loses focus, so typing
        // cannot go into an invisible field.
        if (!showProfiles && profileName != null) {
            profileName.setVisible(false);
            if (profileName.isFocused()) {
                profileName.setFocused(false);
                setFocused(null);
            }
        }
        // Exactly one view is drawn: profiles, then the card list when nothing is selected,
        // otherwise the module detail.
        if (showProfiles) {
            drawProfiles(g, f, mx, my, mw, mh, mouseX, mouseY);
        } else if (selected == null) {
            drawList(g, f, mx, my, mw, mh, mouseX, mouseY);
        } else {
            drawSettings(g, f, mx, my, mw, mh, mouseX, mouseY);
        }

        // The base call comes last so the edit boxes draw on top of the custom panel.
        super.extractRenderState(g, mouseX, mouseY, pt);
    }

    /**
     * Draws one sidebar filter row and returns the y for the next row; a null category stands for
     * "all mods".
     */
    private int categoryEntry(GuiGraphicsExtractor g, Font f, Category c, String label,
                              int px, int y, int sbw, int mx, int my) {
        int eh = entryStep - 2;
        // Highlighted only while the card list is showing, not in the detail or profiles view.
        boolean sel = selected == null && !profilesView && category == c;
        boolean hover = Draw.inside(mx, my, px + 6, y, sbw - 12, eh);
        if (sel) {
            Draw.round(g, px + 6, y, sbw - 12, eh, Theme.ACCENT_SOFT);
            g.fill(px + 6, y + 3, px + 8, y + eh - 3, Theme.ACCENT);
        } else if (hover) {
            Draw.round(g, px + 6, y, sbw - 12, eh, 0x30FFFFFF);
        }
        g.text(f, trim(f, label, sbw - 24), px + 14, y + (eh - 8) / 2, sel ? Theme.TEXT : Theme.TEXT_WEAK, false);
        // Clicking switches to the list view of this category and clears any search, because a
        // non-empty query would override the category filter.
        addHit(new Hit(px + 6, y, sbw - 12, eh, () -> {
            category = c;
            profilesView = false;
            selected = null;
            scroll = 0;
            if (search != null) search.setValue("");
        }, null));
        return y + entryStep;
    }

    /**
     * Same layout as a category entry, but it opens the profiles view; it counts as selected only
     * while no module is open.
     */
    private int profilesEntry(GuiGraphicsExtractor g, Font f, int px, int y, int sbw, int mx, int my) {
        int eh = entryStep - 2;
        boolean sel = profilesView && selected == null;
        boolean hover = Draw.inside(mx, my, px + 6, y, sbw - 12, eh);
        if (sel) {
            Draw.round(g, px + 6, y, sbw - 12, eh, Theme.ACCENT_SOFT);
            g.fill(px + 6, y + 3, px + 8, y + eh - 3, Theme.ACCENT);
        } else if (hover) {
            Draw.round(g, px + 6, y, sbw - 12, eh, 0x30FFFFFF);
        }
        g.text(f, trim(f, "Profile", sbw - 28), px + 14, y + (eh - 8) / 2,
            sel ? Theme.TEXT : Theme.TEXT_WEAK, false);
        addHit(new Hit(px + 6, y, sbw - 12, eh, () -> {
            // The search is cleared first, since a leftover query filters the card list the user
            // returns to later.
            if (search != null) search.setValue("");
            openProfiles();
        }, null));
        return y + entryStep;
    }

    /**
     * Draws the header, the name field with its save button, a message line, and a scrollable list
     * of saved profiles with load and delete buttons.
     */
    private void drawProfiles(GuiGraphicsExtractor g, Font f, int x, int y, int w, int h, int mx, int my) {
        g.text(f, L.t("Profile"), x, y + 2, Theme.TEXT, false);
        String count = String.valueOf(profiles.size());
        g.text(f, count, x + w - f.width(count), y + 2, Theme.TEXT_WEAK, false);
        g.text(f, trim(f, "Speichert gewählte Mods und Einstellungen.", w), x, y + 14, Theme.TEXT_WEAK, false);

        int ry = y + 28;
        // The save button is at least 54 px wide; the name field takes the rest of the row minus a
        // 6 px gap.
        int bw = Math.max(f.width(L.t("Speichern")) + 14, 54);
        int fw = w - bw - 6;
        boolean focus = profileName != null && profileName.isFocused();
        Draw.round(g, x, ry, fw, 18, focus ? 0xE0303040 : 0xA0242430);
        if (focus) Draw.outline(g, x, ry, fw, 18, Theme.ACCENT);
        if (profileName != null) {
            profileName.setX(x + 5);
            profileName.setY(ry + 5);
            profileName.setWidth(fw - 10);
            profileName.setVisible(true);
        }
        button(g, f, x + fw + 6, ry, bw, 18, "Speichern", true, mx, my, this::saveProfile);

        ry += 22;
        if (profileMsg != null && System.currentTimeMillis() < profileMsgUntil) {
            g.text(f, trim(f, profileMsg, w), x + 2, ry + 1, profileMsgOk ? 0xFF3DDC97 : 0xFFFF4D6D, false);
        }
        ry += 12;

        int top = ry;
        // The list fills from below the message line to the bottom of the main area.
        viewHeight = y + h - top;
        int rowH = 26;
        // Each profile row is 26 px tall with a 4 px gap, e.g. 5 profiles give 150 px of content.
        contentHeight = profiles.size() * (rowH + 4);
        clampScroll();
        g.enableScissor(x, top, x + w, top + viewHeight);
        clipTop = top;
        clipBottom = top + viewHeight;

        if (profiles.isEmpty()) {
            g.text(f, trim(f, "Noch keine Profile. Name eingeben und den aktuellen Stand speichern.", w),
                x + 2, top + 6, Theme.TEXT_WEAK, false);
        }
        // An arming past its deadline is dropped here, so an old first click never turns into a
        // delete.
        if (deleteArmed != null && System.currentTimeMillis() > deleteArmedUntil) deleteArmed = null;

        String loadL = L.t("Laden");
        int lw = f.width(loadL) + 12;
        int dw = Math.max(f.width(L.t("Sicher?")), f.width(L.t("Löschen"))) + 12;
        // Rows start shifted up by the scroll offset; rows entirely outside the view are skipped
        // but still advance cy.
        int cy = top - (int) scroll;
        for (int i = 0; i < profiles.size(); i++) {
            if (cy + rowH >= top && cy <= top + viewHeight) {
                String name = profiles.get(i);
                // Hover also requires the pointer to be inside the view, so a row's clipped-off
                // part does not highlight.
                boolean rowHover = Draw.inside(mx, my, x, cy, w, rowH) && my >= top && my < top + viewHeight;
                Draw.round(g, x, cy, w, rowH, rowHover ? 0xC0303040 : 0xA0242430);

                boolean armed = name.equals(deleteArmed);
                String delL = L.t(armed ? "Sicher?" : "Löschen");
                int dx = x + w - 6 - dw;
                int lx = dx - 4 - lw;

                // -1 marks an unknown count; the name is then centred vertically instead of
                // sitting above a count line.
                int n = i < profileCounts.size() ? profileCounts.get(i) : -1;
                g.text(f, trim(f, name, lx - x - 14), x + 8, cy + (n >= 0 ? 4 : 9), Theme.TEXT, false);
                if (n >= 0) {
                    g.text(f, trim(f, n + " Mods aktiv", lx - x - 14), x + 8, cy + 14, Theme.TEXT_WEAK, false);
                }

                // After loading, the counts are reloaded because the active modules may have
                // changed.
                button(g, f, lx, cy + 5, lw, 16, "Laden", true, mx, my, () -> {
                    boolean ok = Profiles.load(name);
                    profileMessage(ok ? "Profil \"" + name + "\" geladen." : "Profil konnte nicht geladen werden.", ok);
                    refreshProfiles();
                });
                boolean hov = Draw.inside(mx, my, dx, cy + 5, dw, 16) && my >= top && my < top + viewHeight;
                Draw.round(g, dx, cy + 5, dw, 16,
                    armed ? (hov ? 0xFFE0405E : 0xFFFF4D6D) : (hov ? 0xE0505068 : 0xC03A3A48));
                g.text(f, delL, dx + (dw - f.width(delL)) / 2, cy + 9,
                    armed ? 0xFFFFFFFF : Theme.TEXT, false);
                // Two-click delete: the first click arms this name for 3 s; a second click inside
                // that window deletes and disarms. A click on another row's button re-arms that
                // row instead.
                addHit(new Hit(dx, cy + 5, dw, 16, () -> {
                    if (name.equals(deleteArmed)) {
                        deleteArmed = null;
                        boolean ok = Profiles.delete(name);
                        profileMessage(ok ? "Profil \"" + name + "\" gelöscht." : "Profil konnte nicht gelöscht werden.", ok);
                        refreshProfiles();
                    } else {
                        deleteArmed = name;
                        deleteArmedUntil = System.currentTimeMillis() + 3000;
                    }
                }, null));
            }
            cy += rowH + 4;
        }
        // Clip bounds return to unbounded so later regions, such as footer buttons, are not cut by
        // this view.
        g.disableScissor();
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
        scrollbar(g, x + w + 3, top, viewHeight);
    }

    /**
     * Draws a filled button with a centred, trimmed label and registers its full bounds as one
     * click region.
     */
    private void button(GuiGraphicsExtractor g, Font f, int x, int y, int w, int h, String label, boolean primary,
                        int mx, int my, Runnable click) {
        boolean hover = Draw.inside(mx, my, x, y, w, h);
        // Primary buttons use the accent colour, others a neutral one; each has a lighter hover
        // shade.
        int bg = primary ? (hover ? 0xFF8E72FF : Theme.ACCENT) : (hover ? 0xC03A3A48 : 0xA02A2A36);
        Draw.round(g, x, y, w, h, bg);
        label = trim(f, label, w - 6);
        g.text(f, label, x + (w - f.width(label)) / 2, y + (h - 8) / 2, Theme.TEXT, false);
        addHit(new Hit(x, y, w, h, click, null));
    }


    /**
     * Sidebar row for the LOD module: the switch on the right flips it and saves modules at once,
     * and any other part of the row opens its settings as the detail view.
     */
    private void lodButton(GuiGraphicsExtractor g, Font f, int x, int y, int w, int mx, int my) {

        LodSettings lod = Modules.LOD;
        boolean hover = Draw.inside(mx, my, x, y, w, 18);
        Draw.round(g, x, y, w, 18, hover ? 0xC03A3A48 : 0xA02A2A36);
        g.text(f, trim(f, "Fernsicht", w - 32), x + 6, y + 5, Theme.TEXT, false);

        // Keep toggle and page navigation separate; the toggle region is registered first so it wins.
        int tx = x + w - 25, ty = y + 4;
        Draw.toggle(g, tx, ty, lod.on());
        addHit(new Hit(tx - 3, y, 28, 18, () -> { lod.setEnabled(!lod.on()); Modules.save(); }, null));
        addHit(new Hit(x, y, w, 18, () -> { selected = lod; scroll = 0; }, null));
    }

    // ---- module rows

    private static boolean matches(String text, String q) {
        if (text.toLowerCase(java.util.Locale.ROOT).contains(q)) return true;
        // also match the translated name that is actually shown
        String shown = L.t(text);
        // The translated text is searched only when L.t returns a different string object than it
        // was given.
        return shown != text && shown.toLowerCase(java.util.Locale.ROOT).contains(q);
    }

    /**
     * A non-empty query searches every category by name or description; an empty one applies the
     * category filter. Hidden modules are always skipped, and the order follows Modules.ALL.
     */
    private List<Module> visibleModules() {
        List<Module> l = new ArrayList<>();
        String q = query.trim().toLowerCase(java.util.Locale.ROOT);
        for (Module m : Modules.ALL) {
            if (m.hidden) continue; // hidden modules stay out of the UI
            if (!q.isEmpty()) {
                if (matches(m.name, q) || matches(m.description, q)) l.add(m);
                continue;
            }
            if (category != null && m.category != category) continue;
            l.add(m);
        }
        return l;
    }

    // ---- module list (card grid)

    private void drawList(GuiGraphicsExtractor g, Font f, int x, int y, int w, int h, int mx, int my) {
        List<Module> mods = visibleModules();
        // Counts enabled modules among the visible ones, so the header reflects the current
        // filter.
        long active = mods.stream().filter(Module::on).count();
        String title = !query.isBlank() ? "Suche: \"" + query.trim() + "\""
            : (category == null ? "Alle Mods" : category.title);
        g.text(f, trim(f, title, w - 90), x, y + 2, Theme.TEXT, false);
        if (mods.isEmpty()) {
            g.text(f, trim(f, "Keine Mods gefunden.", w), x, y + 22, Theme.TEXT_WEAK, false);
        }
        String count = L.t(active + " / " + mods.size() + " aktiv");
        g.text(f, count, x + w - f.width(count), y + 2, Theme.TEXT_WEAK, false);

        int top = y + 16;
        viewHeight = h - 16;
        // Below 300 px of width the grid has one column, otherwise two; e.g. w 340 gives cards
        // (340 - 6) / 2 = 167 px wide.
        int cols = w < 300 ? 1 : 2;
        int gap = 6, cw = (w - gap * (cols - 1)) / cols, ch = 34;
        // Rounds up, so 5 modules in 2 columns give 3 rows and 3 × 40 = 120 px of content.
        int rows = (mods.size() + cols - 1) / cols;
        contentHeight = rows * (ch + gap);
        clampScroll();
        g.enableScissor(x, top, x + w, top + viewHeight);
        clipTop = top;
        clipBottom = top + viewHeight;
        for (int i = 0; i < mods.size(); i++) {
            Module m = mods.get(i);
            int cx = x + (i % cols) * (cw + gap);
            int cy = top + (i / cols) * (ch + gap) - (int) scroll;
            // Cards wholly above or below the view are skipped; partly visible ones are drawn and
            // clipped.
            if (cy + ch < top || cy > top + viewHeight) continue;
            boolean vis = true;
            card(g, f, m, cx, cy, cw, ch, mx, my, vis);
        }
        g.disableScissor();
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
        scrollbar(g, x + w + 3, top, viewHeight);
    }

    /**
     * Draws one module card. Action modules get their buttons instead of a switch and no accent
     * bar; the switch or buttons register before the whole-card region, so they take priority over
     * opening the detail.
     */
    private void card(GuiGraphicsExtractor g, Font f, Module m, int x, int y, int w, int h, int mx, int my, boolean clickable) {
        boolean hover = clickable && Draw.inside(mx, my, x, y, w, h);
        Draw.round(g, x, y, w, h, hover ? 0xC0303040 : 0xA0242430);
        if (m.on() && !(m instanceof Features.Action)) g.fill(x, y + 4, x + 2, y + h - 4, Theme.ACCENT);
        Draw.round(g, x + 6, y + 7, 20, 20, m.on() ? Theme.ACCENT_SOFT : 0x60000000);
        ItemIcons.draw(g, m, x + 8, y + 9);

        int right = 40;
        if (m instanceof Features.Action a) {
            right = f.width(a.label) + 16 + (a.secondary != null ? f.width(a.secondaryLabel) + 14 : 0);
            // Caps the space reserved for action buttons so at least 30 px stay for the title.
            right = Math.min(right, w - 31 - 30); // never squeeze the title to nothing
        }
        g.text(f, trim(f, m.name, w - 31 - right), x + 31, y + 7, Theme.TEXT, false);
        g.text(f, trim(f, m.description, w - 31 - right), x + 31, y + 19, Theme.TEXT_WEAK, false);

        int tx = x + w - 28, ty = y + 12;
        if (m instanceof Features.Action a) {
            int pw = f.width(a.label) + 10;
            int bx = x + w - 6 - pw;
            button(g, f, bx, y + 9, pw, 16, a.label, true, mx, my, a.action);
            if (a.secondary != null) {
                int sw = f.width(a.secondaryLabel) + 10;
                button(g, f, bx - 4 - sw, y + 9, sw, 16, a.secondaryLabel, false, mx, my, a.secondary);
            }
        } else {
            Draw.toggle(g, tx, ty, m.on());
            // Toggling here only flips the module; saving happens when the menu closes.
            if (clickable) addHit(new Hit(tx - 3, ty - 3, 26, 16, () -> m.setEnabled(!m.on()), null));
        }
        if (clickable) addHit(new Hit(x, y, w, h, () -> { selected = m; scroll = 0; }, null));
    }

    // ---- module settings (detail)

    private void drawSettings(GuiGraphicsExtractor g, Font f, int x, int y, int w, int h, int mx, int my) {
        Module m = selected;
        boolean backHover = Draw.inside(mx, my, x, y, 60, 12);
        g.text(f, trim(f, "‹ Zurück", w), x, y + 2, backHover ? Theme.TEXT : Theme.TEXT_WEAK, false);
        addHit(new Hit(x, y, 60, 12, () -> { selected = null; scroll = 0; }, null));

        // module icon
        Draw.round(g, x, y + 16, 22, 22, Theme.ACCENT_SOFT);
        ItemIcons.draw(g, m, x + 3, y + 19);
        g.text(f, trim(f, m.name, w - 28 - 30), x + 28, y + 18, Theme.TEXT, false);
        g.text(f, trim(f, m.description, w - 60), x + 28, y + 29, Theme.TEXT_WEAK, false);
        if (!(m instanceof Features.Action)) {
            Draw.toggle(g, x + w - 22, y + 18, m.on());
            addHit(new Hit(x + w - 25, y + 15, 26, 16, () -> m.setEnabled(!m.on()), null));
        }

        // settings flow in a scrollable area so the panel height never cuts rows off
        int top = y + 44;
        viewHeight = h - 44;
        java.util.function.Supplier<String> statusLine = m.statusLine();
        java.util.List<Module.Button> extra = m.buttons();
        // First estimate of the content height, used only to clamp scroll before drawing: 22 px
        // per counted row, with two-per-row module buttons rounded up.
        int rows = (m instanceof HudModule ? 2 : 0) + (m instanceof Features.Action ? 2 : 0)
            + (statusLine != null ? 3 : 0) + (extra.size() + 1) / 2;
        for (Setting<?> s : m.settings) rows += s.rows();
        contentHeight = rows * 22;
        clampScroll();
        g.enableScissor(x, top, x + w, top + viewHeight);
        clipTop = top;
        clipBottom = top + viewHeight;
        int ry = top - (int) scroll;
        boolean vis = true;
        // Each setting row is 22 px apart; item lists handle their own visibility and return the y
        // after their last entry.
        for (Setting<?> s : m.orderedSettings()) {
            if (s instanceof ItemListSetting il) {
                ry = itemList(g, f, il, x, ry, w, mx, my, top);
                continue;
            }
            // Rows outside the view are not drawn, but ry still advances so later rows stay in
            // place.
            if (ry + 20 >= top && ry <= top + viewHeight) settingRow(g, f, s, x, ry, w, mx, my, vis);
            ry += 22;
        }
        // module buttons, two per row
        for (int i = 0; i < extra.size(); i += 2) {
            int bw = (w - 6) / 2;
            for (int j = 0; j < 2 && i + j < extra.size(); j++) {
                Module.Button b = extra.get(i + j);
                button(g, f, x + j * (bw + 6), ry + 1, bw, 18, b.label(), b.primary(),
                    mx, my, b.action());
            }
            ry += 22;
        }
        if (m instanceof HudModule hm) {
            // A temporary setting built each frame only to supply the 0.3..4.0 range for the
            // slider; the value itself lives in the HUD module.
            NumberSetting scale = new NumberSetting("scale", "Größe", hm.scale, 0.3, 4.0, 0.05, "x");
            rowBg(g, x, ry, w);
            int ssx = sliderX(f, x, w, 80, String.format("%.2fx", scale.min), String.format("%.2fx", scale.max));
            g.text(f, trim(f, "Größe", ssx - x - 12), x + 6, ry + 6, Theme.TEXT, false);
            slider(g, f, ssx, ry, scale.min, scale.max, hm.scale, String.format("%.2fx", hm.scale),
                vis, v -> hm.setScale((float) (Math.round(v * 20) / 20.0)));
            ry += 22;
            button(g, f, x, ry + 1, (w - 6) / 2, 18, "Position zurücksetzen", false, mx, my, hm::resetPosition);
            // The module is enabled first so it appears in the HUD editor that opens next.
            button(g, f, x + (w - 6) / 2 + 6, ry + 1, (w - 6) / 2, 18, "Im HUD verschieben", true, mx, my, () -> {
                hm.setEnabled(true);
                minecraft.gui.setScreen(new HudEditorScreen(this));
            });
            ry += 22;
        }
        // action buttons
        if (m instanceof Features.Action a) {
            // With a secondary action the row is split into two halves; otherwise the single
            // button is 120 px wide.
            int bw = a.secondary != null ? (w - 6) / 2 : 120;
            button(g, f, x, ry + 1, bw, 18, a.label, true, mx, my, a.action);
            if (a.secondary != null)
                button(g, f, x + bw + 6, ry + 1, bw, 18, "↺ " + a.secondaryLabel, false, mx, my, a.secondary);
            ry += 22;
            if (a.status != null) {
                g.text(f, trim(f, a.status.get(), w), x, ry + 4, Theme.TEXT_WEAK, false);
            }
            ry += 22;
        }
        // dynamic status readout, refreshed each frame while open
        if (statusLine != null) {
            // The status text is wrapped to the area width at 11 px per line and re-read on every
            // frame.
            var lines = f.split(L.ft(statusLine.get()), w - 4);
            for (int i = 0; i < lines.size(); i++) {
                g.text(f, lines.get(i), x + 2, ry + 4 + i * 11, Theme.TEXT_WEAK, false);
            }
            ry += 8 + lines.size() * 11;
        }
        // Replaces the estimate with the height actually laid out; ry includes the negative scroll
        // shift, so scroll is added back.
        contentHeight = ry + (int) scroll - top;
        g.disableScissor();
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
        scrollbar(g, x + w + 3, top, viewHeight);
    }

    /**
     * Rows are 20 px tall and placed 22 px apart, leaving a 2 px gap.
     */
    private void rowBg(GuiGraphicsExtractor g, int x, int y, int w) {
        Draw.round(g, x, y, w, 20, 0x80242430);
    }

    /**
     * Draws one setting row: a name truncated to leave room for the type's controls, then the
     * control itself on the right.
     */
    private void settingRow(GuiGraphicsExtractor g, Font f, Setting<?> s, int x, int y, int w, int mx, int my, boolean vis) {
        rowBg(g, x, y, w);
        // labels: the right half of the row is reserved for controls (split at w/2),
        // so names must end well before the control block - everything else overlaps
        // when a row has more than one control (e.g. the color swatches)
        int nameMax = w / 2;
        int trackX = 0;
        if (s instanceof BoolSetting) {
            nameMax = w - 40;
        } else if (s instanceof NumberSetting n) {
            // A number row's name ends 12 px before the slider track, whose position depends on
            // the width of the min and max labels.
            trackX = sliderX(f, x, w, 80, n.display(n.min), n.display(n.max));
            nameMax = trackX - x - 12;
        } else if (s instanceof ModeSetting) {
            nameMax = w - 100 - 4 - 12;
        } else if (s instanceof ItemSetting) {
            nameMax = w - 64 - 24 - 12;
        } else if (s instanceof TextSetting) {
            nameMax = w / 2 - 20 - 10;
        } else if (s instanceof ColorSetting) {
            nameMax = Math.min(w / 2 - 10, w - ColorSetting.PALETTE.length * 11 - 4 - 12);
        }
        // Never narrower than 20 px, even when the controls take most of the row.
        g.text(f, trim(f, s.name, Math.max(nameMax, 20)), x + 6, y + 6, Theme.TEXT, false);

        if (s instanceof BoolSetting b) {
            Draw.toggle(g, x + w - 26, y + 5, b.on());
            // The switch's region is the row's rightmost 30 px at full row height.
            if (vis) addHit(new Hit(x + w - 30, y, 30, 20, b::toggle, null));
        } else if (s instanceof NumberSetting n) {
            slider(g, f, trackX, y, n.min, n.max, n.get(), n.display(), vis, n::set);
        } else if (s instanceof ModeSetting md) {
            int bw = 100, bx = x + w - bw - 4;
            boolean hover = Draw.inside(mx, my, bx, y + 2, bw, 16);
            Draw.round(g, bx, y + 2, bw, 16, hover ? 0xC03A3A48 : 0xA02A2A36);
            g.text(f, "‹", bx + 4, y + 6, Theme.TEXT_WEAK, false);
            g.text(f, "›", bx + bw - 8, y + 6, Theme.TEXT_WEAK, false);
            String v = trim(f, md.get(), bw - 20);
            g.text(f, v, bx + (bw - f.width(v)) / 2, y + 6, Theme.TEXT, false);
            if (vis) {
                // The left half cycles backward and the right half forward; bw - bw / 2 gives the
                // right half any odd pixel.
                addHit(new Hit(bx, y + 2, bw / 2, 16, () -> md.cycle(-1), null));
                addHit(new Hit(bx + bw / 2, y + 2, bw - bw / 2, 16, () -> md.cycle(1), null));
            }
        } else if (s instanceof ItemSetting is) {
            // item preview + picker button (opens the item picker screen)
            int bw = 60, bx = x + w - bw - 4;
            Draw.round(g, bx - 24, y + 1, 18, 18, 0xA0181820);
            ItemIcons.draw(g, is.item(), bx - 23, y + 2);
            // The picker receives the current item and the setting's setter as its callback.
            button(g, f, bx, y + 2, bw, 16, "Wählen", false, mx, my,
                () -> minecraft.gui.setScreen(new ItemPickerScreen(this, is.item(), is::set)));
        } else if (s instanceof TextSetting t) {
            // current value + paste/clear buttons
            int bw = 52, cx = x + w - 18;
            int bx = cx - 4 - bw;
            int fx = x + w / 2 - 20, fw = bx - 4 - fx;
            Draw.round(g, fx, y + 2, fw, 16, 0xA0181820);
            boolean empty = t.get().isEmpty();
            g.text(f, trim(f, empty ? t.placeholder : t.get(), fw - 8), fx + 4, y + 6,
                empty ? Theme.TEXT_WEAK : Theme.TEXT, false);
            button(g, f, bx, y + 2, bw, 16, "Einfügen", false, mx, my,
                () -> t.set(minecraft.keyboardHandler.getClipboard()));
            boolean hover = Draw.inside(mx, my, cx, y + 3, 14, 14);
            g.text(f, "✕", cx + 3, y + 6, hover ? 0xFFFF4D6D : Theme.TEXT_WEAK, false);
            if (vis) addHit(new Hit(cx, y + 3, 14, 14, () -> t.set(""), null));
        } else if (s instanceof ColorSetting c) {
            // preset palette; the active color gets an outline.
            // Alpha is adjusted by dragging a thin row below.
            int n = ColorSetting.PALETTE.length;
            int sx = x + w - n * 11 - 4;
            for (int i = 0; i < n; i++) {
                int col = ColorSetting.PALETTE[i], bx = sx + i * 11;
                // Only the RGB bits are compared, so a palette entry stays marked whatever the
                // alpha of either colour.
                boolean sel = (col & 0xFFFFFF) == c.rgb();
                if (sel) g.fill(bx - 1, y + 2, bx + 10, y + 13, Theme.TEXT);
                g.fill(bx, y + 3, bx + 9, y + 12, col);
                if (vis) addHit(new Hit(bx, y + 2, 10, 11, () -> c.setRgb(col), null));
            }
            int ax = sx, aw = n * 11 - 2;
            g.fill(ax, y + 15, ax + aw, y + 17, 0xFF3A3A48);
            // The filled part of the bar is alpha / 255 of its width, drawn in the current colour
            // at full opacity.
            g.fill(ax, y + 15, ax + Math.round(aw * c.alpha() / 255f), y + 17, 0xFF000000 | c.rgb());
            // Drag fraction 0..1 maps to alpha 0..255, e.g. the bar's middle gives round(127.5) =
            // 128.
            if (vis) addHit(new Hit(ax, y + 13, aw, 7, null, v -> c.setAlpha((int) Math.round(v * 255))));
            g.fill(x + w / 2 + 2, y + 5, x + w / 2 + 12, y + 15, c.get()); // raw swatch preview
        }
    }

    /** Dynamic per-item list row: icon, name, main-hand/off-hand sliders, remove. */
    private int itemList(GuiGraphicsExtractor g, Font f, ItemListSetting il, int x, int y, int w,
                         int mx, int my, int top) {
        // The header row is drawn only when it intersects the view, but it always takes 22 px of
        // height.
        boolean show = y + 20 >= top && y <= top + viewHeight;
        // Captured when the row is drawn; the add buttons do nothing when no player exists at
        // click time.
        LocalPlayer p = minecraft.player;
        if (show) {
            rowBg(g, x, y, w);
            g.text(f, trim(f, il.name, w - 200), x + 6, y + 6, Theme.TEXT, false);
            int bw = 92;
            button(g, f, x + w - 2 * bw - 8, y + 2, bw, 16, "+ Item Haupthand", false, mx, my,
                () -> { if (p != null) il.add(p.getMainHandItem(), 1.0, 1.0); });
            button(g, f, x + w - bw - 4, y + 2, bw, 16, "+ Item Nebenhand", false, mx, my,
                () -> { if (p != null) il.add(p.getOffhandItem(), 1.0, 1.0); });
        }
        y += 22;
        for (ItemListSetting.Entry e : il.get()) {
            if (y + 20 >= top && y <= top + viewHeight) {
                rowBg(g, x, y, w);
                g.item(e.icon(), x + 4, y + 2);
                // two sliders: main-hand (left) and off-hand (right) size multipliers
                int sw = 46, block = sw + 4 + 44;
                // Slider blocks are 94 px each, placed from the right: s2 = x + w - 112, s1 = s2 -
                // 100.
                int s2 = x + w - 18 - block, s1 = s2 - 6 - block;
                // ensure the label never overlaps the sliders on narrow windows
                g.text(f, trim(f, e.icon().getHoverName().getString(), s1 - x - 30), x + 24, y + 6, Theme.TEXT, false);
                // Dragged values pass through il.clamp before they are stored in the entry.
                slider(g, f, s1, y, sw, il.min, il.max, e.main, String.format("H %.2fx", e.main),
                    true, v -> e.main = il.clamp(v));
                slider(g, f, s2, y, sw, il.min, il.max, e.off, String.format("N %.2fx", e.off),
                    true, v -> e.off = il.clamp(v));
                boolean hover = Draw.inside(mx, my, x + w - 16, y + 3, 14, 14);
                g.text(f, "✕", x + w - 12, y + 6, hover ? 0xFFFF4D6D : Theme.TEXT_WEAK, false);
                ItemListSetting.Entry entry = e;
                // Runs from mouseClicked after drawing, not while this loop walks the list.
                addHit(new Hit(x + w - 16, y + 3, 14, 14, () -> il.get().remove(entry), null));
            }
            y += 22;
        }
        return y;
    }

    /** Slider with the default track width of 80. */
    private void slider(GuiGraphicsExtractor g, Font f, int x, int y, double min, double max,
                        double value, String label, boolean vis, java.util.function.DoubleConsumer set) {
        slider(g, f, x, y, 80, min, max, value, label, vis, set);
    }

    /**
     * Maps value to a 0..1 fraction of the track; e.g. range 0.3..4.0 and value 1.0 give 0.7 / 3.7
     * ≈ 0.19, a knob about 15 px into an 80 px track.
     */
    private void slider(GuiGraphicsExtractor g, Font f, int x, int y, int tw, double min, double max,
                        double value, String label, boolean vis, java.util.function.DoubleConsumer set) {
        int ty = y + 9;
        double frac = (value - min) / (max - min);
        g.fill(x, ty, x + tw, ty + 2, 0xFF3A3A48);
        g.fill(x, ty, x + (int) Math.round(tw * frac), ty + 2, Theme.ACCENT);
        int kx = x + (int) Math.round(tw * frac);
        Draw.round(g, kx - 3, ty - 3, 6, 8, 0xFFFFFFFF);
        g.text(f, label, x + tw + 8, y + 6, Theme.TEXT_WEAK, false);
        // The drag region spans the track width and the full 20 px row; a drag fraction v maps
        // back to min + v * (max - min).
        if (vis) addHit(new Hit(x, y, tw, 20, null, v -> set.accept(min + v * (max - min))));
    }

    /** x-start of number-row sliders (controls live at the right half of the row). */
    private static int sliderX(Font f, int x, int w, int tw, String a, String b) {
        // Reserves room for the wider of the min and max labels, at least 24 px; e.g. w 300 with
        // short labels puts the track at x + 182.
        int lw = Math.max(Math.max(f.width(a), f.width(b)), 24);
        return x + w - 6 - lw - 8 - tw;
    }

    private void scrollbar(GuiGraphicsExtractor g, int x, int top, int h) {
        // No bar is drawn when everything fits in the view.
        if (contentHeight <= h) return;
        // Thumb height is proportional to the visible share, at least 16 px; e.g. view 200 and
        // content 400 give 100.
        int bh = Math.max(16, h * h / contentHeight);
        // The thumb moves with the scroll share, e.g. scroll 100 of a possible 200 puts it 50 px
        // down.
        int by = top + (int) ((h - bh) * (scroll / (contentHeight - h)));
        g.fill(x, by, x + 2, by + bh, 0x80FFFFFF);
    }

    private void clampScroll() {
        // Keeps scroll between 0 and the overflow; when content fits, the overflow is 0 and scroll
        // is pinned there.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentHeight - viewHeight)));
    }

    /**
     * Translates, then drops one trailing character at a time until the text plus an ellipsis
     * fits; if nothing fits, only the ellipsis is returned.
     */
    private static String trim(Font f, String s, int max) {
        s = L.t(s); // translate key-literals before measuring/truncating
        if (f.width(s) <= max) return s;
        String e = "…";
        while (!s.isEmpty() && f.width(s + e) > max) s = s.substring(0, s.length() - 1);
        return s + e;
    }

    // ---- input


    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        // a click on one of our regions takes the focus away from the text fields
        if (e.button() == 1) {
            // Only events with button() == 1 are checked. Regions are tested in the order they
            // were added, and the first match handles the click.
            for (Hit h : hits) {
                if (Draw.inside(e.x(), e.y(), h.x(), h.y(), h.w(), h.h())) {
                    // Focus leaves both text fields so later keys go to the screen's shortcuts.
                    if (search != null && search.isFocused()) {
                        search.setFocused(false);
                        setFocused(null);
                    }
                    if (profileName != null && profileName.isFocused()) {
                        profileName.setFocused(false);
                        setFocused(null);
                    }
                    // Drag regions apply the pointer position at once, so a plain click on a
                    // slider sets the value.
                    if (h.drag() != null) { dragging = h; applyDrag(e.x()); }
                    else if (h.click() != null) h.click().run();
                    return true;
                }
            }
        }
        // Clicks outside every region, and other buttons, go to the base screen, which handles the
        // edit boxes.
        return super.mouseClicked(e, doubleClick);
    }

    /**
     * Converts the pointer x into a 0..1 fraction of the region's width, clamped at both ends.
     */
    private void applyDrag(double mouseX) {
        Hit h = dragging;
        h.drag().accept(Math.max(0, Math.min(1, (mouseX - h.x()) / h.w())));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        // Keeps updating the captured slider for the whole drag, even outside its region.
        if (dragging != null) { applyDrag(e.x()); return true; }
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        dragging = null;
        return super.mouseReleased(e);
    }

    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        // Each wheel step moves 16 px; scrolling up reduces the offset. The event is always
        // consumed.
        scroll -= sy * 16;
	        clampScroll();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Focused text fields are checked first, so typed keys reach the field instead of
        // triggering menu shortcuts.
        if (search != null && search.isFocused()) {
            if (e.key() == 41) { search.setFocused(false); setFocused(null); return true; } // ESC leaves the field
            return super.keyPressed(e);
        }
        if (profileName != null && profileName.isFocused()) {
            if (e.key() == 41) { profileName.setFocused(false); setFocused(null); return true; }
            // Either of these two key codes saves the profile from the name field.
            if (e.key() == 40 || e.key() == 88) {
                saveProfile();
                return true;
            }
            return super.keyPressed(e);
        }
        if (e.key() == 42 && selected != null) { // backspace → back to the list
            selected = null;
            return true;
        }
        // Closing through the menu key takes the same path as other closes, so modules are saved.
        if (VulkanMods.menuKey.matches(e)) { onClose(); return true; }
        return super.keyPressed(e);
    }

    @Override
    public void onClose() {
        // Saves all module state before returning to the parent screen.
        Modules.save();
        minecraft.gui.setScreen(parent);
    }
}
