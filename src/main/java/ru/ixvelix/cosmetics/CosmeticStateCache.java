/*
 * Thread-safe cache of other players' cosmetic selections keyed by UUID, read by the render layer
 * for every player it draws. Stored selections are immutable copies, and an empty selection
 * removes the player so get returns an empty map. parseSelected turns a JSON object into the
 * category-to-id map these methods accept.
 */
package ru.ixvelix.cosmetics;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CosmeticStateCache
{
	private static final Map<UUID, Map<String, String>> PLAYERS = new ConcurrentHashMap<>();

	private CosmeticStateCache()
	{
	}

	public static Map<String, String> get(final UUID playerId)
	{
		if (playerId == null)
		{
			return Map.of();
		}

		// Unknown players get an empty immutable map rather than null.
		return CosmeticStateCache.PLAYERS.getOrDefault(playerId, Map.of());
	}

	static void replaceAll(final Map<UUID, Map<String, String>> snapshot)
	{
		// Clear and refill are separate steps, so a reader in between can see a partly filled
		// cache; Map.copyOf throws if a selection contains nulls.
		CosmeticStateCache.PLAYERS.clear();
		snapshot.forEach((uuid, selected) -> CosmeticStateCache.PLAYERS.put(uuid, Map.copyOf(selected)));
	}

	static void remove(final UUID playerId)
	{
		if (playerId != null)
		{
			CosmeticStateCache.PLAYERS.remove(playerId);
		}
	}

	static void update(final UUID playerId, final Map<String, String> selected)
	{
		if (playerId == null)
		{
			return;
		}

		// Null or empty selections remove the player instead of storing an empty map.
		if (selected == null || selected.isEmpty())
		{
			CosmeticStateCache.PLAYERS.remove(playerId);
		}
		else
		{
			CosmeticStateCache.PLAYERS.put(playerId, Map.copyOf(selected));
		}
	}

	static void clear()
	{
		CosmeticStateCache.PLAYERS.clear();
	}

	/**
	 * Reads only head, back and hand; values that are not strings are skipped and blank ids are
	 * dropped, e.g. {"head":"a:b","back":""} gives {head=a:b}.
	 */
	static Map<String, String> parseSelected(final JsonObject object)
	{
		final Map<String, String> result = new LinkedHashMap<>();

		if (object == null)
		{
			return result;
		}

		for (String category : new String[] { "head", "back", "hand" })
		{
			if (object.has(category) && !object.get(category).isJsonNull())
			{
				try
				{
					final String id = object.get(category).getAsString();

					if (!id.isBlank())
					{
						result.put(category, id);
					}
				}
				catch (RuntimeException ignored)
				{
				}
			}
		}

		return result;
	}
}
