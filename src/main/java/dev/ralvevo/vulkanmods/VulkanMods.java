/*
 * Client-side entry point that connects the mod's features to the game: it loads themes and
 * modules at start-up, adds a mod-menu button to the pause, title and options screens, draws horse
 * stats beside mount inventories, and runs per-call work in tick and HUD drawing in renderHud. The
 * work in tick runs in a fixed order: background services, a series of scripted test runs, key
 * handling and then each enabled module's own tick. Each scripted run does nothing unless its JVM
 * system property is set. It counts its own calls and acts on chosen counts, using server
 * commands, screen changes, screenshots and tagged console lines. Several of these runs share the
 * static debugTicks counter, and the black hole and End runs share savedFov.
 */
package dev.ralvevo.vulkanmods;

import com.mojang.blaze3d.platform.Window;

import dev.ralvevo.vulkanmods.clip.ClipAudio;
import dev.ralvevo.vulkanmods.clip.ClipRecorder;
import dev.ralvevo.vulkanmods.clip.HudComposite;
import dev.ralvevo.vulkanmods.clip.LosslessRecorder;
import dev.ralvevo.vulkanmods.content.Modrinth;
import dev.ralvevo.vulkanmods.gui.ClipViewerScreen;
import dev.ralvevo.vulkanmods.gui.ContentScreen;
import dev.ralvevo.vulkanmods.gui.GraphicsScreen;
import dev.ralvevo.vulkanmods.gui.HudEditorScreen;
import dev.ralvevo.vulkanmods.gui.ModMenuScreen;
import dev.ralvevo.vulkanmods.gui.SkinScreen;
import dev.ralvevo.vulkanmods.gui.Theme;
import dev.ralvevo.vulkanmods.gui.WaypointEditScreen;
import dev.ralvevo.vulkanmods.gui.WorldMapScreen;
import dev.ralvevo.vulkanmods.lod.LodRenderer;
import dev.ralvevo.vulkanmods.map.AreaRecorder;
import dev.ralvevo.vulkanmods.map.MapStore;
import dev.ralvevo.vulkanmods.map.MapStyle;
import dev.ralvevo.vulkanmods.map.Waypoint;
import dev.ralvevo.vulkanmods.map.Waypoints;
import dev.ralvevo.vulkanmods.mixin.ContainerScreenAccessor;
import dev.ralvevo.vulkanmods.mixin.MountScreenAccessor;
import dev.ralvevo.vulkanmods.mixin.ScreenAccessor;
import dev.ralvevo.vulkanmods.module.Features;
import dev.ralvevo.vulkanmods.module.Hud;
import dev.ralvevo.vulkanmods.module.HudModule;
import dev.ralvevo.vulkanmods.module.LodSettings;
import dev.ralvevo.vulkanmods.module.MiniMods;
import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.module.ShaderSettings;
import dev.ralvevo.vulkanmods.module.VanillaHudModule;
import dev.ralvevo.vulkanmods.perf.CullTest;
import dev.ralvevo.vulkanmods.perf.FpsBench;
import dev.ralvevo.vulkanmods.perf.HudCache;
import dev.ralvevo.vulkanmods.perf.SmpBench;
import dev.ralvevo.vulkanmods.setting.Setting;
import dev.ralvevo.vulkanmods.shader.GlowTest;
import dev.ralvevo.vulkanmods.shader.LightScanner;
import dev.ralvevo.vulkanmods.shader.ShaderBench;
import dev.ralvevo.vulkanmods.shader.ShaderPackTest;
import dev.ralvevo.vulkanmods.shader.UpscaleTest;
import dev.ralvevo.vulkanmods.skin.SkinService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.CameraType;
import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractMountInventoryScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Entry point for all client-side extras shipped with the launcher. */
public class VulkanMods implements ClientModInitializer {

    /**
     * Namespace used by id() to build this mod's identifiers.
     */
    public static final String ID = "vulkanmods";
    /**
     * Builds an identifier in this mod's namespace, so id("x") yields the identifier vulkanmods:x.
     */
    public static Identifier id(String path) { return Identifier.fromNamespaceAndPath(ID, path); }

    // Key bindings, taken from Keys on load.
    public static KeyMapping menuKey, zoomKey, freelookKey, hudKey;

    /** True while the position editor is open, so HUD modules must render even if hidden. */
    public static boolean editing;

    /**
     * Theme.load() runs before Modules.load(), and both run before the key fields are filled from
     * Keys.
     */
    @Override
    public void onInitializeClient() {
        Theme.load();
        Modules.load();

        // tick calls consumeClick on these four fields, so they must be assigned here before tick
        // first runs, or those calls hit null fields.
        menuKey = Keys.MENU;
        zoomKey = Keys.ZOOM;
        freelookKey = Keys.FREELOOK;
        hudKey = Keys.TOGGLE_HUD;
    }

    // ---- mod-menu button injection -------------------------------------------

    private static final String MENU_LABEL = "⚡ VulkanMods";

    /**
     * Pause and title screens get the button under their central button column. The options screen
     * passes underColumn false, so bestY stays -1 and the button falls back to the top-left corner
     * at 6,6 with width 100.
     */
    public static void afterScreenInit(Screen screen) {
        Minecraft mc = Minecraft.getInstance();
        if (screen instanceof PauseScreen || screen instanceof TitleScreen) {
            addMenuButton(mc, screen, screen.width, screen.height, true);
        } else if (screen instanceof OptionsScreen) {
            addMenuButton(mc, screen, screen.width, screen.height, false);
        }
    }

    /**
     * Tick counter shared by most scripted test runs; each run increments it only on calls where
     * its own property is set and its world checks pass.
     */
    private static int debugTicks;

    /**
     * Call counter of the content test alone, counted only while that test's property is set and a
     * world is loaded.
     */
    private static int contentTicks;

    /**
     * Call counter of the relaunch test; it starts counting only once a world is loaded, so the
     * restart comes 60 in-world calls after loading.
     */
    private static int relaunchTicks;

    /**
     * Call counter of the recap test, kept apart from debugTicks.
     */
    private static int recapTicks;

    /**
     * Call counter of the map test, kept apart from debugTicks.
     */
    private static int mapTicks;

    /**
     * Draws only on mount inventory screens. It returns early if the horse-stats module or its
     * in-inventory option is off, or if the mount is not an AbstractHorse. The container's left
     * and top position and panel width, plus the screen width, are passed so the stats can be
     * placed relative to the inventory panel.
     */
    public static void afterScreenExtract(Screen screen, GuiGraphicsExtractor g) {
        // Draws the horse stats next to the mount inventory when enabled.
        if (screen instanceof AbstractMountInventoryScreen<?> ms) {
            // Both the module switch and its inInventory sub-setting must be on.
            Hud.HorseStats hs = Modules.HORSE_STATS;
            if (!hs.on() || !hs.inInventory.on()) return;
            // The mount is read through the mixin accessor, since the screen does not expose it
            // directly.
            Object mount = ((MountScreenAccessor) ms).vulkanmods$mount();
            if (!(mount instanceof AbstractHorse horse)) return;
            var s = (ContainerScreenAccessor) ms;
            hs.drawInInventory(g, Minecraft.getInstance().font, horse,
                    s.vulkanmods$leftPos(), s.vulkanmods$topPos(), s.vulkanmods$imageWidth(), screen.width);
        }
    }

    /**
     * Places one menu button. It removes any earlier copy first, then looks for the lowest centred
     * button to put it under. If there is no room, it looks for space right of the topmost wide
     * button. If neither works, it keeps the top-left default.
     */
    private static void addMenuButton(Minecraft mc, Screen screen, int sw, int sh, boolean underColumn) {
        ScreenAccessor access = (ScreenAccessor) screen;
        // Iterates over a copy because removing a widget changes the children list. Matching on
        // MENU_LABEL means repeated init calls on the same screen leave only one button.
        for (GuiEventListener c : List.copyOf(screen.children()))
            if (c instanceof Button old && MENU_LABEL.equals(old.getMessage().getString()))
                access.vulkanmods$removeWidget(old);

        // Collected after the removal, so an old menu button is never used as a placement anchor.
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener c : screen.children())
            if (c instanceof AbstractWidget w) widgets.add(w);

        // Main pages: directly under the central button column. Takes the lowest button centered
        // on the screen; a wide one also sets the button's left edge and width.
        int bestY = -1, bx, colW = 200;
        // Default left edge centres a 200-wide button: for sw = 400 this gives x = 100.
        bx = sw / 2 - 100;
        if (underColumn) {
            for (AbstractWidget w : widgets) {
                int cx = w.getX() + w.getWidth() / 2;
                // Counts as part of the central column only if it is at least 98 wide and its
                // centre lies within 60 px of the screen centre. For sw = 400, a button at x = 100
                // with width 200 has centre 200 and qualifies.
                if (w.getWidth() < 98 || Math.abs(cx - sw / 2) >= 60) continue;
                // Keeps the lowest bottom edge seen. Only a button at least 150 wide updates bx
                // and colW, so a narrow lowest button keeps the edge and width of the last wide
                // one that raised bestY, or the default.
                if (w.getY() + w.getHeight() > bestY) { bestY = w.getY() + w.getHeight();
                    if (w.getWidth() >= 150) { bx = w.getX(); colW = w.getWidth(); }
                }
            }
        }
        // Fallback placement when no column is found: top-left corner, 100 wide.
        int x = 6, y = 6, bw = 100;
        // Goes under the column only if a 4 px gap plus the 20 px button still ends at least 14 px
        // above the bottom. With sh = 240 and bestY = 196, 220 <= 226, so y = 200. With bestY =
        // 210, 234 > 226, so the side placement is tried.
        if (bestY > 0 && bestY + 4 + 20 <= sh - 14) { x = bx; y = bestY + 4; bw = colW; }
        else if (underColumn) {
            // No room below the column: place next to its topmost wide button.
            // If even that is missing, leave the top-left corner.
            AbstractWidget top = null;
            // Finds the topmost centred button that is at least 150 wide, using the same 60 px
            // centre tolerance as above.
            for (AbstractWidget w : widgets)
                if (w.getWidth() >= 150 && Math.abs(w.getX() + w.getWidth() / 2 - sw / 2) < 60
                        && (top == null || w.getY() < top.getY())) top = w;
            // Needs at least 90 px between the anchor's right edge plus a 6 px gap and the screen
            // edge. For sw = 427 and an anchor at x = 113 with width 200, x = 319, the room is
            // 108, and bw = min(110, 427 - 319 - 6) = 102.
            if (top != null && sw - (top.getX() + top.getWidth() + 6) >= 90) {
                x = top.getX() + top.getWidth() + 6;
                y = top.getY();
                bw = Math.min(110, sw - x - 6);
            }
        }

