// Stand-in for Minecraft: the packs its sources offer and the selected ones, bottom to top.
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
    private final List<Pack> selected = new ArrayList<>();

    public PackRepository(RepositorySource... sources) {
        this.sources = new LinkedHashSet<>(List.of(sources));
    }

    public void reload() {
        List<String> ids = new ArrayList<>(getSelectedIds());
        available.clear();
        for (RepositorySource source : sources) {
            source.loadPacks(pack -> available.put(pack.getId(), pack));
        }
        setSelected(ids);
    }

    public boolean isAvailable(String id) {
        return available.containsKey(id);
    }

    public Collection<String> getSelectedIds() {
        return selected.stream().map(Pack::getId).toList();
    }

    /** Keeps the available ones in the given order, then moves packs fixed at the top above the rest. */
    public void setSelected(Collection<String> ids) {
        selected.clear();
        for (String id : new LinkedHashSet<>(ids)) {
            if (available.containsKey(id)) {
                selected.add(available.get(id));
            }
        }
        // Required packs left out of the ids are not added back and packs fixed at the bottom are
        // not moved, where Minecraft does both.
        List<Pack> top = selected.stream().filter(pack -> pack.selectionConfig().fixedPosition()
                && pack.selectionConfig().defaultPosition() == Pack.Position.TOP).toList();
        selected.removeAll(top);
        selected.addAll(top);
    }

    public List<Pack> getSelectedPacks() {
        return List.copyOf(selected);
    }
}
