// Stand-in for the game's net.minecraft.core.Holder: holds only what this project calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    default Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }

    static <T> Holder<T> direct(T value) { return direct(value, null); }

    static <T> Holder<T> direct(T value, ResourceKey<T> key) { return new Reference<>(value, key); }

    /** A holder of a value with its registry key (null when the value is not registered). */
    final class Reference<T> implements Holder<T> {
        private final T value;
        private final ResourceKey<T> key;

        public Reference(T value, ResourceKey<T> key) { this.value = value; this.key = key; }

        @Override public T value() { return value; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }
        public ResourceKey<T> key() { return key; }
        /**
         * True here whenever a key is present; the game's tracks whether components were bound.
         */
        public boolean areComponentsBound() { return key != null; }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
