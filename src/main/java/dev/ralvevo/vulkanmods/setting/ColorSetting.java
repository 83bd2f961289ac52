/*
 * Packed ARGB color option: alpha sits in the top byte and RGB in the low 24 bits, edited
 * separately and saved as one JSON number.
 */
package dev.ralvevo.vulkanmods.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public class ColorSetting extends Setting<Integer> {

    public static final int[] PALETTE = {
            -1250062, -8626945, -11557889, -12723049, -11930, -30147,
            -45715, -37930, -7697767, -16777216
    };

    public ColorSetting(String id, String name, int def) { super(id, name, def); }

    public int rgb() { return value & 0xFFFFFF; }

    public int alpha() { return value >>> 24; }

    public void setRgb(int rgb) { value = (value & 0xFF000000) | (rgb & 0xFFFFFF); }

    /**
     * Alpha is clamped to 0..255 before it is shifted into the top byte.
     */
    public void setAlpha(int a) { value = (value & 0x00FFFFFF) | (Math.max(0, Math.min(255, a)) << 24); }

    @Override
    public JsonElement toJson() { return new JsonPrimitive(value); }

    @Override
    public void fromJson(JsonElement e) {
        // Reading as a long accepts unsigned values; 4278190080 casts to 0xFF000000, that is
        // -16777216.
        if (e.isJsonPrimitive()) value = (int) e.getAsLong();
    }
}
