// Stand-in for Minecraft: registered dynamic textures, and PNGs loaded from the class path (assets/<ns>/<path>).
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, Object> textures = new HashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        textures.put(id, texture);
    }

    public void release(Identifier id) {
        textures.remove(id);
    }

    /** True for a registered texture, or a PNG on the class path, which is then loaded; missing ones are said once. */
    public boolean exists(Identifier id) {
        if (!textures.containsKey(id)) {
            textures.put(id, load(id));
        }
        return textures.get(id) != null;
    }

    private static Object load(Identifier id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        try (InputStream in = TextureManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                Minecraft.getInstance().log("texture missing: " + id);
                return null;
            }
            return ImageIO.read(in);
        } catch (IOException e) {
            Minecraft.getInstance().log("texture unreadable: " + id + ": " + e.getMessage());
            return null;
        }
    }
}
