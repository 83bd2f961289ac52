/*
 * Scripted client-side render test that runs only when the vulkanmods.glowtest system property is
 * true and a world and player exist. tick counts those ticks and at fixed counts switches shader
 * settings, runs server commands to build a scene, and grabs screenshots, first in an overworld
 * room of ores and armor stands, then in the End with two volume resolutions. Settings are
 * snapshotted first and restored at the end along with the selected resource packs, and then the
 * game stops.
 */
package dev.ralvevo.vulkanmods.shader;

import com.google.gson.JsonObject;

import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.module.ShaderSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.repository.PackRepository;

public final class GlowTest {

    private GlowTest() {}

    private static final String PACK = "file/Enchantment Outlines.zip";

    private static final String[] ORES = {
            "coal_ore", "iron_ore", "copper_ore", "gold_ore", "redstone_ore",
            "lapis_ore", "diamond_ore", "emerald_ore", "deepslate_diamond_ore",
            "deepslate_redstone_ore", "nether_quartz_ore"
    };

    /**
     * Counts only ticks that pass the guards in tick, so the schedule starts once a world is
     * loaded.
     */
    private static int ticks;

    /**
     * Shader settings exported at tick 40, imported back at 520 and 900.
     */
    private static JsonObject snapshot;

    /**
     * Pack selection at tick 40, restored at 900 if it differs.
     */
    private static Collection<String> packsBefore;

