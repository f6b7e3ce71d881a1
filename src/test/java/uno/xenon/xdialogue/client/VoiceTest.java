/*
 * Checks that a voiced dialogue shows no text until its voice file arrives through sync, then
 * plays the samples to the sound device file and reveals the whole text.
 */
package uno.xenon.xdialogue.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class VoiceTest extends DialogueHost {
    /** The raw samples the ALSA device of stubs/alsa.conf received. */
    private static final Path DEVICE = Path.of(System.getenv("XCORE_SOUND_FILE"));

    @Test
    void voiceWaitsForItsFileThenPlaysAndRevealsText() throws Exception {
        // Removing the file first makes the size check count only the samples this test plays.
        Files.deleteIfExists(DEVICE);
        start(true);
        s2c("{\"type\":\"OPEN\",\"session\":\"s\",\"frame\":{\"text\":\"one two\",\"voice\":{\"asset\":\"server:voice/hi.wav\","
                + "\"sync\":{\"audio-duration-ms\":500}}}}");
        client.apply("tick");
        assertTrue(client.apply("screen").contains("text \"\" 59,355"), "no text before the voice starts");
        assertTrue(sync("srv", "voice/hi.wav", wav(), "h", "h").contains("ASSET_READY"));
        client.apply("tick");
        // 800 ms is longer than the frame's 500 ms audio-duration, so the reveal has run to its
        // end.
        client.apply("sleep 800");
        assertTrue(client.apply("screen").contains("text \"one two\" 59,355"));
        assertEquals(8000, Files.size(DEVICE));
    }
}
