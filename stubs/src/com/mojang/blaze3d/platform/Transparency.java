// Stand-in for the game's com.mojang.blaze3d.platform.Transparency: holds only what this project calls.
package com.mojang.blaze3d.platform;

/** Whether an image area holds fully transparent and/or partly transparent pixels. */
public record Transparency(boolean hasTransparent, boolean hasTranslucent) {
    public static final Transparency NONE = new Transparency(false, false);
}
