/*
 * Checks that an NPC named in a frame is held at its first place while the dialogue is open,
 * facing the player with its limbs still, even as the level moves it. After key 256 (Escape in
 * GLFW codes) closes the dialogue, it takes its moved place and then follows live updates.
 */
package uno.xenon.xdialogue.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NpcFreezeTest extends DialogueHost {
    @Test
    void npcFreezesFacingThePlayerThenCatchesUp() throws Exception {
        start(true);
        client.apply("spawn 7 Elder 5 0 0");
        s2c("{\"type\":\"OPEN\",\"session\":\"s\",\"frame\":{\"text\":\"Hi\",\"npc-entity-id\":7}}");
        client.apply("spawn 7 Elder 6 0 0");
        client.apply("tick");
        // The player at x 0 is to the NPC's -x side: yaw 90; still at its first place, limbs still.
        assertTrue(client.apply("frame").contains("entity 7 5.00,0.00,0.00 body 90.0 head 0.0 pitch 0.0 walk 0.00"));
        client.apply("key 256");
        client.apply("tick");
        String frame = client.apply("frame");
        assertTrue(frame.contains("entity 7 6.00,0.00,0.00 body 0.0 head 0.0"), frame);
        client.apply("spawn 7 Elder 7 0 0");
        client.apply("tick");
        assertTrue(client.apply("frame").contains("entity 7 7.00,0.00,0.00"), "caught up, it follows its live state");
    }
}
