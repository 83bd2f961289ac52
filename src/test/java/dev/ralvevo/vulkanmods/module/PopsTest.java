/*
 * Drives Pops with raw entity events on a freshly built local player and checks that the
 * totem-pops module reads the per-UUID count that Pops keeps. Three events with code 35 count as
 * three pops, another code is ignored, and the tab text renders the count as " -3".
 * resetWithMessage clears the count, after which text returns null so nothing is added to the tab
 * row.
 */
package dev.ralvevo.vulkanmods.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.Test;

class PopsTest {

    @Test
    void totemPopsCountShowInTabAndReset() {
        ClientLevel level = new ClientLevel();
        LocalPlayer p = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Alex"), new ClientPacketListener(level));
        // Only code 35 raises the count; the event with code 2 leaves it at 3.
        for (int i = 0; i < 3; i++) Pops.onEntityEvent(p, (byte) 35);
        Pops.onEntityEvent(p, (byte) 2); // any other entity event is no pop
        assertEquals(3, Pops.count(p.getUUID()));
        assertEquals(" -3", Modules.TOTEM_POPS.text(p.getUUID(), true).getString());

        Modules.TOTEM_POPS.resetWithMessage(Minecraft.getInstance());
        assertEquals(0, Pops.count(p.getUUID()));
        assertNull(Modules.TOTEM_POPS.text(p.getUUID(), true));
    }
}
