/*
 * Builds and runs a two-level graphics settings screen that is drawn immediate-mode. On each
 * frame, extractRenderState paints the page sidebar, the current page's group cards and the
 * description panel, and while drawing it refills a list of Hit rectangles that the mouse handlers
 * later search. Which pages exist depends on the builtin flag set at construction. Each page turns
 * its rows into Entry objects through a Supplier whenever the page is opened or rebuilt. Entry
 * subclasses adapt module Settings, modules, vanilla OptionInstances, buttons, read-only values,
 * chips, presets and shader packs into rows. Closing saves module and game options, applies a
 * newly chosen pack, and removed() reloads textures if texture options changed.
 */
package dev.ralvevo.vulkanmods.gui;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.Blaze3D;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.DeviceInfo;

import dev.ralvevo.vulkanmods.L;
import dev.ralvevo.vulkanmods.mixin.OptionInstanceAccessor;
import dev.ralvevo.vulkanmods.module.Features;
import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.module.ShaderSettings;
import dev.ralvevo.vulkanmods.setting.BoolSetting;
import dev.ralvevo.vulkanmods.setting.ColorSetting;
import dev.ralvevo.vulkanmods.setting.ModeSetting;
import dev.ralvevo.vulkanmods.setting.NumberSetting;
import dev.ralvevo.vulkanmods.setting.Setting;
import dev.ralvevo.vulkanmods.shader.ShaderPacks;
import dev.ralvevo.vulkanmods.shader.Upscaler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.TextureFilteringMethod;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Grafik-Konfiguration: links die Seiten nach Kategorien, rechts je Seite
 * Gruppenkarten mit gleich breiten Steuerelementen und eine Beschreibung mit
 * Leistungsanzeige fuer die Option unter der Maus. Jede Seite hat eine eigene
 * "Standard"-Aktion; "Fertig" schliesst mit Speichern.
 */
public class GraphicsScreen extends Screen {
    /**
     * Labels for Entry.impact. drawDescription indexes this array with the impact value capped at
     * 3, and a negative impact shows no performance line at all.
     */
    private static final String[] IMPACT = {"Gering", "Mittel", "Hoch", "Sehr hoch"};
    /**
     * Parallel to IMPACT: the same index picks the colour, so both arrays must keep four elements
     * in the same order.
     */
    private static final int[] IMPACT_COLOR = {0xFF3DDC97, 0xFFFFD166, 0xFFFF8A3D, 0xFFFF4D6D};
    /**
     * Default row height in pixels. It is also the hit height of toggle and slider rows, and
     * contentHeight sums it, so changing it changes scroll ranges too.
     */
    private static final int ROW = 20;

    /**
     * Screen restored by onClose. It is also the parent handed on when the vanilla video screen is
     * opened from here.
     */
    private final Screen parent;

    /**
     * Base type for one row. A subclass either draws a control to the right of the name through
     * control(), or returns true from fullRow and draws the whole row itself in drawFull. The
     * active predicate greys out the row and decides whether the control registers hits.
     */
    private abstract class Entry {
        String name;
        String desc;
        /**
         * A value of -1 means no performance line in the description. The constructor always
         * overwrites this default.
         */
        int impact = -1;
        /**
         * Evaluated on every frame in drawEntry, so conditions such as "shader on" follow live
         * values without rebuilding the page.
         */
        BooleanSupplier active = () -> true;

        Entry(final String name, final String desc, final int impact) {
            this.name = name;
            this.desc = desc;
            this.impact = impact;
        }

        /**
         * Replaces any earlier predicate instead of combining with it. It returns this so it can
         * be chained inside group(...) argument lists.
         */
        Entry when(final BooleanSupplier s) {
            this.active = s;
            return this;
        }

        /**
         * The same value drives layout, the card height and contentHeight. ChipsEntry is the only
         * override in this file, and it returns 38.
         */
        int height() {
            return ROW;
        }

        /** Steuerelement rechts in der Zeile ab x der Breite w zeichnen. */
        void control(final GuiGraphicsExtractor g, final int x, final int y, final int w,
                     final int mx, final int my, final boolean on) {
        }

        /**
         * No-op by default. Buttons, info rows, chips, preset rows and pack rows are therefore
         * left untouched by the page's "Standard" action.
         */
        void reset() {
        }

        /** Zeilen, die selbst ihr Layout besitzen und dessen Klicks registrieren. */
        boolean fullRow() {
            // When this is true, drawEntry neither draws the name nor reads active, so a when()
            // predicate has no effect on such rows.
            return false;
        }

        /**
         * Receives the full card width. Implementations must add their own hits through addHit so
         * that clipping to the list still applies.
         */
        void drawFull(final GuiGraphicsExtractor g, final int x, final int y, final int w,
                      final int mx, final int my) {
        }
    }

    /** Klickziel mit optionalem Ziehen (Schieberegler). */
    private record Hit(int x, int y, int w, int h, Runnable click, DoubleConsumer drag,
                       Runnable release) {
    }

    /**
     * An empty title means no header line and none of the 13 px header space in both the height
     * pass and the drawing pass.
     */
    private record Group(String title, List<Entry> entries) {
    }

    /**
     * Consecutive pages with the same section share one sidebar header. build is called again on
     * every openPage and rebuild, which produces fresh Entry objects each time.
     */
    private record Page(String section, String title, String desc, Supplier<List<Group>> build) {
    }

    /**
     * Cleared at the start of every frame and filled in drawing order. mouseClicked takes the
     * first rectangle that contains the pointer, so where targets overlap the one drawn earlier
     * wins.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Filled once by buildPages in the constructor and not changed afterwards.
     */
    private final List<Page> pages = new ArrayList<>();
    /** Zuletzt gewaehlte Seite je Setup (0 = Grafik & Shader, 1 = eingebauter Shader). */
    private static final int[] LAST_PAGE = new int[2];
    /**
     * Chooses which page set buildPages creates and which LAST_PAGE slot is used. When true,
     * onClose also skips applyPack.
     */
    private final boolean builtin;
    /**
     * May start out of range when it is taken from LAST_PAGE or page(). openPage clamps it before
     * it is used to index pages.
     */
    private int pageIndex;
    /**
     * The selection on the pack page, kept apart from the active pack. Row clicks change only this
     * value, and applyPack loads it when it differs from ShaderPacks.selected(). PackEntry("") is
     * the built-in shader row.
     */
    private String selPack = ShaderPacks.selected(); // gewaehltes Shader-Paket der Paket-Seite
    /**
     * Groups of the current page, replaced wholesale by openPage and rebuild. Empty until init
     * opens a page.
     */
    private List<Group> groups = List.of();

    /**
     * Pixel offset of the content list, kept within 0 to contentHeight minus viewHeight by
     * clampScroll.
     */
    private double scroll;
    /**
     * Recomputed on every frame before scrolling is clamped, so rows added by rebuild are counted
     * at once.
     */
    private int contentHeight;
    private int viewHeight;
    /** Scrollen der Seitenleiste (gleiches Muster wie der Inhaltsbereich). */
    private double sideScroll;
    /**
     * Total sidebar height from the pre-pass in extractRenderState, 16 px per section header plus
     * 18 px per page.
     */
    private int sideContent;
    /**
     * Height of the scrollable sidebar band between the title area and the "Fertig" button.
     */
    private int sideView;
    /** Sichtbarer Bereich der gerade gezeichneten Liste; Klickziele werden
     * darauf beschnitten. */
    private int clipTop = Integer.MIN_VALUE;
    /**
     * Outside a list, both bounds are reset to the int extremes so that hover tests and addHit are
     * not limited. Each list must restore them, or the header and the "Fertig" button would be
     * clipped.
     */
    private int clipBottom = Integer.MAX_VALUE;

    /**
     * Set on a press over a drag hit and cleared on release. The Hit keeps its own lambdas, so
     * dragging continues after hits is cleared on the next frame.
     */
    private Hit dragging;
    /**
     * Reset to null at the start of each frame and set by drawEntry while the list is drawn.
     * drawDescription runs after the list in the same frame so it sees the value.
     */
    private Entry hovered;
    /**
     * One EditBox reused across frames. SavePresetEntry moves and shows it, and it is hidden again
     * whenever that row was not drawn visibly.
     */
    private EditBox presetName;
    /**
     * Starts each frame as false and only SavePresetEntry sets it. After the list it decides
     * whether the field is hidden and loses focus.
     */
    private boolean presetFieldShown;
    /**
     * Message shown at the bottom of the content area until toastUntil, a System.currentTimeMillis
     * value.
     */
    private String toast;
    private long toastUntil;

    // Texturwerte beim Oeffnen; Aenderungen daran werden erst beim Verlassen
    // in einem Rutsch uebernommen.
    private final int oldMipmaps, oldAnisotropy;
    /**
     * Together with oldMipmaps and oldAnisotropy, a snapshot taken in the constructor that
     * removed() compares against.
     */
    private final TextureFilteringMethod oldFiltering;
    /**
     * Static so that it outlives this screen while the vanilla video screen is open. openVanilla
     * sets it and consumeVanillaRequest clears it.
     */
    private static boolean vanillaRequested;

    /** Setup mit Grafik und Shader-Paketen. */
    public GraphicsScreen(final Screen parent) {
        // Opens the general setup with the video pages and the pack list.
        this(parent, false);
    }

    /**
     * @param builtin {@code true}: Setup nur fuer den eingebauten VulkanMods-Shader.
     */
    public GraphicsScreen(final Screen parent, final boolean builtin) {
        // The title differs by setup. It is passed through L.lit like the other fixed texts of the
        // screen.
        super(L.lit(builtin ? "VulkanMods-Shader" : "Grafik & Shader"));
        this.parent = parent;
        this.builtin = builtin;
        // LAST_PAGE is static, so a new screen of the same setup starts on the page last shown.
        // The index may not fit this setup's pages until openPage clamps it.
        this.pageIndex = LAST_PAGE[builtin ? 1 : 0];
        final var o = Minecraft.getInstance().options;
        // Snapshot of the texture options at opening. Changes made through this screen are applied
        // once in removed(), not on every click.
        this.oldMipmaps = o.mipmapLevels().get();
        this.oldAnisotropy = o.maxAnisotropyBit().get();
        this.oldFiltering = o.textureFiltering().get();
        // Pages are built here rather than in init, so page(String) can select one before the
        // screen is shown.
        buildPages();
    }

    /** Vanilla-Seite direkt oeffnen; {@link #consumeVanillaRequest()} erkennt es. */
    public static void openVanilla(final Minecraft mc, final Screen parent) {
        // The flag is set before the screen switch so it is already true when the vanilla screen
        // is created and initialised.
        vanillaRequested = true;
        mc.gui.setScreen(new VideoSettingsScreen(parent, mc, mc.options));
    }

    /**
     * Read-and-clear: returns true once after openVanilla and false on every later call until the
     * next request.
     */
    public static boolean consumeVanillaRequest() {
        final boolean r = vanillaRequested;
        vanillaRequested = false;
        return r;
    }

