// Stand-in for the game's net.minecraft.server.packs.repository.PackRepository: holds only what this project calls.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PackRepository {
    private final Set<RepositorySource> sources;
    private final Map<String, Pack> available = new LinkedHashMap<>();
    private final List<String> selected = new ArrayList<>();

    public PackRepository(RepositorySource... sources) { this.sources = new LinkedHashSet<>(List.of(sources)); }

    /** Asks every source for its packs again; selected ids that are gone drop out, required packs stay selected. */
    public void reload() {
        available.clear();
        for (RepositorySource s : sources) s.loadPacks(p -> available.put(p.getId(), p));
        setSelected(new ArrayList<>(selected));
    }

    public Collection<String> getAvailableIds() { return available.keySet(); }
    public Collection<Pack> getAvailablePacks() { return available.values(); }
    public Pack getPack(String id) { return available.get(id); }
    public boolean isAvailable(String id) { return available.containsKey(id); }
    public Collection<String> getSelectedIds() { return List.copyOf(selected); }
    public Collection<Pack> getSelectedPacks() { return selected.stream().map(available::get).toList(); }

    public void setSelected(Collection<String> ids) {
        selected.clear();
        for (String id : ids) if (available.containsKey(id) && !selected.contains(id)) selected.add(id);
        // Missing required packs go at the end of the list whatever their default position, while
        // the game inserts each at its TOP or BOTTOM position.
        for (Pack p : available.values()) if (p.isRequired() && !selected.contains(p.getId())) selected.add(p.getId());
    }

    public boolean addPack(String id) {
        if (!available.containsKey(id) || selected.contains(id)) return false;
        selected.add(id);
        return true;
    }

    public boolean removePack(String id) {
        Pack p = available.get(id);
        return p != null && !p.isRequired() && selected.remove(id);
    }
}
