package dev.ralvevo.vulkanmods.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvevo.vulkanmods.Keys;

import host.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chat+ through the stand-in chat with ChatComponentMixin applied. */
class ChatTest {
    @TempDir static Path dir;
    static Minecraft mc;
    static ChatComponent chat;
    static final Features.Chat CHAT = Modules.CHAT;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
        CHAT.setEnabled(true);
        chat = mc.gui.hud.getChat();
    }

    @BeforeEach
    void defaults() {
        CHAT.timestamps.set(false);
        CHAT.antiSpam.set(false);
        CHAT.customLength.set(false);
        CHAT.visible.set(true);
        mc.gui.setScreen(null);
    }

    /** The history the chat keeps, newest first. */
    @SuppressWarnings("unchecked")
    static List<GuiMessage> history() throws Exception {
        var f = ChatComponent.class.getDeclaredField("allMessages");
        f.setAccessible(true);
        return (List<GuiMessage>) f.get(chat);
    }

    static void add(String s) { chat.addClientSystemMessage(Component.literal(s)); }

    /** Lines the chat overlay draws in one frame. */
    static int drawnLines() {
        int[] n = {0};
        var g = new GuiGraphicsExtractor(mc, new GuiRenderState(), 0, 0) {
            @Override public void text(Font font, Component s, int x, int y, int color, boolean shadow) { n[0]++; }
        };
        chat.extractRenderState(g, mc.font, 0, 0, 0, ChatComponent.DisplayMode.FOREGROUND, false);
        return n[0];
    }

    @Test
    void timestampGoesInFrontInTheChosenFormat() throws Exception {
        CHAT.timestamps.set(true);
        CHAT.brackets.set("< >");
        CHAT.seconds.set(true);
        add("Guten Morgen");
        String line = history().get(0).content().getString();
        assertTrue(line.matches("<\\d\\d:\\d\\d:\\d\\d> Guten Morgen"), line);
    }

    @Test
    void repeatsMergeIntoOneCountedLineOrAreHidden() throws Exception {
        CHAT.antiSpam.set(true);
        CHAT.spamMode.set("Zusammenfassen (x2)");
        add("Jetzt Ränge kaufen! Nur heute -50%");
        add("Jetzt Ränge kaufen!! Nur heute -40%");
        add("jetzt ränge kaufen nur heute -30%");
        List<String> lines = history().stream().map(m -> m.content().getString()).toList();
        assertEquals(1, lines.stream().filter(l -> l.toLowerCase().contains("ränge kaufen")).count());
        assertEquals("jetzt ränge kaufen nur heute -30% (x3)", lines.get(0));
        CHAT.spamMode.set("Ausblenden");
        int size = history().size();
        add("Jetzt Ränge kaufen! Nur heute -20%");
        assertEquals(size, history().size());
    }

    @Test
    void historyAndLinesFollowTheCustomLength() throws Exception {
        CHAT.customLength.set(true);
        CHAT.history.set(250.0);
        CHAT.lines.set(5.0);
        CHAT.linesTyping.set(12.0);
        for (int i = 0; i < 180; i++) add("Zeile " + i);
        assertTrue(history().size() >= 180, "kept " + history().size());
        assertEquals(5, chat.getLinesPerPage());
        mc.gui.setScreen(new ChatScreen());
        assertEquals(12, chat.getLinesPerPage());
        CHAT.customLength.set(false);
        assertEquals(20, chat.getLinesPerPage());
    }

    @Test
    void toggleKeyHidesTheChatExceptWhileTyping() throws Exception {
        add("Sichtbar?");
        KeyMapping.click(Keys.CHAT_TOGGLE.getDefaultKey());
        ExampleHost.tick(mc);
        mc.gui.setScreen(null);
        assertFalse(CHAT.visible.on());
        assertEquals(0, drawnLines());
        assertTrue(Files.readString(dir.resolve("config/vulkanmods.json")).contains("\"visible\": false"));
        mc.gui.setScreen(new ChatScreen());
        assertTrue(drawnLines() > 0);
    }
}
