// Stand-in for the game's net.minecraft.client.OptionInstance: holds only what this project calls.
package net.minecraft.client;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

/** One option: its caption, the values it may take, its initial and its current value. */
public class OptionInstance<T> {
    private final Component caption;
    private final Function<T, Component> toString;
    private final ValueSet<T> values;
    private final T initialValue;
    private T value;

    public OptionInstance(String caption, T initialValue, ValueSet<T> values) {
        this.caption = Component.literal(caption);
        this.toString = v -> Component.literal(String.valueOf(v));
        this.values = values;
        this.initialValue = initialValue;
        this.value = initialValue;
    }

    public T get() { return value; }

    /**
     * Stores any value; the game first checks it against the value set, falls back to the initial
     * value if the check fails, and then runs the option's update callback.
     */
    public void set(T v) { value = v; }

    public ValueSet<T> values() { return values; }

    public interface ValueSet<T> {}

    public interface SliderableValueSet<T> extends ValueSet<T> {
        double toSliderValue(T value);

        T fromSliderValue(double slider);
    }

    public interface CycleableValueSet<T> extends ValueSet<T> {
        ValueListSupplier<T> valueListSupplier();

        default ValueSetter<T> valueSetter() { return OptionInstance::set; }

        interface ValueListSupplier<T> {
            List<T> getSelectedList();
        }

        interface ValueSetter<T> {
            void set(OptionInstance<T> option, T value);
        }
    }

    /** Whole numbers from min to max on a slider. */
    public record IntRange(int min, int max) implements SliderableValueSet<Integer> {
        public double toSliderValue(Integer v) { return max == min ? 0 : (v - min) / (double) (max - min); }

        public Integer fromSliderValue(double s) { return (int) Math.round(min + s * (max - min)); }
    }

    /** Decimals from min to max on a slider. */
    public record DoubleRange(double min, double max) implements SliderableValueSet<Double> {
        public double toSliderValue(Double v) { return (v - min) / (max - min); }

        public Double fromSliderValue(double s) { return min + s * (max - min); }
    }

    /** A fixed list of values to cycle through. */
    public record Cycle<T>(List<T> list) implements CycleableValueSet<T> {
        public ValueListSupplier<T> valueListSupplier() { return () -> list; }
    }

    public static final Cycle<Boolean> BOOLEAN_VALUES = new Cycle<>(List.of(true, false));
}
