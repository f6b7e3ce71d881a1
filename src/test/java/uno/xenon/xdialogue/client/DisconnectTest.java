/*
 * Checks that disconnecting while a replic and a camera-moving dialogue are both open sends
 * nothing to the server. After a fresh join, the camera is back at its default pose and 70 field
 * of view, and the HUD is shown again with an empty replic element.
 */
package uno.xenon.xdialogue.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DisconnectTest extends DialogueHost {
    @Test
    void disconnectResetsDialogueReplicCameraAndHud() throws Exception {
        start(true);
        s2c("{\"type\":\"REPLIC_OPEN\",\"session\":\"r\",\"frame\":{\"text\":\"Halt!\",\"fov\":40}}");
        s2c("{\"type\":\"OPEN\",\"session\":\"s\",\"frame\":{\"text\":\"Hi\",\"fov\":50,\"camera\":{\"enabled\":true,\"x\":9,\"duration-ms\":0}}}");
        assertTrue(client.apply("hud").contains("hud hidden"));
        String out = client.apply("disconnect");
        assertFalse(out.contains("SEND"), out);
        client.apply("join");
        assertTrue(client.apply("frame").contains("camera 0.00,1.62,0.00 yaw 0.0 pitch 0.0 fov 70.0"));
        assertTrue(client.apply("hud").contains("  element xdialogue:replics\n  element minecraft:chat\n"));
    }
}
