/*
 * Hooks the client's multiplayer game mode to feed two trackers. Attacks go to Stats when made by
 * a LocalPlayer, and always go to Recap. For item use on a block, the head hook records the held
 * item and Recap's snapshot of nearby blocks. The return hook passes both to Recap only when the
 * action was consumed.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.Recap;
import dev.ralvevo.vulkanmods.Stats;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
public class MultiPlayerGameModeMixin {
    /**
     * Written at the head of useItemOn and read at its return; both fields rely on the two hooks
     * running as a pair on the same call.
     */
    @Unique private BlockState[] vulkanmods$before;
    @Unique private Item vulkanmods$held;

    // Reports attacks by the local player to Stats and Recap.
    @Inject(method = "attack", at = @At("HEAD"))
    private void vulkanmods$attack(Player player, Entity target, CallbackInfo ci) {
        if (player instanceof LocalPlayer local) Stats.onAttack(local, target);
        // Recap is told of every attack, including attacks whose player is not a LocalPlayer.
        Recap.onAttack(target);
    }

    // Snapshots the blocks around the hit before a use so Recap can diff them afterwards.
    @Inject(method = "useItemOn", at = @At("HEAD"))
    private void vulkanmods$useBefore(LocalPlayer player, InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
        // The item is captured before the use, since the use may change or use up the stack in
        // hand.
        vulkanmods$held = player.getItemInHand(hand).getItem();
        vulkanmods$before = Recap.beforeUse(Minecraft.getInstance(), hit);
    }

    @Inject(method = "useItemOn", at = @At("RETURN"))
    private void vulkanmods$useAfter(LocalPlayer player, InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
        if (cir.getReturnValue().consumesAction()) {
            Recap.afterUse(Minecraft.getInstance(), hit, vulkanmods$held, vulkanmods$before);
        }
        // The snapshot is cleared on every return; vulkanmods$held keeps its last value.
        vulkanmods$before = null;
    }
}
