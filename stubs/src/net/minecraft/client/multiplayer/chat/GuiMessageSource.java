// Stand-in for the game's net.minecraft.client.multiplayer.chat.GuiMessageSource: holds only what this project calls.
package net.minecraft.client.multiplayer.chat;

public enum GuiMessageSource { PLAYER, SYSTEM_SERVER, SYSTEM_CLIENT }
