/*
 * After the client handles a sound packet from the server, this mixin passes the sound and its x,
 * y, z position to ShieldTint. It does so only while the shield-status module and its enemies
 * option are both on.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.module.MiniMods;
import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.module.ShieldTint;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Forwards server sound events to the shield tint tracker. */
@Mixin(ClientPacketListener.class)
public class ClientPacketListenerSoundMixin {
    /**
     * TAIL injection, so the vanilla handling of the packet has already run before the tracker
     * sees it.
     */
    @Inject(method = "handleSoundEvent", at = @At("TAIL"))
    private void vulkanmods$sound(ClientboundSoundPacket packet, CallbackInfo ci) {
        MiniMods.ShieldStatus m = Modules.SHIELD_STATUS;
        if (m.on() && m.enemies.on())
            ShieldTint.onSound(packet.getSound(), packet.getX(), packet.getY(), packet.getZ());
    }
}
