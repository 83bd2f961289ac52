// Stand-in for the game's net.minecraft.client.multiplayer.chat.GuiMessageTag: holds only what this project calls.
package net.minecraft.client.multiplayer.chat;

public record GuiMessageTag(int indicatorColor, String logTag) {}
