/*
 * Checks which face an npc-head icon shows. A player loaded in the level under npc-entity-id wins
 * over a skin name, a base64 textures property wins when that entity is absent, and head-npc-*
 * fields override the npc-* ones even for a loaded entity.
 */
package uno.xenon.xdialogue.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class HeadPortraitTest extends DialogueHost {
    private String head(String fields) {
        s2c("{\"type\":\"OPEN\",\"session\":\"s\",\"frame\":{\"text\":\"Hi\",\"icon\":\"npc-head\"," + fields + "}}");
        return client.apply("screen");
    }

    /** A loaded player's skin first, then a given skin texture, then a skin name. */
    @Test
    void faceOfLoadedPlayerOfSkinTextureOrOfSkinName() throws Exception {
        start(true);
        client.apply("spawn 7 Elder 1 0 1");
        assertTrue(head("\"npc-entity-id\":7,\"npc-skin-name\":\"Steve\"").contains("face minecraft:skins/elder 55,330 48x48"));
        // Entity 8 is not spawned, so the face must come from this property; the expected texture
        // name abc123 is the last path part of its URL.
        String textures = Base64.getEncoder().encodeToString(
                "{\"textures\":{\"SKIN\":{\"url\":\"http://textures.example/texture/abc123\"}}}".getBytes(StandardCharsets.UTF_8));
        assertTrue(head("\"npc-entity-id\":8,\"npc-skin-texture\":\"" + textures + "\",\"npc-skin-name\":\"Steve\"")
                .contains("face minecraft:skins/abc123 55,330 48x48"));
        assertTrue(head("\"head-npc-id\":1,\"npc-entity-id\":7,\"head-npc-skin-name\":\"Alex\"").contains("face minecraft:skins/alex"));
    }
}
