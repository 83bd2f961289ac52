// Stand-in for the game's net.minecraft.client.gui.components.debug.DebugScreenEntries: holds only what this project calls.
package net.minecraft.client.gui.components.debug;

import net.minecraft.resources.Identifier;

public class DebugScreenEntries {
    public static final Identifier FPS = Identifier.withDefaultNamespace("fps");
    public static final Identifier ENTITY_HITBOXES = Identifier.withDefaultNamespace("entity_hitboxes");
}
