/*
 * Runs the macro, mouse tweaks, shulker preview and better bundle modules on one example host,
 * with a world loaded once for all tests. The macro test starts the button action and ticks until
 * the macro stops, then reads the commands the integrated server performed. The mouse tweak tests
 * open a chest screen whose menu logs every click. Each one sets the hovered slot by drawing a
 * frame with the cursor on a slot's centre, then sends presses or scrolls. The tooltip tests build
 * item stacks and capture where icons are drawn. reset releases the screen, key 225 and the left
 * button after every test, since all tests share the client.
 */
package dev.ralvevo.vulkanmods.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvevo.vulkanmods.gui.ShulkerTooltip;

import host.ExampleHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientBundleTooltip;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Macro, mouse tweaks, shulker preview and the better bundle tooltip. */
class UtilityTest {
    @TempDir static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
    }

    @AfterEach
    void reset() {
        mc.gui.setScreen(null);
        // Key and button state persist on the shared window and mouse handler; without this, a
        // later test would start with them still held.
        mc.getWindow().setKeyDown(225, false);
        mc.mouseHandler.setLeftPressed(false);
    }

    // ---- macro ----

    @Test
    void macroButtonSendsTheCommandCountTimesWithItsCounter() throws Exception {
        Macro m = Modules.MACRO;
        m.setEnabled(true);
        // {n} is replaced by the run number, so three runs send "Runde 1" to "Runde 3"; the server
        // records the command without its leading slash.
        m.text.set("/say Runde {n}");
        m.count.set(3.0);
        m.delayMin.set(0.05);
        m.buttons().get(0).action().run(); // "Starten"
        // Up to 40 ticks with 20 ms sleeps give the macro roughly 0.8 s of wall time; the loop
        // ends early once running() turns false.
        for (int i = 0; i < 40 && m.running(); i++) {
            ExampleHost.tick(mc);
            Thread.sleep(20);
        }
        // One extra tick after the loop lets anything sent during the last pass reach the server
        // before performed() is read.
        ExampleHost.tick(mc);
        assertEquals(List.of("say Runde 1", "say Runde 2", "say Runde 3"),
                mc.singleplayerServer.getCommands().performed());
    }

    // ---- mouse tweaks ----

    /** A chest row over the player's main inventory; every click reaches the menu and is logged. */
    static class Menu extends AbstractContainerMenu {
        final List<String> clicks = new ArrayList<>();
        final ItemStack[] chest = new ItemStack[9];

        Menu() {
            super(1);
            java.util.Arrays.fill(chest, ItemStack.EMPTY);
            Container box = new Container() {
                public int getContainerSize() { return 9; }
                public ItemStack getItem(int i) { return chest[i]; }
                public void setItem(int i, ItemStack s) { chest[i] = s; }
            };
            // Slots 0 to 8 are the chest row, backed by the chest array. Slots 9 to 35 map to
            // player inventory indices 9 to 35 in rows of nine, so i = 10 sits at x 26, y 102.
            for (int i = 0; i < 9; i++) addSlot(new Slot(box, i, 8 + i * 18, 18));
            var inv = mc.player.getInventory();
            for (int i = 0; i < 27; i++) addSlot(new Slot(inv, 9 + i, 8 + i % 9 * 18, 84 + i / 9 * 18));
        }

        @Override
        public void clicked(int slotId, int button, ContainerInput input, Player player) {
            // Logged before delegating, so the list holds every click the menu receives, including
            // those that move nothing.
            clicks.add(input + " " + slotId);
            super.clicked(slotId, button, input, player);
        }
    }

    static class Screen extends AbstractContainerScreen<Menu> {
        Screen(Menu m) { super(m, mc.player.getInventory(), Component.literal("Kiste")); }
    }

    static Screen open(Menu m) {
        Screen s = new Screen(m);
        mc.gui.setScreen(s);
        return s;
    }

    /** Screen position of a slot's centre. */
    static double[] at(Screen s, int slot) {
        Slot sl = s.getMenu().getSlot(slot);
        // The screen centres a 176 × 166 panel, and a slot's centre is 8 px into its cell. With
        // width 320, slot 0 at x 8 gives 72 + 8 + 8 = 88.
        return new double[]{(s.width - 176) / 2 + sl.x + 8, (s.height - 166) / 2 + sl.y + 8};
    }

    static void frame(Screen s, double[] p) {
        // Drawing with the mouse at p makes the screen track that slot as hovered; the position is
        // truncated to int.
        s.extractRenderState(new GuiGraphicsExtractor(mc, new GuiRenderState(), (int) p[0], (int) p[1]), (int) p[0], (int) p[1], 0);
    }

    /** Shift held, left press on slot 0, then the cursor dragged over slots 1 and 2. */
    static List<String> shiftDrag(Menu m) {
        // Each of the first three chest slots holds 8 stone, so every slot the drag passes has
        // something to move.
        for (int i = 0; i < 3; i++) m.chest[i] = new ItemStack(Items.STONE, 8);
        Screen s = open(m);
        mc.getWindow().setKeyDown(225, true);
        mc.mouseHandler.setLeftPressed(true);
        double[] p = at(s, 0);
        frame(s, p);
        // The press on slot 0 gives the game's own QUICK_MOVE 0; the frames over slots 1 and 2 are
        // where the tweak adds its moves.
        s.mouseClicked(new MouseButtonEvent(p[0], p[1], new MouseButtonInfo(1, 1)), false);
        frame(s, at(s, 1));
        frame(s, at(s, 2));
        return m.clicks;
    }

    @Test
    void shiftDragQuickMovesEverySlotPassedOnce() {
        Modules.MOUSE_TWEAKS.setEnabled(true);
        // Each slot passed is quick-moved exactly once, in the order the cursor entered them.
        assertEquals(List.of("QUICK_MOVE 0", "QUICK_MOVE 1", "QUICK_MOVE 2"), shiftDrag(new Menu()));
    }

    @Test
    void tweaksAreOffOnAListedServer() {
        MouseTweaks t = Modules.MOUSE_TWEAKS;
        t.setEnabled(true);
        var server = mc.singleplayerServer;
        mc.singleplayerServer = null;
        // With no integrated server and a current server set, the module judges by the remote
        // host.
        mc.currentServer = new ServerData("Test", "Play.Example.NET:25565");
        try {
            t.offHere.toggle();
            // offHere stores the host lowercased and with the port dropped.
            assertEquals("play.example.net", t.servers.get());
            assertTrue(t.offHere.on());
            assertEquals(List.of("QUICK_MOVE 0"), shiftDrag(new Menu())); // only the game's own shift-click
            // A listed parent domain also matches: "example.net" turns the tweaks off on its
            // subdomain.
            t.servers.set("example.net");
            assertFalse(t.active());
        } finally {
            // Restores the list and the connection fields even when an assertion fails, because
            // the other tests share them.
            t.servers.set("");
            mc.currentServer = null;
            mc.singleplayerServer = server;
        }
    }

    @Test
    void wheelUpSendsOneItemAndWheelDownPullsOne() {
        Modules.MOUSE_TWEAKS.setEnabled(true);
        Menu m = new Menu();
        m.chest[4] = new ItemStack(Items.PAPER, 5);
        Screen s = open(m);
        double[] p = at(s, 4);
        frame(s, p);
        // Scrolling up over a chest stack moves one item to the player inventory without leaving
        // anything on the cursor: 5 paper become 4 in the chest and 1 in the inventory.
        assertTrue(s.mouseScrolled(p[0], p[1], 0, 1));
        assertEquals(4, m.chest[4].getCount());
        // The receiving slot is found by search, because the menu chooses which inventory slot
        // takes the item.
        Slot moved = m.slots.stream().filter(sl -> sl.index >= 9 && sl.hasItem()).findFirst().orElseThrow();
        assertEquals(1, moved.getItem().getCount());
        assertTrue(m.getCarried().isEmpty());
        double[] q = at(s, moved.index);
        frame(s, q);
        s.mouseScrolled(q[0], q[1], 0, -1); // down: pulls one more into the hovered slot
        assertEquals(2, moved.getItem().getCount());
        assertEquals(3, m.chest[4].getCount());
    }

    // ---- shulker preview and bundle ----

    @Test
    void filledShulkerBoxShowsItsContentsAsAGrid() {
        Modules.SHULKER_PREVIEW.setEnabled(true);
        ItemStack box = new ItemStack(Items.SHULKER_BOX);
        // An empty box has no tooltip image, so the default tooltip stays.
        assertTrue(box.getTooltipImage().isEmpty()); // empty box: the default tooltip
        box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(
                new ItemStack(Items.STONE, 64), ItemStack.EMPTY, new ItemStack(Items.PAPER, 3))));
        var data = (ShulkerTooltip.Data) box.getTooltipImage().orElseThrow();
        // The three given stacks are padded to 27 entries, with the empty one kept in place, so
        // the paper stays at index 2.
        assertEquals(27, data.items().size());
        assertEquals(3, data.items().get(2).getCount());
        assertEquals(0x7C5CFF, data.tint());
        List<int[]> drawn = new ArrayList<>();
        new ShulkerTooltip(data).extractImage(mc.font, 100, 50, 164, 60, new GuiGraphicsExtractor(mc, new GuiRenderState(), 0, 0) {
            @Override public void item(ItemStack s, int x, int y) { drawn.add(new int[]{x, y}); }
        });
        // The empty slot draws nothing, so only two icons appear, and the paper in the third slot
        // is drawn 38 px right of the tooltip's x of 100.
        assertEquals(2, drawn.size());
        assertEquals(138, drawn.get(1)[0]); // third slot of the first row
        // With needShift on, the image appears only while key 225 is down; the flag is set back at
        // the end for the other tests.
        Modules.SHULKER_PREVIEW.needShift.set(true);
        assertTrue(box.getTooltipImage().isEmpty());
        mc.getWindow().setKeyDown(225, true);
        assertTrue(box.getTooltipImage().isPresent());
        Modules.SHULKER_PREVIEW.needShift.set(false);
    }

    @Test
    void bundleWithManyItemsGetsAWiderCompactGrid() {
        Modules.BETTER_BUNDLE.setEnabled(true);
        List<ItemStackTemplate> items = new ArrayList<>();
        for (int i = 0; i < 40; i++) items.add(new ItemStackTemplate(Items.PAPER, 1));
        var tip = new ClientBundleTooltip(new BundleContents(items, 0));
        int w = tip.getWidth(mc.font);
        // Width 144 is 8 columns of 18 px, and the 40 items are drawn over exactly 8 distinct x
        // positions, which makes 5 full rows.
        assertEquals(144, w); // 8 columns of 18 px
        Set<Integer> columns = new TreeSet<>();
        int[] n = {0};
        tip.extractImage(mc.font, 0, 0, w, tip.getHeight(mc.font), new GuiGraphicsExtractor(mc, new GuiRenderState(), 0, 0) {
            @Override public void item(ItemStack s, int x, int y, int seed) { columns.add(x); n[0]++; }
        });
        assertEquals(40, n[0]);
        assertEquals(8, columns.size());
    }
}
