// Stand-in for the game's net.minecraft.client.gui.components.ChatComponent: holds only what this project calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;

/** The chat history (newest first, at most 100) and the lines shown from it. */
public class ChatComponent {
    private final List<GuiMessage> allMessages = new ArrayList<>();
    private final List<GuiMessage> trimmedMessages = new ArrayList<>();

    public void addClientSystemMessage(Component c) { addMessage(c, null, GuiMessageSource.SYSTEM_CLIENT, null); }

    private void addMessage(Component contents, MessageSignature signature, GuiMessageSource source, GuiMessageTag tag) {
        GuiMessage m = new GuiMessage(contents, signature, source, tag);
        addMessageToDisplayQueue(m);
        addMessageToQueue(m);
    }

    private void addMessageToDisplayQueue(GuiMessage m) {
        // The game stores wrapped lines here, so its limit of 100 counts lines; this stub stores
        // whole messages.
        trimmedMessages.add(0, m);
        while (trimmedMessages.size() > 100) trimmedMessages.remove(trimmedMessages.size() - 1);
    }

    private void addMessageToQueue(GuiMessage m) {
        allMessages.add(0, m);
        while (allMessages.size() > 100) allMessages.remove(allMessages.size() - 1);
    }

    private void refreshTrimmedMessages() {
        trimmedMessages.clear();
        for (int i = allMessages.size() - 1; i >= 0; i--) addMessageToDisplayQueue(allMessages.get(i));
    }

    public boolean isChatFocused() { return Minecraft.getInstance().gui.screen() instanceof ChatScreen; }

    /**
     * Fixed here; the game works the count out from the chat height settings.
     */
    public int getLinesPerPage() { return isChatFocused() ? 20 : 10; }

    /** Draws the newest lines of a page, bottom up; drawing records nothing. */
    public void extractRenderState(GuiGraphicsExtractor g, Font font, int tickCount, int mouseX, int mouseY, DisplayMode mode, boolean changeCursor) {
        int n = Math.min(getLinesPerPage(), trimmedMessages.size());
        for (int i = 0; i < n; i++) g.text(font, trimmedMessages.get(i).content(), 2, -i * font.lineHeight, 0xFFFFFFFF);
    }

    public void captureClickableText(Font font, int mouseX, int mouseY) {}

    public enum DisplayMode { FOREGROUND, BACKGROUND }
}
