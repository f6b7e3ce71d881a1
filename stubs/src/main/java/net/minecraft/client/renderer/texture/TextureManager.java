// Stand-in for Minecraft: textures by id; an id not registered is loaded from assets/<namespace>/<path> on the class path.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        textures.put(id, texture);
    }

    public void release(Identifier id) {
        AbstractTexture texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }

    /** The texture, loading it from the class path the first time; null when there is no such PNG. */
    public AbstractTexture getTexture(Identifier id) {
        AbstractTexture texture = textures.get(id);
        if (texture != null || textures.containsKey(id)) {
            return texture;
        }
        String path = "assets/" + id.namespace() + "/" + id.path();
        try (InputStream in = TextureManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                texture = new DynamicTexture(() -> path, NativeImage.read(in));
            }
        } catch (IOException e) {
            texture = null;
        }
        // A missing PNG is logged and kept as null here; Minecraft falls back to its
        // missing-texture image instead.
        if (texture == null) {
            Minecraft.getInstance().log("texture missing: " + id);
        }
        textures.put(id, texture);
        return texture;
    }
}
