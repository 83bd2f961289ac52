package dev.ralvevo.vulkanmods.module;

import static dev.ralvevo.vulkanmods.module.TextRec.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import dev.ralvevo.vulkanmods.Stats;

import host.ExampleHost;

import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Monster;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The text HUD modules: what each shows for the game state the host sets up. */
class HudModulesTest {
    @TempDir static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        Locale.setDefault(Locale.ROOT);
        mc = ExampleHost.start(dir);
        ExampleHost.loadWorld(mc, 12.4, 64, -3.2);
    }

    @Test
    void fpsShowsTheFramesOfTheLastSecond() {
        long end = System.nanoTime() + 1_500_000_000L;
        while (mc.getFps() == 0 && System.nanoTime() < end) ExampleHost.tick(mc);
        assertTrue(mc.getFps() > 0);
        assertEquals("FPS " + mc.getFps(), text(Modules.FPS));
    }

    @Test
    void cpsCountsMouseClicks() {
        for (int i = 0; i < 3; i++) KeyMapping.click(new InputConstants.Key(InputConstants.Type.MOUSE, 1));
        KeyMapping.click(new InputConstants.Key(InputConstants.Type.MOUSE, 3));
        assertEquals("CPS 3 | 1", text(Modules.CPS));
    }

    @Test
    void keystrokesLightAHeldKey() {
        var ks = Modules.KEYSTROKES;
        KeyMapping.set(mc.options.keyUp.getDefaultKey(), true);
        TextRec g = TextRec.draw(ks);
        KeyMapping.set(mc.options.keyUp.getDefaultKey(), false);
        assertEquals(ks.pressedText.get(), g.colors.get(g.texts.indexOf("W")));
        assertEquals(ks.textColor.get(), g.colors.get(g.texts.indexOf("A")));
    }

    @Test
    void pingShowsTheTabListLatencyOffSingleplayer() {
        assertNull(text(Modules.PING));
        var server = mc.singleplayerServer;
        mc.singleplayerServer = null;
        mc.connection.getOnlinePlayers().add(new PlayerInfo(mc.player.getGameProfile(), 85));
        try {
            TextRec g = TextRec.draw(Modules.PING);
            assertEquals("Ping 85 ms", g.joined());
            assertEquals(0xFFFFD166, g.colors.get(1));
        } finally {
            mc.singleplayerServer = server;
            mc.connection.getOnlinePlayers().clear();
        }
    }

    @Test
    void coordinatesShowThePlayerPosition() {
        mc.player.setPos(12.4, 64, -3.2);
        assertEquals("X 12  Y 64  Z -3", TextRec.draw(Modules.COORDINATES).texts.get(0));
    }

    @Test
    void clockShowsRealAndGameTime() {
        var clock = Modules.CLOCK;
        clock.gameTime.set(true);
        mc.level.setDayTime(18000 + 24000);
        var hhmm = DateTimeFormatter.ofPattern("HH:mm");
        String before = LocalTime.now().format(hhmm);
        var lines = TextRec.draw(clock).texts;
        assertTrue(List.of(before, LocalTime.now().format(hhmm)).contains(lines.get(0)), lines.get(0));
        assertEquals("Ingame 00:00", lines.get(1));
    }

    @Test
    void playtimeCountsFromEnteringTheWorld() {
        Stats.sessionStart = System.currentTimeMillis() - 3_725_000;
        assertEquals("Spielzeit 1:02:05", text(Modules.PLAYTIME));
    }

    @Test
    void potionEffectsListNameLevelAndTimeLeft() {
        mc.player.addEffect(new MobEffectInstance(MobEffects.SPEED, 1800, 1));
        var lines = TextRec.draw(Modules.POTION_EFFECTS).texts;
        mc.player.removeEffect(MobEffects.SPEED);
        assertTrue(lines.get(0).endsWith(" II"), lines.toString());
        assertEquals("1:30", lines.get(1));
    }

    @Test
    void reachAndComboFollowAttacks() {
        mc.player.setPos(12.4, 64, -3.2);
        Monster husk = new Monster(EntityTypes.HUSK, mc.level);
        husk.setPos(15.4, 64, -3.2);
        mc.level.addFreshEntity(husk);
        mc.gameMode.attack(mc.player, husk);
        mc.gameMode.attack(mc.player, husk);
        double gap = husk.getBoundingBox().minX - 12.4;
        assertEquals("Reach " + String.format("%.2f", gap), text(Modules.REACH));
        assertEquals("Combo 2", text(Modules.COMBO));
    }

    @Test
    void gettingHurtEndsTheCombo() {
        Monster husk = new Monster(EntityTypes.HUSK, mc.level);
        mc.gameMode.attack(mc.player, husk);
        mc.player.hurtTime = 10;
        ExampleHost.tick(mc);
        mc.player.hurtTime = 0;
        assertNull(text(Modules.COMBO));
    }

    @Test
    void momentumShowsHorizontalSpeed() {
        ExampleHost.tick(mc);
        mc.player.setPos(mc.player.getX() + 0.3, 70, mc.player.getZ() + 0.4);
        ExampleHost.tick(mc);
        assertEquals("Speed 10.00 m/s", text(Modules.MOMENTUM));
    }

    @Test
    void serverAddressShowsTheServerOrSingleplayer() {
        assertEquals("Server Einzelspieler", text(Modules.SERVER_ADDRESS));
        mc.currentServer = new ServerData("Test", "play.example.net");
        try {
            assertEquals("Server play.example.net", text(Modules.SERVER_ADDRESS));
        } finally {
            mc.currentServer = null;
        }
    }
}
