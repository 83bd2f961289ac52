/*
 * Holds a double setting that set keeps inside min and max on a step grid. It is shown with a
 * decimal count taken from step plus a translated unit, and stored in JSON as a plain number.
 */
package dev.ralvevo.vulkanmods.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import dev.ralvevo.vulkanmods.L;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * A number between min and max in multiples of step counted from min. The unit is appended to the
 * displayed value, translated through L, so it carries its own leading space (" px", "x").
 */
public class NumberSetting extends Setting<Double> {

    public final double min, max;

    private final double step;

    private final String unit;

    public NumberSetting(String id, String name, double def, double min, double max, double step, String unit) {
        super(id, name, def);
        this.min = min;
        this.max = max;
        this.step = step;
        this.unit = unit;
    }

    public int i() { return (int) Math.round(value); }

    public float f() { return value.floatValue(); }

    /**
     * Clamps, then snaps to the nearest step from min: with min 1, max 7 and step 2, 4.2 gives 5.
     * A snap past max falls back to max; the result is rounded to 6 decimals to drop float noise.
     */
    @Override
    public void set(Double v) {
        double c = Math.max(min, Math.min(max, v));
        // A step of 0 or less only clamps. Math.min catches a snap past an off-grid max: with min
        // 0, max 10 and step 4, the value 10 snaps to 12 and is held at 10.
        if (step > 0) c = Math.min(max, min + Math.round((c - min) / step) * step);
        value = Math.round(c * 1e6) / 1e6;
    }

    public String display() { return display(value); }

    /** As many decimals as the step has: step 0.05 shows "0.55", step 1 shows "12". */
    public String display(double v) {
        // The scale of the stripped step is its number of decimals: 0.25 gives 2, while step 10
        // strips to a negative scale that max raises to 0. Without a step, 2 decimals are shown.
        int d = step > 0 ? Math.max(0, BigDecimal.valueOf(step).stripTrailingZeros().scale()) : 2;
        return String.format(Locale.ROOT, "%." + d + "f", v) + L.t(unit);
    }

    @Override
    public JsonElement toJson() { return new JsonPrimitive(value); }

    /** Stored as read: a value past max from an older version is clamped by its module after load. */
    @Override
    public void fromJson(JsonElement e) {
        if (e instanceof JsonPrimitive p && p.isNumber()) value = p.getAsDouble();
    }
}
