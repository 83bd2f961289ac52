// Stand-in for the game's com.mojang.blaze3d.platform.Lighting: holds only what this project calls.
package com.mojang.blaze3d.platform;

/** Which light setup the next draws use. */
public class Lighting {
    private Entry current = Entry.LEVEL;

    /**
     * Only stores the entry; the game's Lighting also sets up the light directions the shaders
     * read.
     */
    public void setupFor(Entry e) { current = e; }

    public enum Entry { LEVEL, ITEMS_FLAT, ITEMS_3D, ENTITY_IN_UI }
}
