/*
 * Turns a cosmetic's block-model-style JSON and PNG texture into a custom model, caches it per
 * cosmetic id and tint, and draws it either in a GUI preview or attached to a player's bone in the
 * world. getRenderable is the single building path: it reads the cached assets, trims animated
 * textures to their first frame, resolves the attachment settings, bakes the elements into
 * CosmeticCube parts and registers a DynamicTexture. Baking applies element rotation, the display
 * transform, attachment rotation, scale and offset to every face vertex; head items are also
 * fitted and seated on top of the head. The static CACHE and FAILED maps are shared by every
 * caller, and invalidate and releaseAll clear entries and release their registered textures.
 */
package ru.ixvelix.cosmetics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Static-only holder; the private constructor prevents instances, and all state lives in the two
 * maps below.
 */
public final class CosmeticModelRenderer {
    private static final Logger LOGGER = Logger.getLogger("XCore-Cosmetics");
    /**
     * Keyed by "<id>#<RRGGBB>" from getRenderable, so one id can hold several tinted variants,
     * each with its own registered texture.
     */
    private static final Map<String, RenderableCosmetic> CACHE = new HashMap<>();
    /**
     * Keyed by cosmetic id alone and holding the exception message or class name; one failure
     * stops every tint of that id from being rebuilt until invalidate or releaseAll.
     */
    private static final Map<String, String> FAILED = new HashMap<>();

    private CosmeticModelRenderer() {
    }

    /**
     * Draws the preview model in the local player's chosen color; returns false when the model is
     * not ready, has failed, or is still downloading, so the caller can show something else
     * instead.
     */
    public static boolean render(GuiGraphicsExtractor graphics, CosmeticEntry entry, float size, float yaw, float pitch,
                                 float y, int left, int top, int right, int bottom) {
        RenderableCosmetic cosmetic = getRenderable(entry, CosmeticColorCache.getLocal(entry.id()));
        if (cosmetic == null) return false;
        graphics.skin(cosmetic.previewModel(), cosmetic.textureId(), size, yaw, pitch, y, left, top, right, bottom);
        return true;
    }

