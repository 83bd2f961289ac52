package dev.ralvevo.vulkanmods.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ChatSpamTest {

    /** What ChatComponentMixin does with each incoming line while anti-spam merges at 80 %. */
    private static void receive(String line) {
        ChatSpam.Entry repeat = ChatSpam.find(line, 0.8, 60_000);
        if (repeat != null) {
            repeat.count++;
            ChatSpam.update(repeat, null);
        } else {
            ChatSpam.remember(line, null);
        }
    }

    @Test
    void similarLinesMergeAndOthersStayApart() {
        receive("Hallo zusammen");
        receive("Kauf jetzt VIP! -50% auf alles");
        receive("kauf jetzt vip!! -40 % auf alles");
        receive("Kauf jetzt VIP -30% auf alles");
        assertEquals(3, ChatSpam.find("Kauf jetzt VIP -30% auf alles", 0.8, 60_000).count);
        assertEquals(1, ChatSpam.find("Hallo zusammen", 0.8, 60_000).count);
    }

    @Test
    void linesOutsideTheWindowAreNoRepeats() throws Exception {
        ChatSpam.remember("Server startet gleich neu", null);
        Thread.sleep(30);
        assertNull(ChatSpam.find("Server startet gleich neu", 0.8, 10));
        assertNotNull(ChatSpam.find("Server startet gleich neu", 0.8, 60_000));
    }
}
