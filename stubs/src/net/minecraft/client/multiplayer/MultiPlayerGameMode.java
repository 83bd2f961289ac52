// Stand-in for the game's net.minecraft.client.multiplayer.MultiPlayerGameMode: holds only what this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;

/** The local player's actions as sent to the server; the stand-in sends nothing. */
public class MultiPlayerGameMode {
    /**
     * Fixed to survival here, unlike the game's mode, which follows what the server sets.
     */
    private final GameType localPlayerMode = GameType.SURVIVAL;

    public GameType getPlayerMode() { return localPlayerMode; }

    public void attack(Player player, Entity target) {}

    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) { return InteractionResult.PASS; }

    public void releaseUsingItem(Player player) { player.stopUsingItem(); }
}
