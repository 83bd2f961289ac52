/*
 * Lets the player search Modrinth for one Kind at a time and install a hit into the folder that
 * Kind needs; packs are also switched on at once. Answers from Modrinth's futures are moved back
 * to the client thread with minecraft.execute, and a counter discards results from older searches.
 * Each keystroke restarts a countdown that draw checks every frame. Per-project install progress
 * lives in the static STATE map as text whose first character marks its stage, and draw turns that
 * into the row button and the footer line.
 */
package dev.ralvevo.vulkanmods.gui;

import dev.ralvevo.vulkanmods.L;
import dev.ralvevo.vulkanmods.Relaunch;
import dev.ralvevo.vulkanmods.content.Modrinth;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Inhalte direkt aus Modrinth in die laufende Sitzung holen: Resourcepacks,
 * Datapacks und Mods. Art, Suchtext und Installationsstand bleiben zwischen
 * Aufrufen erhalten.
 */
public class ContentScreen extends PanelScreen {
    private static Modrinth.Kind kind = Modrinth.Kind.RESOURCEPACK;
    private static String query = "";
    /** Installationsstand pro Projekt, damit die Zeile den Knopf richtig zeigt. */
    private static final Map<String, String> STATE = new ConcurrentHashMap<>();

    private List<Modrinth.Project> results = new ArrayList<>();
    /**
     * Version name of the running game, used as the version filter for both search and install.
     */
    private final String mc = SharedConstants.getCurrentVersion().name();
    private String message = "";
    private boolean loading;
    /**
     * Time of the last keystroke, or -1 when no search is pending.
     */
    private long typedAt = -1;
    /**
     * Incremented for every search. A result is applied only if its id is still the latest, so a
     * slow earlier search cannot overwrite a newer one.
     */
    private int searchId;
    private EditBox searchBox;

    public ContentScreen(Screen parent) {
        super("Inhalte herunterladen", parent);
    }

    @Override
    protected void init() {
        int[] p = panel();
        searchBox = field(p[0] + 10, p[1] + 50, p[2] - 20 - 64,
                kind.title + " auf Modrinth suchen…", query);
        searchBox.setResponder(v -> {
            query = v;
            typedAt = System.currentTimeMillis();
        });
        addRenderableWidget(searchBox);
        // init also runs on rebuildWidgets and resizes. Because results live on the instance, a
        // new screen searches again while a rebuilt one keeps its list.
        if (results.isEmpty() && !loading) search();
    }

    private void search() {
        typedAt = -1;
        loading = true;
        message = "";
        int id = ++searchId;
        Modrinth.Kind k = kind;
        // The callback is posted to the client thread, so results, message and scroll are only
        // changed there.
        Modrinth.search(k, query, mc).whenComplete((list, err) -> minecraft.execute(() -> {
            if (id != searchId) return;
            loading = false;
            scroll = 0;
            if (err != null) {
                results = List.of();
                message = "Suche fehlgeschlagen: " + cause(err);
            } else {
                results = list;
                if (list.isEmpty()) message = "Nichts für " + mc + " gefunden.";
            }
        }));
    }

    private void switchKind(Modrinth.Kind k) {
        if (kind == k) return;
        kind = k;
        // Clearing results makes init, called through rebuildWidgets, recreate the search box with
        // the new kind's placeholder and start a search. The search below then takes a newer id,
        // so only its answer is shown.
        results = List.of();
        rebuildWidgets();
        search();
    }

    @Override
    protected void onEnter(EditBox box) {
        search();
    }

    /** Zielordner für die gewählte Art; bei Datapacks null ohne offene Welt. */
    private Path targetDir() {
        // Resolved again on each frame and each install, so opening or leaving a world changes the
        // datapack target without reopening the screen.
        return switch (kind) {
            case RESOURCEPACK -> minecraft.getResourcePackDirectory();
            case MOD -> FabricLoader.getInstance().getGameDir().resolve("mods");
            case DATAPACK -> {
                IntegratedServer server = minecraft.getSingleplayerServer();
                // Datapacks gehören in die offene Einzelspieler-Welt.
                yield server == null ? null
                        : server.getWorldPath(LevelResource.DATAPACK_DIR);
            }
        };
    }

