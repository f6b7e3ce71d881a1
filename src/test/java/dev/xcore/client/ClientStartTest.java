/*
 * Starts the client in a JUnit temporary folder and checks the start output. It expects the mod
 * line, the TalmeVik entry point and, with no saved consent, the title screen followed by the
 * consent screen.
 */
package dev.xcore.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import host.Launch;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientStartTest {
    @TempDir
    Path gameDir;

    @Test
    void startCallsEntryPointsAndShowsTitleScreen() throws Exception {
        String start = Launch.start(gameDir).apply("");
        assertTrue(start.startsWith("mod xcore_client "), start);
        assertTrue(start.contains("entrypoint dev.talmevik.fabric.TalmeVikClient\n"), start);
        // The title screen gives way to the consent screen (see XCoreTest).
        assertTrue(start.endsWith("screen: TitleScreen \"Minecraft\"\nscreen: XCoreConsentScreen \"Согласие на загрузку ресурсов XCore\"\n"), start);
    }
}
