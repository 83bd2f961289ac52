package dev.ralvevo.vulkanmods.module;

import static dev.ralvevo.vulkanmods.module.TextRec.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvevo.vulkanmods.gui.FoodTooltip;

import host.ExampleHost;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractMountInventoryScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HUD modules that read the player's food, inventory, equipment, cooldowns and mount. */
class ItemHudTest {
    @TempDir static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        Locale.setDefault(Locale.ROOT);
        mc = ExampleHost.start(dir);
    }

    @BeforeEach
    void freshPlayer() {
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
    }

    private static void give(ItemStack... stacks) {
        Inventory inv = mc.player.getInventory();
        for (int i = 0; i < stacks.length; i++) inv.setItem(i, stacks[i]);
    }

    @Test
    void saturationBoxShowsHungerAndWarnsWhenLow() {
        var sat = Modules.SATURATION;
        sat.display.set("Als Text");
        mc.player.getFoodData().setFoodLevel(14);
        mc.player.getFoodData().setSaturation(1.5f);
        TextRec g = TextRec.draw(sat);
        assertEquals("Sättigung 14 / 1.5", g.joined());
        assertEquals(0xFFFF4D6D, g.colors.get(1));
    }

    @Test
    void saturationOverlayLiesOnTheFoodBar() {
        var sat = Modules.SATURATION;
        sat.setEnabled(true);
        sat.display.set("Über Hungerleiste");
        TextRec g = new TextRec();
        mc.gui.hud.extractRenderState(g, mc.getDeltaTracker()); // the frame's HUD pass draws the food bar
        int right = g.guiWidth() / 2 + 91; // the food bar's right edge
        String c = Integer.toHexString(sat.barColor.get());
        assertEquals(List.of("hud/food_full@" + (right - 9) + "#" + c, "hud/food_full@" + (right - 17) + "#" + c,
                "hud/food_half@" + (right - 25) + "#" + c), g.sprites.stream().filter(s -> s.startsWith("hud/food")).toList());
    }

    @Test
    void foodTooltipShowsNutritionAndSaturation() {
        var sat = Modules.SATURATION;
        sat.setEnabled(true);
        ItemStack food = new ItemStack(Items.STONE);
        food.set(DataComponents.FOOD, new FoodProperties(5, 6f, false));
        assertEquals(Optional.of(new FoodTooltip.Data(5, 6f, sat.barColor.get())), food.getTooltipImage());
        assertEquals(Optional.empty(), new ItemStack(Items.STONE).getTooltipImage());
    }

    @Test
    void itemCounterCountsTheHeldItem() {
        give(new ItemStack(Items.STONE, 10), new ItemStack(Items.ENDER_PEARL, 4), new ItemStack(Items.STONE, 64),
                new ItemStack(Items.STONE, 57));
        assertEquals("131", text(Modules.ITEM_COUNTER));
        Modules.ITEM_COUNTER.stacks.set(true);
        assertEquals("2x64+3", text(Modules.ITEM_COUNTER));
    }

    @Test
    void potionCounterCountsKindAndEffect() {
        var pc = Modules.POTION_COUNTER;
        give(ItemStack.EMPTY, PotionContents.createItemStack(Items.SPLASH_POTION, Potions.HEALING),
                PotionContents.createItemStack(Items.SPLASH_POTION, Potions.HEALING),
                PotionContents.createItemStack(Items.SPLASH_POTION, Potions.STRENGTH),
                PotionContents.createItemStack(Items.POTION, Potions.HEALING));
        assertEquals("3", text(pc));
        pc.effect1.set("Heilung");
        assertEquals("2", text(pc));
        pc.effect1.set("Alle Effekte");
    }

    @Test
    void totemCounterCountsTotemsAndWarnsAtNone() {
        TextRec none = TextRec.draw(Modules.TOTEM_COUNTER);
        assertEquals("0", none.joined());
        assertEquals(0xFFFF4D6D, none.colors.get(0));
        give(new ItemStack(Items.TOTEM_OF_UNDYING), new ItemStack(Items.STONE), new ItemStack(Items.TOTEM_OF_UNDYING));
        assertEquals("2", text(Modules.TOTEM_COUNTER));
    }

    @Test
    void cooldownsShowWhatIsLeft() {
        var cd = Modules.COOLDOWNS;
        cd.seconds.set(true);
        ItemStack pearl = new ItemStack(Items.ENDER_PEARL, 8);
        give(pearl, new ItemStack(Items.ENDER_PEARL, 2));
        assertNull(text(cd));
        mc.player.getCooldowns().addCooldown(pearl, 20);
        for (int i = 0; i < 5; i++) mc.player.tick();
        assertEquals("75%", text(cd));
    }

    @Test
    void attackIndicatorShowsTheChargeUntilFull() {
        var ai = Modules.ATTACK_INDICATOR;
        ai.percent.set(true);
        mc.player.setAttackStrengthScale(0.45f);
        assertEquals("45%", text(ai));
        mc.player.setAttackStrengthScale(1f);
        assertNull(text(ai));
    }

    private static AbstractHorse horse() {
        AbstractHorse horse = new AbstractHorse(EntityTypes.HORSE, mc.level);
        horse.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.225);
        horse.getAttribute(Attributes.JUMP_STRENGTH).setBaseValue(0.7);
        horse.getAttribute(Attributes.MAX_HEALTH).setBaseValue(30);
        horse.setHealth(20);
        return horse;
    }

    @Test
    void horseStatsShowTheRiddenHorseInTheHud() {
        var hs = Modules.HORSE_STATS;
        hs.inHud.set(true);
        assertNull(text(hs));
        mc.player.startRiding(horse());
        assertEquals(List.of("Tempo 9.5 m/s", "Sprung 2.9 Blöcke", "Leben 15 ♥"), TextRec.draw(hs).texts);
    }

    @Test
    void horseStatsStandBesideTheMountInventory() {
        Modules.HORSE_STATS.setEnabled(true);
        var screen = new AbstractMountInventoryScreen<>(new AbstractContainerMenu(1), mc.player.getInventory(),
                Component.literal("Horse"), horse()) {};
        mc.gui.setScreen(screen);
        TextRec g = new TextRec();
        screen.extractRenderStateWithTooltipAndSubtitles(g, 0, 0, 1f);
        mc.gui.setScreen(null);
        assertTrue(g.texts.containsAll(List.of("Pferde-Werte", "Tempo 9.5 m/s", "Leben 10/15 ♥")), g.texts.toString());
    }

    @Test
    void armorHudShowsDurabilityPerPiece() {
        Modules.ARMOR_HUD.setEnabled(true);
        ItemStack helmet = new ItemStack(Items.DIAMOND_HELMET);
        helmet.setDamageValue(36);
        mc.player.setItemSlot(EquipmentSlot.HEAD, helmet);
        assertEquals(List.of("90%"), TextRec.draw(Modules.ARMOR_HUD).texts);
    }

    @Test
    void shieldStatusShowsReadyThenDisabled() {
        var ss = Modules.SHIELD_STATUS;
        ss.hud.set(true);
        ItemStack shield = new ItemStack(Items.SHIELD);
        mc.player.setItemSlot(EquipmentSlot.OFFHAND, shield);
        assertEquals("Bereit 300/300", text(ss));
        mc.player.getCooldowns().addCooldown(shield, 100);
        assertTrue(text(ss).startsWith("Deaktiviert 5.0s"), text(ss));
    }
}
