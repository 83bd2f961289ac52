// Stand-in for the game's net.minecraft.client.multiplayer.chat.GuiMessage: holds only what this project calls.
package net.minecraft.client.multiplayer.chat;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;

public record GuiMessage(Component content, MessageSignature signature, GuiMessageSource source, GuiMessageTag tag) {}
