// Stand-in for the game's com.mojang.blaze3d.platform.FramerateLimitTracker: holds only what this project calls.
package com.mojang.blaze3d.platform;

import net.minecraft.client.Options;

/** The frame rate the render loop is held to. */
public class FramerateLimitTracker {
    private final Options options;

    public FramerateLimitTracker(Options options) { this.options = options; }

    /**
     * Always the option's value; the game lowers the limit while the window is minimized or the
     * player is idle.
     */
    public int getFramerateLimit() { return options.framerateLimit().get(); }
}
