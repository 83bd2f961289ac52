// Stand-in for the game's net.minecraft.client.gui.components.DebugScreenOverlay: holds only what this project calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.components.debug.DebugScreenEntryList;

public class DebugScreenOverlay {
    private final DebugScreenEntryList entries;

    public DebugScreenOverlay(DebugScreenEntryList entries) { this.entries = entries; }

    /** True while the overlay is open or an entry is pinned on. */
    public boolean showDebugScreen() { return entries.isOverlayVisible() || entries.anyAlwaysOn(); }
}
