// Stand-in for the game's net.minecraft.client.multiplayer.PlayerInfo: holds only what this project calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

/** A player in the tab list: profile and latency in ms. */
public class PlayerInfo {
    private final GameProfile profile;
    private final int latency;

    public PlayerInfo(GameProfile profile, int latency) {
        this.profile = profile;
        this.latency = latency;
    }

    public GameProfile getProfile() { return profile; }

    public int getLatency() { return latency; }

    /**
     * Always the default skin for the id, unlike the game's entry, which loads the profile's own
     * skin.
     */
    public PlayerSkin getSkin() { return DefaultPlayerSkin.get(profile.id()); }
}
