/*
 * Checks the dialogue camera. A frame's camera block moves the view to a target pose over
 * duration-ms and applies the frame's FOV at once. Escape returns the view to the player's eyes
 * with the default FOV. An FOV outside 30..110 is ignored, and npc-relative mode places the camera
 * from the NPC entity.
 */
package uno.xenon.xdialogue.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CameraTest extends DialogueHost {
    @Test
    void cameraMovesOverItsDurationWithFovAndReturns() throws Exception {
        start(true);
        client.apply("spawn 0 Player 0 0 0");
        s2c("{\"type\":\"OPEN\",\"session\":\"s\",\"frame\":{\"text\":\"Hi\",\"fov\":50,"
                + "\"camera\":{\"enabled\":true,\"x\":10,\"y\":5,\"z\":0,\"yaw\":90,\"duration-ms\":400,\"return-duration-ms\":0}}}");
        String first = client.apply("frame");
        // The FOV applies on the first frame, but the camera is still on its way to 10,5,0.
        assertTrue(first.contains("fov 50.0") && !first.contains("camera 10.00,5.00"), first);
        // 450 ms is past the 400 ms duration, so the pose has arrived.
        client.apply("sleep 450");
        assertTrue(client.apply("frame").contains("camera 10.00,5.00,0.00 yaw 90.0 pitch 0.0 fov 50.0"));
        // 256 is the GLFW Escape key code; with return-duration-ms 0, the view snaps back.
        client.apply("key 256");
        // 1.62 is the eye height above a player standing at 0,0,0.
        assertTrue(client.apply("frame").contains("camera 0.00,1.62,0.00 yaw 0.0 pitch 0.0 fov 70.0"));
    }

    /** Outside 30..110 the FOV stays vanilla; relative to the NPC, z is in front of its eyes. */
    @Test
    void fovOutOfRangeIsIgnoredAndNpcRelativeFollowsTheNpc() throws Exception {
        start(true);
        client.apply("spawn 7 Elder 0 0 10");
        s2c("{\"type\":\"OPEN\",\"session\":\"s\",\"frame\":{\"text\":\"Hi\",\"fov\":120,\"npc-entity-id\":7,"
                + "\"camera\":{\"enabled\":true,\"mode\":\"npc-relative\",\"z\":2,\"yaw\":180,\"duration-ms\":0}}}");
        // The NPC stands at z 10, so z 2 puts the camera at z 12 at its eye height; duration 0
        // applies the pose at once, and FOV 120 falls back to 70.
        assertTrue(client.apply("frame").contains("camera 0.00,1.62,12.00 yaw 180.0 pitch 0.0 fov 70.0"));
    }
}
