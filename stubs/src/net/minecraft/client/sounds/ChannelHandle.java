// Stand-in for the game's net.minecraft.client.sounds.ChannelHandle: holds only what this project calls.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import java.util.function.Consumer;

/** The handle of one channel; operations on the channel go through it. */
public class ChannelHandle {
    private final Channel channel;

    public ChannelHandle(Channel channel) { this.channel = channel; }

    /**
     * Runs the operation at once on the calling thread, whereas the game queues it to run on its
     * sound thread.
     */
    public void execute(Consumer<Channel> op) { op.accept(channel); }
}