    public static void tick(Minecraft mc) {
        if (!Boolean.getBoolean("vulkanmods.glowtest")) return;
        if (mc.level == null || mc.player == null) return;
        ticks++;
        ShaderSettings s = Modules.SHADERS;

        switch (ticks) {

            case 40 -> {
                // Keeps the game ticking while unfocused and hides the HUD so screenshots show
                // only the scene.
                mc.options.pauseOnLostFocus = false;
                if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
                s.setEnabled(true);
                s.perfGuard.set(false);
                s.applyQuality("Ultra");
                s.oreGlow.set(true);
                s.emissive.set(true);
                snapshot = s.exportJson();
                PackRepository repo = mc.getResourcePackRepository();
                // Reloading first refreshes the available ids checked below.
                repo.reload();
                packsBefore = new ArrayList<>(repo.getSelectedIds());
                // The pack is added only when present and not already selected; otherwise the
                // available ids are logged.
                if (repo.getAvailableIds().contains(PACK) && !packsBefore.contains(PACK)) {
                    List<String> sel = new ArrayList<>(packsBefore);
                    sel.add(PACK);
                    repo.setSelected(sel);
                    mc.reloadResourcePacks();
                    System.out.println("VMGLOW pack enabled");
                } else
                    System.out.println("VMGLOW pack not found: " + repo.getAvailableIds());
            }

            case 120 -> {
                cmd(mc, "gamemode creative @a");
                cmd(mc, "execute in minecraft:overworld run tp @a 0 199 2 180 8");
            }

            case 200 -> {
                cmd(mc, "time set 18000");
                cmd(mc, "weather clear");
                cmd(mc, "gamemode creative @a");
                // Hollow stone box from -7,198,-8 to 7,207,6 forms the room around the player.
                cmd(mc, "execute in minecraft:overworld run fill -7 198 -8 7 207 6 minecraft:stone hollow");
                for (int i = 0; i < ORES.length; i++) {
                    // Eleven ores at x = -5 + i give columns -5 to 5 along the z = -8 wall, each
                    // six blocks tall (y 199-204).
                    int x = -5 + i;
                    cmd(mc, "execute in minecraft:overworld run fill " + x + " 199 -8 " + x + " 204 -8 minecraft:" + ORES[i]);
                }
                cmd(mc, "execute in minecraft:overworld run fill -7 199 -6 -7 201 -3 minecraft:diamond_ore");
                cmd(mc, "execute in minecraft:overworld run fill 7 199 -6 7 201 -3 minecraft:deepslate_gold_ore");
                cmd(mc, "execute in minecraft:overworld run fill -2 198 -4 2 198 -2 minecraft:redstone_ore");
                cmd(mc, "execute in minecraft:overworld run kill @e[type=minecraft:armor_stand]");
                // Shared enchantment component for the first stand's armor; the second stand's
                // iron gear has none.
                String g = "components:{\"minecraft:enchantments\":{\"minecraft:unbreaking\":3}}";
                cmd(mc, "execute in minecraft:overworld run summon minecraft:armor_stand -2 199 -5 {Rotation:[0f,0f],ShowArms:1b,"
                        + "equipment:{head:{id:\"minecraft:diamond_helmet\"," + g + "},"
                        + "chest:{id:\"minecraft:diamond_chestplate\"," + g + "},"
                        + "legs:{id:\"minecraft:diamond_leggings\"," + g + "},"
                        + "feet:{id:\"minecraft:diamond_boots\"," + g + "},"
                        + "mainhand:{id:\"minecraft:diamond_sword\",components:{\"minecraft:enchantments\":{\"minecraft:sharpness\":5}}}}}");
                cmd(mc, "execute in minecraft:overworld run summon minecraft:armor_stand 2 199 -5 {Rotation:[0f,0f],ShowArms:1b,"
                        + "equipment:{chest:{id:\"minecraft:iron_chestplate\"},mainhand:{id:\"minecraft:iron_sword\"}}}");
                cmd(mc, "item replace entity @a weapon.mainhand with minecraft:diamond_sword[minecraft:enchantments={\"minecraft:sharpness\":5}]");
                cmd(mc, "execute in minecraft:overworld run tp @a 0 199 2 180 8");
            }

            case 320 -> shot(mc, "room_ores_on");

            // Moves close to the armor stands; the next screenshots cover emissive on, emissive
            // off and shader off from here.
            case 322 -> cmd(mc, "execute in minecraft:overworld run tp @a -2 199.5 -3 180 10");

            case 340 -> shot(mc, "stand_close");

            case 342 -> s.emissive.set(false);

            case 350 -> shot(mc, "stand_close_emissive_off");

            case 352 -> s.setEnabled(false);

            case 360 -> shot(mc, "stand_close_shader_off");

            case 362 -> {
                s.setEnabled(true);
                s.emissive.set(true);
                cmd(mc, "execute in minecraft:overworld run tp @a 0 199 2 180 8");
            }

            // Toggling ore glow rebuilds chunks explicitly so the room_ores_off capture at 395
            // shows the change.
            case 368 -> { s.oreGlow.set(false); OreGlow.rebuildChunks(); }

            case 395 -> shot(mc, "room_ores_off");

            case 400 -> { s.oreGlow.set(true); OreGlow.rebuildChunks(); s.emissive.set(false); }

            case 460 -> shot(mc, "room_emissive_off");

            case 470 -> s.setEnabled(false);

            case 510 -> shot(mc, "room_shader_off");

            // Each End shot follows a fresh endView teleport, and volumeRes switches between its
            // two values in between, giving shots of both at both viewpoints.
            case 520 -> {
                s.importJson(snapshot);
                s.setEnabled(true);
                cmd(mc, "gamemode spectator @a");
                endView(mc, s, 0);
            }

            case 650 -> endView(mc, s, 0);
            case 660 -> shot(mc, "end_half");

            case 670 -> s.volumeRes.set("Voll");

            case 710 -> endView(mc, s, 0);
            case 720 -> shot(mc, "end_full");

            case 722 -> s.volumeRes.set("Halb");

            case 735 -> endView(mc, s, 0);
            case 745 -> shot(mc, "end_half_again");

            case 750 -> endView(mc, s, 1);
            case 810 -> endView(mc, s, 1);
            case 820 -> shot(mc, "end_low_half");

            case 830 -> s.volumeRes.set("Voll");

            case 870 -> endView(mc, s, 1);
            case 880 -> shot(mc, "end_low_full");

            case 900 -> {
                s.importJson(snapshot);
                s.setEnabled(true);
                PackRepository repo = mc.getResourcePackRepository();
                // Pack selection is restored and reloaded only when it differs from the one saved
                // at tick 40.
                if (packsBefore != null && !packsBefore.equals(new ArrayList<>(repo.getSelectedIds()))) {
                    repo.setSelected(packsBefore);
                    mc.reloadResourcePacks();
                }
                System.out.println("VMGLOW done");
            }

            case 960 -> mc.stop();

            default -> {}
        }
    }

    private static void endView(Minecraft mc, ShaderSettings s, int v) {
        // Yaw follows the bhAzimuth setting: azimuth 30 gives yaw 210 at the first viewpoint and
        // 270 at the second.
        int yaw = 180 + s.bhAzimuth.get().intValue();
        cmd(mc, v == 0
                ? "execute in minecraft:the_end run tp @a 0 78 0 " + yaw + " -20"
                : "execute in minecraft:the_end run tp @a 0 100 -60 " + (yaw + 60) + " 5");
    }

    private static void shot(Minecraft mc, String name) {
        // Writes vmtest_<name>.png into the game directory from the main render target; the result
        // callback is ignored.
        Screenshot.grab(mc.gameDirectory, "vmtest_" + name + ".png", mc.gameRenderer.mainRenderTarget(), 2, m -> {});
        System.out.println("VMGLOW shot " + name);
    }

    private static void cmd(Minecraft mc, String c) {
        IntegratedServer srv = mc.getSingleplayerServer();
        // Commands run on the integrated server's thread with its command source; without a
        // singleplayer server nothing runs.
        if (srv != null) srv.execute(() -> srv.getCommands().performPrefixedCommand(srv.createCommandSourceStack(), c));
    }
}
