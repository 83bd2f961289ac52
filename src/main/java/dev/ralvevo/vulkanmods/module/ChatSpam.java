/*
 * Keeps a newest-first list of recent chat lines, each reduced to a letters-only key, so a caller
 * can ask whether a new line repeats one seen recently. find scans from the front and gives up at
 * the first entry outside the time window. remember pushes a new entry and trims the oldest from
 * the end. update moves a matched entry back to the front with a fresh timestamp. Similarity is
 * the normalized edit distance between two keys.
 */
package dev.ralvevo.vulkanmods.module;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.multiplayer.chat.GuiMessage;

/**
 * Remembers recent chat lines for the chat module's anti-spam: a new line that is alike enough to
 * a remembered one within the time window counts as a repeat of it.
 */
public final class ChatSpam {
    private ChatSpam() {}

    /** A remembered line: how often it came, and the newest copy in the chat history. */
    public static class Entry {
        /**
         * Starts at 1; nothing in this class raises it, so counting repeats is left to whoever
         * holds the entry.
         */
        public int count = 1;
        public GuiMessage message;
        /**
         * Set once when the line is first remembered; update keeps it, so later copies are always
         * compared against the first copy's key.
         */
        final String key;
        /**
         * Wall-clock milliseconds of the most recent arrival; find measures the window from this
         * value.
         */
        long seen;

        Entry(String key, GuiMessage message, long seen) {
            this.key = key;
            this.message = message;
            this.seen = seen;
        }
    }

    /** Newest first; capped like the chat history (100, or the module's longer history). */
    private static final List<Entry> ENTRIES = new ArrayList<>();

    /**
     * The newest entry at least {@code similarity} (0..1) alike to {@code text} and seen within
     * the last {@code windowMs}; null if none. The count stays as it is.
     */
    public static Entry find(String text, double similarity, long windowMs) {
        // The incoming text is normalized with the same key function as the stored entries, so
        // both sides are compared alike.
        String key = key(text);
        long now = System.currentTimeMillis();
        for (Entry e : ENTRIES) {
            // Entries are ordered by when they were last seen, so the rest are older still.
            if (now - e.seen > windowMs) break;
            // Returns the first hit, which is the most recently seen match, not necessarily the
            // most similar one.
            if (likeness(key, e.key) >= similarity) return e;
        }
        return null;
    }

    /** Remembers a new line with count 1. */
    public static void remember(String text, GuiMessage added) {
        // Inserting at index 0 keeps the list ordered newest first by seen time.
        ENTRIES.add(0, new Entry(key(text), added, System.currentTimeMillis()));
        Features.Chat m = Modules.CHAT;
        // With the custom length off, the cap is 100. With it on, a history of 50 still gives 100,
        // while 500 gives 500; the entries removed come from the tail, which holds the oldest.
        int max = m.customLength.on() ? Math.max(100, m.history.i()) : 100;
        while (ENTRIES.size() > max) ENTRIES.remove(ENTRIES.size() - 1);
    }

    /** A repeat arrived: the entry now points at the newest copy and counts as seen now. */
    public static void update(Entry e, GuiMessage added) {
        e.message = added;
        e.seen = System.currentTimeMillis();
        // Entry does not override equals, so remove finds this exact object. Re-inserting it at
        // the front preserves the seen-time order that find's early break depends on.
        ENTRIES.remove(e);
        ENTRIES.add(0, e);
    }

    /**
     * Letters only, lower case: case, punctuation, spacing and numbers do not count. A line with
     * no letters at all is compared as it is, lower-cased.
     */
    static String key(String text) {
        String low = text.toLowerCase(Locale.ROOT);
        // \p{L} keeps letters of any script; "Hi!! 123" becomes "hi".
        String k = low.replaceAll("[^\\p{L}]", "");
        // If stripping leaves no letters, for example "123", the trimmed lower-case text serves as
        // the key instead.
        return k.isEmpty() ? low.trim() : k;
    }

    /** 1 minus the edit distance over the longer length: 1 = same, 0 = nothing in common. */
    static double likeness(String a, String b) {
        int n = a.length(), m = b.length();
        // If only one key is empty, the loop result is the other key's length over itself, giving
        // 0.
        if (n == 0 && m == 0) return 1;
        // Two rolling rows hold the Levenshtein table, so memory grows with b's length only.
        int[] prev = new int[m + 1], cur = new int[m + 1];
        for (int j = 0; j <= m; j++) prev[j] = j;
        for (int i = 1; i <= n; i++) {
            cur[0] = i;
            for (int j = 1; j <= m; j++) {
                int sub = prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                // The new cell is the cheapest of a substitution (or a free match), a deletion, or
                // an insertion.
                cur[j] = Math.min(sub, Math.min(prev[j], cur[j - 1]) + 1);
            }
            // After the swap, prev holds the row just filled, so prev[m] is the full distance once
            // the loop ends.
            int[] t = prev; prev = cur; cur = t;
        }
        // "spam" against "spamm" has a distance of 1 and a longer length of 5, so the likeness is
        // 1 - 1/5 = 0.8.
        return 1.0 - (double) prev[m] / Math.max(n, m);
    }
}
