// Stand-in for the game's net.minecraft.util.context.ContextMap: holds only what this project calls.
package net.minecraft.util.context;

import java.util.HashMap;
import java.util.Map;

public final class ContextMap {
    private final Map<ContextKey<?>, Object> values;

    private ContextMap(Map<ContextKey<?>, Object> values) { this.values = values; }

    public static Builder builder() { return new Builder(); }

    @SuppressWarnings("unchecked")
    public <T> T getOptional(ContextKey<T> key) { return (T) values.get(key); }
    public boolean has(ContextKey<?> key) { return values.containsKey(key); }

    public static class Builder {
        private final Map<ContextKey<?>, Object> values = new HashMap<>();

        public <T> Builder set(ContextKey<T> key, T value) { values.put(key, value); return this; }
        /**
         * Checks no required keys; the game's builder throws when one is missing.
         */
        public ContextMap build() { return new ContextMap(new HashMap<>(values)); }
    }
}
