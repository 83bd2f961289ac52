// Stand-in for the game's net.minecraft.client.player.LocalPlayer: holds only what this project calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.phys.Vec2;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    private final StatsCounter stats = new StatsCounter();
    /** The movement input, read from the keys each tick. */
    public ClientInput input = new KeyboardInput(Minecraft.getInstance().options);
    /** Blocks walked per tick at full input. */
    private static final double WALK_STEP = 0.216;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    public StatsCounter getStats() { return stats; }

    /** One tick: the input reads the keys, then the player takes a walking step along its move vector. */
    @Override
    public void tick() {
        super.tick();
        input.tick();
        Vec2 m = input.getMoveVector();
        double sin = Math.sin(Math.toRadians(getYRot())), cos = Math.cos(Math.toRadians(getYRot()));
        // Moves straight by a fixed step with no gravity, collision or speed changes, unlike the
        // game, which moves the player through its physics.
        setPos(getX() + (m.x * cos - m.y * sin) * WALK_STEP, getY(), getZ() + (m.y * cos + m.x * sin) * WALK_STEP);
    }

    /** Back to full health. */
    public void respawn() { setHealth(getMaxHealth()); }

    /** The message goes to the HUD's overlay line. */
    public void sendOverlayMessage(Component message) { Minecraft.getInstance().gui.hud.setOverlayMessage(message); }
}
