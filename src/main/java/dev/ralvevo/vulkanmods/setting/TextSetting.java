/*
 * Free-text option saved as a JSON string, with a placeholder for empty input.
 */
package dev.ralvevo.vulkanmods.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public class TextSetting extends Setting<String> {

    public final String placeholder;

    public TextSetting(String id, String name, String def, String placeholder) {
        super(id, name, def);
        this.placeholder = placeholder;
    }

    /**
     * Null becomes empty and surrounding whitespace is stripped; fromJson goes through here too.
     */
    @Override
    public void set(String v) { value = v == null ? "" : v.strip(); }

    @Override
    public JsonElement toJson() { return new JsonPrimitive(value); }

    @Override
    public void fromJson(JsonElement e) {
        if (e.isJsonPrimitive()) set(e.getAsString());
    }
}
