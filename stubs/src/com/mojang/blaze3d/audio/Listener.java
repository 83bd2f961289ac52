// Stand-in for the game's com.mojang.blaze3d.audio.Listener: holds only what this project calls.
package com.mojang.blaze3d.audio;

public class Listener {
    private ListenerTransform transform = ListenerTransform.INITIAL;

    /**
     * Only stored; the game's Listener also passes it to OpenAL.
     */
    public void setTransform(ListenerTransform transform) { this.transform = transform; }
    public void reset() { transform = ListenerTransform.INITIAL; }
}
