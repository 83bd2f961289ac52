/*
 * Scripted client run driven by a tick counter. Once a world is loaded and the property is set, it
 * fires event byte 35 through Pops three times while the player walks and sneaks. It then takes a
 * front and a back third-person screenshot and stops the game.
 */
package dev.ralvevo.vulkanmods;

import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.module.Pops;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

/** Test run: triggers totem pops, takes screenshots from front and back. Only with -Dvulkanmods.poptest. */
final class PopTest {
    private static int t;

    static void tick(Minecraft mc) {
        if (!Boolean.getBoolean("vulkanmods.poptest") || mc.level == null || mc.player == null) return;
        // t only advances while the flag is set and a world and player exist, so the steps count
        // from entering the world.
        t++;
        switch (t) {
            case 40 -> {
                Modules.TOTEM_POPS.setEnabled(true);
                Modules.POP_GHOSTS.setEnabled(true);
                Modules.NAMETAGS.setEnabled(true);
                Pops.onEntityEvent(mc.player, (byte) 35);
                // The held forward key keeps the player moving between the first and second event.
                mc.options.keyUp.setDown(true);
            }
            case 60 -> {
                Pops.onEntityEvent(mc.player, (byte) 35);
                mc.options.keyUp.setDown(false);
                mc.options.keyShift.setDown(true);
            }
            case 70 -> {
                Pops.onEntityEvent(mc.player, (byte) 35);
                mc.options.keyShift.setDown(false);
                mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
                // Turns the player 180 degrees; the second turn at tick 140 brings the yaw back to
                // the start for the back shot.
                mc.player.setYRot(mc.player.getYRot() + 180);
            }
            case 140 -> {
                // Prints the pop count for the player's UUID before the front screenshot is taken.
                System.out.println("[PopTest] count=" + Pops.count(mc.player.getUUID()));
                Screenshot.grab(mc.gameDirectory, "poptest_front.png", mc.gameRenderer.mainRenderTarget(), 1, m -> {});
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                mc.player.setYRot(mc.player.getYRot() + 180);
            }
            case 160 -> Screenshot.grab(mc.gameDirectory, "poptest_back.png", mc.gameRenderer.mainRenderTarget(), 1, m -> {});
            case 175 -> mc.stop();
        }
    }

    private PopTest() {}
}
