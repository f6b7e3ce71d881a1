/*
 * Checks the dialogue screen at 854x480. OPEN shows the panel with the speaker head, wrapped text
 * and choices, and a left click on a choice sends CHOOSE with its id. Further clicks are ignored
 * until UPDATE refreshes the frame in place. The wheel scrolls text and choices separately, and
 * Escape sends CLOSE unless forbidden, while a server CLOSE gets no reply. The typewriter and
 * glitch effects play out over time, with a sound per revealed character.
 */
package uno.xenon.xdialogue.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DialogueScreenTest extends DialogueHost {
    /**
     * The ids, not the labels, go into CHOOSE.
     */
    private static final String CHOICES = "\"choices\":[{\"id\":\"yes\",\"text\":\"Yes\"},{\"id\":\"no\",\"text\":\"No\"}]";

    private String open(String type, String frame) {
        return s2c("{\"type\":\"" + type + "\",\"session\":\"s1\",\"frame\":{" + frame + "}}");
    }

    @Test
    void openDrawsFrameAndLeftClickChooses() throws Exception {
        start(true);
        // Twenty words, each followed by a space, to force wrapping.
        assertTrue(open("OPEN", "\"speaker\":\"Elder\",\"text\":\"" + "word ".repeat(20) + "\",\"icon\":\"npc-head\",\"npc-skin-name\":\"Alex\"," + CHOICES)
                .contains("screen: DialogueScreen"));
        String screen = client.apply("screen");
        // The first blit is the 16x8 top-left piece of the 256x64 panel texture, drawn at 37,312.
        assertTrue(screen.contains("blit xdialogue:textures/gui/dialogue_panel.png 37,312 16x8 (256x64)\n"), screen);
        // npc-skin-name Alex selects the head drawn beside the text.
        assertTrue(screen.contains("face minecraft:skins/alex 55,330 48x48"), screen);
        assertTrue(screen.contains("text \"Elder\" 115,329"), screen);
        // 440 px of text at 6 px a character: 14 words on the first line, the rest on the second.
        assertTrue(screen.contains("text \"" + "word ".repeat(13) + "word\" 115,355"), screen);
        // The remaining 6 words wrap to the next line, 11 px lower (355 to 366).
        assertTrue(screen.contains("text \"" + "word ".repeat(5) + "word\" 115,366"), screen);
        assertTrue(screen.contains("text \"Yes\" 703,394") && screen.contains("text \"No\" 706,433"), screen);
        // A click with button 1 sends nothing; only the default left click chooses.
        assertFalse(client.apply("click 700 430 1").contains("SEND"));
        // 700,430 falls on No, drawn at y 433.
        assertTrue(client.apply("click 700 430").contains("SEND xdialogue:c2s {\"type\":\"CHOOSE\",\"protocol\":1,\"session\":\"s1\",\"choice\":\"no\"}"));
        // After a choice, the screen waits for the next frame before answering clicks.
        assertFalse(client.apply("click 700 390").contains("SEND"), "waits for the next frame");
        // UPDATE changes the open screen without reopening it and enables the choices again.
        assertFalse(open("UPDATE", "\"text\":\"Next\"," + CHOICES).contains("screen:"), "updated in place");
        assertTrue(client.apply("screen").contains("text \"Next\""));
        assertTrue(client.apply("click 700 390").contains("\"choice\":\"yes\""));
    }

    @Test
    void wheelScrollsTextAndChoices() throws Exception {
        start(true);
        // In the JSON, \\n stands for a backslash followed by n, which the screen breaks into
        // separate lines.
        open("OPEN", "\"text\":\"1\\\\n2\\\\n3\\\\n4\\\\n5\\\\n6\\\\n7\\\\n8\\\\n9\",\"choices\":[{\"text\":\"A\"},{\"text\":\"B\"},{\"text\":\"C\"},{\"text\":\"D\"},{\"text\":\"E\"}]");
        String screen = client.apply("screen");
        assertTrue(screen.contains("text \"1\" 59,355") && !screen.contains("text \"8\""), screen);
        assertTrue(screen.contains("text \"▼\""), screen);
        // One notch down over the text moves it by one line.
        client.apply("scroll 200 380 -1");
        screen = client.apply("screen");
        assertTrue(screen.contains("text \"2\" 59,355") && screen.contains("text \"8\" 59,421"), screen);
        // With the text scrolled, choice A is not drawn.
        assertFalse(screen.contains("text \"A\""), screen);
        client.apply("scroll 700 400 1");
        screen = client.apply("screen");
        // Scrolling up over the choice column brings A back at the top, while E stays out of view.
        assertTrue(screen.contains("text \"A\" 709,316") && !screen.contains("text \"E\""), screen);
    }

    @Test
    void escapeSendsCloseUnlessForbiddenAndServerCloseAnswersNothing() throws Exception {
        start(true);
        // With allow-escape false, Escape neither sends nor closes.
        open("OPEN", "\"text\":\"Hi\",\"allow-escape\":false");
        String out = client.apply("key 256");
        assertFalse(out.contains("SEND") || out.contains("screen: none"), out);
        out = s2c("{\"type\":\"CLOSE\",\"session\":\"s1\"}");
        // A server CLOSE closes the screen without sending CLOSE back.
        assertTrue(out.contains("screen: none") && !out.contains("SEND"), out);
        open("OPEN", "\"text\":\"Hi\"");
        out = client.apply("key 256");
        // When escape is allowed, Escape both sends CLOSE for the session and closes the screen.
        assertTrue(out.contains("SEND xdialogue:c2s {\"type\":\"CLOSE\",\"protocol\":1,\"session\":\"s1\"}") && out.contains("screen: none"), out);
    }

    /** Typewriter reveals the text over time with a click per character; glitch settles over its duration. */
    @Test
    void effectsRevealTextOverTicksWithSounds() throws Exception {
        start(true);
        open("OPEN", "\"speaker\":\"Elder\",\"speaker-effect\":{\"type\":\"glitch\",\"duration-ms\":100},"
                + "\"text\":\"Hello\",\"text-effect\":{\"type\":\"typewriter\",\"speed-ms\":150}");
        String screen = client.apply("screen");
        // At the start no character is revealed and no sound has played.
        assertTrue(screen.contains("text \"\" 59,355") && !screen.contains("sound"), screen);
        client.apply("sleep 320");
        screen = client.apply("tick") + client.apply("screen");
        assertTrue(screen.contains("text \"He\" 59,355") && screen.contains("text \"Elder\""), screen);
        // Exactly one hat click appears in this tick's output.
        assertEquals(1, screen.split("sound minecraft:block.note_block.hat").length - 1, screen);
    }
}
