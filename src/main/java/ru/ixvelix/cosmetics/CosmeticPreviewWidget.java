/*
 * Draws a rotatable 3D player model wearing a chosen set of cosmetics inside a GUI widget, and
 * also draws small fixed-pose previews into any rectangle through renderCardPreview. Each draw
 * first checks that the model manager is ready. It then tries to extract the live local player's
 * render state; if there is no player or level, the state is not an avatar, or anything throws, it
 * builds a synthetic avatar from the skin supplier instead. On both paths the cosmetics become a
 * category-to-id map registered with CosmeticRenderLayer for that state object before
 * graphics.entity runs, so the layer draws these cosmetics instead of the player's cached ones.
 */
package ru.ixvelix.cosmetics;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.PlayerSkin;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public final class CosmeticPreviewWidget extends AbstractWidget
{
	/**
	 * Read only on the synthetic fallback path; a null skin skips the frame entirely.
	 */
	private final Supplier<PlayerSkin> skin;
	/**
	 * Read once per frame; a null list yields an empty override map, so no cosmetics are drawn.
	 */
	private final Supplier<List<CosmeticEntry>> cosmetics;
	/**
	 * Pitch in degrees used as the camera X rotation; onDrag keeps it within -50..50.
	 */
	private float rotationX = -5F;
	/**
	 * Yaw in degrees added to 180 for the body rotation; drag changes it without bound.
	 */
	private float rotationY = 30F;
	private float additionalPreviewOffsetY;
	/**
	 * Multiplier from 1 to 2.5 that grows the clip rectangle evenly around the widget.
	 */
	private float viewportExpansion = 1F;

	/**
	 * Statics shared by every widget, volatile so values written by setServerPreviewTransform on
	 * another thread are seen by the render thread; only the live-player path reads them.
	 */
	private static volatile float serverPreviewScale = 0.88F;
	private static volatile float serverPreviewOffsetX = 0F;
	private static volatile float serverPreviewOffsetY = -0.22F;
	private static volatile float serverPreviewOffsetZ = 0F;

	/**
	 * Applies the preview transform received from the server.
	 */
	public static void setServerPreviewTransform(final float scale, final float offsetX, final float offsetY, final float offsetZ)
	{
		// Out-of-range values are pinned, e.g. a scale of 2 becomes 1.25 and an offset of -9
		// becomes -4.
		serverPreviewScale = Mth.clamp(scale, 0.4F, 1.25F);
		serverPreviewOffsetX = Mth.clamp(offsetX, -4F, 4F);
		serverPreviewOffsetY = Mth.clamp(offsetY, -4F, 4F);
		serverPreviewOffsetZ = Mth.clamp(offsetZ, -4F, 4F);
	}

	/**
	 * Resets the preview transform to default values.
	 */
	public static void resetServerPreviewTransform()
	{
		// Same values as the field initializers.
		setServerPreviewTransform(0.88F, 0F, -0.22F, 0F);
	}

	public void setAdditionalPreviewOffsetY(final float offsetY)
	{
		// Non-finite input resets the shift to 0 instead of poisoning the translation.
		this.additionalPreviewOffsetY = Float.isFinite(offsetY) ? offsetY : 0F;
	}

	public void setViewportExpansion(final float expansion)
	{
		// For example 3 becomes 2.5, 0.5 becomes 1 and NaN becomes 1.
		this.viewportExpansion = Float.isFinite(expansion) ? Mth.clamp(expansion, 1F, 2.5F) : 1F;
	}

	private int viewportLeft()
	{
		// Each side moves out by half the extra size: width 100 with expansion 1.5 gives round(100
		// * 0.5 * 0.5) = 25, so the viewport spans 150 pixels; the other three edges use the same
		// formula.
		return this.getX() - Math.round(this.getWidth() * (this.viewportExpansion - 1F) * 0.5F);
	}

	private int viewportTop()
	{
		return this.getY() - Math.round(this.getHeight() * (this.viewportExpansion - 1F) * 0.5F);
	}

	private int viewportRight()
	{
		return this.getRight() + Math.round(this.getWidth() * (this.viewportExpansion - 1F) * 0.5F);
	}

	private int viewportBottom()
	{
		return this.getBottom() + Math.round(this.getHeight() * (this.viewportExpansion - 1F) * 0.5F);
	}

	public CosmeticPreviewWidget(final int width, final int height, final Supplier<PlayerSkin> skin, final Supplier<List<CosmeticEntry>> cosmetics)
	{
		// Placed at 0,0 with an empty message; the caller positions it.
		super(0, 0, width, height, CommonComponents.EMPTY);
		this.skin = skin;
		this.cosmetics = cosmetics;
	}

	@Override
	protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick)
	{
		final Minecraft minecraft = Minecraft.getInstance();

		// Drawing before the model manager exists would fail, so the whole frame is skipped.
		if (!isPipRendererReady(minecraft))
		{
			return;
		}

		// Fetched once so both render paths see the same list.
		final List<CosmeticEntry> visibleCosmetics = this.cosmetics.get();

		/*
		 * If there is an actual local player and level, use the live extractor.
		 * This is the closest path to the real player render pipeline.
		 */
		if (minecraft.player != null && minecraft.level != null)
		{
			try
			{
				final EntityRenderState renderState = minecraft.getEntityRenderDispatcher()
					.extractEntity(minecraft.player, partialTick);

				if (renderState instanceof AvatarRenderState avatarState)
				{
					// Insertion-ordered; when two entries share a category the later one wins.
					final Map<String, String> preview = new LinkedHashMap<>();

					if (visibleCosmetics != null)
					{
						for (CosmeticEntry entry : visibleCosmetics)
						{
							preview.put(entry.category(), entry.id());
						}
					}

					// Must happen before graphics.entity, because the layer finds the override by
					// this state object during submission.
					CosmeticRenderLayer.setPreviewOverride(avatarState, preview);

					// Adding 180 makes rotationY 0 face the viewer; head angles are zeroed so the
					// head follows the body.
					avatarState.bodyRot = 180F + this.rotationY;
					avatarState.yRot = 0F;
					avatarState.xRot = 0F;

					final float entityScale = avatarState.scale;

					// Undoes a non-default entity scale so the preview size does not depend on it,
					// e.g. scale 0.5 with box height 0.9 becomes height 1.8 at scale 1; values
					// near 0 are skipped to avoid dividing by them.
					if (entityScale > 0.0001F && Math.abs(entityScale - 1F) > 0.0001F)
					{
						avatarState.boundingBoxWidth /= entityScale;
						avatarState.boundingBoxHeight /= entityScale;
						avatarState.scale = 1F;
					}

					// A half-turn about Z turns the model upright in GUI space.
					final Quaternionf bodyRotation = new Quaternionf().rotationZ((float) Math.PI);
					final Quaternionf cameraRotation = new Quaternionf().rotationX((float) Math.toRadians(this.rotationX));
					// Y centres the box plus offsets: box height 1.8 with default offsets gives
					// 0.9 - 0.22 + 0 = 0.68.
					final Vector3f translation = new Vector3f(
						CosmeticPreviewWidget.serverPreviewOffsetX,
						avatarState.boundingBoxHeight / 2.0F + CosmeticPreviewWidget.serverPreviewOffsetY + this.additionalPreviewOffsetY,
						CosmeticPreviewWidget.serverPreviewOffsetZ);
					// Pixels per world unit: a 170-pixel-tall widget with scale 0.88 gives 0.88 *
					// 170 / 2.125 = 70.4.
					final float scale = CosmeticPreviewWidget.serverPreviewScale * this.getHeight() / 2.125F;

					graphics.entity(
						avatarState,
						scale,
						translation,
						bodyRotation,
						cameraRotation,
						this.viewportLeft(),
						this.viewportTop(),
						this.viewportRight(),
						this.viewportBottom());

					// Returning here keeps the fallback from drawing a second model.
					return;
				}
			}
			catch (Exception ignored)
			{
				/*
				 * Fall back to the synthetic menu preview below.
				 */
			}
		}

		final PlayerSkin currentSkin = this.skin.get();

		if (currentSkin == null)
		{
			return;
		}

		try
		{
			// Synthetic avatar used when no live avatar state could be drawn.
			final AvatarRenderState previewState = createMenuPreviewState(currentSkin, partialTick, this.rotationY);

			final Map<String, String> preview = new LinkedHashMap<>();

			if (visibleCosmetics != null)
			{
				for (CosmeticEntry entry : visibleCosmetics)
				{
					preview.put(entry.category(), entry.id());
					// Asks the network layer for each entry's preview asset on every fallback
					// frame.
					CosmeticNetwork.requestPreviewAsset(entry);
				}
			}

			CosmeticRenderLayer.setPreviewOverride(previewState, preview);

			final Quaternionf bodyRotation = new Quaternionf().rotationZ((float) Math.PI);
			final Quaternionf cameraRotation = new Quaternionf().rotationX((float) Math.toRadians(this.rotationX));
			// Fixed 0.88 here; the server scale and offsets are not used on this path.
			final float scale = 0.88F * this.getHeight() / 2.125F;
			final float downwardShiftPixels = this.getHeight() * 0.10F;
			// Converts a 10% pixel shift to world units: height 170 gives 17 pixels / 70.4 ≈
			// 0.241; the max guard avoids division by zero at height 0.
			final float downwardShiftWorld = downwardShiftPixels / Math.max(0.0001F, scale);
			// With box height 1.8 and no extra offset Y is 0.9 - 0.22 + 0.32 + 0.241 ≈ 1.24.
			final Vector3f translation = new Vector3f(0F,
				previewState.boundingBoxHeight / 2.0F - 0.22F + this.additionalPreviewOffsetY + 0.32F + downwardShiftWorld,
				0F);

			graphics.entity(
				previewState,
				scale,
				translation,
				bodyRotation,
				cameraRotation,
				this.viewportLeft(),
				this.viewportTop(),
				this.viewportRight(),
				this.viewportBottom());
		}
		catch (Exception ignored)
		{
			/*
			 * Avoid crashing the menu; the preview simply skips the frame.
			 */
		}
	}

	/**
	 * Builds a standing, unanimated 0.6 x 1.8 avatar with every skin overlay shown and the cape
	 * hidden.
	 */
	private static AvatarRenderState createMenuPreviewState(final PlayerSkin playerSkin, final float partialTick, final float rotationY)
	{
		final AvatarRenderState state = new AvatarRenderState();

		state.skin = playerSkin;
		state.id = -2_147_483_385;

		state.boundingBoxWidth = 0.6F;
		state.boundingBoxHeight = 1.8F;
		state.eyeHeight = 1.62F;
		state.scale = 1F;

		state.bodyRot = 180F + rotationY;
		state.yRot = 0F;
		state.xRot = 0F;
		state.ageInTicks = 0F;
		state.walkAnimationPos = 0F;
		state.walkAnimationSpeed = 0F;

		state.isSpectator = false;
		state.isInvisible = false;
		state.isCrouching = false;

		state.showHat = true;
		state.showJacket = true;
		state.showLeftPants = true;
		state.showRightPants = true;
		state.showLeftSleeve = true;
		state.showRightSleeve = true;
		state.showCape = false;

		return state;
	}

	/**
	 * Probes the model manager; only a NullPointerException counts as not ready, any other
	 * exception propagates.
	 */
	private static boolean isPipRendererReady(final Minecraft minecraft)
	{
		try
		{
			// Returns false while the model manager is not yet available.
			minecraft.getModelManager().getBlockStateModelSet();
			return true;
		}
		catch (final NullPointerException npe)
		{
			return false;
		}
	}

	/**
	 * Renders a small static player model preview for Battle Pass cosmetic cards.
	 */
	public void renderCardPreview(final GuiGraphicsExtractor graphics, final List<CosmeticEntry> visibleCosmetics, final int x, final int y, final int width, final int height)
	{
		// No offset, scale 1 and no extra rotation.
		this.renderCardPreview(graphics, visibleCosmetics, x, y, width, height, 0F, 0F, 1F, 0F, 0F, 0F);
	}

	/**
	 * Renders a small Battle Pass card preview with an adjustable local offset, scale and rotation.
	 */
	public void renderCardPreview(final GuiGraphicsExtractor graphics, final List<CosmeticEntry> visibleCosmetics, final int x, final int y, final int width, final int height, final float offsetX, final float offsetY, final float scaleMultiplier, final float previewRotationX, final float previewRotationY, final float previewRotationZ)
	{
		// Zero or negative sizes draw nothing.
		if (width < 1 || height < 1)
		{
			return;
		}

		final Minecraft minecraft = Minecraft.getInstance();

		if (!isPipRendererReady(minecraft))
		{
			return;
		}

		// The clip rectangle is exactly the given box, with no viewport expansion.
		final int drawX = x;
		final int drawY = y;
		final int drawRight = x + width;
		final int drawBottom = y + height;
		// Non-finite or non-positive multipliers fall back to 1.
		final float safeScale = (Float.isFinite(scaleMultiplier) && scaleMultiplier > 0F) ? scaleMultiplier : 1F;

		if (minecraft.player != null && minecraft.level != null)
		{
			try
			{
				final EntityRenderState renderState = minecraft.getEntityRenderDispatcher()
					.extractEntity(minecraft.player, 0F);

				if (renderState instanceof AvatarRenderState avatarState)
				{
					final Map<String, String> preview = new LinkedHashMap<>();

					if (visibleCosmetics != null)
					{
						for (CosmeticEntry entry : visibleCosmetics)
						{
							preview.put(entry.category(), entry.id());
						}
					}

					CosmeticRenderLayer.setPreviewOverride(avatarState, preview);

					avatarState.bodyRot = 180F + previewRotationY;
					avatarState.yRot = 0F;
					avatarState.xRot = 0F;

					final float entityScale = avatarState.scale;

					if (entityScale > 0.0001F && Math.abs(entityScale - 1F) > 0.0001F)
					{
						avatarState.boundingBoxWidth /= entityScale;
						avatarState.boundingBoxHeight /= entityScale;
						avatarState.scale = 1F;
					}

					// The extra roll in degrees is added on top of the upright half-turn.
					final Quaternionf bodyRotation = new Quaternionf().rotationZ((float) Math.PI + (float) Math.toRadians(previewRotationZ));
					final Quaternionf cameraRotation = new Quaternionf().rotationX((float) Math.toRadians(previewRotationX));
					// A box 85 pixels tall at multiplier 1 gives 0.97 * 85 / 2.125 = 38.8 pixels
					// per world unit.
					final float entityRenderScale = 0.97F * height / 2.125F * safeScale;
					final float pixelsPerWorldUnit = Math.max(0.000001F, Math.abs(entityRenderScale));
					// Pixel offsets become world units, e.g. offsetX 10 / 38.8 ≈ 0.26; Y also
					// lifts the model by 1/16 of a unit.
					final Vector3f translation = new Vector3f(offsetX / pixelsPerWorldUnit, avatarState.boundingBoxHeight / 2.0F + 1F / 16F + offsetY / pixelsPerWorldUnit, 0F);

					graphics.entity(
						avatarState,
						entityRenderScale,
						translation,
						bodyRotation,
						cameraRotation,
						drawX,
						drawY,
						drawRight,
						drawBottom);

					return;
				}
			}
			catch (Exception exception)
			{
				// After logging, control falls through to the synthetic avatar path.
				System.err.println("[XCore-Cosmetics] Battle Pass card preview fallback: " + exception.getMessage());
			}
		}

		final PlayerSkin currentSkin = this.skin.get();

		if (currentSkin == null)
		{
			return;
		}

		try
		{
			final AvatarRenderState avatarState = createMenuPreviewState(currentSkin, 0F, previewRotationY);
			final Map<String, String> preview = new LinkedHashMap<>();

			if (visibleCosmetics != null)
			{
				for (CosmeticEntry entry : visibleCosmetics)
				{
					preview.put(entry.category(), entry.id());
					CosmeticNetwork.requestPreviewAsset(entry);
				}
			}

			CosmeticRenderLayer.setPreviewOverride(avatarState, preview);

			final Quaternionf bodyRotation = new Quaternionf().rotationZ((float) Math.PI + (float) Math.toRadians(previewRotationZ));
			final Quaternionf cameraRotation = new Quaternionf().rotationX((float) Math.toRadians(previewRotationX));
			final float entityRenderScale = 0.97F * height / 2.125F * safeScale;
			final float pixelsPerWorldUnit = Math.max(0.000001F, Math.abs(entityRenderScale));
			final Vector3f translation = new Vector3f(offsetX / pixelsPerWorldUnit, avatarState.boundingBoxHeight / 2.0F + 1F / 16F + offsetY / pixelsPerWorldUnit, 0F);

			graphics.entity(
				avatarState,
				entityRenderScale,
				translation,
				bodyRotation,
				cameraRotation,
				drawX,
				drawY,
				drawRight,
				drawBottom);
		}
		catch (Exception ignored)
		{
			/*
			 * Card preview failures must not break the larger Battle Pass menu.
			 */
		}
	}

	@Override
	protected void onDrag(final MouseButtonEvent event, final double dx, final double dy)
	{
		// Drag sensitivity is 2.5 degrees per pixel: dy 4 lowers the pitch by 10, then the pitch
		// is clamped; dx turns the yaw without a limit.
		this.rotationX = Mth.clamp(this.rotationX - (float) dy * 2.5F, -50F, 50F);
		this.rotationY += (float) dx * 2.5F;
	}

	/**
	 * Left empty so clicking the preview makes no sound.
	 */
	@Override
	public void playDownSound(final SoundManager soundManager)
	{
	}

	@Override
	protected void updateWidgetNarration(final NarrationElementOutput output)
	{
	}

	@Override
	public @Nullable ComponentPath nextFocusPath(final FocusNavigationEvent navigationEvent)
	{
		// Returning null keeps keyboard focus navigation from landing on this widget.
		return null;
	}
}
