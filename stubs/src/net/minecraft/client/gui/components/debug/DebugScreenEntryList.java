// Stand-in for the game's net.minecraft.client.gui.components.debug.DebugScreenEntryList: holds only what this project calls.
package net.minecraft.client.gui.components.debug;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Each debug entry's status and whether the debug overlay (F3) is open. */
public class DebugScreenEntryList {
    private final Map<Identifier, DebugScreenEntryStatus> status = new HashMap<>();
    private boolean overlayVisible;

    public void setStatus(Identifier id, DebugScreenEntryStatus s) { status.put(id, s); }

    public DebugScreenEntryStatus getStatus(Identifier id) { return status.getOrDefault(id, DebugScreenEntryStatus.NEVER); }

    public boolean isOverlayVisible() { return overlayVisible; }

    public void toggleOverlay() { overlayVisible = !overlayVisible; }

    public boolean isCurrentlyEnabled(Identifier id) {
        DebugScreenEntryStatus s = getStatus(id);
        return s == DebugScreenEntryStatus.ALWAYS_ON || s == DebugScreenEntryStatus.IN_OVERLAY && overlayVisible;
    }

    public boolean anyAlwaysOn() { return status.containsValue(DebugScreenEntryStatus.ALWAYS_ON); }
}
