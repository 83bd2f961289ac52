// Stand-in for the game's net.minecraft.client.gui.screens.ChatScreen: holds only what this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    public ChatScreen() { super(Component.empty()); }
}
