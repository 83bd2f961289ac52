/*
 * Scripted profile check driven by a tick counter. At tick 20 it runs every assertion against
 * Profiles at once, each through log, which folds its result into ok, and then opens the profile
 * menu. Later ticks take screenshots and switch language and GUI scale between them, with pauses
 * so the screen can redraw. Tick 140 cleans up, prints the overall result and stops the game.
 */
package dev.ralvevo.vulkanmods;

import dev.ralvevo.vulkanmods.gui.ModMenuScreen;
import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.module.Profiles;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

/**
 * Profile smoke test (-Dvulkanmods.profiletest): saves, loads, lists,
 * sanitizes and deletes profiles, then takes screenshots of the profile
 * screen in English and German and at GUI scale 8, and finally deletes
 * all profiles.
 */
final class ProfileTest {
    private static int t;
    /**
     * Stays true only while every log call passes; one failure makes the final line FAILED.
     */
    private static boolean ok = true;
    private static ModMenuScreen menu;
    /**
     * GUI scale from before the test raised it to 8; it is restored at tick 135.
     */
    private static int oldScale;

    static void tick(Minecraft mc) {
        if (!Boolean.getBoolean("vulkanmods.profiletest") || mc.level == null || mc.player == null) return;
        t++;
        switch (t) {
            case 20 -> {
                // Starts from no profiles so that list must equal exactly Test A and Test B, in
                // that order.
                for (String p : Profiles.list()) Profiles.delete(p);
                Modules.FPS.setEnabled(true);
                log("save A", Profiles.save("Test A") != null);
                Modules.FPS.setEnabled(false);
                log("save B", Profiles.save("Test B") != null);
                log("list", Profiles.list().equals(List.of("Test A", "Test B")));

                log("load A restores fps", Profiles.load("Test A") && Modules.FPS.on());
                log("load B turns fps off", Profiles.load("Test B") && !Modules.FPS.on());
                // Each of the characters / : * ? is expected to become an underscore.
                log("unsafe name", Profiles.safeName("a/b:c*?").equals("a_b_c__"));
                log("delete B", Profiles.delete("Test B") && !Profiles.exists("Test B"));

                // Extra presets for the screenshot: scroll list plus one long name
                for (int i = 1; i <= 6; i++) {
                    // Profile 3 gets the long name instead, so after Test B was deleted there are
                    // seven profiles: Test A plus six.
                    Profiles.save(i == 3 ? "Ein sehr langer Profilname mit vielen Zeichen" : "Profil " + i);
                }
                Modules.FPS.setEnabled(true);
                mc.options.languageCode = "en_us";
                menu = new ModMenuScreen(null).showProfiles();
                mc.gui.setScreen(menu);
            }
            case 60 -> {
                shot(mc, "profiletest_en.png");
                menu.debugProfileDemo();
            }
            case 65 -> shot(mc, "profiletest_en_armed.png");
            // Changing languageCode makes L.german report German on its next call and clear its
            // translation cache.
            case 70 -> mc.options.languageCode = "de_de";
            case 100 -> shot(mc, "profiletest_de.png");
            case 105 -> {
                oldScale = mc.options.guiScale().get();
                mc.options.guiScale().set(8);
                mc.resizeGui();
            }
            case 130 -> shot(mc, "profiletest_small.png");
            case 135 -> {
                mc.options.guiScale().set(oldScale);
                mc.resizeGui();
            }
            case 140 -> {
                for (String p : Profiles.list()) Profiles.delete(p);
                mc.options.languageCode = "en_us";
                System.out.println("[ProfileTest] " + (ok ? "ALL OK" : "FAILED"));
                mc.stop();
            }
        }
    }

    private static void shot(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, name, mc.gameRenderer.mainRenderTarget(), 1, m -> {});
    }

    private static void log(String s, boolean pass) {
        ok &= pass;
        System.out.println("[ProfileTest] " + (pass ? "ok   " : "FAIL ") + s);
    }

    private ProfileTest() {}
}
