/*
 * Lets the player browse a folder of 64×64 PNG skins and a set of capes, preview them, and apply
 * one. Skins are read from libraryDir() and registered as preview textures. Their ids go into
 * textures so that releaseTextures() and onClose() can free them, and a library.json object maps
 * file names to a slim flag. The capes tab is filled lazily on its first visit with a no-cape
 * entry, then local PNG/GIF files, then official capes that arrive asynchronously and are added on
 * the client thread through minecraft.execute. Uploads and cape changes run as futures, and
 * working disables Apply until they complete.
 */
package dev.ralvevo.vulkanmods.gui;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.Blaze3D;
import com.mojang.blaze3d.platform.NativeImage;

import dev.ralvevo.vulkanmods.VulkanMods;
import dev.ralvevo.vulkanmods.module.Features;
import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.skin.SkinService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import dev.ralvevo.vulkanmods.compat.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public class SkinScreen extends PanelScreen {
    /**
     * One library skin: the file name, the raw PNG bytes kept for upload, a preview PlayerSkin and
     * the registered texture id.
     */
    private record Entry(String file, byte[] png, PlayerSkin preview, Identifier tex) {}

    /**
     * Selects which tab is shown; draw, apply, openFolder and reload all branch on it.
     */
    private boolean capesTab;

    /**
     * A cape tile: official is set for official capes, file for local ones, and both are null for
     * the no-cape entry; tex, w and h describe the preview texture, and tex is null when there is
     * none.
     */
    private record Cape(String name, SkinService.OfficialCape official, Path file, Identifier tex, int w, int h) {
        boolean none() { return official == null && file == null; }
    }

    private final List<Cape> capes = new ArrayList<>();
    private Cape selectedCape;
    /**
     * Holds the worn cape as "file:<name>" or "official:<id>", or is empty for none; isActive
     * compares tiles against these formats.
     */
    private String activeCape = "";
    /**
     * True while the official cape list is pending; it keeps the checkmark off the no-cape tile
     * until the list arrives.
     */
    private boolean capesLoading;

    private final List<Entry> library = new ArrayList<>();
    /**
     * Every preview texture registered by load and capePreview, for skins and capes alike, so one
     * pass in releaseTextures frees them all.
     */
    private final java.util.List<Identifier> textures = new ArrayList<>();
    /**
     * Per-file slim flag read from library.json; a missing key means the classic model.
     */
    private JsonObject meta = new JsonObject();
    private Entry selected;
    private boolean slim;
    /**
     * Set while an upload, copy or official cape change runs; it disables Apply, Reload and Copy.
     */
    private boolean working;
    private EditBox nameBox;
    /**
     * Mirrors nameBox through its responder and seeds the box again whenever init rebuilds the
     * widgets.
     */
    private String name = "";

    public SkinScreen(Screen parent) {
        super("Skin & Cape", parent);
    }

    /**
     * Lookup order: a "skins" folder two levels above the game dir if it exists, then
     * RALVEVO_HOME, then APPDATA, and finally a folder inside the game dir. Only the first
     * candidate is checked for existence.
     */
    public static java.nio.file.Path libraryDir() {
        var game = FabricLoader.getInstance().getGameDir().toAbsolutePath();
        if (game.getParent() != null && game.getParent().getParent() != null) {
            var candidate = game.getParent().getParent().resolve("skins");
            if (java.nio.file.Files.isDirectory(candidate)) return candidate;
        }
        String home = System.getenv("RALVEVO_HOME");
        if (home != null) return java.nio.file.Path.of(home, "skins");
        String appdata = System.getenv("APPDATA");
        return appdata != null ? java.nio.file.Path.of(appdata, "RalveVo", "skins")
                : game.resolve("ralvevo").resolve("skins");
    }

    @Override
    protected void init() {
        // Loads only when the list is empty, because init runs again on resize and reloading would
        // register every preview texture again.
        if (library.isEmpty()) loadLibrary();
        int[] p = panel();
        nameBox = field(p[0] + 10, p[1] + 140, 104, "Spielername…", name);
        // 16 characters is the Minecraft player name limit.
        nameBox.setMaxLength(16);
        nameBox.setResponder(v -> name = v);
        addRenderableWidget(nameBox);
    }

    private void loadLibrary() {
        // Frees every preview texture, including cape previews, so capes is cleared as well and is
        // rebuilt on the next switch to the capes tab.
        releaseTextures();
        library.clear();
        capes.clear();
        selectedCape = null;
        Path dir = libraryDir();
        try {
            Path metaFile = dir.resolve("library.json");
            if (Files.isRegularFile(metaFile))
                meta = JsonParser.parseString(Files.readString(metaFile, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            // A parse failure resets meta to an empty object, so later lookups and saveMeta still
            // work and every skin reads as classic.
            meta = new JsonObject();
        }
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> s = Files.list(dir)) {
            // Takes only .png names (any case), in sorted path order, up to 120 files; load drops
            // any that fail to decode or are not 64×64.
            for (Path f : s.filter(x -> x.toString().toLowerCase().endsWith(".png")).sorted().limit(120).toList()) {
                Entry e = load(f.getFileName().toString(), Files.readAllBytes(f));
                if (e != null) library.add(e);
            }
        } catch (Exception e) {
            // A listing or read error stops the scan but keeps the entries loaded so far, and is
            // reported on the shared status line.
            SkinService.status = "Skin-Bibliothek nicht lesbar: " + e.getMessage();
        }
    }

    private void loadCapes() {
        // Releases only the cape previews, so skin previews stay registered.
        for (Cape c : capes) if (c.tex() != null) minecraft.getTextureManager().release(c.tex());
        capes.clear();
        selectedCape = null;
        // The no-cape entry stays at index 0; official capes are inserted at index 1, ahead of
        // local files.
        capes.add(new Cape("Kein Cape", null, null, null, 0, 0));
        Path dir = SkinService.capesDir(libraryDir());
        Path active = SkinService.activeCustomCape();
        activeCape = "";
        try {
            // The local active cape is only read from active.txt when SkinService reports an
            // active custom cape.
            if (active != null && Files.isRegularFile(dir.resolve("active.txt")))
                activeCape = "file:" + Files.readString(dir.resolve("active.txt")).strip();
        } catch (Exception ignored) {
        }
        if (Files.isDirectory(dir)) {
            try (Stream<Path> s = Files.list(dir)) {
                // Matches .png or .gif in any case, sorted and capped at 60; the four-character
                // extension is cut from the shown name.
                for (Path f : s.filter(x -> x.toString().toLowerCase().matches(".*\\.(png|gif)$")).sorted()
                        .limit(60).toList()) {
                    String n = f.getFileName().toString();
                    Cape c = capePreview(n.substring(0, n.length() - 4), null, f, Files.readAllBytes(f));
                    if (c != null) capes.add(c);
                }
            } catch (Exception ignored) {
            }
        }
        capesLoading = true;
        // The callback may run off the client thread, so every change to capes and activeCape is
        // posted through minecraft.execute; an official cape marked active is only used when no
        // local cape was found active.
        SkinService.officialCapes().whenComplete((list, err) -> {
            if (err != null) {
                minecraft.execute(() -> capesLoading = false);
                return;
            }
            minecraft.execute(() -> {
                for (SkinService.OfficialCape cape : list) if (cape.active() && activeCape.isEmpty())
                    activeCape = "official:" + cape.id();
                capesLoading = false;
            });
            for (SkinService.OfficialCape oc : list) {
                // Each official texture downloads on its own; the tiles appear in completion order
                // because each one is inserted at index 1.
                SkinService.download(oc.url()).thenAccept(png -> minecraft.execute(() -> {
                    Cape cape = capePreview(oc.alias(), oc, null, png);
                    if (cape != null) capes.add(1, cape);
                }));
            }
        });
    }

    private Cape capePreview(String name, SkinService.OfficialCape official, Path file, byte[] bytes) {
        NativeImage img;
        try {
            // GIF files are decoded through ImageIO and copied pixel by pixel
            if (bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
                BufferedImage buffered = ImageIO.read(new ByteArrayInputStream(bytes));
                img = new NativeImage(buffered.getWidth(), buffered.getHeight(), false);
                for (int y = 0; y < buffered.getHeight(); y++)
                    for (int x = 0; x < buffered.getWidth(); x++)
                        img.setPixel(x, y, buffered.getRGB(x, y));
            } else {
                // PNG and other formats go through NativeImage.read; GIF is detected by its three
                // magic bytes, and ImageIO.read returns only its first frame.
                img = NativeImage.read(bytes);
            }
        } catch (Exception e) {
            return null;
        }
        int w = img.getWidth(), h = img.getHeight();
        // Cape textures are twice as wide as they are high, for example 64×32 or 2048×1024; an
        // empty or differently shaped image is closed and rejected.
        if (h == 0 || w != h * 2) {
            img.close();
            return null;
        }
        // The textures.size() prefix keeps ids unique when two capes share a name, and the mask
        // clears the hash's sign bit.
        Identifier id = VulkanMods.id("cape_preview/" + textures.size() + "_" + Integer.toHexString(name.hashCode() & 0x7fffffff));
        minecraft.getTextureManager().register(id, new DynamicTexture(() -> "vulkanmods cape preview", img));
        textures.add(id);
        return new Cape(name, official, file, id, w, h);
    }

    private boolean isActive(Cape c) {
        if (c.none()) return activeCape.isEmpty() && !capesLoading;
        // Local capes match by file name and official ones by id, in the formats that loadCapes
        // and applyCape write.
        if (c.file() != null) return activeCape.equals("file:" + c.file().getFileName());
        return activeCape.equals("official:" + c.official().id());
    }

    private void capeFront(net.minecraft.client.gui.GuiGraphicsExtractor g, Cape c, int x, int y, int w, int h) {
        if (c.tex() == null) {
            // A missing texture means the no-cape entry, so only an outline is drawn.
            Draw.outline(g, x, y, w, h, 0x60FFFFFF);
            return;
        }
        // front region of the cape texture, scaled for high-resolution capes
        int s = Math.max(1, c.w() / 64);
        g.blit(RenderPipelines.GUI_TEXTURED, c.tex(), x, y, s, s, w, h, 10 * s, 16 * s, c.w(), c.h());
    }

    private Entry load(String file, byte[] png) {
        NativeImage img;
        try {
            img = NativeImage.read(png);
        } catch (Exception e) {
            return null;
        }
        // Only 64×64 skins are accepted; other sizes, such as 64×32, are closed and skipped.
        if (img.getWidth() != 64 || img.getHeight() != 64) {
            img.close();
            return null;
        }
        // The textures.size() prefix makes each id unique even when file names repeat.
        Identifier id = VulkanMods.id("skin_preview/" + textures.size() + "_" + Integer.toHexString(file.hashCode()));
        minecraft.getTextureManager().register(id, new DynamicTexture(() -> "vulkanmods skin preview", img));
        textures.add(id);
        // The model comes from library.json, and a missing key gives the wide (classic) model.
        boolean isSlim = meta.has(file) && meta.get(file).getAsBoolean();
        PlayerSkin skin = PlayerSkin.insecure(
                new ClientAsset.ResourceTexture(id, id),
                null,
                null,
                isSlim ? PlayerModelType.SLIM : PlayerModelType.WIDE);
        return new Entry(file, png, skin, id);
    }

    private void select(Entry e) {
        selected = e;
        // Resets the model toggle to the saved value, which drops any unsaved Classic/Slim choice
        // made for the previous skin.
        slim = meta.has(e.file()) && meta.get(e.file()).getAsBoolean();
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, Font f, int px, int py, int pw, int ph, int mx, int my) {
        // Leaves room for the two 56-pixel tab buttons on the right plus their margins.
        int headW = pw - 112 - 36;
        g.text(f, trim(f, "Skin & Cape", headW), px + 10, py + 10, Theme.ACCENT, false);
        g.text(f, trim(f, "Sofort aktiv, auch auf Servern", headW), px + 10, py + 21, Theme.TEXT_WEAK, false);

        int lx = px + 10, lw = 150, y = py + 36;
        Draw.round(g, lx, y, lw, 44, 0xA0242430);
        // The info card shows the selected cape on the capes tab and the selected skin on the
        // skins tab; otherwise it shows the current skin and user name.
        if (capesTab && selectedCape != null) {
            capeFront(g, selectedCape, lx + 12, y + 6, 20, 32);
            g.text(f, trim(f, selectedCape.name(), lw - 50), lx + 44, y + 10, Theme.TEXT, false);
            g.text(f, trim(f, selectedCape.file() != null ? "Nur für dich sichtbar" : "Für alle sichtbar", lw - 50),
                    lx + 44, y + 23, Theme.TEXT_WEAK, false);
        } else {
            boolean skinSel = !capesTab && selected != null;
            PlayerFaceExtractor.extractRenderState(g, skinSel ? selected.preview() : current(), lx + 6, y + 6, 32);
            g.text(f, trim(f, skinSel ? stripPng(selected.file()) : (capesTab ? "Cape wählen" : "Aktueller Skin"), lw - 50),
                    lx + 44, y + 10, Theme.TEXT, false);
            g.text(f, trim(f, skinSel ? (slim ? "Modell: Slim" : "Modell: Classic") : minecraft.getUser().getName(), lw - 50),
                    lx + 44, y + 23, Theme.TEXT_WEAK, false);
        }
        y += 50;
        int hw = (lw - 4) / 2;
        // The model buttons work only on the skins tab with a selection; they change slim locally,
        // and apply persists it.
        boolean skinSel = !capesTab && selected != null;
        button(g, f, lx, y, hw, 16, "Classic", skinSel && !slim, skinSel, mx, my, () -> slim = false);
        button(g, f, lx + hw + 4, y, lw - hw - 4, 16, "Slim", skinSel && slim, skinSel, mx, my, () -> slim = true);
        y += 20;
        button(g, f, lx, y, hw, 16, "Ordner öffnen", false, true, mx, my, this::openFolder);
        button(g, f, lx + hw + 4, y, lw - hw - 4, 16, "Neu laden", false, !working, mx, my, this::reload);

        y += 22;
        g.text(f, trim(f, "Skin eines Spielers übernehmen:", lw), lx, y, Theme.TEXT_WEAK, false);
        y += 12;
        fieldBg(g, nameBox);
        button(g, f, lx + 108, y, lw - 108, 16, "Kopieren", false, !working && !name.isBlank(), mx, my, this::copyFromName);

        y += 22;
        Features.SkinChanger sm = Modules.SKIN_CHANGER;
        Draw.round(g, lx, y, lw, 18, 0x80242430);
        g.text(f, trim(f, "Andere live aktualisieren", lw - 32), lx + 5, y + 5, Theme.TEXT, false);
        Draw.toggle(g, lx + lw - 24, y + 4, sm.sync.on());
        // Toggling sync saves the module settings immediately.
        addHit(lx, y, lw, 18, () -> {
            sm.sync.toggle();
            Modules.save();
        });
        y += 22;
        // Enabled only when sync is on and a world is loaded.
        button(g, f, lx, y, lw, 16, "Skins aller Spieler prüfen", false,
                sm.sync.on() && minecraft.level != null, mx, my, SkinService::syncNow);

        // The grid starts 170 pixels in and leaves 48 pixels at the bottom for the status line and
        // the action buttons.
        int gx = px + 170, gw = pw - 182, top = py + 36, gh = ph - 36 - 48;
        int tw = 56;
        button(g, f, px + pw - 12 - tw, py + 8, tw, 16, "Capes", capesTab, true, mx, my, () -> switchTab(true));
        button(g, f, px + pw - 16 - 2 * tw, py + 8, tw, 16, "Skins", !capesTab, true, mx, my, () -> switchTab(false));
        int by = py + ph - 26, bw = 80;
        boolean canApply = !working && (capesTab ? selectedCape != null : selected != null);
        button(g, f, px + pw - 12 - bw, by, bw, 18, working ? "Lädt…" : "Anwenden", true, canApply, mx, my, this::apply);
        button(g, f, px + pw - 16 - 2 * bw, by, bw, 18, "Zurück", false, true, mx, my, this::onClose);

        if (capesTab) {
            drawCapes(g, f, gx, top, gw, gh, mx, my);
            drawStatus(g, f, px, py, pw, ph);
            return;
        }

        // Columns fit 52-pixel tiles with 4-pixel gaps: gw=230 gives (230+4)/56 = 4 columns, and
        // 10 skins need (10+3)/4 = 3 rows of 66 pixels each.
        int tile = 52, gap = 4, cols = Math.max(1, (gw + gap) / (tile + gap));
        int rows = (library.size() + cols - 1) / cols;
        beginScroll(g, gx, top, gw, gh, rows * (tile + 10 + gap));
        if (library.isEmpty()) {
            g.text(f, trim(f, "Noch keine Skins in der Bibliothek.", gw), gx, top + 4, Theme.TEXT_WEAK, false);
            g.text(f, trim(f, "Im Launcher hinzufügen oder", gw), gx, top + 16, Theme.TEXT_WEAK, false);
            g.text(f, trim(f, "PNGs in den Ordner legen.", gw), gx, top + 28, Theme.TEXT_WEAK, false);
        }
        for (int i = 0; i < library.size(); i++) {
            Entry e = library.get(i);
            int tx = gx + (i % cols) * (tile + gap), ty = top + (i / cols) * (tile + 10 + gap) - (int) scroll;
            // Tiles wholly outside the visible area are skipped, so they get no hit region either.
            if (ty + tile + 10 < top || ty > top + gh) continue;
            boolean sel = e == selected;
            boolean hover = Draw.inside(mx, my, tx, ty, tile, tile + 10);
            Draw.round(g, tx, ty, tile, tile + 10, sel ? Theme.ACCENT_SOFT : hover ? 0xC0303040 : 0xA0242430);
            if (sel) Draw.outline(g, tx, ty, tile, tile + 10, Theme.ACCENT);
            PlayerFaceExtractor.extractRenderState(g, e.preview(), tx + 10, ty + 5, 32);
            String n = trim(f, stripPng(e.file()), tile - 4);
            g.text(f, n, tx + (tile - f.width(n)) / 2, ty + tile - 8 + 6, Theme.TEXT_WEAK, false);
            addHit(tx, ty, tile, tile + 10, () -> select(e));
        }
        endScroll(g, gx + gw + 4, top);
        drawStatus(g, f, px, py, pw, ph);
    }

    /**
     * Draws SkinService's shared status line above the action buttons, in Theme.BAD when
     * statusError is set.
     */
    private void drawStatus(GuiGraphicsExtractor g, Font f, int px, int py, int pw, int ph) {
        String st = SkinService.status;
        if (st.isEmpty()) return;
        g.text(f, trim(f, st, pw - 182), px + 170, py + ph - 42,
                SkinService.statusError ? Theme.BAD : Theme.TEXT_WEAK, false);
    }

    private void switchTab(boolean toCapes) {
        if (capesTab == toCapes) return;
        capesTab = toCapes;
        // Scroll is reset because the two grids have different heights.
        scroll = 0;
        // Capes load only on a visit to the tab while the list is empty; Reload on the capes tab
        // forces a refresh.
        if (toCapes && capes.isEmpty()) loadCapes();
    }

    private void drawCapes(GuiGraphicsExtractor g, Font f, int gx, int top, int gw, int gh, int mx, int my) {
        int tile = 52, th = 62, gap = 4, cols = Math.max(1, (gw + gap) / (tile + gap));
        int rows = (capes.size() + cols - 1) / cols;
        // The extra 12 pixels leave room for the loading line drawn under the last row.
        beginScroll(g, gx, top, gw, gh, rows * (th + gap) + 12);
        for (int i = 0; i < capes.size(); i++) {
            Cape c = capes.get(i);
            int tx = gx + (i % cols) * (tile + gap), ty = top + (i / cols) * (th + gap) - (int) scroll;
            if (ty + th < top || ty > top + gh) continue;
            boolean sel = c == selectedCape;
            boolean hover = Draw.inside(mx, my, tx, ty, tile, th);
            Draw.round(g, tx, ty, tile, th, sel ? Theme.ACCENT_SOFT : hover ? 0xC0303040 : 0xA0242430);
            if (sel) Draw.outline(g, tx, ty, tile, th, Theme.ACCENT);
            capeFront(g, c, tx + 16, ty + 6, 20, 32);
            if (c.none()) g.text(f, "✕", tx + 23, ty + 18, Theme.TEXT_WEAK, false);
            if (isActive(c)) g.text(f, "✓", tx + tile - 9, ty + 3, Theme.GOOD, false);
            String n = trim(f, c.name(), tile - 4);
            g.text(f, n, tx + (tile - f.width(n)) / 2, ty + 42, Theme.TEXT, false);
            String kind = trim(f, c.none() ? "" : (c.file() != null ? "Launcher" : "Offiziell"), tile - 4);
            g.text(f, kind, tx + (tile - f.width(kind)) / 2, ty + 52, Theme.TEXT_WEAK, false);
            addHit(tx, ty, tile, th, () -> selectedCape = c);
        }
        if (capesLoading)
            g.text(f, trim(f, "Lade offizielle Capes…", gw), gx, top + rows * (th + gap) - (int) scroll,
                    Theme.TEXT_WEAK, false);
        endScroll(g, gx + gw + 4, top);
    }

    /**
     * Switches to the capes tab, loading capes if needed, selects the first local cape and returns
     * a summary; official capes that have not arrived yet are not counted.
     */
    public String debugCapes() {
        switchTab(true);
        for (Cape c : capes) if (c.file() != null) {
            selectedCape = c;
            break;
        }
        return capes.size() + " capes, selected=" + (selectedCape == null ? "-" : selectedCape.name());
    }

    private void applyCape() {
        Cape c = selectedCape;
        // A local cape is applied directly and marked active at once, without the working state.
        if (c.file() != null) {
            SkinService.setCustomCape(c.file());
            activeCape = "file:" + c.file().getFileName();
            return;
        }
        working = true;
        // The no-cape entry also goes through setOfficialCape, with a null cape. On success
        // activeCape follows the choice, and on failure only a requested removal still clears it.
        SkinService.setOfficialCape(c.official()).whenComplete((v, e) -> minecraft.execute(() -> {
            working = false;
            if (e == null) activeCape = c.none() ? "" : "official:" + c.official().id();
            else if (c.none()) activeCape = "";
        }));
    }

    private net.minecraft.world.entity.player.PlayerSkin current() {
        // In a world the player's live skin is used; in menus, the default skin for the profile
        // id.
        if (minecraft.player != null) return minecraft.player.getSkin();
        return DefaultPlayerSkin.get(minecraft.getUser().getProfileId());
    }

    /**
     * Case-insensitive: "Steve.PNG" becomes "Steve".
     */
    private static String stripPng(String s) {
        return s.toLowerCase().endsWith(".png") ? s.substring(0, s.length() - 4) : s;
    }

    private void apply() {
        if (capesTab) {
            if (selectedCape != null) applyCape();
            return;
        }
        if (selected == null) return;
        // Saves only when the choice differs from the stored flag, with an absent key counting as
        // classic: no key and slim=true saves, while no key and slim=false does not.
        if (!meta.has(selected.file()) ? slim : meta.get(selected.file()).getAsBoolean() != slim) {
            meta.addProperty(selected.file(), slim);
            saveMeta();
        }
        // Uploads the raw PNG bytes with the chosen model.
        run(SkinService.uploadPng(selected.png(), slim));
    }

    private void copyFromName() {
        if (name.isBlank()) return;
        run(SkinService.copyFromPlayer(name));
    }

    /**
     * Marks the screen busy until the future finishes, whether it succeeds or fails.
     */
    private void run(java.util.concurrent.CompletableFuture<Void> task) {
        working = true;
        task.whenComplete((v, e) -> minecraft.execute(() -> working = false));
    }

    private void openFolder() {
        java.nio.file.Path dir = capesTab ? SkinService.capesDir(libraryDir()) : libraryDir();
        try {
            // The folder is created first so that the system file browser can open it; creation
            // errors are ignored.
            java.nio.file.Files.createDirectories(dir);
        } catch (Exception ignored) {
        }
        Blaze3D.openPath(dir);
    }

    private void reload() {
        if (capesTab) {
            loadCapes();
            return;
        }
        // The selection is dropped because loadLibrary builds new Entry objects, so the old one
        // would match no tile.
        selected = null;
        loadLibrary();
        SkinService.status = library.size() + " Skins in der Bibliothek.";
        SkinService.statusError = false;
    }

    private void saveMeta() {
        try {
            Path dir = libraryDir();
            Files.createDirectories(dir);
            // Rewrites the whole meta object as pretty-printed JSON; write errors are ignored.
            Files.writeString(dir.resolve("library.json"), new GsonBuilder().setPrettyPrinting().create()
                    .toJson(meta), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onEnter(EditBox box) {
        // Enter in the name field acts like the Copy button.
        if (box == nameBox) copyFromName();
    }

    private void releaseTextures() {
        for (Identifier id : textures) minecraft.getTextureManager().release(id);
        textures.clear();
    }

    @Override
    public void onClose() {
        // Frees all preview textures and empties both lists, so init on this instance would load
        // the library again.
        releaseTextures();
        library.clear();
        capes.clear();
        super.onClose();
    }
}
