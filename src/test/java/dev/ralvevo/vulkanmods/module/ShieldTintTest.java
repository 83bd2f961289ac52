/*
 * Puts an enemy husk holding a shield near a freshly built local player and checks the shield
 * status module's tint. The tint is green while the shield is ready and red once a shield-break
 * sound plays near the enemy. It returns to the ready colour after exactly DISABLE_TICKS ticks.
 * leaveWorld clears level and player afterwards because the test installs them on the shared
 * Minecraft instance.
 */
package dev.ralvevo.vulkanmods.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ShieldTintTest {

    @AfterEach
    void leaveWorld() {
        Minecraft.getInstance().level = null;
        Minecraft.getInstance().player = null;
    }

    /**
     * A colour counts as red when its red byte (bits 16 to 23) is larger than its green byte (bits
     * 8 to 15); blue and alpha are ignored.
     */
    private static boolean red(int c) { return (c >> 16 & 0xFF) > (c >> 8 & 0xFF); }

    @Test
    void disableSoundTintsEnemyShieldRedUntilTheMarkRunsOut() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel();
        mc.level = level;
        mc.player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Alex"), new ClientPacketListener(level));
        MiniMods.ShieldStatus status = Modules.SHIELD_STATUS;
        status.setEnabled(true);
        Monster enemy = new Monster(EntityTypes.HUSK, level);
        enemy.setPos(4, 64, 0);
        ItemStack shield = new ItemStack(Items.SHIELD);
        enemy.setItemSlot(EquipmentSlot.MAINHAND, shield);
        level.addFreshEntity(enemy);

        int ready = status.tintFor(enemy, shield);
        // -1 is excluded, so the ready shield must get a real colour and not the no-tint value.
        assertTrue(ready != -1 && !red(ready), "ready shield is green");

        // The sound plays at 4.2, 64, 0.1, close to but not exactly at the enemy's 4, 64, 0, and
        // still marks that enemy.
        ShieldTint.onSound(SoundEvents.SHIELD_BREAK, 4.2, 64, 0.1);
        assertTrue(red(status.tintFor(enemy, shield)));
        // After DISABLE_TICKS - 1 ticks the mark is still live, and one more tick clears it, which
        // pins the mark's lifetime to exactly DISABLE_TICKS ticks.
        for (int i = 0; i < ShieldTint.DISABLE_TICKS - 1; i++) status.tick(mc);
        assertTrue(ShieldTint.disabled(enemy));
        status.tick(mc);
        assertEquals(ready, status.tintFor(enemy, shield));
    }
}
