/*
 * Checks module behaviour that shows only through hooks into the game's own code. Each test
 * switches a module on, goes through the vanilla entry point (a HUD pass, a tooltip render, a
 * scroll, a key press and a tick, the hand renderer, gizmo output, or an entity render state) and
 * then checks what the game produced. Frame and TooltipFrame extend the GUI extractor so that
 * fills, pose pushes, items and sprites are recorded instead of drawn. All tests share one game
 * and one player, so each undoes the options and modules it changes in a finally block.
 */
package dev.ralvevo.vulkanmods.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.ralvevo.vulkanmods.Keys;
import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.module.Pops;
import dev.ralvevo.vulkanmods.module.VanillaHudModule;

import host.ExampleHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.debug.DebugRenderer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gizmos.Gizmo;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Module code the game reaches only through the hook mixins: HUD elements, the mouse wheel, rebound keys. */
class JoinedHooksTest {
    @TempDir static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
    }

    /** Records fills and counts pose pushes of one HUD pass. */
    static class Frame extends WorldOverlaysTest.Recorder {
        /**
         * Counts every pushMatrix of a whole pass; the vanilla-elements test uses it as the number
         * of elements drawn inside a pushed pose.
         */
        int pushes;
        /**
         * A JOML stack with room for 16 pushed matrices; only pushMatrix is overridden, to count
         * the calls.
         */
        final Matrix3x2fStack pose = new Matrix3x2fStack(16) {
            @Override public Matrix3x2fStack pushMatrix() { pushes++; return super.pushMatrix(); }
        };

        /**
         * Returning this stack makes the HUD code's pushes go through the counting override.
         */
        @Override public Matrix3x2fStack pose() { return pose; }
    }

    /** Records the items and sprites a tooltip draws. */
    static class TooltipFrame extends GuiGraphicsExtractor {
        final List<String> drawn = new ArrayList<>();

        TooltipFrame() { super(mc, new GuiRenderState(), 0, 0); }

        /**
         * Records items as "count item", so the shulker test can compare against "64 " +
         * Items.STONE.
         */
        @Override public void item(ItemStack s, int x, int y) { drawn.add(s.getCount() + " " + s.getItem()); }

        /**
         * Records only the sprite path, such as "hud/food_full".
         */
        @Override public void blitSprite(RenderPipeline p, Identifier id, int x, int y, int w, int h, int color) { drawn.add(id.getPath()); }
    }

    /** The tooltip drawn while the mouse rests on a container slot holding the stack. */
    private static List<String> hoverTooltip(ItemStack stack) {
        // An array lets the anonymous container replace the stack in its one slot.
        ItemStack[] held = {stack};
        Container box = new Container() {
            public int getContainerSize() { return 1; }
            public ItemStack getItem(int i) { return held[i]; }
            public void setItem(int i, ItemStack s) { held[i] = s; }
        };
        AbstractContainerMenu menu = new AbstractContainerMenu(1) {};
        // The slot sits at (8, 18) inside the container frame.
        menu.addSlot(new Slot(box, 0, 8, 18));
        var screen = new AbstractContainerScreen<>(menu, mc.player.getInventory(), Component.literal("Kiste")) {};
        mc.gui.setScreen(screen);
        TooltipFrame g = new TooltipFrame();
        try {
            // The mouse is placed 16 px right and 26 px down from the frame's corner, assuming the
            // default 176 by 166 frame, which puts it inside the 16 px slot at (8, 18) so the
            // tooltip is drawn.
            screen.extractRenderState(g, (screen.width - 176) / 2 + 16, (screen.height - 166) / 2 + 26, 0);
        } finally {
            // The screen is closed even if rendering throws, so later tests see no open screen.
            mc.gui.setScreen(null);
        }
        return g.drawn;
    }

    @Test
    void foodAndShulkerTooltipImagesAreDrawnOnHover() {
        Modules.SATURATION.setEnabled(true);
        Modules.SHULKER_PREVIEW.setEnabled(true);
        try {
            ItemStack food = new ItemStack(Items.STONE);
            food.set(DataComponents.FOOD, new FoodProperties(5, 6f, false));
            List<String> d = hoverTooltip(food);
            // Nutrition 5 counts in half icons: two full icons and one half, and these are the
            // first three sprites drawn.
            assertEquals(List.of("hud/food_full", "hud/food_full", "hud/food_half"), d.subList(0, 3));
            ItemStack box = new ItemStack(Items.SHULKER_BOX);
            box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(new ItemStack(Items.STONE, 64))));
            assertEquals(List.of("64 " + Items.STONE), hoverTooltip(box));
        } finally {
            Modules.SATURATION.setEnabled(false);
        }
    }

    private static Frame hudPass() {
        Frame g = new Frame();
        mc.gui.hud.extractRenderState(g, mc.getDeltaTracker());
        return g;
    }

    @Test
    void crosshairModuleReplacesTheVanillaCrosshair() {
        var ch = Modules.CROSSHAIR;
        ch.color.set(0xFF123456);
        ch.style.set("Punkt");
        ch.setEnabled(true);
        try {
            Frame g = hudPass();
            // The centre pixel of the GUI, e.g. 427 by 240 gives (213, 119).
            int cx = (g.guiWidth() - 1) / 2, cy = (g.guiHeight() - 1) / 2;
            assertTrue(g.fills.stream().anyMatch(f -> f[4] == 0xFF123456 && f[0] == cx && f[1] == cy));
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK); // third person is off by default
            // In third person no fill with the module colour is left in the pass.
            assertTrue(hudPass().fills.stream().noneMatch(f -> f[4] == 0xFF123456));
        } finally {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            ch.setEnabled(false);
        }
    }

    @Test
    void vanillaElementsAreMovedOrHiddenByTheirModules() {
        Modules.HUD_VISIBILITY.setEnabled(false); // only the vanilla elements push poses
        try {
            // With HUD_VISIBILITY off the pass must start from zero pushes.
            assertEquals(0, hudPass().pushes);
            for (VanillaHudModule m : List.of(Modules.SCOREBOARD, Modules.LOCATOR_BAR, Modules.BOSS_BAR, Modules.VANILLA_EFFECTS)) {
                m.setEnabled(true);
                // Each enabled module puts its element in one pushed pose; with hide set the
                // element is skipped, so no push happens.
                assertEquals(1, hudPass().pushes, m.id);
                m.hide.set(true);
                assertEquals(0, hudPass().pushes, m.id);
                m.hide.set(false);
                // VANILLA_EFFECTS stays on so the POTION_EFFECTS check below can show those icons
                // disappear.
                if (m != Modules.VANILLA_EFFECTS) m.setEnabled(false);
            }
            Modules.POTION_EFFECTS.setEnabled(true); // hides the vanilla icons altogether
            assertEquals(0, hudPass().pushes);
        } finally {
            for (VanillaHudModule m : List.of(Modules.SCOREBOARD, Modules.LOCATOR_BAR, Modules.BOSS_BAR, Modules.VANILLA_EFFECTS))
                m.setEnabled(false);
            Modules.POTION_EFFECTS.setEnabled(false);
            Modules.HUD_VISIBILITY.setEnabled(true);
        }
    }

    @Test
    void wheelZoomsOrSetsFreecamSpeedInsteadOfTheHotbar() {
        var inv = mc.player.getInventory();
        inv.setSelectedSlot(0);
        mc.mouseHandler.onScroll(0, 0, -1);
        // The vanilla wheel first moves the hotbar from slot 0 to 1, the value checked again at
        // the end.
        assertEquals(1, inv.getSelectedSlot());

        Modules.ZOOM.smooth.set(false);
        // Holds key 6 and ticks, so the zoom sees it held before the scroll.
        KeyMapping.set(new InputConstants.Key(InputConstants.Type.KEYSYM, 6), true);
        ExampleHost.tick(mc);
        try {
            mc.mouseHandler.onScroll(0, 0, 1);
            Modules.ZOOM.apply(70f);
            // One notch multiplies the zoom factor by 1.15; with smoothing off, apply gives that
            // value at once.
            assertEquals(Modules.ZOOM.factor.get() * 1.15, Modules.ZOOM.debugCurrent(), 1e-6);
        } finally {
            KeyMapping.set(new InputConstants.Key(InputConstants.Type.KEYSYM, 6), false);
            ExampleHost.tick(mc);
        }

        // Each press of key 63 followed by a tick toggles freecam; the second press below turns it
        // off again.
        ExampleHost.press(mc, 63);
        ExampleHost.tick(mc);
        assertTrue(Modules.FREECAM.active);
        mc.mouseHandler.onScroll(0, 0, 1);
        // One notch raises the freecam speed by a factor of 1.2.
        assertEquals(Modules.FREECAM.speed.get() * 1.2, Modules.FREECAM.currentSpeed(), 1e-9);
        ExampleHost.press(mc, 63);
        ExampleHost.tick(mc);
        assertEquals(1, inv.getSelectedSlot()); // the hotbar stayed while zoom and freecam took the wheel
    }

    private static void bind(KeyMapping k, int code) {
        // These keys have no default binding, so each test must bind one before pressing it.
        assertEquals(InputConstants.UNKNOWN, k.getDefaultKey());
        k.setKey(new InputConstants.Key(InputConstants.Type.KEYSYM, code));
    }

    @Test
    void particleKeyTogglesParticlesOnceBound() {
        bind(Keys.PARTICLES, 104);
        assertFalse(Modules.PARTICLE_TOGGLE.on());
        ExampleHost.press(mc, 104);
        ExampleHost.tick(mc);
        assertTrue(Modules.PARTICLE_TOGGLE.on());
        ExampleHost.press(mc, 104);
        ExampleHost.tick(mc);
        assertFalse(Modules.PARTICLE_TOGGLE.on());
    }

    @Test
    void popResetKeyClearsTheTotemPopsOnceBound() {
        // An entity event with status 35 on the player adds one pop to its count.
        Pops.onEntityEvent(mc.player, (byte) 35);
        assertEquals(1, Pops.count(mc.player.getUUID()));
        bind(Keys.POP_RESET, 105);
        ExampleHost.press(mc, 105);
        ExampleHost.tick(mc);
        assertEquals(0, Pops.count(mc.player.getUUID()));
    }

    @Test
    void mediaNextKeySkipsTheTrackOnceBound() {
        var ev = new WeighedSoundEvents();
        // Two tracks are registered under the music.game event, so the playlist has two titles.
        for (String s : new String[]{"music/game/calm1", "music/game/hal2"}) ev.addSound(new Sound(Identifier.withDefaultNamespace(s), 1));
        mc.getSoundManager().register(Identifier.withDefaultNamespace("music.game"), ev);
        var mp = Modules.MEDIA_PLAYER;
        mp.source.set("Minecraft");
        mp.playlist.set("Overworld");
        // With shuffle off the order is fixed, so the status line after one skip is the same on
        // every run.
        mp.shuffle.set(false);
        mp.setEnabled(true);
        try {
            ExampleHost.tick(mc);
            bind(Keys.MEDIA_NEXT, 106);
            ExampleHost.press(mc, 106);
            ExampleHost.tick(mc);
            assertEquals("2 Titel in der Playlist, jetzt: Living Mice.", mp.statusLine().get());
        } finally {
            mp.setEnabled(false);
        }
    }

    // ---- world: held items, block outline, chunk borders, own name tag ----

    @Test
    void itemScaleScalesAndOffsetsTheHeldItems() {
        // Stone in the main hand and a shield in the off hand give one render submission per hand,
        // two in all.
        mc.player.getInventory().setItem(mc.player.getInventory().getSelectedSlot(), new ItemStack(Items.STONE));
        mc.player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        var m = Modules.ITEM_SCALE;
        m.main.set(1.5);
        m.off.set(0.5);
        m.ox.set(0.2);
        m.setEnabled(true);
        try {
            PoseStack pose = new PoseStack();
            List<Matrix4f> seen = new ArrayList<>();
            // The callback copies the top pose matrix at each submission, because the stack
            // changes afterwards.
            new ItemInHandRenderer().renderHandsWithItems(pose, node -> seen.add(new Matrix4f(pose.last().pose())), mc.player, 0);
            assertEquals(2, seen.size());
            assertEquals(1.5f, seen.get(0).getScale(new Vector3f()).x, 1e-5);   // main hand, right
            // The x translation m30 holds the 0.2 offset for the main hand, shown on the right.
            assertEquals(0.2f, seen.get(0).m30(), 1e-5);
            assertEquals(0.5f, seen.get(1).getScale(new Vector3f()).x, 1e-5);   // off hand, left: offset mirrored
            assertEquals(-0.2f, seen.get(1).m30(), 1e-5);
            // An empty stack shows every push during the render was popped.
            assertTrue(pose.isEmpty());
        } finally {
            m.setEnabled(false);
            mc.player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }
    }

    private static List<Gizmo> gizmos(Runnable pass) {
        List<Gizmo> out = new ArrayList<>();
        // Closing the collector in try-with-resources ends the capture even if the pass throws.
        try (var c = Gizmos.withCollector(out::add)) {
            pass.run();
        }
        return out;
    }

    @Test
    void blockOutlineTakesTheModuleColourAndWidth() {
        // Aims at the top face of block (0, 63, 0), the one under the player, so an outline is
        // drawn.
        mc.hitResult = new BlockHitResult(new Vec3(0.5, 64, 0.5), Direction.UP, new BlockPos(0, 63, 0), false);
        Modules.BLOCK_OUTLINE.setEnabled(true);
        try {
            List<Gizmo> g = gizmos(() -> mc.gameRenderer.render(mc.getDeltaTracker(), true));
            // The first gizmo of the frame is the outline box.
            var box = (Gizmo.Cuboid) g.get(0);
            assertEquals(Modules.BLOCK_OUTLINE.color.get().intValue(), box.style().stroke());
            assertEquals(Modules.BLOCK_OUTLINE.width.f(), box.style().strokeWidth());
        } finally {
            Modules.BLOCK_OUTLINE.setEnabled(false);
            mc.hitResult = null;
        }
    }

    @Test
    void chunkBordersTakeTheModuleColourAndWidthFactor() {
        DebugRenderer debug = new DebugRenderer();
        debug.renderChunkBorders = true;
        Frustum f = new Frustum(new Matrix4f(), new Matrix4f());
        // The vanilla line width is measured first, with the module off, as the base for the
        // factor of 3.
        float vanilla = ((Gizmo.Line) gizmos(() -> debug.emitGizmos(f, 0.5, 64, 0.5, 1f)).get(0)).width();
        Modules.CHUNK_BORDERS.width.set(3.0);
        Modules.CHUNK_BORDERS.setEnabled(true);
        try {
            List<Gizmo> g = gizmos(() -> debug.emitGizmos(f, 0.5, 64, 0.5, 1f));
            // Four gizmos are emitted for the borders with the module on.
            assertEquals(4, g.size());
            var line = (Gizmo.Line) g.get(0);
            assertEquals(Modules.CHUNK_BORDERS.color.get().intValue(), line.argb());
            assertEquals(vanilla * 3, line.width(), 1e-6);
        } finally {
            Modules.CHUNK_BORDERS.setEnabled(false);
        }
    }

    @Test
    void ownNameTagShowsInThirdPerson() {
        var renderer = mc.getEntityRenderDispatcher().getRenderer(mc.player);
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        Modules.NAMETAGS.setEnabled(true);
        try {
            // In third person with the module on, the player's own render state carries the name
            // tag "Player".
            assertEquals("Player", renderer.createRenderState(mc.player, 0f).nameTag.getString());
            Modules.NAMETAGS.whileSneaking.set(false);
            mc.player.setShiftKeyDown(true);
            // With whileSneaking off, sneaking removes the tag.
            assertNull(renderer.createRenderState(mc.player, 0f).nameTag);
            Modules.NAMETAGS.setEnabled(false);
            mc.player.setShiftKeyDown(false);
            // With the module off, no own tag is shown even in third person.
            assertNull(renderer.createRenderState(mc.player, 0f).nameTag);
        } finally {
            // The sneak option is set back to true, because later tests share the same module
            // settings.
            Modules.NAMETAGS.whileSneaking.set(true);
            Modules.NAMETAGS.setEnabled(false);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
    }
}
