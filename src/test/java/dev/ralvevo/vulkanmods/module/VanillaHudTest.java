/*
 * Checks the wrappers that move, scale and hide vanilla HUD draws, and the boss bar colouring. The
 * scoreboard test sets a position and scale, then runs a callback inside sb.render and reads where
 * the pose maps a fixed point; once hidden, the callback never runs. The boss bar test calls
 * BossHealthOverlay's private extractBar by reflection with a TextRec, so the colour-taking sprite
 * blits can be read. In "Pro Boss" mode both bar layers are drawn with white sprites tinted in the
 * wither colour. In "Original" mode no blit goes through the overloads TextRec records.
 */
package dev.ralvevo.vulkanmods.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ExampleHost;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.BossEvent;

import org.joml.Vector2f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Vanilla HUD elements moved, scaled, hidden; boss bars tinted through the boss overlay. */
class VanillaHudTest {
    @TempDir static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
    }

    @Test
    void movesScalesAndHidesTheVanillaDraw() {
        var sb = Modules.SCOREBOARD;
        TextRec g = new TextRec();
        int sw = g.guiWidth(), sh = g.guiHeight();
        sb.setEnabled(true);
        sb.moveTo(20, 30, sw, sh);
        sb.setScale(2f);
        int[] box = sb.box(sw, sh);
        int[] at = new int[2];
        sb.render(g, () -> {
            // The point sw - 110, sh/2 - 50 is taken as the scoreboard's unmoved top-left; after
            // moveTo and scale 2, the pose must map it to 20, 30.
            Vector2f p = g.pose().transformPosition(new Vector2f(sw - 110, sh / 2f - 50));
            at[0] = Math.round(p.x);
            at[1] = Math.round(p.y);
        });
        // The box keeps the moved corner and is 220 by 200, twice the 110 by 100 it would span at
        // scale 1.
        assertEquals(List.of(20, 30, 220, 200), List.of(at[0], at[1], box[2], box[3]));
        assertEquals(List.of(20, 30), List.of(box[0], box[1]));
        boolean[] ran = {false};
        sb.hide.set(true);
        sb.render(g, () -> ran[0] = true);
        assertFalse(ran[0]);
    }

    @Test
    void bossBarTakesTheColourOfItsBoss() throws Exception {
        var bb = Modules.BOSS_BAR;
        bb.setEnabled(true);
        bb.colorMode.set("Pro Boss");
        var extractBar = BossHealthOverlay.class.getDeclaredMethod("extractBar", GuiGraphicsExtractor.class, int.class, int.class,
                BossEvent.class, int.class, Identifier[].class, Identifier[].class);
        extractBar.setAccessible(true);
        Identifier[] sprites = new Identifier[7], overlays = new Identifier[4];
        // Seven colour sprites indexed by BossBarColor ordinal and four overlay sprites, in the
        // arrays extractBar takes.
        for (int i = 0; i < 7; i++) sprites[i] = Identifier.withDefaultNamespace("boss_bar/" + BossEvent.BossBarColor.values()[i].name().toLowerCase());
        for (int i = 0; i < 4; i++) overlays[i] = Identifier.withDefaultNamespace("boss_bar/notched_" + i);
        var wither = new BossEvent(UUID.randomUUID(), Component.translatable("entity.minecraft.wither"),
                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_6);
        TextRec g = new TextRec();
        // The bar is drawn at x 10, y 12 with a width of 182.
        extractBar.invoke(new BossHealthOverlay(), g, 10, 12, wither, 182, sprites, overlays);
        String c = Integer.toHexString(bb.wither.get());
        // The bar is declared PURPLE, yet it is drawn with the white sprite and the first overlay,
        // both tinted with bb.wither, so the tint alone carries the colour.
        assertEquals(List.of("boss_bar/white#" + c, "boss_bar/notched_0#" + c), g.sprites);
        bb.colorMode.set("Original");
        TextRec plain = new TextRec();
        extractBar.invoke(new BossHealthOverlay(), plain, 10, 12, wither, 182, sprites, overlays);
        // In Original mode the bar never reaches the colour-taking blit overloads, so the recorder
        // stays empty.
        assertTrue(plain.sprites.isEmpty());
    }
}
