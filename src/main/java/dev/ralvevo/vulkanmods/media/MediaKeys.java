package dev.ralvevo.vulkanmods.media;

import com.sun.jna.platform.win32.User32;

/**
 * Globale Medientasten per GetAsyncKeyState abfragen (nur Windows).
 */
public final class MediaKeys {
    private MediaKeys() {}

    public static final int PLAY_PAUSE = 0;
    public static final int STOP = 1;
    public static final int NEXT = 2;
    public static final int PREVIOUS = 3;

    // Virtual-Key-Codes in der Reihenfolge der Konstanten oben.
    private static final int[] VK = {
            0xB3,
            0xB2,
            0xB0,
            0xB1
    };
    /**
     * Last seen state per key, so only a press transition sets a bit.
     */
    private static final boolean[] down = new boolean[4];
    private static boolean failed;

    /** Bitmaske frisch gedrückter Tasten. */
    public static int pressed() {
        if (failed || !MediaBridge.supported()) {
            return 0;
        }
        int mask = 0;
        try {
            for (int i = 0; i < VK.length; i++) {
                // The high bit 0x8000 means the key is down at the moment of the call.
                boolean d = (User32.INSTANCE.GetAsyncKeyState(VK[i]) & 0x8000) != 0;
                if (d && !down[i]) {
                    // Bit i matches constant i, e.g. NEXT gives 1 << 2 = 4.
                    mask |= 1 << i;
                }
                down[i] = d;
            }
        } catch (Throwable t) {
            // JNA/User32 nicht verfügbar - abschalten statt bei jedem Aufruf
            // erneut zu werfen.
            failed = true;
            System.err.println("[VulkanMods] media keys: " + t);
        }
        return mask;
    }

    /** Übernimmt den aktuellen Tastenstand, damit gehaltene Tasten nicht als neu gelten. */
    public static void reset() {
        // The mask is discarded. Only the stored key states are updated.
        pressed();
    }
}