    /**
     * Submits the world model for one player, positioned on the bone named by the attachment
     * anchor; does nothing for a null entry or a model that cannot be built yet.
     */
    static void submitWorld(CosmeticEntry entry, PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
                            PlayerModel playerModel, AvatarRenderState state, int lightCoords) {
        if (entry == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // The local color is the fallback when no level is loaded or the render state's id does
        // not resolve to a Player; otherwise the color stored for that player's UUID wins.
        int tintColor = CosmeticColorCache.getLocal(entry.id());
        if (minecraft.level != null) {
            Entity entity = minecraft.level.getEntity(state.id);
            if (entity instanceof Player player) {
                tintColor = CosmeticColorCache.get(player.getUUID(), entry.id());
            }
        }
        RenderableCosmetic cosmetic = getRenderable(entry, tintColor);
        if (cosmetic == null) return;

        Attachment attachment = cosmetic.attachment();
        // The anchor transforms are applied inside a pushed pose and popped after submission, so
        // the caller's pose stack is left as it was.
        poseStack.pushPose();
        // Head and back anchors apply the root and then the bone transform, so the model follows
        // that bone's rotation; any unknown anchor falls back to the body, the same as back.
        switch (attachment.anchor()) {
            case "head" -> {
                playerModel.root().translateAndRotate(poseStack);
                playerModel.head.translateAndRotate(poseStack);
            }
            case "back" -> {
                playerModel.root().translateAndRotate(poseStack);
                playerModel.body.translateAndRotate(poseStack);
            }
            case "right_hand" -> playerModel.translateToHand(state, HumanoidArm.RIGHT, poseStack);
            // The generic "hand" anchor is treated as the left arm, matching the hand category
            // default in readAttachment.
            case "left_hand", "hand" -> playerModel.translateToHand(state, HumanoidArm.LEFT, poseStack);
            default -> {
                playerModel.root().translateAndRotate(poseStack);
                playerModel.body.translateAndRotate(poseStack);
            }
        }

        // Submitted with the cutout render type bound to this cosmetic's own texture; drawing goes
        // through CosmeticCube.compile, which supplies the per-face tint.
        submitNodeCollector.order(0).submitModelPart(
                cosmetic.model().root(),
                poseStack,
                RenderTypes.entityCutout(cosmetic.textureId()),
                lightCoords,
                OverlayTexture.NO_OVERLAY,
                null
        );
        poseStack.popPose();
    }

    /**
     * Builds or fetches the untinted variant: opaque white leaves every tintable face in its plain
     * texture colors.
     */
    static RenderableCosmetic getRenderable(CosmeticEntry entry) {
        return getRenderable(entry, 0xFFFFFFFF);
    }

    /**
     * Returns null without recording a failure while the catalog is loading, the entry is
     * installing, or either asset file is not cached yet, so a later frame retries; only errors
     * while reading or baking are stored in FAILED.
     */
    private static RenderableCosmetic getRenderable(CosmeticEntry entry, int tintColor) {
        if (entry == null) return null;
        // Only the low 24 bits of the tint go into the key, so alpha is ignored; for example id
        // "hat" with tint 0xFF00FF00 gives "hat#00FF00".
        final String cacheKey = entry.id() + "#" + String.format(Locale.ROOT, "%06X", tintColor & 0xFF_FF_FF);
        RenderableCosmetic cached = CACHE.get(cacheKey);
        if (cached != null) return cached;
        // Checked after the cache lookup, so variants built before a failure still render.
        if (FAILED.containsKey(entry.id())) return null;
        if (CosmeticCatalog.INSTANCE.isLoading() || CosmeticCatalog.INSTANCE.isInstalling(entry.id())) return null;

        Path modelPath = CosmeticCatalog.INSTANCE.getCachedAsset(entry.modelPath());
        Path texturePath = CosmeticCatalog.INSTANCE.getCachedAsset(entry.texturePath());
        if (modelPath == null || texturePath == null) return null;

        try {
            JsonObject model = JsonParser.parseString(Files.readString(modelPath, StandardCharsets.UTF_8)).getAsJsonObject();
            BufferedImage image = ImageIO.read(texturePath.toFile());
            // Textures must be 1 to 2048 pixels on each side; ImageIO returns null for an
            // unreadable format, which is rejected the same way.
            if (image == null || image.getWidth() < 1 || image.getHeight() < 1 || image.getWidth() > 2048 || image.getHeight() > 2048) {
                throw new IOException("Invalid cosmetic texture: " + texturePath);
            }
            // Trimming happens before the upload, so the uploaded image and the UVs both refer to
            // a single frame.
            image = firstAnimationFrame(image, model);
            Attachment attachment = readAttachment(entry);
            BakedModels bakedModels = bakeModel(model, entry, attachment);
            if (bakedModels == null) throw new IOException("Model contains no renderable elements");
            // The tint is pushed into every baked cube, including the shifted preview copies of
            // hand items.
            for (CosmeticCube tintableCube : bakedModels.tintCubes()) {
                tintableCube.setTintColor(tintColor);
            }

            // Each tint gets its own texture object even though the pixels are identical, because
            // the texture id below embeds the tint.
            DynamicTexture texture = new DynamicTexture("XCore cosmetic model " + entry.id(), image.getWidth(), image.getHeight(), true);
            NativeImage nativeImage = texture.getPixels();
            CosmeticTextureUtil.copyArgbToNativeImage(image, nativeImage);
            texture.upload();
            // The path uses lowercase hex of the same 24 bits as the cache key, for example
            // "cosmetics/models/hat_00ff00", so different tints never overwrite each other's
            // registration.
            final String textureName = "cosmetics/models/" + safeId(entry.id()) + "_"
                    + String.format(Locale.ROOT, "%06x", tintColor & 0xFF_FF_FF);
            Identifier textureId = Identifier.fromNamespaceAndPath("xmenu", textureName);
            Minecraft.getInstance().getTextureManager().register(textureId, texture);

            RenderableCosmetic result = new RenderableCosmetic(
                    bakedModels.worldModel(), bakedModels.previewModel(), textureId, texture, attachment
            );
            CACHE.put(cacheKey, result);
            return result;
        } catch (Exception exception) {
            FAILED.put(entry.id(), exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage());
            LOGGER.log(Level.WARNING, "Could not load cosmetic model " + entry.id(), exception);
            return null;
        }
    }


    /** Если кадры анимации сложены по вертикали, берём только первый кадр размера texture_size. */
    private static BufferedImage firstAnimationFrame(BufferedImage image, JsonObject model) {
        // Example: texture_size [16, 16] with a 16 x 64 image passes every check and yields the
        // top 16 x 16 frame, while a 16 x 16 image, a width mismatch or a height that is not a
        // whole multiple returns the image untouched; malformed numbers also return the full
        // image.
        try {
            if (!model.has("texture_size") || !model.get("texture_size").isJsonArray()) return image;
            JsonArray size = model.getAsJsonArray("texture_size");
            if (size.size() < 2) return image;
            final int width = size.get(0).getAsInt();
            final int height = size.get(1).getAsInt();
            if (width <= 0 || height <= 0 || image.getWidth() != width || image.getHeight() <= height || image.getHeight() % height != 0) {
                return image;
            }
            return image.getSubimage(0, 0, width, height);
        } catch (RuntimeException ignored) {
            return image;
        }
    }

    /**
     * Bakes the model JSON into world and preview models plus the list of cubes that take the
     * tint; returns null when no element yields a renderable face, and throws IOException for a
     * bad texture_size, a face without a four-number uv, or a uv rotation other than 0, 90, 180 or
     * 270.
     */
    private static BakedModels bakeModel(JsonObject model, CosmeticEntry entry, Attachment attachment)
            throws IOException {
        final JsonArray textureSize = model.has("texture_size") && model.get("texture_size").isJsonArray()
                ? model.getAsJsonArray("texture_size") : null;
        // A missing texture_size means 16 x 16.
        final int textureWidth = textureSize != null && textureSize.size() > 0
                ? textureSize.get(0).getAsInt() : 16;
        final int textureHeight = textureSize != null && textureSize.size() > 1
                ? textureSize.get(1).getAsInt() : 16;
        if (textureWidth < 1 || textureHeight < 1 || textureWidth > 2048 || textureHeight > 2048) {
            throw new IOException("Invalid texture_size in " + entry.id());
        }

        final JsonObject display = model.has("display") && model.get("display").isJsonObject()
                ? model.getAsJsonObject("display") : new JsonObject();
        // Back items ignore the display transform: with an empty context no display entry is read,
        // and the rotation is forced to identity below.
        final String context = attachment.isBack() ? "" : attachment.displayContext();
        final JsonObject transform = !context.isBlank() && display.has(context) && display.get(context).isJsonObject()
                ? display.getAsJsonObject(context) : new JsonObject();
        // Hand items default to a scale of 0.375 when their display context gives none; every
        // other anchor defaults to 1.
        float[] displayScale = readVector(transform, "scale", attachment.isHand() ? 0.375f : 1.0f);
        float[] displayTranslation = readVector(transform, "translation", 0.0f);
        float[] rotation = readVector(transform, "rotation", 0.0f);
        final Quaternionf displayRotation = attachment.isBack() ? new Quaternionf() : quaternion(rotation);
        final Quaternionf attachmentRotation = quaternion(attachment.rotation());
        final float scaleMultiplier = attachment.scale();

        final JsonArray rawElements = model.has("elements") && model.get("elements").isJsonArray()
                ? model.getAsJsonArray("elements") : new JsonArray();
        if (rawElements.isEmpty()) return null;

        final List<RawElement> elements = new ArrayList<>();
        final Bounds modelBounds = new Bounds();

        // Non-object entries are skipped, but an element without valid "from" and "to" vectors
        // aborts the whole model.
        for (JsonElement value : rawElements) {
            if (!value.isJsonObject()) continue;
            final JsonObject element = value.getAsJsonObject();
            final float[] from = readRequiredVector(element, "from");
            final float[] to = readRequiredVector(element, "to");
            Quaternionf elementRotation = elementRotation(element);
            // The element rotation pivots on rotation.origin, or on the model origin when the
            // element has no rotation object.
            float[] origin = element.has("rotation") && element.get("rotation").isJsonObject()
                    ? readVector(element.getAsJsonObject("rotation"), "origin", 0.0f)
                    : new float[]{0.0f, 0.0f, 0.0f};
            final JsonObject faces = element.has("faces") && element.get("faces").isJsonObject()
                    ? element.getAsJsonObject("faces") : new JsonObject();

            final List<RawFace> rawFaces = new ArrayList<>();
            for (Map.Entry<String, JsonElement> faceEntry : faces.entrySet()) {
                if (!faceEntry.getValue().isJsonObject()) continue;
                // Face keys match Direction names case-insensitively; unknown keys are skipped
                // rather than rejected.
                Direction direction = direction(faceEntry.getKey());
                if (direction == null) continue;
                final JsonObject face = faceEntry.getValue().getAsJsonObject();
                if (!face.has("uv") || !face.get("uv").isJsonArray() || face.getAsJsonArray("uv").size() != 4) {
                    throw new IOException("Missing per-face UV rectangle for " + entry.id()
                            + " element face " + faceEntry.getKey());
                }
                // UV values here are still in the 0 to 16 range; createFace divides them by 16.
                float[] uv = readVector4(face, "uv", new float[]{0.0f, 0.0f, textureWidth, textureHeight});
                final int uvRotation = face.has("rotation") ? face.get("rotation").getAsInt() : 0;
                if (uvRotation < 0 || uvRotation > 270 || uvRotation % 90 != 0) {
                    throw new IOException("Invalid per-face UV rotation " + uvRotation + " for " + entry.id());
                }

                // A missing or non-numeric tintindex leaves -1, so the face keeps its texture
                // color; any value of 0 or more makes it take the tint in CosmeticCube.compile.
                int tintIndex = -1;
                if (face.has("tintindex")) {
                    try {
                        tintIndex = face.get("tintindex").getAsInt();
                    } catch (RuntimeException ignored) {
                        tintIndex = -1;
                    }
                }
                RawFace rawFace = createFace(direction, from, to, uv, uvRotation, textureWidth, textureHeight, tintIndex);
                if (rawFace == null) continue;
                List<RawVertex> transformed = new ArrayList<>(4);
                for (RawVertex vertex : rawFace.vertices()) {
                    Vector3f point = new Vector3f(vertex.x(), vertex.y(), vertex.z());
                    rotateAround(point, origin, elementRotation);
                    RawVertex transformedVertex = new RawVertex(point.x, point.y, point.z, vertex.u(), vertex.v());
                    transformed.add(transformedVertex);
                    // modelBounds spans the element-rotated positions before any display or
                    // attachment transform, and is used for head fitting and back centering.
                    modelBounds.include(point.x, point.y, point.z);
                }
                Vector3f normal = new Vector3f(rawFace.normal());
                // Normals get the element rotation only, since the pivot offset does not change a
                // direction.
                normal.rotate(elementRotation).normalize();
                rawFaces.add(new RawFace(transformed, normal, rawFace.tintIndex()));
            }
            if (!rawFaces.isEmpty()) {
                elements.add(new RawElement(rawFaces));
            }
        }
        // modelBounds is invalid only when no vertex was included, because Bounds starts at
        // opposite infinities.
        if (elements.isEmpty() || !modelBounds.valid()) return null;

        if (attachment.isHead()) {
            // Вписываем модель в габариты головы (14 x 16 x 14) с учётом display scale.
            float fit = 1.0f;
            // Example: a model 28 wide at display scale 1 gives 14 / 28 = 0.5; the smallest factor
            // over the three axes wins, and because fit starts at 1 a model that already fits is
            // never enlarged.
            fit = Math.min(fit, fitAxis(14.0f, modelBounds.width(), displayScale[0]));
            fit = Math.min(fit, fitAxis(16.0f, modelBounds.height(), displayScale[1]));
            fit = Math.min(fit, fitAxis(14.0f, modelBounds.depth(), displayScale[2]));
            for (int index = 0; index < 3; index++) {
                // Translation shrinks by the same factor, so the display offset stays proportional
                // to the smaller model.
                displayScale[index] *= fit;
                displayTranslation[index] *= fit;
            }
        }

        Attachment effectiveAttachment = attachment;
        if (attachment.isHead()) {
            // Ставим нижнюю грань модели на макушку (Y = -8 в координатах модели) с учётом offsetY.
            Attachment yNeutral = new Attachment(
                    attachment.anchor(), attachment.displayContext(), attachment.scale(),
                    attachment.offsetX(), 0.0f, attachment.offsetZ(), attachment.rotation());
            // Bounds are measured with offsetY zeroed so the final offset can be found in one
            // step; transformPosition adds offsetY last and unscaled, so changing it moves every
            // vertex by the same amount.
            Bounds transformedBounds = new Bounds();
            for (RawElement element : elements) {
                for (RawFace face : element.faces()) {
                    for (RawVertex vertex : face.vertices()) {
                        Vector3f transformed = transformPosition(vertex, yNeutral, displayScale,
                                displayTranslation, displayRotation, attachmentRotation, modelBounds,
                                scaleMultiplier);
                        transformedBounds.include(transformed.x, transformed.y, transformed.z);
                    }
                }
            }
            if (transformedBounds.valid()) {
                // After the Y flip in transformPosition larger Y is lower, so maxY is the model's
                // bottom; for example maxY 4 with offsetY 0 gives an offset of -12, putting the
                // bottom at -8.
                float headLocatorY = -8.0f + attachment.offsetY();
                float leastFittingYOffset = headLocatorY - transformedBounds.maxY();
                effectiveAttachment = new Attachment(
                        attachment.anchor(), attachment.displayContext(), attachment.scale(),
                        attachment.offsetX(), leastFittingYOffset, attachment.offsetZ(),
                        attachment.rotation());
            }
        }

        // Each JSON element becomes one CosmeticCube; the same object goes into both lists so
        // setTintColor reaches the world model.
        final List<ModelPart.Cube> worldCubes = new ArrayList<>();
        final List<CosmeticCube> tintableCubes = new ArrayList<>();
        for (RawElement element : elements) {
            final List<RenderedFace> faces = new ArrayList<>();
            final Bounds bounds = new Bounds();
            for (RawFace face : element.faces()) {
                final List<ModelPart.Vertex> vertices = new ArrayList<>(4);
                for (RawVertex raw : face.vertices()) {
                    Vector3f transformed = transformPosition(raw, effectiveAttachment, displayScale, displayTranslation,
                            displayRotation, attachmentRotation, modelBounds, scaleMultiplier);
                    bounds.include(transformed.x, transformed.y, transformed.z);
                    vertices.add(new ModelPart.Vertex(transformed.x, transformed.y, transformed.z, raw.u(), raw.v()));
                }
                // transformNormal reads only the isBack flag, which the adjusted head attachment
                // shares with the original.
                Vector3f normal = transformNormal(face.normal(), attachment, displayScale, displayRotation, attachmentRotation);
                ModelPart.Vertex[] bakedVertices = vertices.toArray(ModelPart.Vertex[]::new);
                // Winding is checked after the full transform because a negative display scale or
                // the Y flip can reverse the vertex order.
                ensureOutwardWinding(bakedVertices, normal);
                faces.add(new RenderedFace(bakedVertices, normal, face.tintIndex()));
            }
            // The bounds also feed the Cube super constructor; an element whose faces were all
            // skipped produces no cube.
            if (!faces.isEmpty() && bounds.valid()) {
                CosmeticCube cube = new CosmeticCube(faces, bounds, textureWidth, textureHeight);
                worldCubes.add(cube);
                tintableCubes.add(cube);
            }
        }
        if (worldCubes.isEmpty()) return null;

        final ModelPart worldRoot = new ModelPart(worldCubes, Map.of());
        // Non-hand items use the same ModelPart for world and preview.
        ModelPart previewRoot = worldRoot;
        if (attachment.isHand()) {
            // Для GUI-превью сдвигаем копии кубов на пивот руки (±5, 2, 0).
            final float shoulderX = "right_hand".equals(attachment.anchor()) ? -5.0f : 5.0f;
            final float shoulderY = 2.0f;
            final List<ModelPart.Cube> previewCubes = new ArrayList<>(worldCubes.size());
            for (ModelPart.Cube cube : worldCubes) {
                if (cube instanceof CosmeticCube source) {
                    CosmeticCube shifted = source.shifted(shoulderX, shoulderY, 0.0f);
                    previewCubes.add(shifted);
                    // Shifted copies are separate cubes, so they join the tint list too; otherwise
                    // the preview would stay white.
                    tintableCubes.add(shifted);
                }
            }
            previewRoot = new ModelPart(previewCubes, Map.of());
        }
        return new BakedModels(
                new Model.Simple(worldRoot, RenderTypes::entityCutout),
                new Model.Simple(previewRoot, RenderTypes::entityCutout),
                List.copyOf(tintableCubes)
        );
    }

    /**
     * Если порядок обхода вершин не совпадает с ожидаемой нормалью, меняет местами вторую
     * и четвёртую вершины, чтобы грань не отсекалась как задняя.
     */
    private static void ensureOutwardWinding(ModelPart.Vertex[] vertices, Vector3f outward) {
        // Only quads are checked; createFace always produces four vertices.
        if (vertices.length != 4) return;
        Vector3f v0 = new Vector3f(vertices[0].x(), vertices[0].y(), vertices[0].z());
        Vector3f v1 = new Vector3f(vertices[1].x(), vertices[1].y(), vertices[1].z());
        Vector3f v2 = new Vector3f(vertices[2].x(), vertices[2].y(), vertices[2].z());
        Vector3f geometricNormal = v1.sub(v0, new Vector3f()).cross(v2.sub(v0, new Vector3f()));
        // A near-zero cross product means a degenerate face, such as one with no extent on an
        // axis, whose facing cannot be judged, so its order is kept.
        if (geometricNormal.lengthSquared() < 0.00000001f) return;
        if (geometricNormal.dot(outward) < 0.0f) {
            ModelPart.Vertex swap = vertices[1];
            vertices[1] = vertices[3];
            vertices[3] = swap;
        }
    }

    /**
     * Maps a pixel-space vertex into the space of the anchor bone, in a fixed order: center,
     * display scale, display rotation, attachment rotation, display translation, Y flip,
     * attachment scale, then offset, so the display translation is scaled by the attachment scale
     * but the offset is not.
     */
    private static Vector3f transformPosition(RawVertex raw, Attachment attachment, float[] scale, float[] translation,
                                              Quaternionf displayRotation, Quaternionf attachmentRotation,
                                              Bounds modelBounds, float scaleMultiplier) {
        Vector3f p = new Vector3f(raw.x(), raw.y(), raw.z());
        // Back items skip the display scale and translation entirely.
        if (attachment.isBack()) {
            // Модель за спиной центрируется и вписывается по высоте (не больше 18 единиц).
            p.sub(modelBounds.centerX(), modelBounds.centerY(), modelBounds.centerZ());
            p.rotate(displayRotation).rotate(attachmentRotation);
            // Example: a model 30 tall gets 18 / 30 = 0.6, while a model 10 tall would get 1.8 but
            // is capped at 0.85; heights under 1 are treated as 1.
            float backScale = Math.min(0.85f, 18.0f / Math.max(1.0f, modelBounds.height()));
            p.mul(backScale * scaleMultiplier);
            p.y = -p.y;
            // Отодвигаем модель от спины на половину её глубины после масштабирования.
            float bakedBackZ = 3.25f + modelBounds.depth() * backScale * scaleMultiplier * 0.5f;
            float backZ = bakedBackZ + attachment.offsetZ();
            p.add(attachment.offsetX(), attachment.offsetY(), backZ);
            return p;
        }
        // Block-model coordinates run from 0 to 16, so subtracting 8 puts the pivot at the block
        // center.
        p.sub(8.0f, 8.0f, 8.0f);
        p.mul(scale[0], scale[1], scale[2]);
        p.rotate(displayRotation).rotate(attachmentRotation);
        p.add(translation[0], translation[1], translation[2]);
        // The flip comes after the display transform, so display values act in the JSON's own
        // axes; transformNormal flips at the same point.
        p.y = -p.y;
        p.mul(scaleMultiplier);
        p.add(attachment.offsetX(), attachment.offsetY(), attachment.offsetZ());
        return p;
    }

    /** Коэффициент (не больше 1), при котором размер по оси с учётом масштаба не превышает targetSize. */
    private static float fitAxis(float targetSize, float localSize, float signedScale) {
        // The sign is dropped so a mirrored axis is sized by its magnitude, and sizes near zero
        // return 1 instead of being divided by; for example target 16, size 8 and scale -3 give 16
        // / 24, about 0.667.
        float effectiveSize = localSize * Math.abs(signedScale);
        if (effectiveSize <= 0.001f) return 1.0f;
        return Math.min(1.0f, targetSize / effectiveSize);
    }

    /**
     * Normals take the inverse of the display scale, which keeps them perpendicular to their faces
     * under non-uniform scaling; a zero scale component stays at 1 instead of being inverted, and
     * the attachment scale and offsets are left out because they do not change direction.
     */
    private static Vector3f transformNormal(Vector3f source, Attachment attachment, float[] scale,
                                            Quaternionf displayRotation, Quaternionf attachmentRotation) {
        Vector3f normal = new Vector3f(source);
        if (!attachment.isBack()) {
            normal.mul(scale[0] == 0.0f ? 1.0f : 1.0f / scale[0],
                    scale[1] == 0.0f ? 1.0f : 1.0f / scale[1],
                    scale[2] == 0.0f ? 1.0f : 1.0f / scale[2]);
        }
        normal.rotate(displayRotation).rotate(attachmentRotation);
        normal.y = -normal.y;
        // Normalizing last undoes any length change from the inverse scale.
        return normal.normalize();
    }

    /**
     * Layers three sources, each overriding the one before: a default per category, the entry's
     * defaultAttachment object, then the "attachment" object of the optional config file; any
     * failure while reading that file keeps the first two layers.
     */
    private static Attachment readAttachment(CosmeticEntry entry) {
        final JsonObject root = entry.defaultAttachment() == null ? new JsonObject() : entry.defaultAttachment();
        Attachment categoryDefault = switch (entry.category()) {
            case "head" -> new Attachment("head", "head", 1.0f, 0.0f, 0.0f, 0.0f, new float[]{0, 0, 0});
            // Back items default to a Y offset of 6, the only category default with a nonzero
            // offset.
            case "back" -> new Attachment("back", "back", 1.0f, 0.0f, 6.0f, 0.0f, new float[]{0, 0, 0});
            case "hand" -> new Attachment(
                    "left_hand",
                    "thirdperson_lefthand",
                    1.0f,
                    0.0f,
                    0.0f,
                    0.0f,
                    new float[]{0, 0, 0}
            );
            // Unknown categories are placed like head items.
            default -> new Attachment("head", "head", 1.0f, 0.0f, 0.0f, 0.0f, new float[]{0, 0, 0});
        };

        String anchor = readString(root, "anchor", categoryDefault.anchor());
        String context = readString(root, "display_context", categoryDefault.displayContext());
        float scale = readFloat(root, "scale", categoryDefault.scale());
        float[] offset = readVector(root, "offset", new float[]{categoryDefault.offsetX(), categoryDefault.offsetY(), categoryDefault.offsetZ()});
        float[] rotation = readVector(root, "rotation", categoryDefault.rotation());
        Attachment globalAttachment = new Attachment(
                anchor, context, scale, offset[0], offset[1], offset[2], rotation
        );
        // Without a config file, the hand offset reset further down is never applied.
        if (entry.configPath().isBlank()) return globalAttachment;
        final Path configPath = CosmeticCatalog.INSTANCE.getCachedAsset(entry.configPath());
        if (configPath == null) return globalAttachment;
        try {
            final JsonObject config = JsonParser.parseString(
                    Files.readString(configPath, StandardCharsets.UTF_8)
            ).getAsJsonObject();
            if (!config.has("attachment") || !config.get("attachment").isJsonObject()) return globalAttachment;
            final JsonObject individual = config.getAsJsonObject("attachment");
            anchor = readString(individual, "anchor", globalAttachment.anchor());
            context = readString(individual, "display_context", globalAttachment.displayContext());
            // scale_multiplier multiplies the earlier scale and wins over an absolute "scale" when
            // both are present; for example a global 1.2 with multiplier 0.5 gives 0.6.
            scale = individual.has("scale_multiplier")
                    ? globalAttachment.scale() * readFloat(individual, "scale_multiplier", 1.0f)
                    : readFloat(individual, "scale", globalAttachment.scale());
            // offset_add and rotation_add add to the earlier values and take precedence over the
            // absolute "offset" and "rotation".
            if (individual.has("offset_add")) {
                float[] additionalOffset = readVector(individual, "offset_add", new float[]{0.0f, 0.0f, 0.0f});
                offset = new float[]{
                        globalAttachment.offsetX() + additionalOffset[0],
                        globalAttachment.offsetY() + additionalOffset[1],
                        globalAttachment.offsetZ() + additionalOffset[2]
                };
            } else {
                offset = readVector(individual, "offset", new float[]{
                        globalAttachment.offsetX(), globalAttachment.offsetY(), globalAttachment.offsetZ()
                });
            }
            if (individual.has("rotation_add")) {
                float[] additionalRotation = readVector(individual, "rotation_add", new float[]{0.0f, 0.0f, 0.0f});
                rotation = new float[]{
                        globalAttachment.rotation()[0] + additionalRotation[0],
                        globalAttachment.rotation()[1] + additionalRotation[1],
                        globalAttachment.rotation()[2] + additionalRotation[2]
                };
            } else {
                rotation = readVector(individual, "rotation", globalAttachment.rotation());
            }
            // Смещение руки (±5, 10) сбрасывается к нулю по X и Y, Z сохраняется.
            if ("left_hand".equals(anchor) && offset[0] == 5.0f && offset[1] == 10.0f) {
                // The match is exact, so (5, 10, 2) on the left hand becomes (0, 0, 2) while (5,
                // 9, 2) stays as it is.
                offset = new float[]{0.0f, 0.0f, offset[2]};
            } else if ("right_hand".equals(anchor) && offset[0] == -5.0f && offset[1] == 10.0f) {
                offset = new float[]{0.0f, 0.0f, offset[2]};
            }
            return new Attachment(anchor, context, scale, offset[0], offset[1], offset[2], rotation);
        } catch (Exception exception) {
            // Logged at FINE because the entry still gets a usable attachment from the first two
            // layers.
            LOGGER.log(Level.FINE, "Using default attachment for " + entry.id(), exception);
            return globalAttachment;
        }
    }

    /**
     * Builds one quad for a face of the axis-aligned box between "from" and "to", with the unit
     * normal of that direction; returns null only for a direction outside the six cases.
     */
    private static RawFace createFace(Direction direction, float[] from, float[] to, float[] uv, int rotation,
                                      int textureWidth, int textureHeight, int tintIndex) {
        final float x0 = from[0], y0 = from[1], z0 = from[2], x1 = to[0], y1 = to[1], z1 = to[2];
        // UVs arrive in the 0 to 16 range and leave as 0 to 1 texture coordinates; for example uv
        // [4, 0, 8, 4] gives u from 0.25 to 0.5 and v from 0 to 0.25.
        final float u0 = uv[0] / 16.0f;
        final float v0 = uv[1] / 16.0f;
        final float u1 = uv[2] / 16.0f;
        final float v1 = uv[3] / 16.0f;
        float[][] positions;
        Vector3f normal;
        // Each position list walks its face from a fixed corner in a fixed order;
        // ensureOutwardWinding later corrects the order if the transforms reversed it.
        switch (direction) {
            case DOWN -> {
                positions = new float[][]{{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
                normal = new Vector3f(0, -1, 0);
            }
            case UP -> {
                positions = new float[][]{{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
                normal = new Vector3f(0, 1, 0);
            }
            case NORTH -> {
                positions = new float[][]{{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
                normal = new Vector3f(0, 0, -1);
            }
            case SOUTH -> {
                positions = new float[][]{{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
                normal = new Vector3f(0, 0, 1);
            }
            case WEST -> {
                positions = new float[][]{{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
                normal = new Vector3f(-1, 0, 0);
            }
            case EAST -> {
                positions = new float[][]{{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
                normal = new Vector3f(1, 0, 0);
            }
            default -> {
                return null;
            }
        }
        // The caller only passes multiples of 90 from 0 to 270, so this is 0 to 3 steps.
        final int rotationSteps = Math.floorMod(rotation / 90, 4);
        final List<RawVertex> vertices = new ArrayList<>(4);
        for (int index = 0; index < 4; index++) {
            // UV corners 0 to 3 are (u0,v0), (u0,v1), (u1,v1) and (u1,v0), and vertex i takes
            // corner (i + steps) mod 4; with rotation 90, vertex 0 takes (u0,v1), turning the
            // texture by one corner.
            final int sourceIndex = Math.floorMod(index + rotationSteps, 4);
            final float u = (sourceIndex == 0 || sourceIndex == 1) ? u0 : u1;
            final float v = (sourceIndex == 0 || sourceIndex == 3) ? v0 : v1;
            vertices.add(new RawVertex(positions[index][0], positions[index][1], positions[index][2], u, v));
        }
        return new RawFace(vertices, normal, tintIndex);
    }

    /**
     * Returns null for any name that is not a Direction constant.
     */
    private static Direction direction(String value) {
        try {
            return Direction.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The angle is given in degrees; a missing axis or any value other than x or z rotates about
     * Y, and a missing angle gives no rotation.
     */
    private static Quaternionf elementRotation(JsonObject element) {
        if (!element.has("rotation") || !element.get("rotation").isJsonObject()) return new Quaternionf();
        final JsonObject rotation = element.getAsJsonObject("rotation");
        final float angle = (float) Math.toRadians(readFloat(rotation, "angle", 0.0f));
        return switch (readString(rotation, "axis", "y").toLowerCase(Locale.ROOT)) {
            case "x" -> new Quaternionf().rotationX(angle);
            case "z" -> new Quaternionf().rotationZ(angle);
            default -> new Quaternionf().rotationY(angle);
        };
    }

    /**
     * Converts an XYZ Euler triple in degrees to a quaternion; it needs at least three entries,
     * which every readVector result has.
     */
    private static Quaternionf quaternion(float[] degrees) {
        return new Quaternionf().rotationXYZ(
                (float) Math.toRadians(degrees[0]),
                (float) Math.toRadians(degrees[1]),
                (float) Math.toRadians(degrees[2])
        );
    }

    /**
     * Rotates the point in place about a pivot by moving it to the origin, rotating, and moving it
     * back.
     */
    private static void rotateAround(Vector3f point, float[] origin, Quaternionf rotation) {
        point.sub(origin[0], origin[1], origin[2]).rotate(rotation).add(origin[0], origin[1], origin[2]);
    }

    /**
     * Unlike readVector this throws, so a missing or short vector fails the whole model; entries
     * beyond three are ignored, and a non-numeric value makes Gson throw.
     */
    private static float[] readRequiredVector(JsonObject object, String key) throws IOException {
        if (!object.has(key) || !object.get(key).isJsonArray()) {
            throw new IOException("Missing vector " + key);
        }
        final JsonArray array = object.getAsJsonArray(key);
        if (array.size() < 3) throw new IOException("Invalid vector " + key);
        return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
    }


    /**
     * Returns a clone of the fallback for a missing, short or non-numeric array, so callers can
     * change the result without altering a shared default.
     */
    private static float[] readVector4(JsonObject object, String key, float[] fallback) {
        if (object == null || !object.has(key) || !object.get(key).isJsonArray()) {
            return fallback.clone();
        }
        final JsonArray array = object.getAsJsonArray(key);
        if (array.size() < 4) return fallback.clone();
        try {
            return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat(),
                    array.get(2).getAsFloat(), array.get(3).getAsFloat()};
        } catch (RuntimeException ignored) {
            return fallback.clone();
        }
    }

    /**
     * Fills all three fallback components with the same value.
     */
    private static float[] readVector(JsonObject object, String key, float fallback) {
        return readVector(object, key, new float[]{fallback, fallback, fallback});
    }

    /**
     * Same contract as readVector4 for three components; the cloned fallback lets bakeModel scale
     * its arrays in place.
     */
    private static float[] readVector(JsonObject object, String key, float[] fallback) {
        if (object == null || !object.has(key) || !object.get(key).isJsonArray()) {
            return fallback.clone();
        }
        final JsonArray array = object.getAsJsonArray(key);
        if (array.size() < 3) return fallback.clone();
        try {
            return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
        } catch (RuntimeException ignored) {
            return fallback.clone();
        }
    }

    /**
     * Falls back on a null object, a missing key, or a value Gson cannot read as a number.
     */
    private static float readFloat(JsonObject object, String key, float fallback) {
        try {
            return object == null || !object.has(key) ? fallback : object.get(key).getAsFloat();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String readString(JsonObject object, String key, String fallback) {
        try {
            return object == null || !object.has(key) ? fallback : object.get(key).getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Builds a texture path segment: lowercase, with ':', '\' and any character outside a-z, 0-9,
     * '/', '.', '_' and '-' turned into '_'; for example "My:Hat" becomes "my_hat", and a null or
     * blank id becomes "unknown".
     */
    private static String safeId(String id) {
        if (id == null || id.isBlank()) return "unknown";
        final String safe = id.toLowerCase(Locale.ROOT)
                .replace(':', '_')
                .replace('\\', '_')
                .replaceAll("[^a-z0-9/._-]", "_");
        return safe.isBlank() ? "unknown" : safe;
    }

    /**
     * Drops every tinted variant of one id, releases each registered texture, and clears the
     * recorded failure, so the next getRenderable call rebuilds from the assets.
     */
    public static void invalidate(String id) {
        if (id == null || id.isBlank()) return;
        // The "#" suffix stops "hat" from matching keys of an id like "hat2".
        final String prefix = id + "#";
        // Iterates over a copy of the keys because entries are removed from CACHE inside the loop.
        for (String key : new ArrayList<>(CACHE.keySet())) {
            if (!key.startsWith(prefix)) continue;
            RenderableCosmetic cosmetic = CACHE.remove(key);
            if (cosmetic != null) Minecraft.getInstance().getTextureManager().release(cosmetic.textureId());
        }
        FAILED.remove(id);
    }


    /**
     * Releases every cached texture and forgets all failures, so each cosmetic is rebuilt on next
     * use.
     */
    public static void releaseAll() {
        Minecraft minecraft = Minecraft.getInstance();
        for (RenderableCosmetic cosmetic : CACHE.values()) {
            minecraft.getTextureManager().release(cosmetic.textureId());
        }
        CACHE.clear();
        FAILED.clear();
    }

    /**
     * Checks in order: built model, recorded failure, catalog loading, assets not yet cached,
     * otherwise still preparing. The first check calls getRenderable, so asking for status can
     * build and cache the white variant.
     */
    public static String getStatus(CosmeticEntry entry) {
        if (entry == null) return "Выбери предмет справа";
        if (getRenderable(entry) != null) return "3D-модель и текстура загружены";
        String failure = FAILED.get(entry.id());
        // Messages longer than 28 characters are cut to 25 plus "...", so the shown text is never
        // longer than 28.
        if (failure != null) return "Ошибка модели: " + (failure.length() > 28 ? failure.substring(0, 25) + "..." : failure);
        if (CosmeticCatalog.INSTANCE.isLoading()) return "Загружаем модель и текстуру...";
        if (CosmeticCatalog.INSTANCE.getCachedAsset(entry.modelPath()) == null
                || CosmeticCatalog.INSTANCE.getCachedAsset(entry.texturePath()) == null) {
            return "Файлы модели/текстуры ещё не загружены";
        }
        return "Подготовка 3D-модели...";
    }

    /**
     * Axis-aligned box grown by include; it starts at opposite infinities, so valid() is false
     * until the first point is added.
     */
    private static final class Bounds {
        private float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
        private float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;

        void include(float x, float y, float z) {
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
        }

        boolean valid() { return minX <= maxX && minY <= maxY && minZ <= maxZ; }
        float minX() { return minX; } float minY() { return minY; } float minZ() { return minZ; }
        float width() { return maxX - minX; } float height() { return maxY - minY; } float depth() { return maxZ - minZ; }
        float centerX() { return (minX + maxX) * 0.5f; } float centerY() { return (minY + maxY) * 0.5f; }
        float maxY() { return maxY; }
        float centerZ() { return (minZ + maxZ) * 0.5f; }
    }

    /**
     * Vertex in JSON pixel space, with u and v already divided into 0 to 1 texture units.
     */
    private record RawVertex(float x, float y, float z, float u, float v) {}
    private record RawFace(List<RawVertex> vertices, Vector3f normal, int tintIndex) {}
    private record RawElement(List<RawFace> faces) {}
    /**
     * Final face data drawn by CosmeticCube, with vertices in transformed model space.
     */
    private record RenderedFace(ModelPart.Vertex[] vertices, Vector3f normal, int tintIndex) {}

    /**
     * Holds both models and every cube whose tint must be set, including preview-only copies.
     */
    private record BakedModels(Model.Simple worldModel, Model.Simple previewModel,
                               List<CosmeticCube> tintCubes) {}

    /**
     * Куб с заранее рассчитанными гранями; грани с tintindex окрашиваются выбранным цветом.
     */
    private static final class CosmeticCube extends ModelPart.Cube {
        /**
         * The faces hold the real geometry; the box given to the super constructor only spans
         * their bounds.
         */
        private final List<RenderedFace> faces;
        private final int textureWidth;
        private final int textureHeight;
        /**
         * Opaque white until setTintColor is called; volatile makes a color written on one thread
         * visible to a thread that renders.
         */
        private volatile int tintColor = 0xFFFFFFFF;

        private CosmeticCube(List<RenderedFace> faces, Bounds bounds, int textureWidth, int textureHeight) {
            // Every size is at least 0.001, so a flat element still gets a box with nonzero
            // extent.
            super(0, 0, bounds.minX(), bounds.minY(), bounds.minZ(),
                    Math.max(0.001f, bounds.width()), Math.max(0.001f, bounds.height()),
                    Math.max(0.001f, bounds.depth()), 0.0f, 0.0f, 0.0f,
                    false, textureWidth, textureHeight, EnumSet.allOf(Direction.class));
            this.faces = List.copyOf(faces);
            this.textureWidth = textureWidth;
            this.textureHeight = textureHeight;
        }

        /**
         * Returns a copy moved by the given offset; normals are copied unchanged because a
         * translation does not change direction, and the current tint carries over.
         */
        private CosmeticCube shifted(float x, float y, float z) {
            final List<RenderedFace> movedFaces = new ArrayList<>(faces.size());
            final Bounds movedBounds = new Bounds();
            for (RenderedFace face : faces) {
                ModelPart.Vertex[] movedVertices = new ModelPart.Vertex[face.vertices().length];
                for (int index = 0; index < face.vertices().length; index++) {
                    ModelPart.Vertex vertex = face.vertices()[index];
                    // The vertices and the shift are both in pixels.
                    float movedX = vertex.x() + x;
                    float movedY = vertex.y() + y;
                    float movedZ = vertex.z() + z;
                    movedVertices[index] = new ModelPart.Vertex(movedX, movedY, movedZ, vertex.u(), vertex.v());
                    movedBounds.include(movedX, movedY, movedZ);
                }
                movedFaces.add(new RenderedFace(movedVertices, new Vector3f(face.normal()), face.tintIndex()));
            }
            CosmeticCube result = new CosmeticCube(movedFaces, movedBounds, textureWidth, textureHeight);
            result.tintColor = tintColor;
            return result;
        }

        private void setTintColor(int argbColor) {
            this.tintColor = argbColor;
        }

        @Override
        public void compile(PoseStack.Pose pose, VertexConsumer builder, int lightCoords, int overlayCoords,
                            int vanillaColor) {
            for (RenderedFace face : faces) {
                Vector3f normal = face.normal();
                // Any tintindex of 0 or more takes the same tint; the index value does not pick a
                // color.
                final int finalColor = face.tintIndex() >= 0 ? tintColor : 0xFFFFFFFF;
                for (ModelPart.Vertex vertex : face.vertices()) {
                    // The override emits only the precomputed faces, with the chosen color on
                    // every vertex.
                    builder.addVertex(pose, vertex.worldX(), vertex.worldY(), vertex.worldZ())
                            .setColor(finalColor)
                            .setUv(vertex.u(), vertex.v())
                            .setOverlay(overlayCoords)
                            .setLight(lightCoords)
                            .setNormal(pose, normal.x, normal.y, normal.z);
                }
            }
        }
    }

    /**
     * Resolved placement: anchor bone, display context key, attachment scale, pixel offsets, and
     * an XYZ rotation in degrees.
     */
    record Attachment(String anchor, String displayContext, float scale,
                      float offsetX, float offsetY, float offsetZ, float[] rotation) {
        boolean isHead() { return "head".equals(anchor); }
        boolean isBack() { return "back".equals(anchor); }
        /**
         * "hand" counts as a hand item, so it gets the 0.375 default scale and the preview shift
         * to the left arm's pivot.
         */
        boolean isHand() { return "left_hand".equals(anchor) || "right_hand".equals(anchor) || "hand".equals(anchor); }
    }

    /**
     * model is drawn in the world and previewModel in GUI previews; they are the same model except
     * for hand items.
     */
    record RenderableCosmetic(Model.Simple model, Model.Simple previewModel, Identifier textureId,
                              DynamicTexture texture, Attachment attachment) {}
}
