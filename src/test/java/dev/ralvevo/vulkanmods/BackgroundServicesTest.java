/*
 * Starts the game once through ExampleHost in a temporary directory and checks three services
 * driven by client ticks: the custom cape file, the combat and movement stats, and the session
 * recap file. Each test loads a world at 0.5, 64, 0.5 and ticks once before it runs. Afterwards it
 * leaves the world with a tick, so per-world state such as the recap is written and reset between
 * tests.
 */
package dev.ralvevo.vulkanmods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import host.ExampleHost;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Background services run from VulkanMods.tick: custom cape (J95), stats (J98), session recap (J99). */
class BackgroundServicesTest {
    /**
     * One directory serves every test as the game directory, so files written by one test remain
     * for the next unless they are deleted.
     */
    @TempDir static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
    }

    @BeforeEach
    void world() {
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
        ExampleHost.tick(mc);
    }

    @AfterEach
    void leave() {
        mc.disconnectWithSavingScreen();
        ExampleHost.tick(mc);
    }

    static Chicken chicken(double x, double y, double z) {
        Chicken c = new Chicken(EntityTypes.CHICKEN, mc.level);
        c.setPos(x, y, z);
        mc.level.addFreshEntity(c);
        return c;
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) ExampleHost.tick(mc);
    }

    @Test
    void capeFileIsWornByTheOwnPlayerOnly() throws Exception {
        var other = new AbstractClientPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Alex"));
        var plain = other.getSkin().cape();
        Path file = Files.createDirectories(dir.resolve("ralvevo")).resolve("cape.png");
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
        // The own player must pick the file up within 20 ticks, while the other player's cape
        // stays unchanged.
        ticks(20);
        // AbstractClientPlayerCapeMixin hands the loaded cape to the game's skin lookup.
        assertTrue(mc.player.getSkin().cape().id().getPath().startsWith("capes/custom_"));
        assertEquals(plain, other.getSkin().cape());
        Files.delete(file);
        // After the file is deleted, the own cape falls back to the plain value.
        ticks(20);
        assertEquals(plain, mc.player.getSkin().cape());
    }

    @Test
    void statsMeasureSpeedReachAndCombos() {
        mc.player.hurtTime = 10; // getting hurt breaks any combo
        ExampleHost.tick(mc);
        assertEquals(0, Stats.combo + Stats.comboMobs + Stats.comboPlayers);
        mc.player.hurtTime = 0;
        mc.player.setPos(0.75, 64, 0.5);
        ExampleHost.tick(mc);
        // Moving 0.25 blocks in one tick gives 5.0 blocks per second at 20 ticks a second.
        assertEquals(5.0, Stats.speed, 1e-9);
        Chicken c = chicken(3.5, 65, 0.5);
        // One hit on a player and two on the chicken: combo counts all 3, comboMobs the 2 chicken
        // hits, and comboPlayers the 1 player hit.
        mc.gameMode.attack(mc.player, new Player(mc.level, new GameProfile(UUID.randomUUID(), "Alex")));
        mc.gameMode.attack(mc.player, c);
        mc.gameMode.attack(mc.player, c);
        // nearest point of the chicken's box (x 3.3) from the eye at x 0.75
        assertEquals(2.55, Stats.lastReach, 1e-6);
        assertEquals(List.of(3, 2, 1), List.of(Stats.combo, Stats.comboMobs, Stats.comboPlayers));
    }

    @Test
    void recapFileCountsKillsAndDeathsOfTheSession() throws Exception {
        Path recap = dir.resolve("vulkanmods/recap");
        // dir is shared, so recap files from earlier runs are deleted and exactly one file is
        // expected after leaving.
        if (Files.isDirectory(recap)) try (var old = Files.list(recap)) { for (Path p : old.toList()) Files.delete(p); }
        Chicken c = chicken(2.5, 64, 0.5);
        Chicken missed = chicken(-2.5, 64, 0.5);
        mc.gameMode.attack(mc.player, c);
        mc.getConnection().handleEntityEvent(new ClientboundEntityEventPacket(c.getId(), (byte) 3));
        // The same entity event on the attacked chicken and on the untouched one yields a single
        // mob kill, so only entities the player hit are counted.
        mc.getConnection().handleEntityEvent(new ClientboundEntityEventPacket(missed.getId(), (byte) 3));
        // A combat kill packet naming the own player counts as one death.
        mc.getConnection().handlePlayerCombatKill(new ClientboundPlayerCombatKillPacket(mc.player.getId(), Component.empty()));
        leave(); // the session is written when the world is left
        List<Path> files;
        try (var l = Files.list(recap)) { files = l.toList(); }
        assertEquals(1, files.size());
        JsonObject o = JsonParser.parseString(Files.readString(files.get(0))).getAsJsonObject();
        assertEquals("world", o.get("name").getAsString());
        JsonObject stats = o.getAsJsonObject("stats");
        assertEquals(1, stats.get("mob_kills").getAsInt());
        assertEquals(1, stats.get("deaths").getAsInt());
        // With no player kill, the key is absent rather than 0.
        assertNull(stats.get("player_kills"));
    }
}