        // The click opens the mod menu and passes the screen the button sits on to ModMenuScreen.
        Button b = Button.builder(L.lit(MENU_LABEL), btn -> mc.gui.setScreen(new ModMenuScreen(screen)))
                .bounds(x, y, bw, 20)
                .tooltip(Tooltip.create(L.lit("HUD-, PvP-, Komfort- und Leistungs-Mods (Rechte Shift-Taste)")))
                .build();
        // Added through the mixin accessor, because adding widgets is not public on Screen.
        access.vulkanmods$addWidget(b);
    }

    /**
     * Screenshot run gated by vulkanmods.shots. The counter also advances while no world is
     * loaded, so the in-world cases at 200 and later count from the first call, including time
     * spent on the title screen.
     */
    private static void debugShots(Minecraft mc) {
        if (!Boolean.getBoolean("vulkanmods.shots")) return;
        debugTicks++;
        if (mc.level == null) {
            // Without a world, only one title-screen shot is taken, at count 120.
            if (debugTicks == 120) Screenshot.grab(mc, false);
            return;
        }
        // Opens pause, menu, a module page and the HUD editor in turn, each followed 30 counts
        // later by a shot (230, 290, 350, 410).
        switch (debugTicks) {
            case 200 -> mc.gui.setScreen(new PauseScreen(true));
            case 230, 290, 350, 410 -> Screenshot.grab(mc, false);
            case 260 -> mc.gui.setScreen(new ModMenuScreen(null));
            case 320 -> mc.gui.setScreen(new ModMenuScreen(null).select(Modules.KEYSTROKES));
            case 380 -> mc.gui.setScreen(new HudEditorScreen(null));
        }
    }

    /** Opens the mod menu and logs layout and hit rects of the menu and the HUD editor. */
    private static void debugClickTest(Minecraft mc) {
        // Runs only in a world; the menu opens at count 100 and logging starts after that.
        if (!Boolean.getBoolean("vulkanmods.clicktest") || mc.level == null) return;
        debugTicks++;
        if (debugTicks == 100) mc.gui.setScreen(new ModMenuScreen(null));
        // While the HUD editor is open, log the box of the coordinates module.
        if (debugTicks > 100 && debugTicks % 10 == 0 && mc.gui.screen() instanceof HudEditorScreen) {
            Window w = mc.getWindow();
            int[] fb = Modules.COORDINATES.box(w.getGuiScaledWidth(), w.getGuiScaledHeight());
            System.out.println("VMTEST win=0,0 scale=" + w.getGuiScale() + " fb=" + w.getWidth()
                    + " editor=true fpsBox=" + fb[0] + ":" + fb[1] + ":" + fb[2] + ":" + fb[3]
                    + " fpsScale=" + Modules.COORDINATES.scale
                    + " hits=0:0:0:0;");
        }
        // Same cadence for the mod menu. It reads the first and third entries of the CPS module's
        // ordered settings, so the log depends on that setting order.
        if (debugTicks > 100 && debugTicks % 10 == 0 && mc.gui.screen() instanceof ModMenuScreen s) {
            Window w = mc.getWindow();
            StringBuilder b = new StringBuilder("VMTEST win=" + w.getX() + "," + w.getY()
                    + " scale=" + w.getGuiScale() + " fb=" + w.getWidth()
                    + " fps=" + Modules.FPS.on() + " clock=" + Modules.CLOCK.on()
                    + " selected=" + s.debugSelected()
                    + " cpsLeft=" + Modules.CPS.orderedSettings().get(0).get()
                    + " sep=" + Modules.CPS.orderedSettings().get(2).get()
                    + " padding=" + Modules.CPS.padding.get()
                    + " scroll=" + s.debugScroll() + " editor=false hits=");
            // Each hit rect is written as four colon-separated numbers ending in a semicolon, e.g.
            // 10:20:100:18;.
            for (int[] h : s.debugHits()) b.append(h[0]).append(':').append(h[1]).append(':')
                    .append(h[2]).append(':').append(h[3]).append(';');
            System.out.println(b);
        }
    }

    /** Triggers a relaunch once a world has been loaded for a while. */
    private static void debugRelaunchTest(Minecraft mc) {
        // relaunchTicks only counts while the property is set and a world exists; on the 60th such
        // call it logs whether a relaunch is available and then restarts.
        if (!Boolean.getBoolean("vulkanmods.relaunchtest") || mc.level == null) return;
        if (++relaunchTicks == 60) {
            System.out.println("VMRELAUNCH available=" + Relaunch.available());
            Relaunch.restart(mc);
        }
    }

    /** Opens the skin and content screens, installs the first entries and logs the pack state. */
    private static void debugContentTest(Minecraft mc) {
        // Timeline in content-test calls: skin screen at 80 with shots at 100 and 108, content
        // screen at 110, and state dumps plus shots at 200, 400, 600 and 800.
        if (!Boolean.getBoolean("vulkanmods.contenttest") || mc.level == null) return;
        int t = ++contentTicks;
        if (t == 80) mc.gui.setScreen(new SkinScreen(null));
        if (t == 100) Screenshot.grab(mc, false);
        // Logs capes only if the skin screen is still the open screen two calls after the first
        // shot.
        if (t == 102 && mc.gui.screen() instanceof SkinScreen ss) {
            System.out.println("VMCONTENT " + ss.debugCapes());
        }
        if (t == 108) Screenshot.grab(mc, false);
        if (t == 110) mc.gui.setScreen(new ContentScreen(null));
        // The state is logged only while the content screen is open; the screenshot is taken
        // either way.
        if (t == 200 || t == 400 || t == 600 || t == 800) {
            if (mc.gui.screen() instanceof ContentScreen cs) System.out.println("VMCONTENT " + cs.debugState());
            Screenshot.grab(mc, false);
        }
        // Installs the first listed entry at 210, and again at 610 after the list was switched to
        // data packs at 420.
        if ((t == 210 || t == 610) && mc.gui.screen() instanceof ContentScreen cs) cs.debugInstallFirst();
        // Logs the selected resource pack ids before switching the content list to the data pack
        // kind.
        if (t == 420 && mc.gui.screen() instanceof ContentScreen cs) {
            System.out.println("VMCONTENT packs=" + mc.getResourcePackRepository().getSelectedIds());
            cs.debugKind(Modrinth.Kind.DATAPACK);
        }
        // Reads selected data packs from the integrated server's repository, then stops the
        // client.
        if (t == 820) {
            System.out.println("VMCONTENT datapacks=" + mc.getSingleplayerServer()
                    .getPackRepository().getSelectedIds());
            mc.stop();
        }
    }

    /** End-to-end: the menu's own hit rects are clicked the way a mouse would. */
    private static void debugUiTest(Minecraft mc) {
        // Drives the menu with synthetic mouse events built from hit rects the screen reports.
        // Every click uses the same MouseButtonInfo.
        if (!Boolean.getBoolean("vulkanmods.uitest") || mc.level == null) return;
        debugTicks++;
        BiFunction<Double, Double, MouseButtonEvent> ev =
                (x, y) -> new MouseButtonEvent(x, y, new MouseButtonInfo(1, 0));
        if (debugTicks == 100) mc.gui.setScreen(new ModMenuScreen(null).select(Modules.CPS));
        // Render distance is set to 12 before the low-end page opens, so the apply and reset
        // clicks logged at 185 and 205 start from a known value.
        if (debugTicks == 160) { mc.options.renderDistance().set(12); mc.gui.setScreen(new ModMenuScreen(null).select(Modules.LOW_END)); }
        if (debugTicks == 175) Screenshot.grab(mc, false);
        // Hits exactly 18 high and wider than 100 are taken as the page's buttons. The first is
        // clicked at 185 and labelled apply, the second at 205 and labelled reset. Each is clicked
        // 10 px right and 5 px down from its corner, and the log compares render distance before
        // and after.
        if (debugTicks == 185 || debugTicks == 205) {
            if (mc.gui.screen() instanceof ModMenuScreen s2) {
                List<int[]> btns = s2.debugHits().stream().filter(h -> h[3] == 18 && h[2] > 100).toList();
                int idx = debugTicks == 185 ? 0 : 1;
                Object before = mc.options.renderDistance().get();
                if (btns.size() > idx)
                    s2.mouseClicked(ev.apply((double) btns.get(idx)[0] + 10, (double) btns.get(idx)[1] + 5), false);
                System.out.println("VMUI lowend " + (idx == 0 ? "apply" : "reset") + " buttons=" + btns.size()
                        + " renderDistance " + before + " -> " + mc.options.renderDistance().get()
                        + " particles=" + mc.options.particles().get()
                        + " backup=" + Features.hasLowEndBackup());
            }
        }
        if (debugTicks == 195) Screenshot.grab(mc, false);
        if (debugTicks == 215) {
            // Pin the FPS debug entry on, then return to the game.
            mc.gui.setScreen(null);
            // Closes the screen and pins the F3 FPS entry, so the shot at 235 shows whether it
            // stays visible without the full overlay.
            mc.debugEntries.setStatus(DebugScreenEntries.FPS, DebugScreenEntryStatus.ALWAYS_ON);
        }
        if (debugTicks == 235) {
            System.out.println("VMUI f3 pinned: showDebugScreen=" + mc.getDebugOverlay().showDebugScreen()
                    + " overlayOpen=" + mc.debugEntries.isOverlayVisible());
            Screenshot.grab(mc, false);
        }
        // Simulates a HUD key press. tick calls this method before it drains hudKey, so the press
        // toggles HUD_VISIBILITY in the same call, and the state is logged five counts later.
        if (debugTicks == 245 || debugTicks == 265) KeyMapping.click(hudKey.getDefaultKey());
        if (debugTicks == 250 || debugTicks == 270) {
            System.out.println("VMUI hud key -> visible=" + Modules.HUD_VISIBILITY.on());
        }
        if (debugTicks == 255) Screenshot.grab(mc, false);
        if (debugTicks == 280) {
            ModMenuScreen ms = new ModMenuScreen(null);
            mc.gui.setScreen(ms);
        }
        // Logs result counts for three queries, then runs the zoom query once more before the
        // screenshot at 295.
        if (debugTicks == 285) {
            if (mc.gui.screen() instanceof ModMenuScreen ms) {
                System.out.println("VMUI search zoom -> " + ms.debugSearch("zoom")
                        + " results, 'fps' -> " + ms.debugSearch("fps") + ", 'farbe' -> " + ms.debugSearch("farbe"));
                ms.debugSearch("zoom");
            }
        }
        if (debugTicks == 295) Screenshot.grab(mc, false);
        // Hold-to-zoom: press the key, log the zoom level each tick, then release.
        if (debugTicks == 300) { mc.gui.setScreen(null); zoomKey.setDown(true); }
        // Logs the zoom level for 12 calls, t = 1 to 12, to show how it eases while the key is
        // held.
        if (debugTicks > 300 && debugTicks <= 312) {
            System.out.println("VMUI zoom t=" + (debugTicks - 300) + " current=" + String.format("%.3f", Modules.ZOOM.debugCurrent()));
        }
        if (debugTicks == 313) zoomKey.setDown(false);
        // The remaining steps at 120, 130 and 140 only run while a mod menu is open; the CPS page
        // opened at 100 covers them.
        if (!(mc.gui.screen() instanceof ModMenuScreen s)) return;
        // CPS: cycle the mode button, then drag the padding slider.
        var cps = Modules.CPS;
        // The third ordered CPS setting is the one the mode button is expected to change, and its
        // value is logged before and after.
        Setting<?> sep = cps.orderedSettings().get(2);
        if (debugTicks == 120) {
            // Takes the second hit that is exactly 50 by 16 and clicks its centre, 25 right and 8
            // down.
            int[] m = s.debugHits().stream().filter(h -> h[2] == 50 && h[3] == 16).skip(1).findFirst().orElse(null);
            Object before = sep.get();
            if (m != null) s.mouseClicked(ev.apply((double) m[0] + 25, (double) m[1] + 8), false);
            System.out.println("VMUI mode " + before + " -> " + sep.get());
        }
        // Mouse wheel: scroll the current page.
        if (debugTicks == 130) s.mouseScrolled(300, 150, 0, -10);
        if (debugTicks == 140) {
            // The first hit 80 wide with non-zero height is treated as the padding slider. It is
            // pressed 10 px in, dragged 60 px right to 70 px in, then released there.
            int[] sl = s.debugHits().stream().filter(h -> h[2] == 80 && h[3] > 0).findFirst().orElse(null);
            Object before = cps.padding.get();
            if (sl != null) {
                s.mouseClicked(ev.apply((double) sl[0] + 10, (double) sl[1] + 5), false);
                s.mouseDragged(ev.apply((double) sl[0] + 70, (double) sl[1] + 5), 60, 0);
                s.mouseReleased(ev.apply((double) sl[0] + 70, (double) sl[1] + 5));
            }
            System.out.println("VMUI slider " + (sl == null ? "none" : "found") + " padding " + before + " -> " + cps.padding.get());
            // Color settings: click a swatch directly.
            int[] sw = s.debugHits().stream().filter(h -> h[2] == 10 && h[3] == 11).skip(3).findFirst().orElse(null);
            Supplier<String> colors = () -> Integer.toHexString(cps.backgroundColor.get()) + "/"
                    + Integer.toHexString(cps.borderColor.get()) + "/" + Integer.toHexString(cps.textColor.get())
                    + "/" + Integer.toHexString(cps.accentColor.get());
            String cb = colors.get();
            if (sw != null) s.mouseClicked(ev.apply((double) sw[0] + 4, (double) sw[1] + 4), false);
            System.out.println("VMUI color " + cb + " -> " + colors.get() + " (swatch " + (sw != null) + ")");
        }
    }

    /** Runs a command on the integrated server of the singleplayer world. */
    private static void serverCommand(Minecraft mc, String cmd) {
        // Does nothing outside singleplayer. The command is queued on the integrated server's
        // thread with output suppressed, so its effect is not visible within the same client call,
        // which is why the runs space steps out by several counts.
        IntegratedServer srv = mc.getSingleplayerServer();
        if (srv != null) srv.execute(() -> srv.getCommands().performPrefixedCommand(
                srv.createCommandSourceStack().withSuppressedOutput(), cmd));
    }

    /** Third-person shots of the cape, with another cape GIF swapped in mid-run. */
    private static void debugCapeTest(Minecraft mc) {
        // Needs a world and a player; a teleport high above the origin at 40 is followed by a drop
        // to the surface at 80.
        if (!Boolean.getBoolean("vulkanmods.capetest") || mc.level == null || mc.player == null) return;
        debugTicks++;
        switch (debugTicks) {
            case 40 -> {
                // Keeps the game running when the window loses focus, so the run keeps advancing
                // unattended.
                mc.options.pauseOnLostFocus = false;
                serverCommand(mc, "gamemode creative @a");
                serverCommand(mc, "execute in minecraft:overworld run tp @a 0 200 0 180 0");
                serverCommand(mc, "time set 6000");
                serverCommand(mc, "weather clear");
            }
            case 80 -> {
                // Down to the ground, HUD hidden, camera behind the player.
                serverCommand(mc, "execute at @p positioned over motion_blocking run tp @p ~ ~ ~ 180 10");
                // toggle flips the state, so checking first leaves the HUD hidden even if it
                // already was.
                if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            }
            // Three shots two counts apart before the swap, and two more at 220 and 223 after it.
            case 140, 142, 144 -> Screenshot.grab(mc, false);
            case 160 -> {
                // Swap in another cape GIF mid-session.
                try {
                    Path dir = FabricLoader.getInstance().getGameDir().resolve("ralvevo");
                    // This overwrites cape.gif in the game directory's ralvevo folder. If
                    // the copy fails, the error is only logged and the later shots still run.
                    Files.copy(dir.resolve("swap.gif"), dir.resolve("cape.gif"),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    System.out.println("VMCAPE swap failed " + e);
                }
            }
            case 220, 223 -> Screenshot.grab(mc, false);
            case 240 -> mc.stop();
        }
    }

    /** Kill, block placing, death and respawn for the recap, driven by in-world commands. */
    private static void debugRecapTest(Minecraft mc) {
        // Uses recapTicks. Requires a world and a player, since the run reads and drives the local
        // player.
        if (!Boolean.getBoolean("vulkanmods.recaptest") || mc.level == null || mc.player == null) return;
        recapTicks++;
        LocalPlayer p = mc.player;
        if (recapTicks == 40) {
            mc.options.pauseOnLostFocus = false;
            serverCommand(mc, "gamemode survival @a");
            // a fragile summoned chicken right where the player looks — one punch finishes it
            serverCommand(mc, "execute at @p run summon chicken ^ ^ ^2 {NoAI:1b,Health:0.5f}");
            serverCommand(mc, "item replace entity @p hotbar.3 with minecraft:oak_planks 64");
            // Slot 3 is the hotbar slot filled with planks by the command above, so later block
            // uses place planks. The command is queued on the server, so the stack may arrive a
            // moment later.
            p.getInventory().setSelectedSlot(3);
        } else if (recapTicks == 60) {
            // punch the chicken the way a player does
            for (Entity e : mc.level.entitiesForRendering()) {
                // Attacks every chicken within 5 blocks through the normal client attack path.
                if (e instanceof Chicken && e.distanceTo(p) < 5) mc.gameMode.attack(p, e);
            }
        } else if (recapTicks == 70 || recapTicks == 75) {
            // place a block two blocks east, then west of the player
            BlockPos at = (recapTicks == 70 ? p.blockPosition().east(2) : p.blockPosition().west(2)).below();
            mc.gameMode.useItemOn(p, InteractionHand.MAIN_HAND,
                    new BlockHitResult(
                            Vec3.atCenterOf(at),
                            Direction.UP, at, false));
        } else if (recapTicks > 80 && recapTicks < 280) {
            // From 81 to 279 the horizontal velocity is set each call while the vertical part is
            // kept.
            p.setDeltaMovement(0.25, p.getDeltaMovement().y, 0); // walk east while alive
        } else if (recapTicks == 300) {
            serverCommand(mc, "kill @p");
        } else if (recapTicks == 320) {
            // Respawns only if the kill at 300 has taken effect by 320.
            if (p.isDeadOrDying()) p.respawn();
        } else if (recapTicks == 680) {
            // Dumps the recap state after a long wait, then stops.
            System.out.println("VMRECAP " + Recap.debug());
            mc.stop();
        }
    }

    /** Maps, waypoints, shaders and the own-position marker against in-world setups. */
    private static void debugMapTest(Minecraft mc) {
        // Uses mapTicks. Enables the minimap and world map, sets up markers and waypoints, then
        // takes shots and logs tagged VMMAP lines.
        if (!Boolean.getBoolean("vulkanmods.maptest") || mc.level == null || mc.player == null) return;
        mapTicks++;
        LocalPlayer p = mc.player;
        switch (mapTicks) {
            case 40 -> {
                mc.options.pauseOnLostFocus = false;
                serverCommand(mc, "gamemode creative @a");
                serverCommand(mc, "time set 6000");
                serverCommand(mc, "weather clear");
                // minimap and world map on for the shots below
                Modules.MINIMAP.setEnabled(true);
                Modules.MINIMAP.shape.set("Rund");
                Modules.MINIMAP.setScale(1.37f);
                MapStyle.INSTANCE.ownMarker.set("Kopf + Pfeil");
                Modules.WORLD_MAP.setEnabled(true);
                // Unlike other runs, this one makes sure the HUD is shown, since the minimap is
                // part of it.
                if (mc.gui.hud.isHidden()) mc.gui.hud.toggle();
            }
            case 60 -> serverCommand(mc, "execute at @p positioned over motion_blocking run tp @p ~ ~ ~ 180 25");
            case 80 -> {
                // a few mobs for the entity markers
                serverCommand(mc, "execute at @p run summon pig ~3 ~ ~-6 {NoAI:1b,NoGravity:1b}");
                serverCommand(mc, "execute at @p run summon zombie ~-4 ~ ~-8 {NoAI:1b,NoGravity:1b,PersistenceRequired:1b}");
                serverCommand(mc, "execute at @p run summon cow ~6 ~ ~-3 {NoAI:1b,NoGravity:1b}");
                // Iterates over a copy because Waypoints.remove changes the list returned by
                // here().
                for (Waypoint w : new ArrayList<>(Waypoints.here())) Waypoints.remove(w);
                Waypoint beam = WaypointEditScreen.atPlayer(mc, Waypoint.Type.BEAM);
                // Moves the beacon waypoint 30 blocks toward negative z and 6 toward positive x
                // from the player.
                beam.z -= 30; beam.x += 6;
                // exact ground height
                beam.y = MapStore.heightAt(beam.x, beam.z, beam.y) + 1;
                beam.name = "Basis"; beam.setIcon(Items.BEACON);
                Waypoints.add(beam);
                Waypoint area = WaypointEditScreen.atPlayer(mc, Waypoint.Type.AREA);
                List<BlockPos> cells = new ArrayList<>();
                // Builds an L of 9 cells one block below the player. For a player at (0, 64, 0),
                // that is (-2..3, 63, -7) plus (-2, 63, -8..-10).
                for (int i = 0; i < 6; i++) cells.add(new BlockPos(p.getBlockX() - 2 + i, p.getBlockY() - 1, p.getBlockZ() - 7));
                for (int i = 1; i < 4; i++) cells.add(new BlockPos(p.getBlockX() - 2, p.getBlockY() - 1, p.getBlockZ() - 7 - i));
                area.setCells(cells);
                area.name = "Falle"; area.color = 0xFFFF4D4D;
                Waypoints.add(area);
            }
            case 200 -> {
                // map color at the player's position
                System.out.println("VMMAP hud color@player=" + Integer.toHexString(MapStore.colorAt(p.getBlockX(), p.getBlockZ())));
                Screenshot.grab(mc, false);
            }
            case 205 -> {
                // Quick waypoints: one without cells, then one with four cells.
                Waypoints.quick(mc, null);
                Waypoints.quick(mc, List.of(p.getOnPos().north(3), p.getOnPos().north(3).east(),
                        p.getOnPos().north(4), p.getOnPos().north(4).east()));
                System.out.println("VMMAP quick " + Waypoints.here().size());
            }
            case 210 -> {
                // model phase: entity models on the map, looking steeply down
                MapStyle.debugModels = true;
                serverCommand(mc, "execute at @p run tp @p ~ ~ ~ 180 60");
            }
            case 215 -> { System.out.println("VMMAP models ok"); Screenshot.grab(mc, false); }
            case 218 -> {
                // other marker styles
                MapStyle.INSTANCE.entityShape.set("Raute");
                MapStyle.INSTANCE.ownMarker.set("Item + Pfeil");
            }
            case 220 -> mc.gui.setScreen(new WorldMapScreen());
            case 250 -> { System.out.println("VMMAP worldmap models ok"); Screenshot.grab(mc, false); }
            case 255 -> MapStyle.debugModels = false;
            case 260 -> { System.out.println("VMMAP worldmap ok"); Screenshot.grab(mc, false); }
            // Opens the editor on the second entry of here(), in its order at that moment.
            case 280 -> mc.gui.setScreen(new WaypointEditScreen(null, Waypoints.here().get(1), false));
            case 300 -> { System.out.println("VMMAP editor ok"); Screenshot.grab(mc, false); }
            case 320 -> {
                mc.gui.setScreen(null);
                // Look south.
                serverCommand(mc, "execute at @p run tp @p ~ ~ ~ 0 25");
            }
            case 340 -> {
                // Arrow marker on a non-rotating minimap.
                MapStyle st = MapStyle.INSTANCE;
                // Enlarges the arrow and stops minimap rotation so the turn to yaw 33 shows as a
                // rotated arrow; both are reset at 357.
                st.ownMarker.set("Pfeil"); st.arrowSize.set(14.0); st.arrowBorder.set(1.5);
                Modules.MINIMAP.rotate.set(false);
                serverCommand(mc, "execute at @p run tp @p ~ ~ ~ 33 25");
            }
            case 355 -> { System.out.println("VMMAP arrow"); Screenshot.grab(mc, false); }
            case 357 -> {
                // Back to the default arrow and map rotation.
                MapStyle st = MapStyle.INSTANCE;
                st.arrowSize.reset(); st.arrowBorder.reset();
                Modules.MINIMAP.rotate.reset();
            }
            case 360 -> { System.out.println("VMMAP behind ok"); Screenshot.grab(mc, false); }
            case 362 -> {
                // Shaders on, facing north.
                Modules.SHADERS.setEnabled(true);
                // Shaders go on at high quality before a north-facing shot, where the applied post
                // effects are logged.
                Modules.SHADERS.applyQuality("Hoch");
                serverCommand(mc, "execute at @p run tp @p ~ ~ ~ 180 15");
            }
            case 420 -> {
                System.out.println("VMMAP shader day shaders=" + Modules.SHADERS.on()
                        + " applied=" + mc.gameRenderer.getAppliedPostEffects());
                Screenshot.grab(mc, false);
            }
            case 440 -> {
                // All waypoints visible, at night.
                for (Waypoint w : Waypoints.here()) w.visible = true;
                serverCommand(mc, "time set 18000");
            }
            case 452 -> {
                // Shaders off, daytime again.
                Modules.SHADERS.setEnabled(false);
                serverCommand(mc, "time set 6000");
            }
            case 455 -> { System.out.println("VMMAP shader night"); Screenshot.grab(mc, false); }
            case 470 -> mc.stop();
        }
    }

    /**
     * FOV captured at the start of the black hole and End runs and written back at their end; -1
     * means not yet captured.
     */
    private static int savedFov = -1;

    /** Black hole shots in the End: wide, telephoto, tilted disk and another colour. */
    private static void debugBlackHoleTest(Minecraft mc) {
        // Spectator view from 170 blocks above the End origin. FOV, disk tilt and colour are
        // changed one at a time, with a logged shot after each.
        if (!Boolean.getBoolean("vulkanmods.bhtest") || mc.level == null || mc.player == null) return;
        debugTicks++;
        ShaderSettings sh = Modules.SHADERS;
        Consumer<String> shot = name -> {
            System.out.println("VMBH shot " + name + " fov=" + mc.options.fov().get()
                    + " tilt=" + sh.bhTilt.get() + " size=" + sh.bhSize.get()
                    + " color=" + sh.endColor.get());
            Screenshot.grab(mc, false);
        };
        switch (debugTicks) {
            case 60 -> {
                mc.options.pauseOnLostFocus = false;
                savedFov = mc.options.fov().get();
                serverCommand(mc, "gamemode spectator @a");
                serverCommand(mc, "execute in minecraft:the_end run tp @a 0 170 0");
                if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
                sh.setEnabled(true);
                sh.applyQuality("Hoch");
            }
            case 120 -> { // look straight at the black hole
                // Faces the black hole: yaw is 180 plus its azimuth and pitch is its negated
                // elevation. Azimuth 30 and elevation 20 give yaw 210 and pitch -20, looking
                // upward.
                mc.player.setYRot(180 + sh.bhAzimuth.get().floatValue());
                mc.player.setXRot(-sh.bhElevation.get().floatValue());
            }
            case 150 -> shot.accept("bh_wide");
            // A narrow FOV gives the telephoto view; savedFov is restored at 217.
            case 152 -> mc.options.fov().set(30); // telephoto
            case 170 -> shot.accept("bh_close");
            case 172 -> sh.bhTilt.set(2.0); // disk almost edge-on
            case 185 -> shot.accept("bh_edge");
            case 187 -> sh.bhTilt.set(30.0); // disk seen from above
            case 200 -> shot.accept("bh_top");
            // Tilt goes back to default and the End colour changes, for the final shot.
            case 202 -> { sh.bhTilt.reset(); sh.endColor.set("Violett"); }
            case 215 -> shot.accept("bh_violet");
            case 217 -> { sh.endColor.reset(); mc.options.fov().set(savedFov); System.out.println("VMBH done"); }
            case 240 -> mc.stop();
        }
    }

    /** End sky shots: column inside and outside, planet, black hole and far distances. */
    private static void debugEndTest(Minecraft mc) {
        // Shots inside and outside the End column, of the planet, of the black hole and from 620
        // and 1200 blocks out, at FOV 80 except for one telephoto.
        if (!Boolean.getBoolean("vulkanmods.endtest") || mc.level == null || mc.player == null) return;
        debugTicks++;
        ShaderSettings sh = Modules.SHADERS;
        Consumer<String> shot = name -> {
            System.out.println("VMEND shot " + name + " fov=" + mc.options.fov().get());
            Screenshot.grab(mc, false);
        };
        BiConsumer<Float, Float> look = (yaw, pitch) -> {
            mc.player.setYRot(yaw);
            mc.player.setXRot(pitch);
        };
        // Recomputed each call from the current settings, so later changes to azimuth or elevation
        // take effect in the black hole views.
        float bhYaw = 180 + sh.bhAzimuth.get().floatValue(), bhPitch = -sh.bhElevation.get().floatValue();
        switch (debugTicks) {
            case 60 -> {
                mc.options.pauseOnLostFocus = false;
                savedFov = mc.options.fov().get();
                mc.options.fov().set(80);
                serverCommand(mc, "gamemode spectator @a");
                serverCommand(mc, "execute in minecraft:the_end run tp @a 0 78 0");
                if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
                sh.setEnabled(true);
                sh.applyQuality("Hoch");
            }
            // column views
            case 120 -> look.accept(bhYaw + 35, -6f);
            case 150 -> shot.accept("col_inside");
            case 152 -> look.accept(bhYaw + 35, -70f);
            case 165 -> shot.accept("col_up");
            // Moves 900 blocks along z and looks back toward the origin at yaw 180.
            case 167 -> { serverCommand(mc, "execute in minecraft:the_end run tp @a 0 200 900");
                          look.accept(180f, -8f); }
            case 215 -> shot.accept("col_outside");
            case 217 -> {
                serverCommand(mc, "execute in minecraft:the_end run tp @a 0 95 0");
                // Looks 20 degrees beside the planet's azimuth.
                look.accept(180 + sh.planetAzimuth.get().floatValue() + 20, -10f);
            }
            case 265 -> shot.accept("planet");
            case 267 -> look.accept(bhYaw, bhPitch);
            case 280 -> shot.accept("bh_wide");
            case 282 -> mc.options.fov().set(30);
            case 297 -> shot.accept("bh_close");
            case 299 -> {
                mc.options.fov().set(80);
                serverCommand(mc, "execute in minecraft:the_end run tp @a 0 160 620");
                look.accept(180f, -4f);
            }
            // The shot name carries the player's actual y and z, showing where the teleport left
            // the player.
            case 350 -> shot.accept("far_620 y=" + (int) mc.player.getY() + " z=" + (int) mc.player.getZ());
            case 352 -> serverCommand(mc, "execute in minecraft:the_end run tp @a 0 120 1200");
            case 410 -> shot.accept("far_1200 y=" + (int) mc.player.getY() + " z=" + (int) mc.player.getZ());
            case 412 -> { mc.options.fov().set(savedFov); System.out.println("VMEND done"); }
            case 430 -> mc.stop();
        }
    }

    /** FPS samples collected per perftest view. */
    private static final List<Integer> perfSamples = new ArrayList<>();

    /** Tick counter of the title-screen test. */
    private static int titleTicks;

    /** Per-view FPS capture: samples every half second, prints min/avg, then resets. */
    private static void debugPerfTest(Minecraft mc) {
        // Turns off everything that could cap or slow frame rate, then samples FPS in four views
        // with settling time between them and prints min and average per view.
        if (!Boolean.getBoolean("vulkanmods.perftest") || mc.level == null || mc.player == null) return;
        debugTicks++;
        ShaderSettings sh = Modules.SHADERS;
        int t = debugTicks;
        // Minimum and average fall back to 0 for an empty sample list. The list is cleared after
        // each report, so every view is measured on its own.
        Consumer<String> report = view -> {
            int min = perfSamples.stream().mapToInt(Integer::intValue).min().orElse(0);
            double avg = perfSamples.stream().mapToInt(Integer::intValue).average().orElse(0);
            System.out.println(String.format(Locale.ROOT,
                    "VMPERF %s quality=%s avg=%.0f min=%d samples=%d",
                    view, sh.quality.get(), avg, min, perfSamples.size()));
            perfSamples.clear();
        };
        if (t == 40) {
            mc.options.pauseOnLostFocus = false;
            // Vsync off and a high frame cap also keep the frame rate from being capped during
            // sampling.
            Modules.DYNAMIC_FPS.setEnabled(false); // the governor must not cap the measurement
            mc.options.enableVsync().set(false);
            mc.options.framerateLimit().set(510);
            mc.options.inactivityFpsLimit().set(InactivityFpsLimit.MINIMIZED); // no idle throttle between runs
            if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
            sh.setEnabled(true);
            // Quality comes from vulkanmods.perfquality and defaults to Mittel.
            sh.applyQuality(System.getProperty("vulkanmods.perfquality", "Mittel"));
            serverCommand(mc, "gamemode spectator @a");
            serverCommand(mc, "time set 6000");
            serverCommand(mc, "execute in minecraft:overworld run tp @a 0 120 0 0 -8");
        }
        // Samples at 120, 130 and so on to 170, six per view, after about 70 calls of settling.
        // The report follows one call after the window closes, and the later windows use the same
        // pattern.
        if (t > 110 && t <= 170 && t % 10 == 0) perfSamples.add(mc.getFps());
        if (t == 171) report.accept("overworld_sky");
        // Faces the black hole on the End island, with yaw 180 plus its azimuth and pitch -20.
        if (t == 175) serverCommand(mc, "execute in minecraft:the_end run tp @a 0 78 0 "
                + (180 + sh.bhAzimuth.get().intValue()) + " -20");
        if (t > 250 && t <= 310 && t % 10 == 0) perfSamples.add(mc.getFps());
        if (t == 311) report.accept("end_island");
        if (t == 315) serverCommand(mc, "execute in minecraft:the_end run tp @a 0 200 900 180 -8");
        if (t > 390 && t <= 450 && t % 10 == 0) perfSamples.add(mc.getFps());
        if (t == 451) report.accept("end_outside");
        // back on the island, looking almost straight up
        if (t == 455) serverCommand(mc, "execute in minecraft:the_end run tp @a 0 78 0 0 -80");
        if (t > 510 && t <= 570 && t % 10 == 0) perfSamples.add(mc.getFps());
        if (t == 571) { report.accept("end_up"); System.out.println("VMPERF done"); }
        if (t == 590) mc.stop();
    }

    /** Sky sweep over 8 view directions, first in the End, then in the overworld at night. */
    private static void debugSkyTest(Minecraft mc) {
        // Takes eight yaw/pitch views, first in the End and then at night in the overworld, with
        // one shot per view.
        if (!Boolean.getBoolean("vulkanmods.skytest") || mc.level == null || mc.player == null) return;
        debugTicks++;
        int t = debugTicks;
        ShaderSettings sh = Modules.SHADERS;
        float[][] views = {{45,0},{45,35},{45,-35},{135,60},{225,-60},{0,89},{0,-89},{315,10}}; // {yaw, pitch}
        if (t == 40) {
            mc.options.pauseOnLostFocus = false;
            Modules.DYNAMIC_FPS.setEnabled(false);
            if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
            sh.setEnabled(true);
            sh.applyQuality("Mittel");
            serverCommand(mc, "gamemode spectator @a");
            serverCommand(mc, "execute in minecraft:the_end run tp @a 0 120 0");
        }
        // Each view gets 25 calls: the view is set at its start and shot 3 calls before its end.
        int base = 120, per = 25;
        for (int dim = 0; dim < 2; dim++) {
        // Start count of each dimension's block: 120 for the End and 120 + (8 * 25 + 60) = 380 for
        // the overworld. The 60 extra calls let the world load after the teleport.
        int off = base + dim * (views.length * per + 60);
        // The overworld teleport and night time are issued 40 calls before that block, at 340.
        if (dim == 1 && t == off - 40) {
            serverCommand(mc, "time set 18000");
            serverCommand(mc, "execute in minecraft:overworld run tp @a 0 200 0");
        }
        for (int i = 0; i < views.length; i++) {
            int at = off + i * per;
            if (t == at) { mc.player.setYRot(views[i][0]); mc.player.setXRot(views[i][1]); }
            if (t == at + per - 3) {
                System.out.println("VMSKY " + (dim == 0 ? "end" : "overworld")
                        + " yaw=" + views[i][0] + " pitch=" + views[i][1]);
                Screenshot.grab(mc, false);
            }
        }
        }
        // Stops after both blocks: 120 + 2 * 260 = 640, after the last overworld shot at 380 + 7 *
        // 25 + 22 = 577.
        if (t == base + 2 * (views.length * per + 60)) mc.stop();
    }

    /**
     * LOD shots: terrain view, high altitude with and without LOD, narrow FOV, close range,
     * night, a steep look down and the menu. Heap and FPS are logged every 100 ticks.
     */
    private static void debugLodTest(Minecraft mc) {
        // Logs heap and FPS every 100 calls. LOD settings come from JVM properties, and shots
        // follow from ground level, from high up with and without LOD, and at close range and
        // night.
        if (!Boolean.getBoolean("vulkanmods.lodtest") || mc.level == null || mc.player == null) return;
        debugTicks++;
        int t = debugTicks;
        LodSettings lod = Modules.LOD;
        Consumer<String> shot = name -> {
            System.out.println("VMLOD shot " + name + " | " + LodRenderer.status());
            Screenshot.grab(mc, false);
        };
        // Heap in use is total minus free memory, shifted into megabytes by dividing by 1 << 20.
        if (t % 100 == 0) {
            Runtime rt = Runtime.getRuntime();
            System.out.println("VMLOD t=" + t + " heap=" + (rt.totalMemory() - rt.freeMemory()) / (1 << 20)
                    + "MB fps=" + mc.getFps() + " " + LodRenderer.status());
        }
        switch (t) {
            case 40 -> {
                mc.options.pauseOnLostFocus = false;
                Modules.DYNAMIC_FPS.setEnabled(false);
                if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
                Modules.SHADERS.setEnabled(false);
                lod.setEnabled(true);
                // Distance and detail come from vulkanmods.loddist and vulkanmods.loddetail, with
                // defaults 128 and 3. Real chunks are used unless vulkanmods.lodseed is set at
                // all, and the border option comes from vulkanmods.lodborder.
                lod.distance.set(Double.parseDouble(System.getProperty("vulkanmods.loddist", "128")));
                lod.realChunks.set(System.getProperty("vulkanmods.lodseed") == null);
                lod.toBorder.set(Boolean.getBoolean("vulkanmods.lodborder"));
                lod.detail.set(Double.parseDouble(System.getProperty("vulkanmods.loddetail", "3")));
                serverCommand(mc, "gamemode spectator @a");
                serverCommand(mc, "time set 6000");
                serverCommand(mc, "weather clear");
                // vulkanmods.lodend switches every teleport in this run to the End at z 1150
                // instead of the overworld origin.
                serverCommand(mc, Boolean.getBoolean("vulkanmods.lodend")
                        ? "execute in minecraft:the_end run tp @a 0 140 1150"
                        : "execute in minecraft:overworld run tp @a 0 140 0");
            }
            // phase A: look out over the terrain, then back
            case 45 -> { mc.player.setYRot(30f); mc.player.setXRot(8f); }
            case 700 -> shot.accept("hill");
            case 705 -> mc.player.setYRot(210f);
            case 760 -> shot.accept("hill_back");
            // phase B: high above
            case 765 -> {
                // Builds either tp @a 0 420 0 or an End-scoped teleport to 0 420 1150. The height
                // comes from vulkanmods.lodhigh and defaults to 420.
                serverCommand(mc, (Boolean.getBoolean("vulkanmods.lodend")
                                ? "execute in minecraft:the_end run tp @a 0 "
                                : "tp @a 0 ") + System.getProperty("vulkanmods.lodhigh", "420")
                        + (Boolean.getBoolean("vulkanmods.lodend") ? " 1150" : " 0"));
                mc.player.setYRot(30f);
                mc.player.setXRot(35f);
            }
            case 900 -> shot.accept("high");
            case 901 -> { mc.player.setYRot(120f); mc.player.setXRot(70f); }
            case 904 -> shot.accept("steep");
            // the same view without LOD
            case 905 -> lod.setEnabled(false);
            case 940 -> shot.accept("high_nolod");
            case 945 -> { lod.setEnabled(true);
                          serverCommand(mc, Boolean.getBoolean("vulkanmods.lodend")
                                  ? "execute in minecraft:the_end run tp @a 0 140 1150" : "tp @a 0 140 0");
                          mc.player.setYRot(30f); mc.player.setXRot(8f); }
            // phase C: narrow FOV
            case 1000 -> mc.options.fov().set(30);
            case 1100 -> shot.accept("zoom");
            // a water strip for the water shot (real chunks only)
            case 1102 -> { if (System.getProperty("vulkanmods.lodseed") == null)
                               serverCommand(mc, "fill -90 -61 60 -30 -61 140 minecraft:water"); }
            // close view: render distance 4, FOV 70
            case 1105 -> { mc.options.fov().set(70); mc.options.renderDistance().set(4); mc.player.setXRot(25f); }
            case 1180 -> shot.accept("close");
            case 1185 -> { mc.options.renderDistance().set(12); mc.player.setXRot(8f); serverCommand(mc, "time set 18000"); }
            case 1190 -> shot.accept("expand");
            case 1240 -> shot.accept("night");
            case 1241 -> { mc.options.renderDistance().set(2); serverCommand(mc, "time set 6000"); mc.player.setXRot(55f); }
            // Shot with render distance 2, where the water strip from 1102 is expected in the
            // frame.
            case 1244 -> shot.accept("water");
            case 1246 -> { serverCommand(mc, "time set 6000"); // daytime again for the UI shot
                          mc.gui.setScreen(new ModMenuScreen(null).select(lod)); }
            case 1280 -> shot.accept("menu");
            case 1290 -> mc.stop();
        }
    }

    /** Shadows on and off, an End view and black hole sizes, driven by in-world commands. */
    private static void debugCheckTest(Minecraft mc) {
        // Creative mode first so the floor and mobs can be set up, then spectator at 90 for the
        // shots.
        if (!Boolean.getBoolean("vulkanmods.checktest") || mc.level == null || mc.player == null) return;
        debugTicks++;
        ShaderSettings sh = Modules.SHADERS;
        Consumer<String> shot = name -> {
            System.out.println("VMCHECK shot " + name);
            Screenshot.grab(mc, false);
        };
        switch (debugTicks) {
            case 40 -> {
                mc.options.pauseOnLostFocus = false;
                Modules.DYNAMIC_FPS.setEnabled(false);
                if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
                sh.setEnabled(true);
                sh.applyQuality("Hoch");
                serverCommand(mc, "gamemode creative @a");
                serverCommand(mc, "time set 11200");
                serverCommand(mc, "weather clear");
                serverCommand(mc, "execute in minecraft:overworld run tp @a 40 100 40");
            }
            // Drops to the highest motion-blocking block at the current column, facing yaw 0.
            case 80 -> serverCommand(mc, "execute at @p positioned over motion_blocking run tp @p ~ ~ ~ 0 0");
            case 90 -> {
                // a floor with a few mobs and an armor stand on it
                serverCommand(mc, "execute at @p run fill ~-4 ~-1 ~2 ~4 ~-1 ~10 minecraft:smooth_stone");
                serverCommand(mc, "execute at @p run summon minecraft:villager ~-2 ~ ~6 {NoAI:1b,Rotation:[150f,0f]}");
                serverCommand(mc, "execute at @p run summon minecraft:cow ~1 ~ ~7 {NoAI:1b,Rotation:[90f,0f]}");
                serverCommand(mc, "execute at @p run summon minecraft:zombie ~3 ~ ~5 {NoAI:1b,Rotation:[200f,0f]}");
                serverCommand(mc, "execute at @p run summon minecraft:armor_stand ~-1 ~ ~4 {ShowArms:1b}");
                serverCommand(mc, "gamemode spectator @a");
            }
            case 100 -> serverCommand(mc, "execute at @p run tp @p ~ ~3 ~ 0 32"); // 3 blocks up, looking down at the floor
            case 150 -> shot.accept("shadows_on");
            // Setting endShadow to 0 gives the shadows_off shot; it is reset at 172.
            case 152 -> sh.endShadow.set(0.0);
            case 170 -> shot.accept("shadows_off");
            case 172 -> {
                sh.endShadow.reset();
                // Moves to the End and looks 60 degrees past the black hole's azimuth, 25 degrees
                // downward.
                serverCommand(mc, "execute in minecraft:the_end run tp @a 0 100 0 "
                        + (180 + sh.bhAzimuth.get().intValue() + 60) + " 25");
            }
            case 240 -> shot.accept("end_below_horizon");
            case 242 -> {
                // black hole at different sizes
                mc.player.setYRot(180 + sh.bhAzimuth.get().floatValue());
                mc.player.setXRot(-sh.bhElevation.get().floatValue());
                sh.bhSize.set(0.5);
            }
            case 262 -> shot.accept("bh_size_0.5");
            case 264 -> sh.bhSize.set(1.0);
            case 280 -> shot.accept("bh_size_1");
            case 282 -> sh.bhSize.set(2.5);
            case 298 -> shot.accept("bh_size_2.5");
            case 300 -> { sh.bhSize.reset(); System.out.println("VMCHECK done"); }
            case 320 -> mc.stop();
        }
    }

    /** Builds a stone room with light sources, glowing wall blocks and lanterns in stained glass. */
    private static void lightTestRoom(Minecraft mc, String dim) {
        // Every command is wrapped in execute in <dim>, so the same absolute coordinates build
        // identical rooms in each dimension. The shell spans x and z from 30 to 50 and y from 200
        // to 208.
        Consumer<String> cmd = c -> serverCommand(mc, "execute in " + dim + " run " + c);
        cmd.accept("fill 30 200 30 50 208 50 minecraft:stone hollow");
        cmd.accept("fill 31 200 31 49 200 49 minecraft:smooth_stone");
        // row of light sources on the floor
        String[] row = {"torch", "soul_torch", "redstone_torch", "copper_torch",
                "soul_lantern", "amethyst_cluster", "red_candle[lit=true,candles=4]", "blue_candle[lit=true,candles=4]"};
        // Eight floor light sources at x = 33, 35, up to 47, all at y 201 and z 46.
        for (int i = 0; i < row.length; i++) cmd.accept("setblock " + (33 + i * 2) + " 201 46 minecraft:" + row[i]);
        // glowing blocks on the wall
        String[] wall = {"sea_lantern", "ochre_froglight", "verdant_froglight", "pearlescent_froglight",
                "magma_block", "shroomlight", "glowstone"};
        // Seven glowing blocks three apart on the z = 49 wall, from x = 32 to x = 50.
        for (int i = 0; i < wall.length; i++) cmd.accept("setblock " + (32 + i * 3) + " 205 49 minecraft:" + wall[i]);
        // lanterns inside red and blue stained glass
        cmd.accept("fill 33 201 38 35 203 40 minecraft:red_stained_glass hollow");
        cmd.accept("setblock 34 202 39 minecraft:lantern");
        cmd.accept("fill 45 201 38 47 203 40 minecraft:blue_stained_glass hollow");
        cmd.accept("setblock 46 202 39 minecraft:lantern");
    }

    /** Light shots in all three dimensions, with single shader effects switched off. */
    private static void debugLightTest(Minecraft mc) {
        // Every call after 40 closes any open screen, so no screen covers the shots.
        if (!Boolean.getBoolean("vulkanmods.lighttest") || mc.level == null || mc.player == null) return;
        debugTicks++;
        ShaderSettings sh = Modules.SHADERS;
        Consumer<String> shot = name -> {
            System.out.println("VMLIGHT shot " + name);
            Screenshot.grab(mc, false);
        };
        if (debugTicks > 40 && mc.gui.screen() != null) mc.gui.setScreen(null);
        switch (debugTicks) {
            case 40 -> {
                mc.options.pauseOnLostFocus = false;
                Modules.DYNAMIC_FPS.setEnabled(false);
                if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
                sh.setEnabled(true);
                sh.applyQuality("Hoch");
                serverCommand(mc, "gamemode spectator @a");
                serverCommand(mc, "time set 18000");
                serverCommand(mc, "weather clear");
                // Teleports into the room's interval at x 40, y 203, z 32 before it is built at
                // 80, so the build comes after the chunk is reached.
                serverCommand(mc, "execute in minecraft:overworld run tp @a 40 203 32 0 12");
            }
            case 80 -> {
                lightTestRoom(mc, "minecraft:overworld");
                // a room with a blue and red stained glass roof
                serverCommand(mc, "fill 70 200 30 86 206 46 minecraft:stone hollow");
                serverCommand(mc, "fill 71 200 31 85 200 45 minecraft:smooth_quartz");
                serverCommand(mc, "fill 72 206 34 77 206 42 minecraft:blue_stained_glass");
                serverCommand(mc, "fill 79 206 34 84 206 42 minecraft:red_stained_glass");
                // a quartz floor with a glass and a stone slab above it
                serverCommand(mc, "fill 108 200 20 132 200 44 minecraft:smooth_quartz");
                serverCommand(mc, "fill 112 202 30 116 202 34 minecraft:glass");
                serverCommand(mc, "fill 124 202 30 128 202 34 minecraft:stone");
            }
            case 160 -> shot.accept("light_all"); // everything active
            // Each following step turns off one effect for a shot and restores it afterwards, so
            // two neighbouring shots differ in that effect alone.
            case 162 -> sh.lightGlow.set(0.0);
            case 180 -> shot.accept("light_noglow"); // difference = the halos
            case 182 -> { sh.lightGlow.reset(); sh.glassTint.set(false); }
            case 220 -> shot.accept("light_noglass"); // difference = the glass tint
            case 222 -> { sh.glassTint.set(true); sh.ambientLight.set(0.0); sh.caveLight.set(0.0); }
            case 260 -> shot.accept("light_noambient");
            case 262 -> { sh.ambientLight.reset(); sh.caveLight.reset(); sh.setEnabled(false); }
            case 280 -> shot.accept("light_vanilla");
            case 282 -> {
                // daylight under the stained glass roof
                sh.setEnabled(true);
                serverCommand(mc, "time set 6000");
                // No dimension prefix, so this teleport stays in the overworld, above the tinted
                // glass roof.
                serverCommand(mc, "tp @a 78 204 32 0 50");
            }
            case 340 -> shot.accept("glass_sun_on");
            case 342 -> sh.glassTint.set(false);
            case 380 -> shot.accept("glass_sun_off");
            case 382 -> {
                // above the glass and stone slabs in the morning
                sh.glassTint.set(true);
                serverCommand(mc, "time set 2500");
                serverCommand(mc, "tp @a 120 208 16 0 40");
            }
            case 440 -> shot.accept("glass_no_shadow");
            // Same coordinates as the overworld room; the Nether and End rooms are built 40 calls
            // after each teleport.
            case 442 -> serverCommand(mc, "execute in minecraft:the_nether run tp @a 40 203 32 0 12");
            case 480 -> lightTestRoom(mc, "minecraft:the_nether");
            case 560 -> shot.accept("nether_lights");
            case 562 -> serverCommand(mc, "execute in minecraft:the_end run tp @a 40 203 32 0 12");
            case 600 -> lightTestRoom(mc, "minecraft:the_end");
            case 680 -> shot.accept("end_lights");
            case 682 -> System.out.println("VMLIGHT done");
            case 700 -> mc.stop();
        }
    }

    /** Water and ice shots with single shader effects switched off. */
    private static void debugIceTest(Minecraft mc) {
        // Builds a partly frozen lake in front of the player, then takes shots with single shader
        // effects turned off one at a time.
        if (!Boolean.getBoolean("vulkanmods.icetest") || mc.level == null || mc.player == null) return;
        debugTicks++;
        ShaderSettings sh = Modules.SHADERS;
        Consumer<String> shot = name -> {
            System.out.println("VMICE shot " + name);
            Screenshot.grab(mc, false);
        };
        switch (debugTicks) {
            case 40 -> {
                mc.options.pauseOnLostFocus = false;
                Modules.DYNAMIC_FPS.setEnabled(false);
                if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
                sh.setEnabled(true);
                sh.applyQuality("Hoch");
                serverCommand(mc, "gamemode creative @a");
                serverCommand(mc, "time set 1500");
                serverCommand(mc, "weather clear");
                serverCommand(mc, "execute in minecraft:overworld run tp @a -300 100 -300");
            }
            case 80 -> serverCommand(mc, "execute at @p positioned over motion_blocking run tp @p ~ ~ ~ -90 -20");
            case 90 -> {
                // a big lake, mostly frozen, with open water in the middle of the ice
                serverCommand(mc, "execute at @p run fill ~-40 ~-1 ~20 ~40 ~-1 ~150 minecraft:water");
                serverCommand(mc, "execute at @p run fill ~-40 ~-1 ~50 ~40 ~-1 ~150 minecraft:ice replace minecraft:water");
                serverCommand(mc, "execute at @p run fill ~-15 ~-1 ~70 ~15 ~-1 ~110 minecraft:water replace minecraft:ice");
                serverCommand(mc, "gamemode spectator @a");
            }
            case 140 -> shot.accept("sun");
            case 141 -> sh.setEnabled(false);
            case 150 -> shot.accept("sun_shader_off");
            // Sharpening is zeroed for one shot. Each step after it restores the previous effect
            // and turns off the next one.
            case 151 -> { sh.setEnabled(true); sh.sharpen.set(0.0); }
            case 160 -> shot.accept("sun_no_sharpen"); // difference = the sharpen pass
            case 161 -> { sh.sharpen.reset(); sh.realWater.set(false); }
            case 166 -> shot.accept("x_no_water"); // difference = the real water surface
            case 167 -> { sh.realWater.set(true); sh.pbr.set(false); }
            case 172 -> shot.accept("x_no_pbr");
            case 173 -> { sh.pbr.set(true); sh.ssao.set(false); }
            case 178 -> shot.accept("x_no_ssao");
            case 179 -> { sh.ssao.set(true); sh.endShadow.set(0.0); }
            case 184 -> shot.accept("x_no_shadow"); // difference = the shadows
            case 185 -> { sh.endShadow.reset(); sh.fxaa.set(false);
                sh.coloredLights.set(false); sh.dynamicLights.set(false); }
            case 190 -> shot.accept("x_no_fxaa_lights");
            case 191 -> { sh.fxaa.set(true); sh.coloredLights.set(true); sh.dynamicLights.set(true);
                // Logs mipmap level and texture filtering, since both affect distant ice.
                System.out.println("VMICE mipmaps=" + mc.options.mipmapLevels().get()
                        + " filtering=" + mc.options.textureFiltering().get());
            }
            case 192 -> serverCommand(mc, "execute at @p run tp @p ~ ~6 ~ 0 6"); // 6 blocks up
            case 240 -> shot.accept("ice_far");
            case 242 -> serverCommand(mc, "execute at @p run tp @p ~ ~30 ~-40 0 14"); // far up and north
            case 290 -> shot.accept("ice_very_far");
            case 310 -> mc.stop();
        }
    }

    /** Shader shots: water, clouds, lights at night, sunrise, End sky and the graphics page. */
    private static void debugShaderTest(Minecraft mc) {
        // Starts in creative for the builds and switches to spectator before the End part. The
        // shot logs shader state and applied post effects.
        if (!Boolean.getBoolean("vulkanmods.shadertest") || mc.level == null || mc.player == null) return;
        debugTicks++;
        ShaderSettings sh = Modules.SHADERS;
        int t = debugTicks;
        Consumer<String> shot = name -> {
            System.out.println("VMSHADER shot " + name + " shaders=" + sh.on()
                    + " bh=" + sh.endBlackHole.on() + " planet=" + sh.endPlanet.on()
                    + " fps=" + mc.getFps()
                    + " applied=" + mc.gameRenderer.getAppliedPostEffects());
            Screenshot.grab(mc, false);
        };
        switch (t) {
            case 60 -> {
                mc.options.pauseOnLostFocus = false;
                serverCommand(mc, "gamemode creative @a");
                serverCommand(mc, "execute in minecraft:overworld run tp @a 0 140 0 0 5");
                serverCommand(mc, "time set 1000");
                serverCommand(mc, "weather clear");
                if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
                sh.setEnabled(true);
                sh.applyQuality("Hoch");
            }
            case 150 -> serverCommand(mc, "execute at @p positioned over motion_blocking run tp @p ~ ~ ~ 0 5");
            case 160 -> {
                // a water pool in front, looked at from above
                serverCommand(mc, "execute at @p run fill ~-8 ~-1 ~4 ~8 ~-1 ~20 minecraft:water");
                // Tilts the view down onto the pool placed two rows in front.
                mc.player.setXRot(18);
            }
            case 220 -> shot.accept("day_water");
            case 222 -> mc.player.setXRot(-25);
            case 224 -> shot.accept("day_clouds");
            case 225 -> {
                // night: clear some space and build a nether portal
                serverCommand(mc, "time set 18000");
                // Clears a block of air first so the portal and lights placed next are not buried
                // in terrain.
                serverCommand(mc, "execute at @p run fill ~-3 ~ ~2 ~3 ~4 ~9 minecraft:air");
                serverCommand(mc, "execute at @p run fill ~-6 ~ ~8 ~-3 ~4 ~8 minecraft:obsidian");
                serverCommand(mc, "execute at @p run fill ~-5 ~1 ~8 ~-4 ~3 ~8 minecraft:nether_portal");
                // a few light sources, plus a torch in the hand
                serverCommand(mc, "execute at @p run setblock ~4 ~ ~6 minecraft:glowstone");
                serverCommand(mc, "execute at @p run setblock ~-2 ~ ~4 minecraft:soul_lantern");
                serverCommand(mc, "execute at @p run setblock ~0 ~ ~6 minecraft:redstone_torch");
                serverCommand(mc, "execute at @p run setblock ~2 ~ ~4 minecraft:amethyst_cluster");
                serverCommand(mc, "item replace entity @p weapon.mainhand with minecraft:torch");
                mc.player.setYRot(0);
                mc.player.setXRot(28);
            }
            case 280 -> shot.accept("night_lights_on");
            // Coloured and dynamic lights off for one comparison shot, then on again at 302.
            case 282 -> { sh.coloredLights.set(false); sh.dynamicLights.set(false); }
            case 300 -> shot.accept("night_lights_off");
            case 302 -> {
                sh.coloredLights.set(true); sh.dynamicLights.set(true);
                mc.player.setXRot(-75); // look up at the sky
            }
            case 330 -> shot.accept("night_moon");
            case 335 -> {
                serverCommand(mc, "time set 23300"); // just before sunrise
                mc.player.setYRot(-90); // east
                mc.player.setXRot(-12);
            }
            case 370 -> shot.accept("sunrise_sun");
            case 375 -> {
                serverCommand(mc, "gamemode spectator @a");
                serverCommand(mc, "execute in minecraft:the_end run tp @a 0 90 0 180 -24");
            }
            case 480 -> {
                // Any screen open after the End teleport is closed before the shot.
                if (mc.gui.screen() != null) mc.gui.setScreen(null);
                shot.accept("end_blackhole");
            }
            // Faces the planet, using the same yaw 180 plus azimuth and negated elevation as for
            // the black hole.
            case 485 -> { mc.player.setYRot(180 + sh.planetAzimuth.get().floatValue()); mc.player.setXRot(-sh.planetElevation.get().floatValue()); }
            case 520 -> shot.accept("end_planet");
            // beside the black hole, looking below the horizon
            case 525 -> { mc.player.setYRot(180 + sh.bhAzimuth.get().floatValue() + 90); mc.player.setXRot(20); }
            case 560 -> shot.accept("end_below_horizon");
            case 562 -> { mc.player.setYRot(0); mc.player.setXRot(22); }
            case 580 -> shot.accept("end_island");
            case 582 -> {
                // the End page of the graphics screen
                if (mc.gui.hud.isHidden()) mc.gui.hud.toggle();
                // Shows the HUD again and opens the graphics screen on its End-Himmel page.
                mc.gui.setScreen(new GraphicsScreen(null, true).page("End-Himmel"));
            }
            case 600 -> shot.accept("ui_end");
            case 610 -> {
                mc.gui.setScreen(null);
                // Returns to the overworld surface at the current x and z before stopping at 650.
                serverCommand(mc, "execute in minecraft:overworld positioned over motion_blocking run tp @a ~ ~ ~");
                System.out.println("VMSHADER done");
            }
            case 650 -> mc.stop();
        }
    }

    /** No world at all: the mod screens are opened from the title screen and screenshotted. */
    private static void debugTitleTest(Minecraft mc) {
        // Only runs while no world is loaded.
        if (!Boolean.getBoolean("vulkanmods.titletest") || mc.level != null) return;
        // Counting starts only once the title screen is shown; after that it continues whatever
        // screen is open.
        if (titleTicks == 0 && !(mc.gui.screen() instanceof TitleScreen)) return;
        titleTicks++;
        // A fresh TitleScreen is built each call and handed as parent to the screens opened here.
        TitleScreen screen = new TitleScreen();
        switch (titleTicks) {
            case 40 -> mc.gui.setScreen(new ModMenuScreen(screen));
            case 60 -> { System.out.println("VMTITLE modmenu ok"); Screenshot.grab(mc, false); }
            case 70 -> mc.gui.setScreen(new ModMenuScreen(screen).select(Modules.ITEM_COUNTER));
            case 90 -> System.out.println("VMTITLE module page ok");
            case 100 -> mc.gui.setScreen(new GraphicsScreen(screen));
            case 120 -> System.out.println("VMTITLE graphics ok");
            case 130 -> mc.gui.setScreen(new HudEditorScreen(screen));
            case 150 -> { System.out.println("VMTITLE hudeditor ok");
                          Screenshot.grab(mc, false); }
            case 170 -> mc.stop();
        }
    }

    // ---- per-frame tick + input ----------------------------------------------

    public static void tick(Minecraft mc) {
        // Order matters: background services and scripted runs come first, then key handling. Each
        // enabled module's tick runs last, so it sees the active states set by the key handling of
        // this call.
        debugTitleTest(mc); // title-screen coverage runs with no world loaded
        CustomCape.tick();
        // The skin service gets the skin changer's sync option each call.
        SkinService.tick(mc, Modules.SKIN_CHANGER.sync.on());
        Relaunch.tick(mc);
        debugCapeTest(mc);
        debugShaderTest(mc);
        debugBlackHoleTest(mc);
        debugEndTest(mc);
        debugPerfTest(mc);
        CullTest.tick(mc);
        ShaderBench.tick(mc);
        GlowTest.tick(mc);
        UpscaleTest.tick(mc);
        ShaderPackTest.tick(mc);
        debugSkyTest(mc);
        debugCheckTest(mc);
        debugIceTest(mc);
        debugLightTest(mc);
        debugLodTest(mc);
        debugShots(mc);
        debugUiTest(mc);
        debugContentTest(mc);
        debugRelaunchTest(mc);
        debugClickTest(mc);
        debugMapTest(mc);
        debugRecapTest(mc);
        SmpBench.tick(mc);
        FpsBench.tick(mc);
        MiniModsTest.tick(mc);
        ProfileTest.tick(mc);
        PopTest.tick(mc);
        Stats.tick(mc);
        Recap.tick(mc);
        LightScanner.tick(mc);
        LodRenderer.tick(mc);
        MapStore.tick(mc);
        Waypoints.tick(mc);
        // Drains every queued press; the menu opens only when no screen is open, so extra presses
        // in the same call do nothing.
        while (menuKey.consumeClick())
            if (mc.gui.screen() == null) mc.gui.setScreen(new ModMenuScreen(null));
        // The world map opens only with no screen open, a player present and the world map module
        // on.
        while (Keys.WORLD_MAP.consumeClick())
            if (mc.gui.screen() == null && mc.player != null && Modules.WORLD_MAP.on())
                mc.gui.setScreen(new WorldMapScreen());

        AreaRecorder.tick(mc);

        // Read after the menu and world-map keys, so a screen opened by them already counts as not
        // in game for the checks below.
        boolean inGame = mc.gui.screen() == null;
        // Each press flips HUD visibility and saves modules immediately; the overlay message
        // appears only when the module's notify option is on.
        while (hudKey.consumeClick()) {
            var vis = Modules.HUD_VISIBILITY;
            vis.setEnabled(!vis.on());
            Modules.save();
            if (vis.notify.on() && mc.player != null)
                mc.player.sendOverlayMessage(L.lit(vis.on() ? "VulkanMods-HUD eingeblendet" : "VulkanMods-HUD ausgeblendet"));
        }

        // Toggle mode reacts to presses, hold mode to the held state of the key.
        boolean zoomClick = false, lookClick = false;
        while (zoomKey.consumeClick()) zoomClick = true;
        while (freelookKey.consumeClick()) lookClick = true;

        var zoom = Modules.ZOOM;
        // In toggle mode, a press while in game flips the current state and a press over a screen
        // keeps it. With active false and a press in game, zoomWant is true. In hold mode,
        // zoomWant follows the key while in game.
        boolean zoomWant = zoom.toggle.on() ? (zoomClick && inGame ? !zoom.active : zoom.active)
                                            : (zoomKey.isDown() && inGame);
        // Zoom is forced off whenever the module is off, whatever the key says.
        zoom.setActive(mc, zoom.on() && zoomWant);

        // freecam and freelook are mutually exclusive: freelook stays off while freecam is active
        MiniMods.FreeCam cam = Modules.FREECAM;
        boolean camClick = false;
        while (Keys.FREECAM.consumeClick()) camClick = true;
        // Same toggle and hold logic as zoom. Freecam additionally needs a living player.
        boolean camWant = cam.toggle.on() ? (camClick && inGame ? !cam.active : cam.active)
                                          : (Keys.FREECAM.isDown() && inGame);
        cam.setActive(mc, cam.on() && camWant && mc.player != null && mc.player.isAlive());
        // Runs every call, whether or not freecam changed.
        cam.keepCameraType(mc);

        var look = Modules.FREELOOK;
        boolean lookWant = look.toggle.on() ? (lookClick && inGame ? !look.active : look.active)
                                            : (freelookKey.isDown() && inGame);
        // Uses cam.active after this call's update, so freelook turns off in the same call in
        // which freecam turns on.
        look.setActive(mc, look.on() && lookWant && !cam.active);

        while (Keys.CLIP.consumeClick()) if (mc.level != null) ClipRecorder.save(mc);

        while (Keys.RECORD.consumeClick()) if (mc.level != null) LosslessRecorder.toggle(mc);
        // Clip audio and the lossless recorder are updated every call, whether or not a key was
        // pressed.
        ClipAudio.update();
        LosslessRecorder.tick(mc);

        while (Keys.CLIP_VIEWER.consumeClick())
            if (mc.gui.screen() == null) mc.gui.setScreen(new ClipViewerScreen(null));

        while (Keys.CHAT_TOGGLE.consumeClick()) {
            var ch = Modules.CHAT;
            // Flips chat visibility and saves; the overlay message needs a player.
            ch.visible.set(!ch.visible.on());
            Modules.save();
            if (mc.player != null)
                mc.player.sendOverlayMessage(L.lit(ch.visible.on() ? "Chat eingeblendet" : "Chat ausgeblendet"));
        }

        while (Keys.MACRO.consumeClick())
            if (Modules.MACRO.on()) Modules.MACRO.toggle(mc);
        Modules.MACRO.update(mc);

        while (Keys.POP_RESET.consumeClick()) Modules.TOTEM_POPS.resetWithMessage(mc);

        while (Keys.PARTICLES.consumeClick()) {
            var pt = Modules.PARTICLE_TOGGLE;
            // Particle toggle on means particles are hidden, as the overlay messages show.
            pt.setEnabled(!pt.on());
            Modules.save();
            if (pt.notify.on() && mc.player != null)
                mc.player.sendOverlayMessage(L.lit(pt.on() ? "Partikel ausgeblendet" : "Partikel eingeblendet"));
        }

        // Each enabled module in Modules.ALL gets its tick.
        for (dev.ralvevo.vulkanmods.module.Module m : Modules.ALL) if (m.on()) m.tick(mc);
    }

    /**
     * Early returns run from the widest to the narrowest: F1 hides everything even in the editor.
     * The HUD is also skipped over the graphics screen. Outside the editor, the F3 option, the
     * global toggle and zoom's hide option can skip the rest.
     */
    public static void renderHud(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.hud.isHidden()) return; // F1: everything
        if (mc.gui.screen() instanceof GraphicsScreen) return; // no HUD over the graphics screen
        // Drawn before the F3 and visibility checks, so the hurt flash still shows when HUD
        // overlays are toggled off.
        if (!editing && Modules.HURT_CAM.on()) Modules.HURT_CAM.drawFlash(g);
        // If enabled, hide the overlays while the vanilla debug overlay is open.
        if (!editing && Modules.HUD_VISIBILITY.hideWithF3.on()
                && mc.debugEntries.isOverlayVisible()) return;
        if (!editing && !Modules.HUD_VISIBILITY.on()) return; // global HUD toggle hides overlays only
        // The editor ignores zoom's hide-HUD option so the layout stays visible.
        if (Modules.ZOOM.active && Modules.ZOOM.hideHud.on() && !editing) return;
        int sw = g.guiWidth(), sh = g.guiHeight();
        // Real-world waypoint markers, behind the HUD overlays.
        if (!editing && mc.gui.screen() == null)
            try { Waypoints.renderMarkers(g, mc); } catch (RuntimeException ignored) {
                // a failing marker must not take the HUD down
            }
        // Outside the editor, modules draw into the targets handed out by the HUD compositor.
        if (!editing) HudComposite.begin(mc, sw, sh);
        // Modules that draw straight onto the screen can go through the HUD cache.
        boolean cache = !editing && HudCache.beginFrame(mc, g);
        // VanillaHudModule entries are skipped and left out of this drawing path.
        for (HudModule m : Modules.hud()) {
            if (m.on() && !(m instanceof VanillaHudModule)) {
                // The box's first two entries are the module's top-left corner in scaled GUI
                // pixels, used for the translation below.
                int[] b = m.box(sw, sh);
                // In the editor, modules draw straight onto g; otherwise the compositor picks a
                // target for the box.
                GuiGraphicsExtractor t = editing ? g : HudComposite.target(g, b);
                // The cache is used only when the compositor returned g itself, that is, for
                // modules drawn straight to the screen.
                boolean cached = cache && t == g;
                if (cached) t = HudCache.recorder(mc, g);
                // The module draws in its own local coordinates: translated to the box corner and
                // scaled by its scale factor.
                t.pose().pushMatrix();
                t.pose().translate(b[0], b[1]);
                t.pose().scale(m.scale, m.scale);
                try {
                    boolean drawn = m.draw(t, mc, editing);
                    m.afterDraw();
                    // Reports the scaled box to the compositor only when draw returned true
                    // outside the editor. A width of 60 at scale 1.5 gives Math.round(90.0) = 90.
                    if (drawn && !editing)
                        HudComposite.drawn(t, m, new int[]{b[0], b[1],
                                Math.round(m.w * m.scale), Math.round(m.h * m.scale)});
                } catch (RuntimeException ignored) {
                    // one broken module must not take the whole frame (and the menu) down
                } finally {
                    // Popped in finally, so a module that throws still leaves the pose stack
                    // balanced and the cache entry finished.
                    t.pose().popMatrix();
                    if (cached) HudCache.finish(mc, g, m);
                }
            }
        }
        // The recording indicator is drawn after every module, outside the editor only.
        if (!editing) LosslessRecorder.drawIndicator(mc, sw, sh);
    }
}
