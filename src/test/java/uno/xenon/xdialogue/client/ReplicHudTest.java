/*
 * Checks the replic HUD panel. An open draws the panel texture, then a speaker prefix before the
 * text, all ahead of chat. An update without a speaker draws the text at the prefix's x, a close
 * for another session is ignored, and the matching close empties the element.
 */
package uno.xenon.xdialogue.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReplicHudTest extends DialogueHost {
    @Test
    void replicPanelShowsBeforeChatAndHides() throws Exception {
        start(true);
        s2c("{\"type\":\"REPLIC_OPEN\",\"session\":\"r\",\"frame\":{\"speaker\":\"Guard\",\"text\":\"Halt!\"}}");
        String hud = client.apply("hud");
        assertTrue(hud.contains("blit xdialogue:textures/gui/dialogue_panel.png 24,326 16x8"), hud);
        // HUD output lines come in draw order, so comparing indexOf positions checks what is drawn
        // first.
        assertTrue(hud.indexOf("text \"Halt!\" 142,342") > hud.indexOf("text \"Guard: \" 100,342"), hud);
        assertTrue(hud.indexOf("element minecraft:chat") > hud.indexOf("Halt!"), hud);
        s2c("{\"type\":\"REPLIC_UPDATE\",\"session\":\"r\",\"frame\":{\"text\":\"Move along.\"}}");
        assertTrue(client.apply("hud").contains("text \"Move along.\" 100,342"));
        s2c("{\"type\":\"REPLIC_CLOSE\",\"session\":\"other\"}");
        assertTrue(client.apply("hud").contains("Move along."), "a close for another session leaves it");
        s2c("{\"type\":\"REPLIC_CLOSE\",\"session\":\"r\"}");
        assertTrue(client.apply("hud").contains("  element xdialogue:replics\n  element minecraft:chat\n"));
    }
}
