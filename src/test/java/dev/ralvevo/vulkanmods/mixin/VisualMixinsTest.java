/*
 * Starts one game client per test class in a temporary directory and loads a world, then switches
 * visual modules on the static Modules registry and calls vanilla renderer code to observe what
 * the mixins change. The client, its level and the module settings are shared by every test, so
 * each test restores what it changes in a finally block, and tests can run in any order. Most
 * checks compare a vanilla baseline, measured with the module off, against the modded value.
 */
package dev.ralvevo.vulkanmods.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ralvevo.vulkanmods.module.Modules;

import host.ExampleHost;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.TntRenderer;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The visual modules as their mixins apply them inside the game's renderers. */
class VisualMixinsTest {
    /**
     * Static, so all tests of the class use one game directory and one client.
     */
    @TempDir static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
    }

    @Test
    void fullbrightRaisesTheLightmap() {
        // The state object is read once; update writes into this same object, so later reads see
        // the new values.
        var state = mc.gameRenderer.gameRenderState().lightmapRenderState;
        Modules.FULLBRIGHT.setEnabled(false);
        mc.gameRenderer.update(mc.getDeltaTracker());
        // With the module off, update leaves the vanilla brightness of 1.0.
        assertEquals(1.0f, state.brightness);
        Modules.FULLBRIGHT.setEnabled(true);
        mc.gameRenderer.update(mc.getDeltaTracker());
        assertEquals(Modules.FULLBRIGHT.strength.f(), state.brightness);
        // needsUpdate has to be set, or the lightmap would not be recomputed with the new
        // brightness.
        assertTrue(state.needsUpdate);
        Modules.FULLBRIGHT.setEnabled(false);
    }

    private static FogData fog() {
        // Every argument except the module settings is fixed, so calls differ only in what the
        // module does.
        return new FogRenderer().setupFog(mc.gameRenderer.mainCamera(), 8, mc.getDeltaTracker(), 0f, mc.level);
    }

    @Test
    void fogIsPushedOutOrRemoved() {
        Modules.FOG.setEnabled(false);
        // The baseline is measured in the same world state, so only the module accounts for any
        // difference.
        float vanilla = fog().renderDistanceEnd;
        Modules.FOG.setEnabled(true);
        try {
            Modules.FOG.distance.set(2.0);
            // A distance of 2.0 doubles the end: a vanilla end of 96 becomes 192.
            assertEquals(vanilla * 2, fog().renderDistanceEnd, 1e-3);
            mc.player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100));
            assertEquals(vanilla, fog().renderDistanceEnd, 1e-3); // blindness keeps its fog
            mc.player.removeEffect(MobEffects.BLINDNESS);
            Modules.FOG.mode.set("Aus");
            // In mode "Aus" the fog start is pushed to at least 1,000,000.
            assertTrue(fog().environmentalStart >= 1_000_000f);
        } finally {
            // This restores the mode the other fog assertions start from.
            Modules.FOG.mode.set("Weiter weg");
            Modules.FOG.setEnabled(false);
        }
    }

    /** The angle of the Z rotation bobHurt puts on the level pose. */
    private static double hurtTilt() throws Exception {
        // bobHurt is not public, so it is called by reflection; getDeclaredMethod finds it only
        // because GameRenderer declares it.
        Method m = GameRenderer.class.getDeclaredMethod("bobHurt", PoseStack.class);
        m.setAccessible(true);
        PoseStack pose = new PoseStack();
        m.invoke(mc.gameRenderer, pose);
        Matrix4f p = pose.last().pose();
        // For a rotation by θ about Z, m00 is cos θ and m01 is sin θ, so atan2 recovers θ,
        // converted to degrees.
        return Math.toDegrees(Math.atan2(p.m01(), p.m00()));
    }

    @Test
    void hurtCamScalesTheTilt() throws Exception {
        // A nonzero hurt tilt makes bobHurt rotate the pose; it is reset to 0 in finally.
        mc.gameRenderer.setHurtTilt(1f);
        Modules.HURT_CAM.setEnabled(false);
        assertEquals(-14, hurtTilt(), 1e-3);
        Modules.HURT_CAM.setEnabled(true);
        // A setting of 50 halves the vanilla -14 degrees to -7.
        Modules.HURT_CAM.tilt.set(50.0);
        try {
            assertEquals(-7, hurtTilt(), 1e-3);
        } finally {
            Modules.HURT_CAM.setEnabled(false);
            mc.gameRenderer.setHurtTilt(0f);
        }
    }

    @Test
    void primedTntShowsItsFuseAsNameTag() {
        PrimedTnt tnt = new PrimedTnt(EntityTypes.TNT, mc.level);
        tnt.setFuse(39); // 40 ticks left at partial tick 0
        // The module starts enabled, which is why finally switches it back on instead of off.
        assertTrue(Modules.TNT_COUNTDOWN.on());
        var state = new TntRenderer().createRenderState(tnt, 0f);
        // Forty ticks are shown as "2.0".
        assertEquals("2.0", state.nameTag.getString());
        // The tag is attached at the top of the entity's bounding box.
        assertEquals(tnt.getBbHeight(), state.nameTagAttachment.y, 1e-6);
        Modules.TNT_COUNTDOWN.setEnabled(false);
        try {
            assertNull(new TntRenderer().createRenderState(tnt, 0f).nameTag);
        } finally {
            Modules.TNT_COUNTDOWN.setEnabled(true);
        }
    }

    /** Where the dropped item's up axis points when it is submitted. */
    private static Vector3f itemUp(boolean onGround) {
        // The entity is never added to the level; it only feeds the renderer.
        ItemEntity e = new ItemEntity(EntityTypes.ITEM, mc.level);
        e.setItem(new ItemStack(Items.GOLD_INGOT));
        e.setOnGround(onGround);
        ItemEntityRenderer r = new ItemEntityRenderer(new ItemModelResolver());
        ItemEntityRenderState state = r.createRenderState(e, 0f);
        PoseStack pose = new PoseStack();
        List<Matrix4f> seen = new ArrayList<>();
        // The callback copies the top pose when a node is submitted, because the stack is popped
        // again before submit returns.
        r.submit(state, pose, node -> seen.add(new Matrix4f(pose.last().pose())), new CameraRenderState());
        assertFalse(seen.isEmpty());
        // Any pose the mixin pushes must also be popped, or later rendering would inherit it.
        assertTrue(pose.isEmpty());
        // Transforming the up axis gives y 1 for an upright item and y 0 for one lying flat.
        return seen.get(0).transformDirection(new Vector3f(0, 1, 0));
    }

    @Test
    void itemPhysicsLaysGroundItemsFlat() {
        assertEquals(1, itemUp(true).y, 1e-4);
        Modules.ITEM_PHYSICS.setEnabled(true);
        try {
            assertEquals(0, itemUp(true).y, 1e-4);
        } finally {
            Modules.ITEM_PHYSICS.setEnabled(false);
        }
    }

    @Test
    void items2dFlattenTheItemAlongTheView() {
        Modules.ITEMS_2D.setEnabled(true);
        try {
            ItemEntity e = new ItemEntity(EntityTypes.ITEM, mc.level);
            e.setItem(new ItemStack(Items.GOLD_INGOT));
            ItemEntityRenderer r = new ItemEntityRenderer(new ItemModelResolver());
            PoseStack pose = new PoseStack();
            List<Matrix4f> seen = new ArrayList<>();
            r.submit(r.createRenderState(e, 0f), pose, node -> seen.add(new Matrix4f(pose.last().pose())), new CameraRenderState());
            Vector3f depth = seen.get(0).transformDirection(new Vector3f(0, 0, 1));
            // The length of the transformed Z axis is the item's depth scale, so a size of 1 gives
            // a depth of 0.05.
            assertEquals(0.05f * Modules.ITEMS_2D.size.f(), depth.length(), 1e-4);
        } finally {
            Modules.ITEMS_2D.setEnabled(false);
        }
    }

    @Test
    void shinyPotsGlintOnlyPotionsWithEffects() {
        ItemStack splash = PotionContents.createItemStack(Items.SPLASH_POTION, Potions.HEALING);
        ItemStack water = new ItemStack(Items.POTION);
        // A potion with empty contents has no effects, unlike the healing splash potion.
        water.set(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        // Without the module, even a potion with effects has no foil.
        assertFalse(splash.hasFoil());
        Modules.SHINY_POTS.setEnabled(true);
        try {
            assertTrue(splash.hasFoil());
            assertFalse(water.hasFoil());
            // Items that are not potions are unaffected.
            assertFalse(new ItemStack(Items.GOLD_INGOT).hasFoil());
        } finally {
            Modules.SHINY_POTS.setEnabled(false);
        }
    }
}
