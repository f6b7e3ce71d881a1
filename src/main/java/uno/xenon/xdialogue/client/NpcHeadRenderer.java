/*
 * Draws an NPC's face as a square centred in the given box and returns whether anything was drawn.
 * It picks its source from the frame in a fixed order: the live skin of a loaded player entity,
 * then a game profile built from a texture value and optional signature, then a profile to be
 * resolved by skin name. When none of these fields are present it returns false and draws nothing.
 */
package uno.xenon.xdialogue.client;

import com.google.common.collect.ImmutableMultimap;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.component.ResolvableProfile;

final class NpcHeadRenderer {
  private NpcHeadRenderer() {
  }

  static boolean draw(GuiGraphicsExtractor g, JsonObject frame,
                      int x, int y, int width, int height) {
    // A frame that has "head-npc-id" reads every field under "head-npc-"; otherwise the "npc-"
    // fields are used.
    String prefix = frame.has("head-npc-id") ? "head-npc-" : "npc-";
    // The face is the largest square that fits, at least 1 pixel; for a 40x24 box, size is 24, dx
    // is x + 8 and dy is y.
    int size = Math.max(1, Math.min(width, height));
    int dx = x + (width - size) / 2;
    int dy = y + (height - size) / 2;
    Minecraft mc = Minecraft.getInstance();
    if (mc.level != null && frame.has(prefix + "entity-id")) {
      int entityId = JsonUtil.integer(frame, prefix + "entity-id", Integer.MIN_VALUE);
      Entity entity = mc.level.getEntity(entityId);
      // Only client player entities supply a live skin; any other entity, or an id that is not
      // loaded, falls through to the skin fields in the frame.
      if (entity instanceof AbstractClientPlayer player) {
        PlayerFaceExtractor.extractRenderState(g, player.getSkin(), dx, dy, size);
        return true;
      }
    }

    String texture = JsonUtil.str(frame, prefix + "skin-texture", "").trim();
    String signature = JsonUtil.str(frame, prefix + "skin-signature", "").trim();
    String skinName = JsonUtil.str(frame, prefix + "skin-name", "").trim();
    // "profile-uuid" takes precedence, and "entity-uuid" is used when it is absent.
    String uuidText = JsonUtil.str(frame, prefix + "profile-uuid",
      JsonUtil.str(frame, prefix + "entity-uuid", "")).trim();
    if (!texture.isEmpty()) {
      UUID uuid = parseUuid(uuidText, skinName, texture);
      String profileName = sanitizeProfileName(skinName, uuid);
      // An empty signature builds an unsigned textures property.
      Property property = signature.isEmpty()
        ? new Property("textures", texture)
        : new Property("textures", texture, signature);
      ImmutableMultimap.Builder<String, Property> properties = ImmutableMultimap.builder();
      properties.put("textures", property);
      GameProfile profile = new GameProfile(uuid, profileName, new PropertyMap(properties.build()));
      PlayerFaceExtractor.extractRenderState(g, ResolvableProfile.createResolved(profile),
        dx, dy, size);
      return true;
    }

    if (!skinName.isEmpty()) {
      // With no texture value, the profile is left unresolved by name, so the library must look up
      // the skin.
      PlayerFaceExtractor.extractRenderState(g, ResolvableProfile.createUnresolved(skinName),
        dx, dy, size);
      return true;
    }
    return false;
  }

  /**
   * An empty or malformed UUID string falls back to a name-based UUID seeded from the skin name
   * and the texture's hash, so the same name and texture always map to the same UUID.
   */
  private static UUID parseUuid(String raw, String name, String texture) {
    if (!raw.isEmpty()) {
      try {
        return UUID.fromString(raw);
      } catch (IllegalArgumentException ignored) {
      }
    }
    String seed = "xdialogue:npc-head:" + name + ":" + Integer.toHexString(texture.hashCode());
    return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * A blank name becomes "NPC" plus a number derived from the UUID's hash; any name is cut to its
   * first 16 characters.
   */
  private static String sanitizeProfileName(String name, UUID uuid) {
    String value = name == null ? "" : name.trim();
    if (value.isEmpty()) value = "NPC" + Math.abs(uuid.hashCode());
    if (value.length() > 16) value = value.substring(0, 16);
    return value;
  }
}
