// Stand-in for Minecraft: draws a player's face (the face square of the skin texture).
package net.minecraft.client.gui.components;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.google.gson.JsonParser;
import com.mojang.authlib.properties.Property;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {
    }

    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size) {
        graphics.face(skin.body().texturePath(), x, y, size);
    }

    /**
     * A profile with a "textures" property shows the skin its URL names (skins/ + the URL's last
     * segment); a name alone shows the skin loaded for that name.
     */
    public static void extractRenderState(GuiGraphicsExtractor graphics, ResolvableProfile profile, int x, int y, int size) {
        Identifier texture = Identifier.withDefaultNamespace("skins/" + profile.name().toLowerCase());
        if (profile.profile() != null) {
            for (Property property : profile.profile().properties().get("textures")) {
                try {
                    String json = new String(Base64.getDecoder().decode(property.value()), StandardCharsets.UTF_8);
                    String url = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("textures")
                            .getAsJsonObject("SKIN").get("url").getAsString();
                    texture = Identifier.withDefaultNamespace("skins/" + url.substring(url.lastIndexOf('/') + 1));
                } catch (RuntimeException e) {
                    texture = Identifier.withDefaultNamespace("skins/default");
                }
            }
        }
        graphics.face(texture, x, y, size);
    }
}
