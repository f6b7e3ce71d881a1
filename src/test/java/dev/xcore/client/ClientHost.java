/*
 * A base for client tests: it makes a fresh game folder for each test and holds the command
 * function returned by Launch.start. Every input goes through that function, and its return value
 * is the output text.
 */
package dev.xcore.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import host.Launch;
import org.junit.jupiter.api.BeforeEach;

/** A client started by the host on its own game directory, driven by the host's commands. */
public abstract class ClientHost {
    /** Under target/, not a JUnit temp directory: the client's background downloads go on after a test and would break its deletion. */
    protected Path gameDir;
    protected Function<String, String> client;

    @BeforeEach
    void gameDir() throws IOException {
        // Each test gets its own uniquely named folder, and target/games is created on first use.
        gameDir = Files.createTempDirectory(Files.createDirectories(Path.of("target/games")), "game").toAbsolutePath();
    }

    /** Consent as the consent screen saves it; read at the next start. */
    protected void giveConsent() throws IOException {
        Files.createDirectories(gameDir.resolve("config/xcore"));
        Files.writeString(gameDir.resolve("config/xcore/consent.properties"), "accepted=true\n");
    }

    /** Starts the client, then runs the commands; returns what they printed. */
    protected String startClient(String... commands) throws Exception {
        client = Launch.start(gameDir);
        // The empty command yields what the start printed, and startClient discards it; tests that
        // need it call Launch.start themselves.
        client.apply("");
        return run(commands);
    }

    protected String run(String... commands) {
        StringBuilder out = new StringBuilder();
        for (String command : commands) {
            // Outputs are joined in command order, with no separator.
            out.append(client.apply(command));
        }
        return out.toString();
    }
}
