/*
 * Boolean option that persists as a JSON boolean primitive; toggle flips the stored value
 * directly.
 */
package dev.ralvevo.vulkanmods.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public class BoolSetting extends Setting<Boolean> {

    public BoolSetting(String id, String name, boolean def) { super(id, name, def); }

    public boolean on() { return value; }

    public void toggle() { value = !value; }

    @Override
    public JsonElement toJson() { return new JsonPrimitive(value); }

    @Override
    public void fromJson(JsonElement e) {
        // Non-primitive JSON is ignored, so the current value stays.
        if (e.isJsonPrimitive()) value = e.getAsBoolean();
    }
}
