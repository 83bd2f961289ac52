/*
 * Saves, lists, reads, applies and deletes named snapshots of module state as JSON files in a
 * folder under Fabric's config directory. Every name passes through safeName before it becomes a
 * path, so the same input always maps to the same file. save writes the output of Modules.json.
 * read extracts that file's modules object, which enabledCount inspects and load applies module by
 * module before saving the live config. Failures come back as null, -1 or false, never as
 * exceptions.
 */
package dev.ralvevo.vulkanmods.module;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Named snapshots of every module's state, one JSON file per profile in
 * config/vulkanmods-profiles/, in the same shape as config/vulkanmods.json.
 */
public final class Profiles {
    private Profiles() {}

    private static Path dir() {
        return FabricLoader.getInstance().getConfigDir().resolve("vulkanmods-profiles");
    }

    private static Path file(String name) {
        // The name is sanitized here again, so callers may pass raw input; "a/b" maps to a_b.json.
        return dir().resolve(safeName(name) + ".json");
    }

    /** Names of all saved profiles (file names without .json), sorted ignoring case. */
    public static List<String> list() {
        List<String> l = new ArrayList<>();
        // A missing folder throws IOException here and gives an empty list.
        try (Stream<Path> s = Files.list(dir())) {
            s.filter(p -> p.toString().endsWith(".json") && Files.isRegularFile(p))
             .forEach(p -> { String n = p.getFileName().toString(); l.add(n.substring(0, n.length() - 5)); });
        } catch (IOException ignored) {}
        // Sorting after collection gives a fixed order, since Files.list guarantees no particular
        // order.
        l.sort(String.CASE_INSENSITIVE_ORDER);
        return l;
    }

    /**
     * Trims the name and turns every character a file name cannot hold (\ / : * ? " < > | and
     * control characters) into "_"; names are cut to 64 characters. "" stays "" so the caller
     * can reject it.
     */
    public static String safeName(String raw) {
        // "  my:pack? " becomes "my_pack_"; a null raw name is treated like an empty one.
        String n = raw == null ? "" : raw.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        return n.length() > 64 ? n.substring(0, 64) : n;
    }

    /** First free name of the form "Profil 1", "Profil 2", … */
    public static String nextName() {
        // The list is read once per call; with "Profil 1" and "Profil 3" saved, the loop returns
        // "Profil 2".
        List<String> have = list();
        for (int i = 1; ; i++) {
            String n = String.format(Locale.ROOT, "Profil %d", i);
            if (!have.contains(n)) return n;
        }
    }

    public static boolean exists(String name) {
        // A name that sanitizes to nothing is never reported as existing.
        return !safeName(name).isEmpty() && Files.isRegularFile(file(name));
    }

    /** Saves the current state of every module; returns the name used, or null on failure. */
    public static String save(String name) {
        String n = safeName(name);
        if (n.isEmpty()) return null;
        try {
            Files.createDirectories(dir());
            // An existing profile with the same name is overwritten.
            Files.writeString(file(n), Modules.json(), StandardCharsets.UTF_8);
            // This is the sanitized name, which can differ from the one passed in, for example
            // after trimming.
            return n;
        } catch (IOException e) {
            return null;
        }
    }

    /** The "modules" object of a saved profile, or null when it is missing or unreadable. */
    private static JsonObject read(String name) {
        if (safeName(name).isEmpty()) return null;
        try {
            // A missing file raises IOException and malformed JSON raises a runtime exception from
            // Gson; both are caught and give null.
            JsonElement root = JsonParser.parseString(Files.readString(file(name), StandardCharsets.UTF_8));
            // The profile's root must be an object holding a "modules" object; any other shape
            // counts as unreadable.
            if (!root.isJsonObject() || !(root.getAsJsonObject().get("modules") instanceof JsonObject mods)) return null;
            return mods;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** How many modules the profile has switched on; -1 when it cannot be read. */
    public static int enabledCount(String name) {
        JsonObject mods = read(name);
        if (mods == null) return -1;
        int n = 0;
        for (var e : mods.entrySet()) {
            // A module counts only if its entry is an object whose "enabled" value is a primitive
            // reading true; entries of any other shape are skipped.
            if (e.getValue() instanceof JsonObject o && o.get("enabled") instanceof JsonPrimitive p && p.getAsBoolean()) n++;
        }
        return n;
    }

    /**
     * Applies the profile to every module it holds (modules it lacks keep their state) and saves
     * the config. A module whose on/off state changes goes through setEnabled, so its toggle
     * side effects run as if it had been switched by hand.
     */
    public static boolean load(String name) {
        JsonObject mods = read(name);
        if (mods == null) return false;
        for (Module m : Modules.ALL) {
            if (!(mods.get(m.id) instanceof JsonObject o)) continue;
            // Module.load would set the flag without onToggle, so "enabled" is applied apart.
            JsonObject rest = o.deepCopy();
            JsonElement en = rest.remove("enabled");
            // The settings are applied first, so any side effects of setEnabled run with the
            // profile's settings already in place.
            m.load(rest);
            // If "enabled" is absent or not a primitive, the module keeps its current on or off
            // state.
            if (en instanceof JsonPrimitive p) m.setEnabled(p.getAsBoolean());
        }
        // Saving once after the loop writes the applied profile into the main config.
        Modules.save();
        return true;
    }

    /** Deletes the profile's file; false when there was none or it could not be removed. */
    public static boolean delete(String name) {
        if (safeName(name).isEmpty()) return false;
        try {
            // deleteIfExists returns false when there is no such file.
            return Files.deleteIfExists(file(name));
        } catch (IOException e) {
            return false;
        }
    }
}
