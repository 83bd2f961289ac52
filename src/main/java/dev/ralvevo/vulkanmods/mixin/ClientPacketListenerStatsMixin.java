/*
 * Hooks the end of three client packet handlers to feed the Recap and Pops modules: stats awards,
 * entity events and combat kills. Each hook runs after vanilla has processed its packet.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.Recap;
import dev.ralvevo.vulkanmods.module.Pops;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundAwardStatsPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public class ClientPacketListenerStatsMixin {
    @Inject(method = "handleAwardStats", at = @At("TAIL"))
    private void vulkanmods$stats(ClientboundAwardStatsPacket packet, CallbackInfo ci) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // The packet is not passed on; Recap receives only the client instance.
        Recap.onStats(mc);
    }

    @Inject(method = "handleEntityEvent", at = @At("TAIL"))
    private void vulkanmods$entityEvent(ClientboundEntityEventPacket packet, CallbackInfo ci) {
        // The level can be null here, so the entity lookup is skipped and nothing is forwarded.
        net.minecraft.client.multiplayer.ClientLevel level = ((ClientPacketListener) (Object)this).getLevel();
        net.minecraft.world.entity.Entity e = level == null ? null : packet.getEntity(level);
        // Events for entities that are not found are dropped; Recap and Pops receive the same
        // entity and event id.
        if (e != null) {
            Recap.onEntityEvent(e, packet.getEventId());
            Pops.onEntityEvent(e, packet.getEventId());
        }
    }

    @Inject(method = "handlePlayerCombatKill", at = @At("TAIL"))
    private void vulkanmods$death(ClientboundPlayerCombatKillPacket packet, CallbackInfo ci) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Only the local player's own death is reported; kills with other player ids, or packets
        // arriving with no local player, are ignored.
        if (mc.player != null && packet.playerId() == mc.player.getId()) Recap.onOwnDeath();
    }
}