    private String hint() {
        return switch (kind) {
            case RESOURCEPACK -> "Wird heruntergeladen und sofort aktiviert.";
            case MOD -> Relaunch.available()
                    ? "Neue Mods: \"Mods neu laden\" startet neu, direkt zur\u00fcck in die Welt."
                    : "Mods werden heruntergeladen und sind nach dem n\u00e4chsten Start aktiv.";
            case DATAPACK -> minecraft.getSingleplayerServer() != null
                    ? "Wird in diese Welt installiert und sofort geladen (/reload)."
                    : "Datapacks gehen nur in einer offenen Einzelspieler-Welt.";
        };
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, Font f, int px, int py, int pw, int ph, int mx, int my) {
        // Debounce: typing at t=1000 triggers the search on the first frame after t=1450, and
        // search resets typedAt to -1.
        if (typedAt > 0 && System.currentTimeMillis() - typedAt > 450) search();
        // Kind buttons are placed right to left from the panel's right edge, so the loop walks the
        // enum backwards to keep their left-to-right order. Each button is its text width plus 14,
        // with 4 px gaps, and headW is what remains for the heading.
        int tx = px + pw - 10;
        Modrinth.Kind[] kinds = Modrinth.Kind.values();
        for (int i = kinds.length - 1; i >= 0; i--) {
            Modrinth.Kind k = kinds[i];
            int w = f.width(k.title) + 14;
            tx -= w;
            button(g, f, tx, py + 10, w, 16, k.title, k == kind, true, mx, my, () -> switchKind(k));
            tx -= 4;
        }
        int headW = tx - px - 10;
        g.text(f, trim(f, "Inhalte herunterladen", headW), px + 10, py + 10, Theme.ACCENT, false);
        g.text(f, trim(f, "Modrinth · Minecraft " + mc, headW), px + 10, py + 21, Theme.TEXT_WEAK, false);
        fieldBg(g, searchBox);
        button(g, f, px + pw - 70, py + 46, 60, 16, "Suchen", false, !loading, mx, my, this::search);

        // Scrollbare Ergebnisliste.
        int lx = px + 10, lw = pw - 24;
        int top = py + 70, lh = ph - 70 - 28;
        int rh = 34;
        Path dir = targetDir();
        // Each row takes 34 px plus a 4 px gap, so the scroll content height is 38 px per result.
        beginScroll(g, lx, top, lw, lh, results.size() * (rh + 4));
        if (loading) {
            g.text(f, L.t("Suche…"), lx, top + 4, Theme.TEXT_WEAK, false);
        } else if (!message.isEmpty()) {
            g.text(f, trim(f, message, lw), lx, top + 4, Theme.TEXT_WEAK, false);
        }
        for (int i = 0; !loading && i < results.size(); i++) {
            Modrinth.Project p = results.get(i);
            int y = top + i * (rh + 4) - (int) scroll;
            // Rows entirely outside the visible band are skipped. With scroll 0 and lh 200, rows 0
            // to 5 are drawn, and row 6 at offset 228 is not.
            if (y + rh < top || y > top + lh) continue;
            Draw.round(g, lx, y, lw, rh, 0xA0242430);
            String state = STATE.get(p.id());
            // A mod counts as loaded when Fabric reports a mod whose id equals the project's slug.
            boolean loaded = kind == Modrinth.Kind.MOD
                    && FabricLoader.getInstance().isModLoaded(p.slug());
            int bw = 82;
            // The title keeps at least 20 px even in a narrow panel; author and downloads are
            // drawn only if more than 20 px remain after it.
            String title = trim(f, p.title(), Math.max(20, lw - bw - 120));
            g.text(f, title, lx + 6, y + 5, Theme.TEXT, false);
            int hx = lx + 6 + f.width(title + "  ");
            int authorW = lx + lw - bw - 10 - hx;
            if (authorW > 20) {
                g.text(f, trim(f, "von " + p.author() + " · " + downloads(p.downloads()), authorW),
                        hx, y + 5, Theme.TEXT_WEAK, false);
            }
            g.text(f, trim(f, p.description(), lw - bw - 20), lx + 6, y + 19, Theme.TEXT_WEAK, false);
            int bx = lx + lw - bw - 6, by = y + 9;
            // Button priority is: running install, mod already loaded, finished install, then an
            // active button. Erneut appears only for a failed state.
            if (state != null && state.startsWith("…")) {
                button(g, f, bx, by, bw, 16, "Lädt…", false, false, mx, my, () -> {});
            } else if (loaded) {
                // Bereits geladene Mods nicht erneut anbieten.
                button(g, f, bx, by, bw, 16, "✓ Geladen", false, false, mx, my, () -> {});
            } else if (state != null && state.startsWith("✓")) {
                // Installiert; Mods sind erst nach einem Neustart aktiv.
                button(g, f, bx, by, bw, 16,
                        kind == Modrinth.Kind.MOD ? "✓ Nach Neustart" : "✓ Aktiv",
                        false, false, mx, my, () -> {});
            } else {
                // Disabled when targetDir is null, which happens for datapacks with no open
                // singleplayer world.
                button(g, f, bx, by, bw, 16, state != null ? "Erneut" : "Installieren",
                        true, dir != null, mx, my, () -> install(p));
            }
        }
        endScroll(g, lx + lw + 4, top);

        String err = null;
        // Only listed results are checked, and a later failure replaces an earlier one. The footer
        // therefore shows the last failed project's message without its ! prefix.
        for (Modrinth.Project p : results) {
            String s = STATE.get(p.id());
            if (s != null && s.startsWith("!")) err = p.title() + ": " + s.substring(1).strip();
        }
        boolean reload = kind == Modrinth.Kind.MOD && Relaunch.available();
        int textW = pw - 110 - (reload ? 108 : 0);
        g.text(f, trim(f, err != null ? err : hint(), textW),
                px + 10, py + ph - 19, err != null ? 0xFFFF4D6D : Theme.TEXT_WEAK, false);
        if (reload) {
            // Enabled only when some successful entry in STATE lists a .jar file.
            boolean newMods = STATE.values().stream().anyMatch(v -> v.startsWith("✓") && v.contains(".jar"));
            button(g, f, px + pw - 188, py + ph - 24, 104, 18, "Mods neu laden",
                    newMods, newMods, mx, my, () -> Relaunch.restart(minecraft));
        }
        button(g, f, px + pw - 80, py + ph - 24, 70, 18, "Zurück", false, true, mx, my, this::onClose);
    }