    /**
     * Selects a page by its exact title. If several titles match, the last one wins, and an
     * unknown title leaves the index as it was. For example, new
     * GraphicsScreen(p).page("Leistung") starts on index 2 of the general setup, and init then
     * applies it.
     */
    public GraphicsScreen page(final String title) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).title.equals(title)) {
                this.pageIndex = i;
            }
        }
        return this;
    }

    /**
     * Returns false so opening this screen does not pause the game.
     */
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // A fresh hidden EditBox is created on each init. Its position and width here are
        // placeholders, because SavePresetEntry sets the real ones on every frame.
        this.presetName = new EditBox(this.font, 0, 0, 120, 12, L.lit("Preset-Name"));
        this.presetName.setBordered(false);
        this.presetName.setMaxLength(40);
        this.presetName.setHint(L.lit("Name des Presets…").withColor(0x9A9AAB));
        this.presetName.setVisible(false);
        addRenderableWidget(this.presetName);
        // Scroll is not reset, so re-initialising, for example after a window resize, keeps the
        // list position.
        openPage(this.pageIndex, false);
    }

    /**
     * Clamps the index into the valid page range. For example, the up key on page 0 asks for -1
     * and stays on 0. The chosen page is stored in LAST_PAGE, its groups are rebuilt from current
     * values, and the stale hovered row is dropped.
     */
    private void openPage(final int i, final boolean resetScroll) {
        this.pageIndex = Math.max(0, Math.min(i, this.pages.size() - 1));
        LAST_PAGE[this.builtin ? 1 : 0] = this.pageIndex;
        this.groups = this.pages.get(this.pageIndex).build.get();
        if (resetScroll) {
            this.scroll = 0;
        }
        this.hovered = null;
    }

    /**
     * Regenerates the current page's rows without touching scroll. Actions that add or remove
     * rows, or change what rows show, call it: presets, pack list, export, unpack and the low-end
     * preset.
     */
    private void rebuild() {
        this.groups = this.pages.get(this.pageIndex).build.get();
    }

    /**
     * Each call replaces the previous message and restarts the 3500 ms display window.
     */
    private void toast(final String s) {
        this.toast = s;
        this.toastUntil = System.currentTimeMillis() + 3500;
    }

    /**
     * A fifth of the width, clamped to 108–132 px. A width of 600 gives 120, 400 gives 80 raised
     * to 108, and 800 gives 160 capped at 132.
     */
    private int sidebarW() {
        return Math.max(108, Math.min(132, this.width / 5));
    }

    /** Beschreibung rechts neben den Optionen statt als Streifen darunter? */
    private boolean sidePanel() {
        // Die Beschreibungsspalte braucht genug Breite, sonst steht sie im Streifen darunter.
        return this.width - sidebarW() >= 430;
    }

    /** Beschreibungsspalte rechts. */
    private int descW() {
        // A third of the space right of the sidebar, clamped to 120–190 px. For example, width 640
        // gives sidebar 128 and (640-128)/3 = 170.
        return Math.max(120, Math.min(190, (this.width - sidebarW()) / 3));
    }

    // Ohne Welt der normale Hintergrund, im Spiel nur ein halbdurchsichtiger
    // Verlauf ueber der Welt.
    @Override
    public void extractBackground(final GuiGraphicsExtractor g, final int mouseX, final int mouseY,
                                  final float pt) {
        // Without a loaded level, the screen's normal background is drawn instead of the overlay.
        if (this.minecraft.level == null) {
            super.extractBackground(g, mouseX, mouseY, pt);
            return;
        }
        // Translucent gradient over the whole screen, so the world stays visible behind the menu.
        g.fillGradient(0, 0, this.width, this.height, 0x30000000, 0x60000000);
    }

    /**
     * Draws the whole screen and rebuilds all click targets in this order: sidebar, "Fertig",
     * header pill, "Standard", list, scrollbar, description and toast. The super call comes last,
     * so the preset EditBox is drawn over the list.
     */
    @Override
    public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY,
                                   final float pt) {
        // Per-frame state is reset before drawing. Every hit, hover and preset-field flag must
        // come from this frame.
        this.hits.clear();
        this.hovered = null;
        this.presetFieldShown = false;
        final Font f = this.font;
        final int sbw = sidebarW();

        // Seitenleiste
        g.fill(0, 0, sbw, this.height, Theme.a(Theme.BG, 240));
        // Darkens only the content side. The sidebar got its own fill just before.
        g.fill(sbw, 0, this.width, this.height, 0x70000000);
        g.text(f, L.t("Grafik"), 10, 10, Theme.ACCENT, false);
        // The second word is placed after the width of the first word plus a space, so both parts
        // read as one title in two colours.
        g.text(f, L.t("& Shader"), 10 + f.width(L.t("Grafik") + " "), 10, Theme.TEXT, false);

        // May be empty when the device query throws. The trimmed text then draws nothing under the
        // title.
        final String api = backendName();
        g.text(f, trim(f, api, sbw - 20), 10, 21, Theme.TEXT_WEAK, false);

        // Navigation mit Kategorieueberschriften; scrollbar wie der Inhalt
        final int sideTop = 38;
        // The bottom 30 px are kept for the "Fertig" button at height - 26.
        final int sideBottom = this.height - 30;
        this.sideView = sideBottom - sideTop;
        // This pre-pass must use the same increments as the drawing loop below, 16 per new section
        // (4 + 12) and 18 per page. For example, the general setup has 2 sections and 5 pages,
        // giving 2*16 + 5*18 = 122.
        this.sideContent = 0;
        String sec0 = "";
        for (final Page p0 : this.pages) {
            if (!p0.section.equals(sec0)) {
                sec0 = p0.section;
                this.sideContent += 16;
            }
            this.sideContent += 18;
        }
        // Clamped on every frame because a resize can shrink the range below the stored offset.
        this.sideScroll = Math.max(0, Math.min(this.sideScroll,
                Math.max(0, this.sideContent - this.sideView)));
        // Scissor and clip bounds are set together. Drawing is cut at the band edges, and addHit
        // drops page buttons scrolled out of it.
        g.enableScissor(0, sideTop, sbw, sideBottom);
        this.clipTop = sideTop;
        this.clipBottom = sideBottom;
        int y = sideTop - (int) this.sideScroll;
        String section = "";
        for (int i = 0; i < this.pages.size(); i++) {
            final Page p = this.pages.get(i);
            if (!p.section.equals(section)) {
                section = p.section;
                // Section headers get 4 px above and 12 px below. That is the 16 px counted per
                // section in the pre-pass.
                y += 4;
                g.text(f, trim(f, section.toUpperCase(Locale.ROOT), sbw - 14), 10, y, 0xFF6E6E80,
                        false);
                y += 12;
            }
            final boolean sel = i == this.pageIndex;
            // Hover also needs the pointer inside the clip band, so a button scrolled under the
            // title area does not light up.
            final boolean hover = Draw.inside(mouseX, mouseY, 4, y, sbw - 8, 16)
                    && mouseY >= this.clipTop && mouseY < this.clipBottom;
            if (sel) {
                Draw.round(g, 4, y, sbw - 8, 16, Theme.ACCENT_SOFT);
                g.fill(4, y + 3, 6, y + 13, Theme.ACCENT);
            } else if (hover) {
                Draw.round(g, 4, y, sbw - 8, 16, 0x30FFFFFF);
            }
            g.text(f, trim(f, p.title, sbw - 22), 12, y + 4, sel ? Theme.TEXT : Theme.TEXT_WEAK,
                    false);
            // Copy of i for the lambda, because the loop variable itself is not effectively final.
            final int idx = i;
            // Navigation from the sidebar resets the content scroll, unlike init and rebuild.
            addHit(new Hit(4, y, sbw - 8, 16, () -> openPage(idx, true), null, null));
            y += 18;
        }
        // The clip bounds go back to the int extremes so the "Fertig" button and the content
        // header are not clipped to the sidebar band.
        g.disableScissor();
        this.clipTop = Integer.MIN_VALUE;
        this.clipBottom = Integer.MAX_VALUE;
        // The thumb is sized by view/content and is at least 16 px, and its position is scaled by
        // scroll/max. For example, view 200 and content 300 give thumb 133; at sideScroll 50 of a
        // maximum of 100, it sits 33 px below the band top.
        if (this.sideContent > this.sideView && this.sideView > 0) {
            final int bh = Math.max(16, this.sideView * this.sideView / this.sideContent);
            final int sy = sideTop + (int) ((this.sideView - bh) * (this.sideScroll
                    / (double) (this.sideContent - this.sideView)));
            g.fill(sbw - 3, sy, sbw - 1, sy + bh, 0x80FFFFFF);
        }

        // Drawn after the clip reset, so it is always clickable. It runs onClose, which saves and
        // returns to the parent.
        button(g, f, 8, this.height - 26, sbw - 16, 18, "Fertig", true, mouseX, mouseY,
                this::onClose);

        // Inhalt
        final Page page = this.pages.get(this.pageIndex);
        // When true, the description sits in a right column and cw loses its width plus a 10 px
        // gap. Otherwise a 46 px strip is taken from the list height.
        final boolean side = sidePanel();
        final int cx = sbw + 12;
        // Content width from cx to the right margin. For example, width 640 gives sbw 128, cx 140,
        // a side panel (512 ≥ 430) and descW 170, so cw = 640 - 140 - 12 - 180 = 308.
        final int cw = this.width - cx - 12 - (side ? descW() + 10 : 0);
        final int top = 10;

        // Haupt-Schalter des Shaders auf allen Seiten der Shader-Kategorie
        final boolean shaderPage = page.section.equals("Shader");
        // On "Shader" pages the title leaves room for the pill: label width + 30 for the pill plus
        // 8 px spacing.
        final int titleW = cw - (shaderPage ? f.width(L.t(Modules.SHADERS.on() ? "Shader an" : "Shader aus")) + 38 : 0);
        g.text(f, trim(f, page.title, titleW), cx, top + 2, Theme.TEXT, false);
        if (shaderPage) {
            final ShaderSettings sh = Modules.SHADERS;
            final String lbl = L.t(sh.on() ? "Shader an" : "Shader aus");
            // Die ganze Pille schaltet den Shader ein/aus.
            final int tw = f.width(lbl) + 30;
            // The pill is right-aligned at the content edge, with the toggle in its last 24 px.
            final int tx = cx + cw - tw;
            Draw.round(g, tx, top - 1, tw, 14, 0xA0242430);
            g.text(f, lbl, tx + 6, top + 2, sh.on() ? Theme.TEXT : Theme.TEXT_WEAK, false);
            Draw.toggle(g, tx + tw - 24, top + 1, sh.on());
            // Switching from the pill saves at once, unlike slider drags, which save only on
            // release.
            addHit(new Hit(tx, top - 1, tw, 14, () -> { sh.setEnabled(!sh.on()); Modules.save(); },
                    null, null));
        }

        // "Standard" der Seite
        final String rl = L.t("\u21BA Standard");
        final int rw = f.width(rl);
        // The "Standard" link is right-aligned on the description line below the title, 2 px from
        // the edge.
        final int rx = cx + cw - rw - 2;
        final boolean rh = Draw.inside(mouseX, mouseY, rx - 2, top + 12, rw + 4, 12);
        g.text(f, rl, rx, top + 14, rh ? Theme.TEXT : Theme.TEXT_WEAK, false);
        // Calls reset on every row of the current page, then saves both module settings and game
        // options. Rows whose reset is a no-op keep their values, and SettingEntry skips the
        // quality level.
        addHit(new Hit(rx - 2, top + 12, rw + 4, 12, () -> {
            for (final Group gr : this.groups) {
                for (final Entry e1 : gr.entries) {
                    e1.reset();
                }
            }
            Modules.save();
            this.minecraft.options.save();
            toast("Seite auf Standard zurückgesetzt.");
        }, null, null));
        // The page description gets the width left of the "Standard" link.
        g.text(f, trim(f, page.desc, cw - rw - 10), cx, top + 14, Theme.TEXT_WEAK, false);

        final int listTop = top + 30;
        // 46 px strip only without a side panel. The list height and the toast position both
        // subtract it.
        final int descH = side ? 0 : 46;
        this.viewHeight = this.height - listTop - 10 - descH;
        // Must follow the drawing loop exactly: 13 px for a titled header, 6 px after each group,
        // plus each row's height. For example, a titled group of three ROW entries adds 13 + 6 +
        // 60 = 79.
        this.contentHeight = 0;
        for (final Group gr : this.groups) {
            this.contentHeight += (gr.title.isEmpty() ? 0 : 13) + 6;
            for (final Entry e : gr.entries) {
                this.contentHeight += e.height();
            }
        }
        // Keeps scroll valid when content shrinks, for example after a preset row is deleted.
        clampScroll();

        // Gruppenkarten; Klicks nur innerhalb des abgeschnittenen Bereichs
        g.enableScissor(cx, listTop, cx + cw, listTop + this.viewHeight);
        // Clip bounds for the list. drawEntry and the controls read them for hover, and addHit
        // uses them to cut targets.
        this.clipTop = listTop;
        this.clipBottom = listTop + this.viewHeight;
        int ry = listTop - (int) this.scroll;
        for (final Group gr : this.groups) {
            if (!gr.title.isEmpty()) {
                g.text(f, trim(f, gr.title, cw - 4), cx + 2, ry + 2, 0xFFB9A9FF, false);
                ry += 13;
            }
            int boxH = 0;
            for (final Entry e : gr.entries) {
                boxH += e.height();
            }
            // The card is drawn at full height even when partly scrolled off. The scissor cuts it.
            Draw.round(g, cx, ry, cw, boxH, 0xEC16161E);
            for (int i = 0; i < gr.entries.size(); i++) {
                final Entry e = gr.entries.get(i);
                final int h = e.height();
                // Only rows that overlap the view are drawn. Rows skipped here register no hits,
                // and SavePresetEntry does not mark its field as shown.
                if (ry + h >= listTop && ry <= listTop + this.viewHeight) {
                    drawEntry(g, f, e, cx, ry, cw, mouseX, mouseY);
                }
                // Separators go between rows only, never above the first row of a card.
                if (i > 0) {
                    g.fill(cx + 6, ry, cx + cw - 6, ry + 1, 0x30FFFFFF);
                }
                ry += h;
            }
            ry += 6;
        }
        g.disableScissor();
        this.clipTop = Integer.MIN_VALUE;
        this.clipBottom = Integer.MAX_VALUE;

        // Scrollleiste rechts am Listenbereich
        if (this.contentHeight > this.viewHeight) {
            // Same thumb formula as the sidebar, placed in the gap right of the list.
            final int bh = Math.max(16, this.viewHeight * this.viewHeight / this.contentHeight);
            final int sy = listTop + (int) ((this.viewHeight - bh) * (this.scroll
                    / (double) (this.contentHeight - this.viewHeight)));
            g.fill(cx + cw + 3, sy, cx + cw + 5, sy + bh, 0x80FFFFFF);
        }

        // Preset-Namensfeld ausblenden (und Fokus loesen), wenn seine Zeile nicht sichtbar war.
        if (!this.presetFieldShown && this.presetName != null) {
            // Hides the field and gives up focus when its row was off-screen this frame, so typing
            // does not go into an invisible box.
            this.presetName.setVisible(false);
            if (this.presetName.isFocused()) {
                this.presetName.setFocused(false);
                setFocused(null);
            }
        }

        // Beschreibung: rechte Spalte oder unterer Streifen
        if (side) {
            // The description column is at most 160 px high even when the list view is taller.
            final int dx = this.width - descW() - 12;
            final int dw = descW();
            Draw.round(g, dx, listTop, dw, Math.min(this.viewHeight, 160), 0xEC16161E);
            drawDescription(g, f, dx + 8, listTop + 8, dw - 16, Math.min(this.viewHeight, 160) - 16,
                    page);
        } else {
            // The strip sits just above the bottom margin. In this layout the toast is moved up by
            // descH to stay above it.
            final int dy = this.height - descH - 4;
            Draw.round(g, cx, dy, cw, descH, 0xEC16161E);
            drawDescription(g, f, cx + 6, dy + 5, cw - 12, descH - 8, page);
        }

        // The toast shows only while the clock is before toastUntil. The message is kept
        // afterwards but no longer drawn.
        if (this.toast != null && System.currentTimeMillis() < this.toastUntil) {
            final String ts = trim(f, this.toast, cw - 16);
            final int tw = f.width(ts) + 16;
            final int tx = cx + (cw - tw) / 2;
            final int ty = this.height - 24 - descH;
            Draw.round(g, tx, ty, tw, 16, 0xE0242430);
            Draw.outline(g, tx, ty, tw, 16, Theme.ACCENT);
            g.text(f, ts, tx + 8, ty + 4, Theme.TEXT, false);
        }

        // Vanilla widgets, here only the preset EditBox, are drawn last so they appear over the
        // card.
        super.extractRenderState(g, mouseX, mouseY, pt);
    }

    /**
     * Any RuntimeException from the device query gives an empty name instead of breaking the
     * frame.
     */
    private String backendName() {
        try {
            final DeviceInfo info = RenderSystem.getDevice().getDeviceInfo();
            return info.backendName();
        } catch (final RuntimeException e) {
            return "";
        }
    }

    private void drawEntry(final GuiGraphicsExtractor g, final Font f, final Entry e, final int x,
                           final int y, final int w, final int mx, final int my) {
        // The hover check ignores active, so greyed-out rows still show their description and
        // impact.
        final boolean hover = Draw.inside(mx, my, x, y, w, e.height())
                && my >= this.clipTop && my < this.clipBottom;
        if (hover) {
            this.hovered = e;
            Draw.round(g, x + 1, y, w - 2, e.height(), 0x20FFFFFF);
        }

        // Full rows own their layout: no name, no active check and no control slot.
        if (e.fullRow()) {
            e.drawFull(g, x, y, w, mx, my);
            return;
        }

        final boolean on = e.active.getAsBoolean();
        // Steuerelement rechts ausgerichtet, gleich breit im ganzen Menue
        final int ctrlW = Math.min(150, Math.max(104, w / 2 - 10));
        // ctrlW is half the row minus 10, clamped to 104–150, so controls line up across cards.
        // For example, w 308 gives 144, and w 200 gives 90 raised to 104. The name gets what
        // remains minus 16.
        g.text(f, trim(f, e.name, w - ctrlW - 16), x + 8, y + 6,
                on ? Theme.TEXT : 0xFF6E6E80, false);
        // The control slot starts ctrlW + 6 px from the right edge and spans the full row height
        // at y.
        e.control(g, x + w - ctrlW - 6, y, ctrlW, mx, my, on);
    }

    private void drawDescription(final GuiGraphicsExtractor g, final Font f, final int x,
                                 final int y, final int w, final int h, final Page page) {
        // Falls back to the page's own title and text when no row is under the pointer.
        final String title = this.hovered != null ? this.hovered.name : page.title;
        final String desc = this.hovered != null ? this.hovered.desc : page.desc;
        g.text(f, trim(f, title, w), x, y, Theme.TEXT, false);
        int ly = y + 12;
        // Reserves 11 px at the bottom for the performance line when the hovered row has an
        // impact.
        final int maxY = y + h - (this.hovered != null && this.hovered.impact >= 0 ? 11 : 0);
        if (desc != null && !desc.isEmpty()) {
            // Wraps to the panel width with 10 px per line. It stops at the first line that would
            // cross maxY, so long texts are cut silently.
            for (final FormattedCharSequence line : f.split(L.ft(desc), w)) {
                if (ly + 9 > maxY) {
                    break;
                }
                g.text(f, line, x, ly, Theme.TEXT_WEAK, false);
                ly += 10;
            }
        }
        if (this.hovered != null && this.hovered.impact >= 0) {
            // Caps the index at 3. Negative values never reach here because of the check above.
            final int i = Math.min(3, this.hovered.impact);
            final String lbl = "Leistung: ";
            g.text(f, lbl, x, y + h - 9, Theme.TEXT_WEAK, false);
            g.text(f, IMPACT[i], x + f.width(lbl), y + h - 9, IMPACT_COLOR[i], false);
        }
    }

    /**
     * Cuts the target vertically to the current clip band and drops it if nothing is left. For
     * example, y 30 h 16 with clipTop 38 becomes y 38 h 8. Horizontal extent is never cut.
     */
    private void addHit(Hit h) {
        // Klicks nur innerhalb des sichtbaren Listenbereichs
        final int y1 = Math.max(h.y, this.clipTop);
        final int y2 = Math.min(h.y + h.h, this.clipBottom);
        if (y2 <= y1) {
            return;
        }
        // Hit is a record, so the clipped bounds need a new instance.
        h = new Hit(h.x, y1, h.w, y2 - y1, h.click, h.drag, h.release);
        this.hits.add(h);
    }

    private void button(final GuiGraphicsExtractor g, final Font f, final int x, final int y,
                        final int w, final int h, final String label, final boolean primary,
                        final int mx, final int my, final Runnable click) {
        // Hover is limited by the clip band as well, matching the hit that addHit will keep.
        final boolean hover = Draw.inside(mx, my, x, y, w, h)
                && my >= this.clipTop && my < this.clipBottom;
        final int bg = primary ? (hover ? 0xFF8E72FF : Theme.ACCENT)
                : (hover ? 0xC03A3A48 : 0xA02A2A36);
        Draw.round(g, x, y, w, h, bg);
        final String l = trim(f, label, w - 6);
        // Centres the label horizontally and centres 8 px of text vertically in h.
        g.text(f, l, x + (w - f.width(l)) / 2, y + (h - 8) / 2, Theme.TEXT, false);
        // The whole button rectangle is the target, and it is clipped like any other hit.
        addHit(new Hit(x, y, w, h, click, null, null));
    }

    /** Ja/Nein-Schalter rechts bündig in der Zeile. */
    private void toggleControl(final GuiGraphicsExtractor g, final int x, final int y, final int w,
                               final boolean value, final boolean on, final Runnable flip) {
        // The value text is right-aligned 30 px from the edge, leaving room for the 24 px toggle.
        final String t = L.t(value ? "An" : "Aus");
        g.text(this.font, t, x + w - 30 - this.font.width(t), y + 6,
                on ? (value ? Theme.TEXT : Theme.TEXT_WEAK) : 0xFF6E6E80, false);
        // The toggle is drawn as on only when the value is true and the row is active.
        Draw.toggle(g, x + w - 24, y + 5, value && on);
        // Inactive rows register no hit. The whole slot width at ROW height flips the value.
        if (on) {
            addHit(new Hit(x, y, w, ROW, flip, null, null));
        }
    }

    /** Schieberegler rechts bündig in der Zeile; frac in 0–1. */
    private void sliderControl(final GuiGraphicsExtractor g, final int x, final int y, final int w,
                               final double frac, final String label, final boolean on,
                               final DoubleConsumer drag, final Runnable release) {
        // Rechts: Wertanzeige, davor die Leiste.
        String l = trim(this.font, label, w / 2);
        // The value label gets at most half the slot and at least 40 px. The track takes the rest
        // minus 6. For example, w 144 with a 30 px label gives vw 40 and tw 98.
        final int vw = Math.max(40, this.font.width(l) + 4);
        final int tw = w - vw - 6;
        final int ty = y + 9;
        // frac is clamped only for drawing. The knob and the fill never leave the track.
        final double fr = Math.max(0, Math.min(1, frac));
        g.fill(x, ty, x + tw, ty + 2, 0xFF3A3A48);
        if (on) {
            g.fill(x, ty, x + (int) Math.round(tw * fr), ty + 2, Theme.ACCENT);
        }
        final int kx = x + (int) Math.round(tw * fr);
        Draw.round(g, kx - 3, ty - 3, 6, 8, on ? 0xFFFFFFFF : 0xFF6E6E80);
        g.text(this.font, l, x + w - this.font.width(l), y + 6,
                on ? Theme.TEXT_WEAK : 0xFF6E6E80, false);
        // The hit reaches 3 px past both track ends. applyDrag reports a fraction of that wider
        // hit, and the lambda maps it back onto the track. With tw 98, v 0.5 gives (52 - 3) / 98 =
        // 0.5, and v 0 gives a negative value clamped to 0.
        if (on) {
            addHit(new Hit(x - 3, y, tw + 6, ROW, null,
                    v -> drag.accept(Math.max(0, Math.min(1, (v * (tw + 6) - 3.0) / tw))),
                    release));
        }
    }

    /** Auswahlfeld mit kleinen Pfeilen links/rechts. */
    private void cycleControl(final GuiGraphicsExtractor g, final int x, final int y, final int w,
                              final String value, final boolean on, final int mx, final int my,
                              final Runnable prev, final Runnable next) {
        // Hover only counts when the control is active, matching the missing hits when inactive.
        final boolean hover = on && Draw.inside(mx, my, x, y + 2, w, 16)
                && my >= this.clipTop && my < this.clipBottom;
        Draw.round(g, x, y + 2, w, 16, hover ? 0xC03A3A48 : 0xA02A2A36);
        final int c = on ? Theme.TEXT : 0xFF6E6E80;
        g.text(this.font, "‹", x + 4, y + 6, Theme.TEXT_WEAK, false);
        g.text(this.font, "›", x + w - 8, y + 6, Theme.TEXT_WEAK, false);
        String v = trim(this.font, value, w - 20);
        g.text(this.font, v, x + (w - this.font.width(v)) / 2, y + 6, c, false);
        if (on) {
            // Left half steps back and right half steps forward. With an odd width the right half
            // gets the extra pixel, for example 52 and 53 for w 105.
            addHit(new Hit(x, y + 2, w / 2, 16, prev, null, null));
            addHit(new Hit(x + w / 2, y + 2, w - w / 2, 16, next, null, null));
        }
    }

    /** Eintrag mit Slider, Ja/Nein-Schalter, Zyklus oder Farbwahl, je nach Einstellungstyp. */
    private class SettingEntry extends Entry {
        /**
         * Setting whose concrete type picks the control in control(). A type not handled there
         * leaves the slot empty.
         */
        final Setting<?> s;

        /**
         * Name, description and impact all come from the setting unless the second constructor
         * overrides the name.
         */
        SettingEntry(final Setting<?> s) {
            super(s.name, s.desc, s.impact);
            this.s = s;
        }

        /**
         * Keeps the setting's description and impact but shows a different label, as the
         * performance page does for sub-options.
         */
        SettingEntry(final Setting<?> s, final String name) {
            this(s);
            this.name = name;
        }

        @Override
        void control(final GuiGraphicsExtractor g, final int x, final int y, final int w,
                     final int mx, final int my, final boolean on) {
            if (s instanceof BoolSetting b) {
                // Toggle, then notify through changed() and save at once.
                toggleControl(g, x, y, w, b.on(), on, () -> { b.toggle(); b.changed(); Modules.save(); });
            } else if (s instanceof NumberSetting n) {
                // Maps the value into 0–1 as (get - min) / (max - min). For example, min 0, max 2
                // and value 0.5 give 0.25, and a drag to 0.75 sets 1.5. Values change while
                // dragging, but Modules.save runs only on release.
                sliderControl(g, x, y, w, (n.get() - n.min) / (n.max - n.min), n.display(), on,
                        v -> { n.set(n.min + v * (n.max - n.min)); n.changed(); }, Modules::save);
            } else if (s instanceof ModeSetting m) {
                // Each arrow click cycles one step, notifies and saves right away.
                cycleControl(g, x, y, w, m.get(), on, mx, my,
                        () -> { m.cycle(-1); m.changed(); Modules.save(); },
                        () -> { m.cycle(1); m.changed(); Modules.save(); });
            } else if (s instanceof ColorSetting c) {
                // Farbpalette + Deckkraft-Slider: klicken setzt die Farbe
                final int n = ColorSetting.PALETTE.length;
                // Swatch width is (w - 4) / n clamped to 7–10 px, right-aligned in the slot. For
                // example, w 144 with 16 colours gives 8 px swatches starting 128 px from the
                // right edge.
                final int sw = Math.max(7, Math.min(10, (w - 4) / n));
                final int sx = x + w - n * sw;
                for (int i = 0; i < n; i++) {
                    final int col = ColorSetting.PALETTE[i];
                    final int bx = sx + i * sw;
                    // Comparison ignores the alpha byte, because rgb() is matched against the
                    // colour's low 24 bits.
                    if ((col & 0xFFFFFF) == c.rgb()) {
                        g.fill(bx - 1, y + 2, bx + sw, y + 12, Theme.TEXT);
                    }
                    g.fill(bx, y + 3, bx + sw - 1, y + 11, col);
                    if (on) {
                        addHit(new Hit(bx, y + 2, sw, 10, () -> { c.setRgb(col); Modules.save(); },
                                null, null));
                    }
                }
                // The opacity bar is as wide as the swatch row, and its fill is alpha/255 of that
                // width.
                final int aw = n * sw - 1;
                final int ay = y + 14;
                g.fill(sx, ay, sx + aw, ay + 2, 0xFF3A3A48);
                g.fill(sx, ay, sx + Math.round(aw * c.alpha() / 255f), ay + 2, 0xFF000000 | c.rgb());
                if (on) {
                    // The drag hit spans y + 12 for 7 px. v is a fraction of aw, so the pointer at
                    // mid-bar gives alpha round(0.5 * 255) = 128. Saving waits for release.
                    addHit(new Hit(sx, y + 12, aw, 7, null,
                            // Position in der Leiste (0..1) ergibt die Deckkraft
                            v -> c.setAlpha((int) Math.round(v * 255.0)), Modules::save));
                }
                // Preview square left of the palette showing the stored colour with its alpha byte
                // forced to full.
                g.fill(sx - 14, y + 5, sx - 4, y + 15, 0xFF000000 | c.get());
            }
        }

        @Override
        void reset() {
            // Die Qualitaetsstufe bleibt beim Zuruecksetzen der Seite unveraendert.
            if (s == Modules.SHADERS.quality) {
                // The quality level is kept, because changing it would go through applyQuality
                // rather than a plain reset.
                return;
            }
            s.reset();
        }
    }

    /** Ein-/Ausschalter fuer ein VulkanMods-Modul. */
    private class ModuleEntry extends Entry {
        /**
         * Fully qualified because the name Module is not imported here.
         */
        final dev.ralvevo.vulkanmods.module.Module m;

        ModuleEntry(final dev.ralvevo.vulkanmods.module.Module m, final String name,
                    final String desc, final int impact) {
            super(name, desc, impact);
            this.m = m;
        }

        @Override
        void control(final GuiGraphicsExtractor g, final int x, final int y, final int w,
                     final int mx, final int my, final boolean on) {
            // Flips the module and saves on each click.
            toggleControl(g, x, y, w, m.on(), on, () -> { m.setEnabled(!m.on()); Modules.save(); });
        }

        @Override
        void reset() {
            // Restores the declared default. No save happens here, because the "Standard" action
            // saves after resetting all rows.
            m.setEnabled(m.defaultEnabled);
        }
    }

    /** Klickbare Aktion (z.B. Shader-Kopieren). */
    private class ButtonEntry extends Entry {
        /**
         * Re-evaluated on every frame, so a label such as "Anwenden"/"Aktiv" follows live state.
         */
        final Supplier<String> label;
        final Runnable action;
        final boolean primary;

        ButtonEntry(final String name, final String desc, final String label, final boolean primary,
                    final Runnable action) {
            // A fixed label is wrapped in a constant supplier so both constructors share one path.
            this(name, desc, () -> label, primary, action);
        }

        ButtonEntry(final String name, final String desc, final Supplier<String> label,
                    final boolean primary, final Runnable action) {
            // Buttons never show a performance line.
            super(name, desc, -1);
            this.label = label;
            this.action = action;
            this.primary = primary;
        }

        @Override
        void control(final GuiGraphicsExtractor g, final int x, final int y, final int w,
                     final int mx, final int my, final boolean on) {
            // active only greys the name here. The button is drawn and clickable whether or not a
            // when() predicate holds.
            button(g, font, x, y + 2, w, 16, trim(font, label.get(), w - 8), primary, mx, my, action);
        }
    }

    /** Reiner Wert rechtsbuendig am Rand (kein Steuerelement). */
    private class InfoEntry extends Entry {
        /**
         * Read on every frame and drawn right-aligned. The row has no hit of its own.
         */
        final Supplier<String> value;

        InfoEntry(final String name, final String desc, final Supplier<String> value) {
            super(name, desc, -1);
            this.value = value;
        }

        @Override
        void control(final GuiGraphicsExtractor g, final int x, final int y, final int w,
                     final int mx, final int my, final boolean on) {
            // Trimmed to the full slot width and aligned to the right edge.
            final String v = trim(font, value.get(), w);
            g.text(font, v, x + w - font.width(v), y + 6, Theme.TEXT_WEAK, false);
        }
    }

    /** Eintrag mit voller Breite: Name oben, Auswahl-Buttons darunter. */
    private class ChipsEntry extends Entry {
        /**
         * One chip per label, in this order, with equal widths.
         */
        final String[] labels;
        /**
         * Chip highlight is an exact string match with this supplier's result. A value matching no
         * label highlights nothing.
         */
        final Supplier<String> selected;
        /**
         * Receives the clicked label string, not an index.
         */
        final Consumer<String> pick;

        ChipsEntry(final String name, final String desc, final int impact, final String[] labels,
                   final Supplier<String> selected, final Consumer<String> pick) {
            super(name, desc, impact);
            this.labels = labels;
            this.selected = selected;
            this.pick = pick;
        }

        @Override
        boolean fullRow() {
            return true;
        }

        @Override
        int height() {
            // Name line plus a 16 px chip row at y + 17, with some padding.
            return 38;
        }

        @Override
        void drawFull(final GuiGraphicsExtractor g, final int x, final int y, final int w,
                      final int mx, final int my) {
            g.text(font, trim(font, name, w - 16), x + 8, y + 5, Theme.TEXT, false);
            final int n = labels.length;
            final int gap = 4;
            // Width after 8 px margins and 4 px gaps, split evenly. For example, w 308 and 5 chips
            // give (308 - 16 - 16) / 5 = 55, and the remainder is left at the right.
            final int bw = (w - 16 - gap * (n - 1)) / n;
            for (int i = 0; i < n; i++) {
                final String l = labels[i];
                final int bx = x + 8 + i * (bw + gap);
                final boolean sel = l.equals(this.selected.get());
                final boolean hover = Draw.inside(mx, my, bx, y + 17, bw, 16)
                        && my >= clipTop && my < clipBottom;
                Draw.round(g, bx, y + 17, bw, 16,
                        sel ? Theme.ACCENT : (hover ? 0xC03A3A48 : 0xA02A2A36));
                final String t = trim(font, l, bw - 4);
                g.text(font, t, bx + (bw - font.width(t)) / 2, y + 21, Theme.TEXT, false);
                // Each chip adds its own hit. There is no active check, so chips stay clickable
                // regardless of when().
                addHit(new Hit(bx, y + 17, bw, 16, () -> this.pick.accept(l), null, null));
            }
        }
    }

    /** Ein gespeichertes Shader-Preset mit Laden/Loeschen. */
    private class PresetEntry extends Entry {
        final String preset;

        /**
         * The preset name doubles as the row name, and the description is the same for all
         * presets.
         */
        PresetEntry(final String preset) {
            super(preset, "Eigenes Shader-Preset in config/vulkanmods-presets. \"Laden\" "
                    + "übernimmt alle gespeicherten Shader-Werte.", -1);
            this.preset = preset;
        }

        @Override
        boolean fullRow() {
            return true;
        }

        @Override
        void drawFull(final GuiGraphicsExtractor g, final int x, final int y, final int w,
                      final int mx, final int my) {
            // The name leaves 130 px for the two buttons on the right.
            g.text(font, trim(font, this.preset, w - 130), x + 8, y + 6, Theme.TEXT, false);
            // Loading saves module settings whether or not loadPreset reported success. Only the
            // toast text differs.
            button(g, font, x + w - 116, y + 2, 54, 16, "Laden", true, mx, my, () -> {
                toast(Modules.SHADERS.loadPreset(this.preset)
                        ? "Preset \"" + this.preset + "\" geladen." : "Preset konnte nicht geladen werden.");
                Modules.save();
            });
            // Rebuild after deleting, so the row disappears from the list.
            button(g, font, x + w - 58, y + 2, 52, 16, "Löschen", false, mx, my, () -> {
                Modules.SHADERS.deletePreset(this.preset);
                toast("Preset \"" + this.preset + "\" gelöscht.");
                rebuild();
            });
        }
    }

    /** Zeile mit Namensfeld zum Speichern eines neuen Presets. */
    private class SavePresetEntry extends Entry {
        SavePresetEntry() {
            super("Aktuelle Einstellungen speichern", "Speichert alle Shader-Werte unter "
                    + "einem Namen. Ohne Namen wird automatisch einer vergeben.", -1);
        }

        @Override
        boolean fullRow() {
            return true;
        }

        @Override
        void drawFull(final GuiGraphicsExtractor g, final int x, final int y, final int w,
                      final int mx, final int my) {
            // The field takes the row width minus 100 px, which leaves room for the 84 px save
            // button.
            final int fw = w - 100;
            final boolean focus = presetName.isFocused();
            Draw.round(g, x + 6, y + 3, fw, 14, focus ? 0xE0303040 : 0xA0242430);
            if (focus) {
                Draw.outline(g, x + 6, y + 3, fw, 14, Theme.ACCENT);
            }
            // Shown only when the whole 14 px box lies inside the clip band. A partly scrolled
            // field is hidden rather than drawn across the edge.
            final boolean visible = y + 3 >= clipTop && y + 17 <= clipBottom;
            // The shared EditBox is moved on every frame to follow scrolling, because
            // super.extractRenderState draws it at its own coordinates.
            presetName.setX(x + 10);
            presetName.setY(y + 6);
            presetName.setWidth(fw - 8);
            presetName.setVisible(visible);
            // Tells the frame that the field was handled. A false value makes the frame hide it
            // and drop its focus afterwards.
            presetFieldShown = visible;
            if (visible) {
                // Clicking the box focuses both the screen and the widget. mouseClicked returns
                // before super, so the click itself does not reach the EditBox.
                addHit(new Hit(x + 6, y + 3, fw, 14, () -> { setFocused(presetName); presetName.setFocused(true); },
                        null, null));
            }
            button(g, font, x + w - 90, y + 2, 84, 16, "Speichern", true, mx, my, () -> {
                // A blank name falls back to nextPresetName. The key path in keyPressed uses the
                // same rule.
                final String n = presetName.getValue().isBlank() ? Modules.SHADERS.nextPresetName() : presetName.getValue();
                // A null result is shown as a failure toast. Otherwise the returned name is shown,
                // which may differ from the name typed.
                final String saved = Modules.SHADERS.savePreset(n);
                toast(saved != null ? "Gespeichert als \"" + saved + "\"." : "Speichern fehlgeschlagen.");
                // Clears the field and rebuilds, so the new preset appears as a row.
                presetName.setValue("");
                rebuild();
            });
        }
    }

    /**
     * Zeile fuer eine Vanilla-Option. Der Typ von {@link OptionInstance#values()}
     * entscheidet, welches Element gezeichnet wird — so passen Slider,
     * Ja/Nein-Schalter und Auswahlfelder automatisch zum Wertebereich.
     */
    private class VanillaEntry<T> extends Entry {
        /**
         * Vanilla option. Its values() set and runtime value type choose the control in control().
         */
        final OptionInstance<T> o;
        /** Wert waehrend des Ziehens des Schiebereglers. */
        T pending;

        /**
         * The name and description come from the page, so the option's own caption is only used in
         * label().
         */
        VanillaEntry(final OptionInstance<T> o, final String name, final String desc, final int impact) {
            super(name, desc, impact);
            this.o = o;
        }

        /**
         * Reads the option's initial value through the accessor and writes it only if it differs.
         * Any RuntimeException leaves the option unchanged without reporting it.
         */
        @Override
        void reset() {
            try {
                // Anfangswert der Option ueber den Accessor.
                final T def = ((OptionInstanceAccessor<T>) this.o).vulkanmods$initialValue();
                if (def != null && !def.equals(this.o.get())) {
                    this.o.set(def);
                }
            } catch (final RuntimeException e) {
            }
        }

        /** Zeigt den reinen Wert ("Mittel") statt des ganzen Satzes ("Grafik: Mittel"). */
        String label(final T value) {
            // Takes the option's own text for the value and strips the caption and a following
            // colon. For example, "Sichtweite: 12 Chunks" with caption "Sichtweite" becomes "12
            // Chunks".
            try {
                final OptionInstanceAccessor<T> acc = (OptionInstanceAccessor<T>) this.o;
                String s = ((Component) acc.vulkanmods$toString().apply(value)).getString();
                final String cap = acc.vulkanmods$caption().getString();
                if (s.startsWith(cap)) {
                    s = s.substring(cap.length());
                    if (s.startsWith(":")) {
                        s = s.substring(1);
                    }
                    s = s.trim();
                }
                // An empty result, or any failure, falls back to String.valueOf(value).
                return s.isEmpty() ? String.valueOf(value) : s;
            } catch (final RuntimeException e) {
                return String.valueOf(value);
            }
        }

        @Override
        void control(final GuiGraphicsExtractor g, final int x, final int y, final int w,
                     final int mx, final int my, final boolean on) {
            // While a slider drag is in progress, the pending value is shown instead of the stored
            // option.
            final T value = this.pending != null ? this.pending : this.o.get();
            final OptionInstance.ValueSet<T> values = this.o.values();

            // A Boolean value is tested first, before the value set type, so yes/no options always
            // get a toggle.
            if (value instanceof Boolean b) {
                toggleControl(g, x, y, w, b, on, () -> {
                    // Writes the inverted value and saves options on each click.
                    this.o.set((T) (Object) !b);
                    minecraft.options.save();
                });
            } else if (values instanceof OptionInstance.SliderableValueSet<T> sv) {
                // Dragging only updates pending. Release writes it to the option once and saves,
                // so the game sees one change per drag.
                sliderControl(g, x, y, w, sv.toSliderValue(value), label(value), on, v ->
                        this.pending = sv.fromSliderValue(v), () -> {
                    if (this.pending != null) {
                        this.o.set(this.pending);
                        this.pending = null;
                        minecraft.options.save();
                    }
                });
            } else if (values instanceof OptionInstance.CycleableValueSet<T> cv) {
                // indexOf returning -1 is treated as index 0. floorMod wraps around, so with 3
                // values, "back" from index 0 gives index 2. The control is inactive with a single
                // value.
                final List<T> list = cv.valueListSupplier().getSelectedList();
                final int i = Math.max(0, list.indexOf(value));
                cycleControl(g, x, y, w, label(value), on && list.size() > 1, mx, my,
                        () -> { cv.valueSetter().set(this.o, list.get(Math.floorMod(i - 1, list.size()))); minecraft.options.save(); },
                        () -> { cv.valueSetter().set(this.o, list.get(Math.floorMod(i + 1, list.size()))); minecraft.options.save(); });
            } else {
                // Any other value set is shown as read-only text.
                final String v = trim(font, label(value), w);
                g.text(font, v, x + w - font.width(v), y + 6, Theme.TEXT_WEAK, false);
            }
        }
    }

    /**
     * Short factory so that page builders get T inferred from the option.
     */
    private <T> VanillaEntry<T> v(final OptionInstance<T> o, final String name, final String desc,
                                  final int impact) {
        return new VanillaEntry<>(o, name, desc, impact);
    }

    /**
     * Short factory for a SettingEntry with the setting's own name.
     */
    private SettingEntry s(final Setting<?> s) {
        return new SettingEntry(s);
    }

    /**
     * Copies the varargs into an ArrayList, so the group's list can be modified, unlike List.of.
     */
    private static Group group(final String title, Entry... entries) {
        final List<Entry> l = new ArrayList<>(List.of(entries));
        return new Group(title, l);
    }

    /**
     * Adds the page list for one setup only. A general screen and a built-in screen never share
     * pages.
     */
    private void buildPages() {
        // Je Setup wird nur die zugehoerige Seitenmenge gebaut.
        if (!this.builtin) {
            // Grafik-Setup: Video-Seiten und die Liste der Shader-Pakete.
            this.pages.add(new Page("Video", "Allgemein", "Anzeige, Sichtweite und Bildrate.", this::pageGeneral));
            this.pages.add(new Page("Video", "Qualität", "Wie detailliert die Welt aussieht.", this::pageQuality));
            this.pages.add(new Page("Video", "Leistung", "Optionen, die vor allem FPS bringen.", this::pagePerformance));
            this.pages.add(new Page("Video", "Erweitert", "Infos und weitere Menüs.", this::pageAdvanced));
            // Shader-Pakete und der eingebaute VulkanMods-Shader als Eintrag.
            this.pages.add(new Page("Shader", "Shader",
                    "Alle Shader aus dem Ordner shaderpacks und der eingebaute VulkanMods-Shader. "
                            + "Klick wählt, Anwenden lädt.", this::pagePacks));
            // Returns early so the built-in shader pages are not added to the general setup.
            return;
        }
        // Eingebautes Setup: nur die Seiten des VulkanMods-Shaders.
        this.pages.add(new Page("Shader", "Presets",
                "Vulkan-Shader ein-/ausschalten, Qualitätsstufe und eigene Presets.",
                this::pageShaderMain));
        // All built-in pages share the "Shader" section, so each one gets the shader on/off pill
        // in its header.
        this.pages.add(new Page("Shader", "Licht",
                "Farbiges & dynamisches Licht, PBR, Umgebungsverdeckung, Lichtstrahlen, "
                        + "Bloom, Wolken, Sonne, Mond & Sterne.", this::pageLight));
        this.pages.add(new Page("Shader", "Farbe",
                "Tonemapping, Farbkorrektur und Kameraeffekte.", this::pageColor));
        this.pages.add(new Page("Shader", "Wasser & Luft",
                "Dunst, Nether-Flimmern und alles unter Wasser.", this::pageWater));
        this.pages.add(new Page("Shader", "End-Himmel",
                "Schwarzes Loch, Nebelsäule, Gasriese, Sterne, Inselbeleuchtung und "
                        + "Void-Nebel im End.", this::pageEnd));
    }

    /**
     * Called again on every open and rebuild, so each call creates new entries. The impact numbers
     * are IMPACT indices, and -1 means none.
     */
    private List<Group> pageGeneral() {
        final var o = this.minecraft.options;
        return List.of(
                group("Anzeige",
                        v(o.fullscreen(), "Vollbild", "Spiel im Vollbildmodus anzeigen.", -1),
                        v(o.enableVsync(), "VSync", "Synchronisiert die Bildrate mit dem Monitor. "
                                + "Verhindert Tearing, kann aber Eingabeverzögerung und FPS-Einbrüche "
                                + "verursachen.", 0),
                        v(o.framerateLimit(), "Max. Bildrate", "Obergrenze für die FPS. Niedriger spart "
                                + "Strom und hält die GPU kühl.", 0),
                        v(o.inactivityFpsLimit(), "FPS bei Inaktivität", "Begrenzt die FPS, wenn das "
                                + "Spiel minimiert ist oder du lange nichts tust.", 0),
                        v(o.guiScale(), "GUI-Größe", "Größe von Menüs und HUD.", -1),
                        v(o.gamma(), "Helligkeit", "Hellt dunkle Bereiche auf (Vanilla-Gamma). "
                                + "Für komplett hell: Fullbright im VulkanMods-Menü.", -1)),
                group("Sicht",
                        v(o.renderDistance(), "Sichtweite", "Wie weit Chunks gezeichnet werden. "
                                + "Der wichtigste Regler für die Leistung.", 3),
                        v(o.simulationDistance(), "Simulationsdistanz", "Wie weit Mobs, Redstone und "
                                + "Pflanzen aktiv sind (Einzelspieler). Kostet vor allem CPU.", 2),
                        v(o.fov(), "Sichtfeld", "Blickwinkel der Kamera.", -1),
                        v(o.bobView(), "Kamera-Wackeln", "Die Kamera wippt beim Laufen.", -1),
                        v(o.screenEffectScale(), "Bildschirmverzerrung", "Stärke von Übelkeits- und "
                                + "Nether-Portal-Effekten.", -1),
                        v(o.fovEffectScale(), "Sichtfeld-Effekte", "Wie stark Sprinten und Effekte "
                                + "das Sichtfeld ändern.", -1),
                        v(o.darknessEffectScale(), "Dunkelheits-Pulsieren", "Stärke des Pulsierens "
                                + "beim Dunkelheit-Effekt.", -1)),
                group("Oberfläche",
                        v(o.attackIndicator(), "Angriffsanzeige", "Zeigt die Abklingzeit von Angriffen.", -1),
                        v(o.showAutosaveIndicator(), "Speicheranzeige", "Zeigt an, wenn die Welt "
                                + "gespeichert wird.", -1),
                        v(o.menuBackgroundBlurriness(), "Menü-Unschärfe", "Weichzeichnen der Welt "
                                + "hinter Menüs.", 0),
                        v(o.vignette(), "Vanilla-Vignette", "Abdunkelung der Bildränder durch das "
                                + "Spiel (unabhängig von der Shader-Vignette).", 0)));
    }

    /**
     * Texture options changed here are only written to the options. removed() applies them after
     * the snapshot comparison.
     */
    private List<Group> pageQuality() {
        final var o = this.minecraft.options;
        return List.of(
                group("Grafik",
                        v(o.graphicsPreset(), "Grafik-Preset", "Schnell / Schön / Fabelhaft setzt "
                                + "mehrere Optionen auf einmal. Danach einzeln anpassen = "
                                + "Benutzerdefiniert.", 2),
                        v(o.cloudStatus(), "Wolken", "Aus, flach (schnell) oder dreidimensional (schön).", 1),
                        v(o.cloudRange(), "Wolken-Distanz", "Wie weit Wolken gezeichnet werden.", 1),
                        v(o.weatherRadius(), "Wetter-Radius", "Wie weit Regen und Schnee um dich herum fallen.", 1),
                        v(o.particles(), "Partikel", "Menge an Partikeln (Rauch, Explosionen, Tropfen).", 1),
                        v(o.cutoutLeaves(), "Durchsichtige Blätter", "Blätter mit Lücken statt als volle Blöcke. Aus = schneller.", 1),
                        v(o.improvedTransparency(), "Verbesserte Transparenz", "Korrekte Darstellung "
                                + "von Wasser, Glas und Partikeln hintereinander. Teuer auf "
                                + "schwachen GPUs.", 2)),
                group("Beleuchtung",
                        v(o.ambientOcclusion(), "Weiche Beleuchtung", "Weiche Schatten an Blockkanten (Vanilla-AO).", 1),
                        v(o.biomeBlendRadius(), "Biom-Übergang", "Wie weich Gras-, Laub- und Wasserfarben "
                                + "zwischen Biomen ineinander übergehen. Kostet Chunk-Bauzeit.", 1),
                        v(o.entityShadows(), "Entity-Schatten", "Runde Schatten unter Mobs und Items.", 0)),
                group("Texturen",
                        v(o.mipmapLevels(), "Mipmap-Stufen", "Glättet Texturen in der Entfernung. "
                                + "Wird beim Schließen übernommen.", 0),
                        v(o.textureFiltering(), "Texturfilterung", "Art der Texturfilterung "
                                + "(RGSS glättet besonders gut).", 1),
                        v(o.maxAnisotropyBit(), "Anisotrope Filterung", "Schärfere Texturen bei "
                                + "flachem Blickwinkel. Nur bei Filterung \"Anisotrop\".", 1)
                                .when(() -> this.minecraft.options.textureFiltering().get()
                                        == TextureFilteringMethod.ANISOTROPIC),
                        v(o.glintStrength(), "Verzauberungsglanz", "Helligkeit des Glanzes auf verzauberten Items.", -1),
                        v(o.glintSpeed(), "Glanz-Tempo", "Geschwindigkeit des Verzauberungsglanzes.", -1)),
                group("Entities & Chunks",
                        v(o.entityDistanceScaling(), "Entity-Distanz", "Wie weit Mobs und Items "
                                + "gezeichnet werden (relativ zur Sichtweite).", 2),
                        v(o.chunkSectionFadeInTime(), "Chunk-Einblendung", "Neue Chunks werden weich "
                                + "eingeblendet statt aufzuploppen.", 0)));
    }

    /**
     * Sub-settings are gated by when() on their module, so they grey out and lose their hits while
     * the module is off.
     */
    private List<Group> pagePerformance() {
        final var o = this.minecraft.options;
        // Low-end preset action. action applies the preset and secondary restores the backup. Both
        // buttons rebuild so the status row and the other rows show new values.
        final Features.Action low = Modules.LOW_END;
        return List.of(
                group("Chunks",
                        v(o.prioritizeChunkUpdates(), "Chunk-Updates", "Wann geänderte Chunks neu "
                                + "gebaut werden. \"Nahe\" verhindert Löcher beim Bauen, kostet "
                                + "aber FPS.", 1)),
                group("Ohne Qualitätsverlust",
                        new ModuleEntry(Modules.OCCLUSION, "Occlusion Culling", "Mobs, Items, Kisten, "
                                + "Schilder usw., die komplett hinter Blöcken versteckt sind, werden "
                                + "gar nicht erst verarbeitet. Versteckte Spieler: nur der Name "
                                + "(durch Wände sichtbar) wird gezeichnet. Sprint- und Trank-Partikel "
                                + "außer Sicht werden nicht erzeugt. Die Sichtprüfung läuft auf einem "
                                + "eigenen Thread; im Zweifel wird gezeichnet. Spart viel CPU in "
                                + "Städten, Farmen und Höhlen.", 2),
                        new SettingEntry(Modules.OCCLUSION.entities, "Entities prüfen").when(Modules.OCCLUSION::on),
                        new SettingEntry(Modules.OCCLUSION.blockEntities, "Blockentities prüfen")
                                .when(Modules.OCCLUSION::on)),
                group("Hochskalierung",
                        new ModuleEntry(Modules.UPSCALING, "Hochskalierung", "Rendert die Welt in niedrigerer "
                                + "Auflösung und skaliert sie vor dem Menü/HUD auf die "
                                + "Fensteraufl\u00f6sung hoch. Das spart viel GPU-Leistung. HUD und Text bleiben"
                                + " scharf. Es sind r\u00e4umliche Verfahren (FSR 1.0, bikubisch mit Sch\u00e4rfen im"
                                + " NVIDIA-Stil, Lanczos): DLSS, XeSS und FSR 2+ brauchen Hersteller-Bibliotheken "
                                + "und Bewegungsvektoren, die Minecraft nicht liefert.", 3),
                        new SettingEntry(Modules.UPSCALING.algorithm, "Verfahren").when(Modules.UPSCALING::on),
                        new SettingEntry(Modules.UPSCALING.quality, "Stufe").when(Modules.UPSCALING::on),
                        new InfoEntry("Aktiv", "Welches Verfahren \"Automatisch\" gewählt hat und "
                                + "in welcher Auflösung die Welt gerechnet wird.",
                                () -> Modules.UPSCALING.on()
                                        ? Upscaler.algorithm() + ", " + Upscaler.describe()
                                        : "aus")),
                group("VulkanMods-Leistung",
                        new ModuleEntry(Modules.ENTITY_DISTANCE, "Entity-Sichtweite begrenzen",
                                Modules.ENTITY_DISTANCE.description, 0),
                        new SettingEntry(Modules.ENTITY_DISTANCE.distance, "Max. Entity-Distanz")
                                .when(Modules.ENTITY_DISTANCE::on),
                        new ModuleEntry(Modules.BLOCK_ENTITY_DISTANCE, "Blockentity-Sichtweite begrenzen",
                                Modules.BLOCK_ENTITY_DISTANCE.description, 0),
                        new SettingEntry(Modules.BLOCK_ENTITY_DISTANCE.distance, "Max. Blockentity-Distanz")
                                .when(Modules.BLOCK_ENTITY_DISTANCE::on),
                        new ModuleEntry(Modules.PARTICLE_LIMIT, "Partikel-Reduktion",
                                Modules.PARTICLE_LIMIT.description, 0),
                        new SettingEntry(Modules.PARTICLE_LIMIT.keep, "Partikel behalten").when(Modules.PARTICLE_LIMIT::on),
                        new ModuleEntry(Modules.DYNAMIC_FPS, "Dynamische FPS",
                                Modules.DYNAMIC_FPS.description, 0),
                        new SettingEntry(Modules.DYNAMIC_FPS.unfocused, "FPS ohne Fokus").when(Modules.DYNAMIC_FPS::on)),
                group("Low-End-Preset",
                        new ButtonEntry("Alles auf maximale Leistung", "Setzt alle Grafikoptionen auf "
                                + "die schnellsten Werte. Deine aktuellen Werte werden vorher gesichert.",
                                "Anwenden", true, () -> { low.action.run(); rebuild(); }),
                        new ButtonEntry("Vorherige Werte", "Holt die vor dem Low-End-Preset gesicherten "
                                + "Einstellungen zurück.", "Zurücksetzen", false, () -> {
                            // Restore first, then rebuild so that every row reads the restored
                            // values.
                            low.secondary.run();
                            rebuild();
                        }),
                        new InfoEntry("Status", "", () -> Features.hasLowEndBackup()
                                ? "aktiv (gesichert)" : "nicht aktiv")));
    }

    /**
     * Info rows here query the device lazily. Their values are re-read on every frame.
     */
    private List<Group> pageAdvanced() {
        return List.of(
                group("System",
                        new InfoEntry("Grafik-API", "Vom Launcher gestartet mit --graphicsBackend vulkan. "
                                + "Der Shader läuft über Minecrafts eigene Render-Pipeline, also nativ "
                                + "auf diesem Backend.", this::backendName),
                        new InfoEntry("Grafikkarte", "", () -> {
                            // Falls back to "?" if the device query throws.
                            try {
                                return RenderSystem.getDevice().getDeviceInfo().name();
                            } catch (final RuntimeException e) {
                                return "?";
                            }
                        }),
                        new InfoEntry("Shader", "", () -> Modules.SHADERS.on()
                                ? "aktiv, " + Modules.SHADERS.quality.get() : "aus")),
                group("Weitere Menüs",
                        new ButtonEntry("Vanilla-Videoeinstellungen", "Öffnet die originale "
                                + "Minecraft-Liste der Videoeinstellungen.", "Öffnen", false,
                                () -> openVanilla(this.minecraft, this)),
                        new ButtonEntry("VulkanMods-Menü", "HUD-, PvP- und Komfort-Mods.", "Öffnen", false,
                                () -> this.minecraft.gui.setScreen(new ModMenuScreen(this))),
                        new ButtonEntry("Ressourcen neu laden", "Lädt Texturen und Shader neu (wie F3 + T).",
                                "Neu laden", false, () -> {
                            // Starts a resource reload without closing this screen. The toast only
                            // announces it.
                            this.minecraft.reloadResourcePacks();
                            toast("Ressourcen werden neu geladen…");
                        })));
    }

    // ------------------------------------------------------------------
    // Seiten des eingebauten Shader-Setups
    // ------------------------------------------------------------------

    private List<Group> pageShaderMain() {
        // The preset list is built from listPresets on every rebuild: save row first, then one row
        // per preset, then the copy and paste buttons.
        final ShaderSettings sh = Modules.SHADERS;
        final List<Entry> presets = new ArrayList<>();
        presets.add(new SavePresetEntry());
        for (final String p : sh.listPresets()) {
            presets.add(new PresetEntry(p));
        }
        presets.add(new ButtonEntry("In Zwischenablage kopieren", "Kopiert alle Shader-Werte als "
                + "Text, z.B. zum Teilen mit Freunden.", "Kopieren", false, () -> {
            // Exports the current shader values as JSON text to the clipboard.
            this.minecraft.keyboardHandler.setClipboard(sh.exportJson().toString());
            toast("Shader-Einstellungen kopiert.");
        }));
        presets.add(new ButtonEntry("Aus Zwischenablage laden", "Übernimmt Shader-Werte, die "
                + "jemand mit \"Kopieren\" geteilt hat.", "Einfügen", false, () -> {
            // Parsing, the object check and the import share one catch. Malformed JSON, a
            // non-object value, a missing "settings" key or a failing import all end in the same
            // error toast.
            try {
                final var o = JsonParser.parseString(this.minecraft.keyboardHandler.getClipboard())
                        .getAsJsonObject();
                // The key check runs before importJson, so unrelated JSON objects are rejected
                // without changing any setting.
                if (!o.has("settings")) {
                    throw new IllegalStateException();
                }
                sh.importJson(o);
                // Saved only after a successful import. A failed import skips the save.
                Modules.save();
                toast("Shader-Einstellungen eingefügt.");
            } catch (final RuntimeException e) {
                toast("In der Zwischenablage ist kein Shader-Preset.");
            }
        }));
        // The chips take the first five quality names. Since they compare against quality::get, no
        // chip is highlighted while the quality is a value outside those five.
        return List.of(
                group("Shader",
                        new ModuleEntry(sh, "Shader aktiv", "Schaltet den VulkanMods-Shader ein. Er läuft "
                                + "als Post-Processing-Kette über Minecrafts Vulkan-Backend, ohne Iris "
                                + "oder OptiFine.", 1),
                        new ChipsEntry("Qualitätsstufe", sh.quality.desc, 2,
                                Arrays.copyOf(ShaderSettings.QUALITY, 5), sh.quality::get,
                                q -> { sh.applyQuality(q); Modules.save(); }),
                        new InfoEntry("Aktuell", "Ändert man eine Qualitätsoption von Hand, steht hier "
                                + "\"Benutzerdefiniert\".", sh.quality::get),
                        s(sh.perfGuard).when(sh::on),
                        s(sh.volumeRes).when(sh::on)),
                new Group("Eigene Presets", presets));
    }

    /**
     * Eintrag der Paket-Liste: Klick auf die Zeile waehlt das Paket (ohne Laden);
     * "Einstellungen" oeffnet die Optionen des eingebauten Shaders bzw. des Pakets.
     */
    private class PackEntry extends Entry {
        /**
         * Pack file or folder name. The empty string marks the built-in shader row.
         */
        final String file;

        PackEntry(final String file) {
            super(file.isEmpty() ? "VulkanMods (eingebaut)" : file,
                    file.isEmpty()
                            ? "Der eingebaute VulkanMods-Shader (Post-Processing-Kette über Minecrafts "
                            + "Vulkan-Backend). \"Einstellungen\" öffnet seine Optionen."
                            : "Klick wählt das Paket, \"Anwenden\" lädt es (einmal neu laden, bei großen "
                            + "Paketen einige Sekunden). \"Einstellungen\" öffnet die Optionen des Pakets, "
                            + "wie bei Iris.", -1);
            this.file = file;
        }

        @Override
        boolean fullRow() {
            return true;
        }

        @Override
        void drawFull(final GuiGraphicsExtractor g, final int x, final int y, final int w,
                      final int mx, final int my) {
            // on marks the row chosen in this screen, and active marks the pack currently loaded.
            // The two differ until the pack is applied.
            final boolean on = this.file.equals(selPack);
            final boolean active = this.file.equals(ShaderPacks.selected());
            // A settings button appears for the built-in row and for packs accepted by
            // ShaderPackScreen.isIris. Other rows get no button and the full width.
            final boolean opts = this.file.isEmpty() || ShaderPackScreen.isIris(this.file);
            final int bw = opts ? 84 : 0;
            // Hover stops before the settings button, so the row and its button are not
            // highlighted together.
            final boolean hover = Draw.inside(mx, my, x, y, w - bw - 6, 20)
                    && my >= clipTop && my < clipBottom;

            // A selected row gets the accent fill and outline. Otherwise the fill depends on hover
            // only.
            Draw.round(g, x + 2, y + 1, w - 4, 18,
                    on ? Theme.ACCENT_SOFT : (hover ? 0x80383848 : 0x40282834));
            if (on) {
                Draw.outline(g, x + 2, y + 1, w - 4, 18, Theme.ACCENT);
            }
            final String right = active ? L.t("aktiv") : "";
            // Width of the "aktiv" marker, or 0 when this row is not the loaded pack.
            final int rw = right.isEmpty() ? 0 : font.width(right) + 8;
            // The name width leaves room for the button, the marker and margins.
            g.text(font, trim(font, this.name, w - bw - rw - 22), x + 8, y + 6, Theme.TEXT, false);
            if (!right.isEmpty()) {
                g.text(font, right, x + w - bw - rw - 6 + 4, y + 6, 0xFF3DDC97, false);
            }
            if (opts) {
                // The built-in row opens a new GraphicsScreen in builtin mode, and other rows open
                // ShaderOptionsScreen. This screen is the parent in both cases.
                button(g, font, x + w - bw - 4, y + 2, bw, 16, "Einstellungen", false, mx, my, () -> {
                    if (this.file.isEmpty()) {
                        // Eingebauter Shader: eigenes Einstellungs-Setup
                        minecraft.gui.setScreen(new GraphicsScreen(GraphicsScreen.this, true));
                    } else {
                        minecraft.gui.setScreen(new ShaderOptionsScreen(GraphicsScreen.this, this.file));
                    }
                });
            }
            // Rest der Zeile waehlt das Paket (ohne Auto-Anwenden)
            addHit(new Hit(x + 2, y + 1, w - bw - 8, 18, () -> {
                // Selection only. Loading waits for "Anwenden", the edit action or onClose.
                selPack = this.file;
                hovered = this;
            }, null, null));
        }
    }

    /** Laedt das gewaehlte Paket ohne Menue zu schliessen (Vanilla-Reload). */
    private void applyPack() {
        // No-op when the selection is already active, so onClose does not trigger a reload when
        // nothing changed.
        if (selPack.equals(ShaderPacks.selected())) {
            return;
        }
        ShaderPacks.select(selPack);
        // Switching packs goes through a full resource reload. The menu stays open.
        this.minecraft.reloadResourcePacks();
        toast("Shader: " + (selPack.isEmpty() ? "VulkanMods (eingebaut)" : selPack));
    }

    /**
     * The built-in row always comes first, followed by ShaderPacks.available() in its order.
     * rebuild re-reads that list.
     */
    private List<Group> pagePacks() {
        final List<Entry> list = new ArrayList<>();
        list.add(new PackEntry(""));
        for (final String n : ShaderPacks.available()) {
            list.add(new PackEntry(n));
        }
        // Explicit type argument for the mixed new Group and group(...) elements.
        return List.<Group>of(
                new Group("Shader-Pakete", list),
                group("Laden",
                        new ButtonEntry("Anwenden", "Lädt das gewählte Paket. Beim Schließen des "
                                + "Menüs passiert das auch automatisch.",
                                () -> selPack.equals(ShaderPacks.selected()) ? "Aktiv" : "Anwenden",
                                true, GraphicsScreen.this::applyPack),
                        new InfoEntry("Status", "Kompiliert ein Paket nicht, läuft der eingebaute "
                                + "Shader weiter; die Fehlermeldung steht hier und ausführlich (mit "
                                + "übersetztem Code) im Spiel-Log.", ShaderPacks::status),
                        new ButtonEntry("Shader-Ordner öffnen", "Öffnet den Ordner shaderpacks im "
                                + "Spielverzeichnis. Neue Pakete erscheinen nach \"Liste aktualisieren\".",
                                "Öffnen", false, () -> {
                            try {
                                // Creates the folder first so opening it finds something. An
                                // IOException is ignored and opening is tried anyway.
                                Files.createDirectories(ShaderPacks.folder());
                            } catch (final IOException ignored) {
                            }
                            Blaze3D.openPath(ShaderPacks.folder());
                        }),
                        new ButtonEntry("Liste aktualisieren", "Liest den Ordner shaderpacks neu ein.",
                                "Aktualisieren", false, GraphicsScreen.this::rebuild),
                        new ButtonEntry("Eingebauten Shader exportieren", "Legt den VulkanMods-Shader als "
                                + "eine .vmshader-Datei in den Ordner shaderpacks, als Vorlage für einen "
                                + "eigenen Shader.", "Exportieren", false, () -> {
                            try {
                                // After a successful export the list is rebuilt so the exported
                                // file appears as a row. An IOException shows its message instead.
                                final Path p = ShaderPacks.exportBuiltin();
                                toast("Exportiert: " + p.getFileName());
                                rebuild();
                            } catch (final IOException e) {
                                toast("Export fehlgeschlagen: " + e.getMessage());
                            }
                        }),
                        new ButtonEntry("Gewähltes Paket bearbeiten", "Entpackt ein .zip-Paket in einen "
                                + "Ordner (die Optionen werden mitkopiert), wählt ihn und öffnet ihn. Dort "
                                + "die Dateien unter shaders/ bearbeiten, dann \"Neu laden\". Bei einem "
                                + "Ordner wird er nur geöffnet.", "Bearbeiten", false, () -> {
                            // Editing needs a non-built-in pack accepted by isIris. Otherwise it
                            // stops with a hint toast.
                            if (selPack.isEmpty() || !ShaderPackScreen.isIris(selPack)) {
                                toast("Wähle ein Iris/OptiFine-Paket aus der Liste (der eingebaute "
                                        + "Shader: \"Exportieren\").");
                                return;
                            }
                            try {
                                String f = selPack;
                                // .zip entpacken, damit man die Dateien bearbeiten kann
                                if (f.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                                    // The file test is case-insensitive, so ".ZIP" matches. The
                                    // unpacked folder name replaces the selection, the list is
                                    // rebuilt, and applyPack loads the folder.
                                    f = ShaderPacks.unpack(f);
                                    selPack = f;
                                    rebuild();
                                    applyPack(); // gleich als aktive Quelle übernehmen
                                    toast("Entpackt nach shaderpacks/" + f);
                                }
                                // Opens the pack folder under shaderpacks. For a pack that was
                                // already a folder, this is all that happens.
                                Blaze3D.openPath(ShaderPacks.folder().resolve(f));
                            } catch (final IOException e) {
                                toast("Entpacken fehlgeschlagen: " + e.getMessage());
                            }
                        }),
                        new ButtonEntry("Paket neu laden", "Liest das aktive Paket neu ein (nach dem "
                                + "Bearbeiten).", "Neu laden", false, () -> {
                            // Reloads resources to pick up edited pack files. The selection is not
                            // changed.
                            this.minecraft.reloadResourcePacks();
                            toast("Shader wird neu geladen…");
                        })));
    }

    private List<Group> pageLight() {
        // Sub-options are active only while the shader is on and their parent toggle is on.
        // endShadow is numeric, so its dependents need a value above 0.
        final ShaderSettings sh = Modules.SHADERS;
        final BooleanSupplier on = sh::on;
        return List.of(
                group("Schatten",
                        s(sh.endShadow).when(on),
                        s(sh.shadowLength).when(() -> sh.on() && sh.endShadow.get() > 0),
                        s(sh.replaceBlobShadows).when(() -> sh.on() && sh.endShadow.get() > 0)),
                group("Umgebungsverdeckung",
                        s(sh.ssao).when(on),
                        s(sh.ssaoStrength).when(() -> sh.on() && sh.ssao.on()),
                        s(sh.ssaoRadius).when(() -> sh.on() && sh.ssao.on()),
                        s(sh.ssaoSamples).when(() -> sh.on() && sh.ssao.on())),
                group("Umgebungslicht",
                        s(sh.ambientLight).when(on),
                        s(sh.caveLight).when(on)),
                group("Lichtstrahlen",
                        s(sh.godrays).when(on),
                        s(sh.godrayStrength).when(() -> sh.on() && sh.godrays.on()),
                        s(sh.godraySamples).when(() -> sh.on() && sh.godrays.on())),
                group("Bloom",
                        s(sh.bloom).when(on),
                        s(sh.bloomStrength).when(() -> sh.on() && sh.bloom.on()),
                        s(sh.bloomThreshold).when(() -> sh.on() && sh.bloom.on()),
                        s(sh.bloomRadius).when(() -> sh.on() && sh.bloom.on())),
                group("Farbiges & dynamisches Licht",
                        s(sh.coloredLights).when(on),
                        s(sh.dynamicLights).when(on),
                        s(sh.lightStrength).when(() -> sh.on() && (sh.coloredLights.on() || sh.dynamicLights.on())),
                        s(sh.lightRange).when(() -> sh.on() && sh.coloredLights.on()),
                        s(sh.lightCount).when(() -> sh.on() && (sh.coloredLights.on() || sh.dynamicLights.on())),
                        s(sh.lightGlow).when(() -> sh.on() && (sh.coloredLights.on() || sh.dynamicLights.on())),
                        s(sh.glassTint).when(() -> sh.on() && sh.coloredLights.on())),
                group("Leuchtende Texturen & Erze",
                        s(sh.oreGlow),
                        s(sh.oreGlowStrength).when(sh.oreGlow::on),
                        s(sh.emissive).when(on),
                        s(sh.emissiveStrength).when(() -> sh.on() && (sh.emissive.on() || sh.oreGlow.on())),
                        s(sh.glintGlow).when(() -> sh.on() && sh.emissive.on())),
                group("PBR",
                        s(sh.pbr).when(on),
                        s(sh.pbrNormal).when(() -> sh.on() && sh.pbr.on()),
                        s(sh.pbrSpecular).when(() -> sh.on() && sh.pbr.on()),
                        s(sh.pbrRoughness).when(() -> sh.on() && sh.pbr.on())),
                group("Wolken",
                        s(sh.clouds).when(on),
                        s(sh.cloudCoverage).when(() -> sh.on() && sh.clouds.on()),
                        s(sh.cloudHeight).when(() -> sh.on() && sh.clouds.on()),
                        s(sh.cloudSteps).when(() -> sh.on() && sh.clouds.on())),
                group("Himmel",
                        s(sh.customSky).when(on),
                        s(sh.sunSize).when(() -> sh.on() && sh.customSky.on()),
                        s(sh.moonSize).when(() -> sh.on() && sh.customSky.on()),
                        s(sh.sunGlow).when(on),
                        s(sh.starBoost).when(on)));
    }

    /**
     * dofDistance also needs the focus mode to be "Fest", so it is greyed out in every other focus
     * mode.
     */
    private List<Group> pageColor() {
        final ShaderSettings sh = Modules.SHADERS;
        final BooleanSupplier on = sh::on;
        return List.of(
                group("Tonemapping",
                        s(sh.tonemap).when(on),
                        s(sh.exposure).when(on),
                        s(sh.gamma).when(on),
                        s(sh.brightness).when(on),
                        s(sh.contrast).when(on)),
                group("Farbe",
                        s(sh.saturation).when(on),
                        s(sh.vibrance).when(on),
                        s(sh.temperature).when(on)),
                group("Kamera",
                        s(sh.fxaa).when(on),
                        s(sh.sharpen).when(on),
                        s(sh.vignette).when(on),
                        s(sh.grain).when(on),
                        s(sh.chromatic).when(on)),
                group("Tiefenunschärfe",
                        s(sh.dof).when(on),
                        s(sh.dofStrength).when(() -> sh.on() && sh.dof.on()),
                        s(sh.dofFocus).when(() -> sh.on() && sh.dof.on()),
                        s(sh.dofDistance).when(() -> sh.on() && sh.dof.on() && sh.dofFocus.is("Fest"))));
    }

    /**
     * Wave height and reflections depend on realWater, and haze density depends on haze, on top of
     * the shader being on.
     */
    private List<Group> pageWater() {
        final ShaderSettings sh = Modules.SHADERS;
        final BooleanSupplier on = sh::on;
        return List.of(
                group("Wasseroberfläche",
                        s(sh.realWater).when(on),
                        s(sh.waterReflect).when(() -> sh.on() && sh.realWater.on()),
                        s(sh.waterWaveHeight).when(() -> sh.on() && sh.realWater.on())),
                group("Unter Wasser & Lava",
                        s(sh.lavaVision).when(on),
                        s(sh.waterFullbright).when(on),
                        s(sh.waterBrightness).when(on),
                        s(sh.waterVisibility).when(on),
                        s(sh.waterTint).when(on),
                        s(sh.waterWaves).when(on)),
                group("Atmosphäre",
                        s(sh.haze).when(on),
                        s(sh.hazeDensity).when(() -> sh.on() && sh.haze.on()),
                        s(sh.heatHaze).when(on)));
    }

    /** Szenen der Schnellauswahl im End-Himmel. */
    private static final String[] END_SCENES = {"Alles", "Schwarzes Loch", "Nebelsäule", "Planet", "Leer"};

    /**
     * Maps the three scene toggles to a chip label. For example, only the black hole on gives
     * "Schwarzes Loch", while black hole plus planet gives "", and no chip is lit.
     */
    private static String endScene(final ShaderSettings sh) {
        final boolean bh = sh.endBlackHole.on();
        final boolean col = sh.endColumn.on();
        final boolean pl = sh.endPlanet.on();
        if (bh && col && pl) {
            return "Alles";
        }
        if (bh && !pl && !col) {
            return "Schwarzes Loch";
        }
        if (!bh && col && !pl) {
            return "Nebelsäule";
        }
        if (!bh && pl && !col) {
            return "Planet";
        }
        if (!bh && !col && !pl) {
            return "Leer";
        }
        return ""; // frei gemischt
    }

    private List<Group> pageEnd() {
        final ShaderSettings sh = Modules.SHADERS;
        // Shared predicates for the three scene blocks. Each one needs the shader on and its own
        // toggle on.
        final BooleanSupplier bh = () -> sh.on() && sh.endBlackHole.on();
        final BooleanSupplier column = () -> sh.on() && sh.endColumn.on();
        final BooleanSupplier planet = () -> sh.on() && sh.endPlanet.on();
        return List.of(
                group("Szene",
                        new ChipsEntry("Himmels-Szene", "Schaltet Schwarzes Loch, Nebelsäule und "
                                + "Gasriese mit einem Klick. Einzeln anpassen kannst du sie darunter.",
                                1, END_SCENES, () -> endScene(sh), v -> {
                            // Each flag is on for "Alles" or for its own label. "Leer" therefore
                            // switches all three off, and "Planet" leaves only the planet on.
                            final boolean all = v.equals("Alles");
                            sh.endBlackHole.set(all || v.equals("Schwarzes Loch"));
                            sh.endPlanet.set(all || v.equals("Planet"));
                            sh.endColumn.set(all || v.equals("Nebelsäule"));
                            // Saved right away. The chip highlight follows on the next frame
                            // through endScene.
                            Modules.save();
                        }),
                        s(sh.endDetail).when(sh::on),
                        s(sh.endSpeed).when(sh::on)),
                group("Schwarzes Loch",
                        s(sh.endBlackHole).when(sh::on),
                        s(sh.bhSize).when(bh),
                        s(sh.bhElevation).when(bh),
                        s(sh.bhAzimuth).when(bh),
                        s(sh.bhTilt).when(bh),
                        s(sh.endColor).when(bh),
                        s(sh.bhDisk).when(bh),
                        s(sh.bhGlow).when(bh),
                        s(sh.bhSparks).when(bh),
                        s(sh.endLensing).when(bh),
                        s(sh.bhFlare).when(bh)),
                group("Nebelsäule um die Hauptinsel",
                        s(sh.endColumn).when(sh::on),
                        s(sh.columnRadius).when(column),
                        s(sh.columnHeight).when(column),
                        s(sh.columnDensity).when(column),
                        s(sh.columnSpin).when(column),
                        s(sh.columnColor).when(column)),
                group("Gasriese",
                        s(sh.endPlanet).when(sh::on),
                        s(sh.planetSize).when(planet),
                        s(sh.planetElevation).when(planet),
                        s(sh.planetAzimuth).when(planet),
                        s(sh.endRings).when(planet),
                        s(sh.planetTilt).when(() -> planet.getAsBoolean() && sh.endRings.on())),
                group("Sterne, Licht & Atmosphäre",
                        s(sh.endStars).when(sh::on),
                        s(sh.twinkle).when(sh::on),
                        s(sh.endLight).when(sh::on),
                        s(sh.rimLight).when(sh::on),
                        s(sh.endShadow).when(sh::on),
                        s(sh.shadowLength).when(sh::on),
                        s(sh.voidFog).when(sh::on),
                        s(sh.voidHeight).when(() -> sh.on() && sh.voidFog.get() > 0),
                        s(sh.endBase).when(sh::on)));
    }

    /**
     * Keeps scroll within 0 to content minus view. For example, content 500 and view 300 allow
     * 0–200, and content shorter than the view forces 0.
     */
    private void clampScroll() {
        this.scroll = Math.max(0, Math.min(this.scroll,
                Math.max(0, this.contentHeight - this.viewHeight)));
    }

    /**
     * Fits text into max pixels by removing one character at a time until the text plus "…" fits.
     * If nothing fits, only "…" is returned.
     */
    private static String trim(final Font f, String s, final int max) {
        s = L.t(s);
        // A null result from L.t gives an empty string.
        if (s == null) {
            return "";
        }
        if (f.width(s) <= max) {
            return s;
        }
        final String e = "…";
        // Measures on every step. This is linear in length, but it runs only for labels that do
        // not fit.
        while (!s.isEmpty() && f.width(s + e) > max) {
            s = s.substring(0, s.length() - 1);
        }
        return s + e;
    }

    /**
     * Searches the hits of the last drawn frame in order and handles the first one under the
     * pointer, for button 1 only. Everything else goes to super.
     */
    @Override
    public boolean mouseClicked(final MouseButtonEvent e, final boolean doubleClick) {
        if (e.button() == 1) {
            for (final Hit h : this.hits) {
                if (!Draw.inside(e.x(), e.y(), h.x, h.y, h.w, h.h)) {
                    continue;
                }
                // A click anywhere outside the preset box, a few pixels wider than the widget,
                // ends name editing.
                if (this.presetName != null && this.presetName.isFocused() && !Draw.inside(e.x(), e.y(),
                        this.presetName.getX() - 4, this.presetName.getY() - 3,
                        this.presetName.getWidth() + 8, 14)) {
                    this.presetName.setFocused(false);
                    setFocused(null);
                }
                // A drag target starts dragging and applies the press position at once, so a
                // simple click also sets a slider.
                if (h.drag != null) {
                    this.dragging = h;
                    applyDrag(e.x());
                } else if (h.click != null) {
                    h.click.run();
                }
                // Consumes the click. Widgets under a hit never see it.
                return true;
            }
        }
        return super.mouseClicked(e, doubleClick);
    }

    private void applyDrag(final double mouseX) {
        final Hit h = this.dragging;
        // Fraction of the hit width, clamped to 0–1. For example, hit x 300, w 104 and the pointer
        // at 352 give 0.5.
        h.drag.accept(Math.max(0, Math.min(1, (mouseX - h.x) / h.w)));
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent e, final double dx, final double dy) {
        // While a drag is active, every drag event goes to it, even when the pointer leaves the
        // control.
        if (this.dragging != null) {
            applyDrag(e.x());
            return true;
        }
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent e) {
        // Runs the release action, which saves, before the drag is forgotten. Drags without a
        // release action simply end.
        if (this.dragging != null && this.dragging.release != null) {
            this.dragging.release.run();
        }
        this.dragging = null;
        return super.mouseReleased(e);
    }

    public boolean mouseScrolled(final double x, final double y, final double sx, final double sy) {
        // Scroll is routed by pointer x. In the sidebar it is clamped inline, in the content area
        // through clampScroll. One notch (sy 1) moves 18 px.
        if (x < sidebarW()) {
            this.sideScroll = Math.max(0, Math.min(this.sideScroll - sy * 18,
                    Math.max(0, this.sideContent - this.sideView)));
            return true;
        }
        this.scroll -= sy * 18;
        clampScroll();
        return true;
    }

    @Override
    public boolean keyPressed(final KeyEvent e) {
        // While the preset field is focused, keys belong to it except the two handled here.
        if (this.presetName != null && this.presetName.isFocused()) {
            if (e.key() == 41) { // Esc beendet nur die Bearbeitung des Namens.
                this.presetName.setFocused(false);
                setFocused(null);
                return true;
            }
            // Key code 40 saves with the same name rule as the "Speichern" button, then clears the
            // field, drops focus and rebuilds the list.
            if (e.key() == 40) {
                final String saved = Modules.SHADERS.savePreset(this.presetName.getValue().isBlank()
                        ? Modules.SHADERS.nextPresetName() : this.presetName.getValue());
                toast(saved != null ? "Gespeichert als \"" + saved + "\"." : "Speichern fehlgeschlagen.");
                this.presetName.setValue("");
                this.presetName.setFocused(false);
                setFocused(null);
                rebuild();
                return true;
            }
            // Other keys, such as typing, go to super and so reach the focused EditBox.
            return super.keyPressed(e);
        }
        // Pfeiltasten hoch/runter blaettern die Seiten
        if (e.key() == 82 || e.key() == 81) {
            // Codes 82 and 81 step one page up or down. openPage clamps at both ends and resets
            // scroll.
            openPage(this.pageIndex + (e.key() == 82 ? -1 : 1), true);
            return true;
        }
        return super.keyPressed(e);
    }

    @Override
    public void removed() {
        final var o = this.minecraft.options;
        // Compares against the constructor snapshot and reloads only if a texture option differs.
        // This also runs when another screen replaces this one, including the sub-screens opened
        // from here.
        if (o.mipmapLevels().get() != this.oldMipmaps
                || o.maxAnisotropyBit().get() != this.oldAnisotropy
                || o.textureFiltering().get() != this.oldFiltering) {
            // Applies the new mip level before scheduling the texture reload.
            this.minecraft.updateMaxMipLevel(o.mipmapLevels().get());
            this.minecraft.delayTextureReload();
        }
        super.removed();
    }

    @Override
    public void onClose() {
        // Nur das Paket-Setup laedt beim Schliessen ein geaendertes Paket.
        if (!this.builtin) {
            // The pack is applied before saving, so a pack only selected in the list is loaded
            // when the menu closes.
            applyPack();
        }
        // Saves module settings and game options, then returns to the parent screen.
        Modules.save();
        this.minecraft.options.save();
        this.minecraft.gui.setScreen(this.parent);
    }
}
