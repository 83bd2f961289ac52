// Stand-in for the game's net.minecraft.client.resources.DefaultPlayerSkin: holds only what this project calls.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/** The built-in skin every player without one of their own gets. */
public class DefaultPlayerSkin {
    private static final PlayerSkin DEFAULT = PlayerSkin.insecure(new ClientAsset.ResourceTexture(
            Identifier.withDefaultNamespace("default_skin"),
            Identifier.withDefaultNamespace("textures/default_skin.png")), null, null, PlayerModelType.WIDE);

    /**
     * The id is ignored and every player gets this one wide skin, whereas the game picks one of
     * its several default skins from the UUID.
     */
    public static PlayerSkin get(UUID id) { return DEFAULT; }
}
