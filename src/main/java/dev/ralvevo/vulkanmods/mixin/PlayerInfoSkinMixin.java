/*
 * Overrides the skin that a player-info entry reports with a newer skin that the skin service
 * holds for the same profile, if there is one.
 */
package dev.ralvevo.vulkanmods.mixin;

import com.mojang.authlib.GameProfile;

import dev.ralvevo.vulkanmods.skin.SkinService;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Skin sync: a skin looked up again since joining replaces the one the game fetched at join.
@Mixin(PlayerInfo.class)
public abstract class PlayerInfoSkinMixin {

    /**
     * Shadowed so the injection can read the entry's profile and look up its UUID.
     */
    @Shadow public abstract GameProfile getProfile();

    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void vulkanmods$liveSkin(CallbackInfoReturnable<PlayerSkin> cir) {
        // The lookup is repeated on every getSkin call, keyed by the profile's UUID.
        PlayerSkin s = SkinService.live(getProfile().id());
        // A null result means the service holds no newer skin, so the game's own return value
        // stands.
        if (s != null) cir.setReturnValue(s);
    }
}
