// Stand-in for the game's net.minecraft.client.gui.screens.debug.DebugOptionsScreen: holds only what this project calls.
package net.minecraft.client.gui.screens.debug;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DebugOptionsScreen extends Screen {
    public DebugOptionsScreen() { super(Component.literal("Debug Options")); }
}
