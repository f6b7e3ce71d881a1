// Stand-in for Minecraft: registered textures by id; other ids are PNGs looked up on the class path.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
        Minecraft.getInstance().log("texture registered " + id);
    }

    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) {
            old.close();
            Minecraft.getInstance().log("texture released " + id);
        }
    }

    /** Whether drawing this id finds a texture: a registered one, or assets/<namespace>/<path> on the class path. */
    public boolean exists(Identifier id) {
        return textures.containsKey(id)
                || TextureManager.class.getClassLoader().getResource("assets/" + id.getNamespace() + "/" + id.getPath()) != null;
    }
}
