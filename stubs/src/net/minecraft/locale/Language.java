// Stand-in for the game's net.minecraft.locale.Language: holds only what this project calls.
package net.minecraft.locale;

import java.util.Map;

public class Language {
    /**
     * Starts empty here, so every lookup falls back; the game's default loads the English strings.
     */
    private static volatile Language instance = new Language(Map.of());
    private final Map<String, String> entries;

    public Language(Map<String, String> entries) { this.entries = Map.copyOf(entries); }

    public static Language getInstance() { return instance; }
    public static void inject(Language l) { instance = l; }

    public boolean has(String key) { return entries.containsKey(key); }
    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }
}
