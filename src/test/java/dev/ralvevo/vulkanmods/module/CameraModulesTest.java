package dev.ralvevo.vulkanmods.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import host.ExampleHost;

import java.nio.file.Path;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Zoom, freelook and freecam: keys through the tick, the camera through CameraMixin and EntityMixin. */
class CameraModulesTest {
    @TempDir static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
    }

    @AfterEach
    void release() {
        for (int k : new int[]{6, 226}) hold(k, false);
        Modules.ZOOM.setActive(mc, false);
        Modules.FREELOOK.setActive(mc, false);
        Modules.FREECAM.setActive(mc, false);
        mc.options.setCameraType(CameraType.FIRST_PERSON);
    }

    private static void hold(int key, boolean down) {
        KeyMapping.set(new InputConstants.Key(InputConstants.Type.KEYSYM, key), down);
    }

    private static Camera frame() {
        Camera c = mc.gameRenderer.mainCamera();
        c.update(mc.getDeltaTracker());
        return c;
    }

    @Test
    void zoomHeldNarrowsTheFovAndSlowsTheMouse() {
        Modules.ZOOM.smooth.set(false);
        float fov = frame().getFov();
        hold(6, true);
        ExampleHost.tick(mc);
        assertEquals(fov / Modules.ZOOM.factor.get(), frame().getFov(), 1e-3);
        float yaw = mc.player.getYRot();
        mc.player.turn(8, 0);
        assertEquals(yaw + 8 / Modules.ZOOM.factor.get(), mc.player.getYRot(), 1e-3);
        hold(6, false);
        ExampleHost.tick(mc);
        assertEquals(fov, frame().getFov(), 1e-3);
    }

    @Test
    void zoomCanHideTheHud() {
        Modules.FPS.setEnabled(true);
        Modules.ZOOM.hideHud.set(true);
        try {
            assertTrue(hudDraws());
            hold(6, true);
            assertFalse(hudDraws());
        } finally {
            Modules.ZOOM.hideHud.set(false);
        }
    }

    /** Whether the HUD pass drew the fps box this frame. */
    private static boolean hudDraws() {
        Modules.FPS.w = 0;
        ExampleHost.tick(mc);
        return Modules.FPS.w > 0;
    }

    @Test
    void zoomToggleModeFlipsOnEachPress() {
        Modules.ZOOM.toggle.set(true);
        try {
            ExampleHost.press(mc, 6);
            ExampleHost.tick(mc);
            assertTrue(Modules.ZOOM.active);
            ExampleHost.tick(mc);
            assertTrue(Modules.ZOOM.active);
            ExampleHost.press(mc, 6);
            ExampleHost.tick(mc);
            assertFalse(Modules.ZOOM.active);
        } finally {
            Modules.ZOOM.toggle.set(false);
        }
    }

    @Test
    void freelookTurnsTheCameraButNotThePlayer() {
        mc.player.setYRot(0);
        hold(226, true);
        ExampleHost.tick(mc);
        assertEquals(CameraType.THIRD_PERSON_BACK, mc.options.getCameraType());
        mc.player.turn(600, 0); // 600 * 0.15 = 90 degrees
        assertEquals(0, mc.player.getYRot(), 1e-3);
        Camera c = frame();
        assertEquals(-1, c.forwardVector().x(), 1e-3); // yaw 90 looks to -X
        hold(226, false);
        ExampleHost.tick(mc);
        assertEquals(CameraType.FIRST_PERSON, mc.options.getCameraType());
        assertEquals(1, frame().forwardVector().z(), 1e-3);
    }

    @Test
    void freecamFliesTheCameraWhileThePlayerStays() throws Exception {
        mc.player.setYRot(0);
        mc.player.setXRot(0);
        Vec3 feet = mc.player.position();
        ExampleHost.press(mc, 63);
        ExampleHost.tick(mc);
        assertTrue(Modules.FREECAM.active);
        mc.options.keyUp.setDown(true);
        try {
            frame();
            Thread.sleep(50);
            ExampleHost.tick(mc); // the player's tick reads the keys too
            Vec3 cam = frame().position();
            assertTrue(cam.z > feet.z + 0.2, "camera flew forward: " + cam);
            assertEquals(feet, mc.player.position());
        } finally {
            mc.options.keyUp.setDown(false);
        }
        ExampleHost.press(mc, 63);
        ExampleHost.tick(mc);
        assertFalse(Modules.FREECAM.active);
        assertEquals(CameraType.FIRST_PERSON, mc.options.getCameraType());
        assertEquals(mc.player.getEyePosition(0f), frame().position());
        mc.options.keyUp.setDown(true); // without freecam, W walks the player forward
        ExampleHost.tick(mc);
        mc.options.keyUp.setDown(false);
        assertTrue(mc.player.getZ() > feet.z + 0.2, "player walked: " + mc.player.position());
    }

}
