// Stand-in for the game's net.minecraft.core.Registry: holds only what this project calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<T> entries = new ArrayList<>();
    private final Map<Identifier, T> byId = new HashMap<>();
    private final Map<T, Identifier> ids = new IdentityHashMap<>();
    private final Map<T, Holder.Reference<T>> holders = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public static <T> T register(Registry<? super T> registry, String id, T value) {
        return registry.add(Identifier.withDefaultNamespace(id), value);
    }

    public <V extends T> V add(Identifier id, V value) {
        // Entries can be added at any time here; the game's registries reject additions once
        // frozen.
        if (byId.putIfAbsent(id, value) != null) throw new IllegalStateException("Duplicate id " + id);
        entries.add(value); ids.put(value, id);
        return value;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }
    public Identifier getKey(T value) { return ids.get(value); }
    public T getValue(Identifier id) { return byId.get(id); }
    public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(byId.get(id)); }
    public boolean containsKey(Identifier id) { return byId.containsKey(id); }
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        Identifier id = ids.get(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.create(key, id));
    }
    public Holder.Reference<T> wrapAsHolder(T value) {
        // An unregistered value gets a cached Reference with a null key here, where the game gives
        // a direct holder.
        return holders.computeIfAbsent(value, v -> new Holder.Reference<>(v, getResourceKey(v).orElse(null)));
    }

    public static <T> Holder<T> registerForHolder(Registry<T> registry, String id, T value) {
        return registry.wrapAsHolder(register(registry, id, value));
    }
    public int size() { return entries.size(); }
    @Override public Iterator<T> iterator() { return entries.iterator(); }
}
