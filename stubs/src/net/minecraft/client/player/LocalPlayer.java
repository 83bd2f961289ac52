// Stand-in for the game's net.minecraft.client.player.LocalPlayer: holds only what this project calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.StatsCounter;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    private final StatsCounter stats = new StatsCounter();
    /** The movement input, read from the keys each tick. */
    public ClientInput input = new KeyboardInput(Minecraft.getInstance().options);

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    public StatsCounter getStats() { return stats; }

    /** Back to full health. */
    public void respawn() { setHealth(getMaxHealth()); }

    /** The message goes to the HUD's overlay line. */
    public void sendOverlayMessage(Component message) { Minecraft.getInstance().gui.hud.setOverlayMessage(message); }
}