    private void install(Modrinth.Project p) {
        // Checked again because the world may have closed since the frame that drew the button.
        Path dir = targetDir();
        if (dir == null) return;
        Modrinth.Kind k = kind;
        // Set before the request starts so the row shows its busy button on the next frame.
        STATE.put(p.id(), "…");
        Modrinth.install(k, p.id(), mc, dir).whenComplete((files, err) ->
                minecraft.execute(() -> {
                    if (err != null) {
                        STATE.put(p.id(), "! " + cause(err));
                        return;
                    }
                    STATE.put(p.id(), "✓ " + String.join(", ", files));
                    // Modrinth.install lists the main file first, so that is the one activated.
                    // For mods, activate does nothing.
                    activate(k, files.get(0));
                }));
    }

    /** Aktiviert ein heruntergeladenes Resource- oder Datapack. */
    private void activate(Modrinth.Kind k, String file) {
        // Packs from a pack folder are looked up in the repository as file/ plus their file name.
        String id = "file/" + file;
        if (k == Modrinth.Kind.RESOURCEPACK) {
            PackRepository repo = minecraft.getResourcePackRepository();
            // The repository is rescanned first so the newly written file becomes available.
            repo.reload();
            if (repo.isAvailable(id) && !repo.getSelectedIds().contains(id)) {
                repo.addPack(id);
                // Writes the new selection to the options so the pack takes effect.
                minecraft.options.updateResourcePacks(repo);
            }
        } else if (k == Modrinth.Kind.DATAPACK) {
            IntegratedServer server = minecraft.getSingleplayerServer();
            if (server == null) return;
            // Auf dem Server-Thread Packs neu einlesen und mit dem neuen Pack neu laden.
            server.execute(() -> {
                PackRepository repo = server.getPackRepository();
                repo.reload();
                // The current selection is copied so the new pack is appended after the existing
                // ones, keeping their order.
                List<String> selected = new ArrayList<>(repo.getSelectedIds());
                if (repo.isAvailable(id) && !selected.contains(id)) selected.add(id);
                server.reloadResources(selected);
            });
        }
    }

    /** Stand des Bildschirms als Text zur Fehlersuche. */
    public String debugState() {
        return kind + " loading=" + loading + " results=" + results.size()
                + " message=" + message + " state=" + STATE;
    }

    /** Installiert das erste Ergebnis direkt, ohne GUI-Klick. */
    public void debugInstallFirst() {
        if (!results.isEmpty()) install(results.get(0));
    }

    public void debugKind(Modrinth.Kind k) {
        switchKind(k);
    }

    private static String downloads(long n) {
        // For example, 1_234_567 gives 1.2 Mio. and 12_345 gives 12 Tsd. String.format uses the
        // default locale, so the decimal separator may be a comma.
        if (n >= 1_000_000) return String.format("%.1f Mio.", n / 1_000_000.0);
        if (n >= 1_000) return String.format("%.0f Tsd.", n / 1000.0);
        return "" + n;
    }

    private static String cause(Throwable t) {
        while (t.getCause() != null) t = t.getCause();
        return t.getMessage() == null ? t.getClass().getSimpleName() : L.t(t.getMessage());
    }
}
