/*
 * Holds a string setting limited to a fixed list of mode names, stepped with cycle and saved to
 * JSON as the bare name.
 */
package dev.ralvevo.vulkanmods.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;

/** One of a fixed list of named modes. */
public class ModeSetting extends Setting<String> {

    public final String[] modes;

    public ModeSetting(String id, String name, String def, String... modes) {
        super(id, name, def);
        this.modes = modes;
    }

    public boolean is(String mode) { return value.equals(mode); }

    /** Steps through the modes and wraps at both ends; a value not in the list starts at the first. */
    public void cycle(int dir) {
        // indexOf gives -1 for an unknown value, which max turns into 0. floorMod keeps negative
        // steps in range: with 3 modes, index 0 and dir -1 give 2.
        int i = Math.max(0, Arrays.asList(modes).indexOf(value));
        value = modes[Math.floorMod(i + dir, modes.length)];
    }

    @Override
    public JsonElement toJson() { return new JsonPrimitive(value); }

    /** A name that is not one of the modes leaves the current value untouched. */
    @Override
    public void fromJson(JsonElement e) {
        if (e.isJsonPrimitive() && Arrays.asList(modes).contains(e.getAsString())) value = e.getAsString();
    }
}
