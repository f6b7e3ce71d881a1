/*
 * Render layer that adds cosmetics to player models. For each avatar state it uses the preview
 * override registered for that exact state if there is one; otherwise it looks up the entity with
 * the state's id in the client level and reads that player's selection from CosmeticStateCache. It
 * then resolves the back, head and hand ids in that order through CosmeticCatalog and submits each
 * found entry to CosmeticModelRenderer.
 */
package ru.ixvelix.cosmetics;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class CosmeticRenderLayer extends RenderLayer<AvatarRenderState, PlayerModel>
{
	/**
	 * Weak keys let an override disappear once its render state is no longer referenced; the
	 * synchronized wrapper serialises access to the map.
	 */
	private static final Map<AvatarRenderState, Map<String, String>> PREVIEW_OVERRIDES = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Keys for one-time lookups; add returns true only the first time a key is seen.
	 */
	private static final Set<String> LOGGED_RENDER_LOOKUPS = ConcurrentHashMap.newKeySet();

	public CosmeticRenderLayer(final RenderLayerParent<AvatarRenderState, PlayerModel> parent)
	{
		super(parent);
	}

	static void setPreviewOverride(final AvatarRenderState state, final Map<String, String> selected)
	{
		// Stored as an immutable copy so later edits to the caller's map have no effect;
		// Map.copyOf throws on null keys or values.
		CosmeticRenderLayer.PREVIEW_OVERRIDES.put(state, Map.copyOf(selected));
	}

	static void clearPreviewOverrides()
	{
		CosmeticRenderLayer.PREVIEW_OVERRIDES.clear();
		CosmeticRenderLayer.LOGGED_RENDER_LOOKUPS.clear();
	}

	@Override
	public void submit(
		final PoseStack poseStack,
		final SubmitNodeCollector collector,
		final int lightCoords,
		final AvatarRenderState state,
		final float yRot,
		final float xRot
	)
	{
		// An override wins over the player's cached selection.
		Map<String, String> selected = CosmeticRenderLayer.PREVIEW_OVERRIDES.get(state);
		final Minecraft minecraft = Minecraft.getInstance();
		Player renderedPlayer = null;

		if (minecraft.level != null)
		{
			final Entity entity = minecraft.level.getEntity(state.id);

			if (entity instanceof Player player)
			{
				renderedPlayer = player;
			}
		}

		// With no override and no matching player entity there is nothing to draw.
		if (selected == null)
		{
			if (renderedPlayer == null)
			{
				return;
			}

			selected = CosmeticStateCache.get(renderedPlayer.getUUID());
		}

		if (selected.isEmpty())
		{
			return;
		}

		if (CosmeticRenderLayer.LOGGED_RENDER_LOOKUPS.add("state:" + state.id))
		{
		}

		// Only a real player can block the hand slot; synthetic previews always show it.
		final boolean offhandOccupied = renderedPlayer != null && !renderedPlayer.getOffhandItem().isEmpty();
		final PlayerModel model = this.getParentModel();

		// Fixed submission order; categories other than these three are ignored.
		for (String category : new String[] { "back", "head", "hand" })
		{
			if ("hand".equals(category) && offhandOccupied)
			{
				continue;
			}

			final String id = selected.get(category);

			if (id == null || id.isBlank())
			{
				continue;
			}

			// Ids the catalog does not know are skipped.
			final CosmeticEntry entry = CosmeticCatalog.INSTANCE.findById(id);

			if (entry == null)
			{
				final String key = "missing-entry:" + id;

				if (CosmeticRenderLayer.LOGGED_RENDER_LOOKUPS.add(key))
				{
				}

				continue;
			}

			if (CosmeticRenderLayer.LOGGED_RENDER_LOOKUPS.add("submit:" + state.id + ":" + id))
			{
			}

			CosmeticModelRenderer.submitWorld(
				entry,
				poseStack,
				collector,
				model,
				state,
				lightCoords
			);
		}
	}
}
