/*
 * Holds the local player's own cosmetic selection as category-to-id pairs, with every method
 * synchronized on the class. applyServerSelection replaces the map with whatever the server sent,
 * while restoreCachedSelection keeps only the head, back and hand entries whose ids have a
 * namespace:path form.
 */
package ru.ixvelix.cosmetics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CosmeticSelectionStore
{
	private static final Map<String, String> SELECTED = new LinkedHashMap<>();

	private CosmeticSelectionStore()
	{
	}

	public static synchronized String get(final String category)
	{
		// Missing categories give an empty string, never null.
		return CosmeticSelectionStore.SELECTED.getOrDefault(category, "");
	}

	public static synchronized boolean isSelected(final CosmeticEntry entry)
	{
		// A null entry is never selected.
		return entry != null && entry.id().equals(CosmeticSelectionStore.SELECTED.get(entry.category()));
	}

	public static synchronized Map<String, String> snapshot()
	{
		// Immutable copy, so callers cannot change the stored selection.
		return Map.copyOf(CosmeticSelectionStore.SELECTED);
	}

	static synchronized void applyServerSelection(final Map<String, String> selected)
	{
		CosmeticSelectionStore.SELECTED.clear();

		if (selected != null)
		{
			// The server map is taken as is, without the checks restoreCachedSelection applies.
			CosmeticSelectionStore.SELECTED.putAll(selected);
		}
	}

	public static synchronized void restoreCachedSelection(final Map<String, String> selected)
	{
		CosmeticSelectionStore.SELECTED.clear();

		if (selected == null)
		{
			return;
		}

		for (String category : new String[] {"head", "back", "hand"})
		{
			String id = selected.get(category);

			// Lowercase namespace:path only: "mod:hat_1" passes, while "Mod:Hat" and "hat" are
			// dropped.
			if (id != null && id.matches("[a-z0-9_.-]+:[a-z0-9_.-]+"))
			{
				CosmeticSelectionStore.SELECTED.put(category, id);
			}
		}
	}

	static synchronized void clear()
	{
		CosmeticSelectionStore.SELECTED.clear();
	}
}
