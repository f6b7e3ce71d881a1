/*
 * Keeps the player's consent to resource downloads in config/xcore/consent.properties and caches
 * it in memory. hasAccepted reads the file once and caches the answer. accept sets the cache, then
 * writes the file through a temporary file and a move. Both methods are synchronized, so a read
 * and a save never interleave.
 */
package dev.xcore.client.consent;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class XCoreConsent {
    private static final Logger LOGGER = LoggerFactory.getLogger("XCore/Consent");
    private static final Path CONSENT_FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("xcore")
            .resolve("consent.properties");

    /**
     * Null means not loaded yet. Once set, it answers for the rest of the process, so edits to the
     * file after that are not seen.
     */
    private static volatile Boolean accepted;

    private XCoreConsent() {
    }

    public static synchronized boolean hasAccepted() {
        if (accepted != null) {
            return accepted;
        }
        // A missing file counts as no consent and is cached as such.
        if (!Files.isRegularFile(CONSENT_FILE)) {
            accepted = false;
            return false;
        }

        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(CONSENT_FILE, StandardCharsets.UTF_8)) {
            properties.load(reader);
            // A missing key or any value other than a case-insensitive "true" reads as false.
            accepted = Boolean.parseBoolean(properties.getProperty("accepted", "false"));
        } catch (IOException | IllegalArgumentException exception) {
            // An unreadable or malformed file, for which Properties.load can throw
            // IllegalArgumentException, is treated as no consent, so the screen appears again.
            LOGGER.warn("Could not read XCore resource consent. Asking the player again.", exception);
            accepted = false;
        }
        return accepted;
    }

    public static synchronized void accept() {
        // Set before writing, so consent holds for this session even when saving fails below.
        accepted = true;

        Properties properties = new Properties();
        properties.setProperty("accepted", "true");
        properties.setProperty("version", "1");
        try {
            Files.createDirectories(CONSENT_FILE.getParent());
            // Writing to a sibling .tmp file and then moving it keeps a half-written file from
            // replacing the real one.
            Path temporary = CONSENT_FILE.resolveSibling(CONSENT_FILE.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                properties.store(writer, "XCore resource download consent");
            }
            try {
                Files.move(temporary, CONSENT_FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                // Falls back to a plain replacing move where the filesystem rejects an atomic
                // move.
                Files.move(temporary, CONSENT_FILE, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            LOGGER.error("Could not save XCore resource consent. The player may be asked again next launch.", exception);
        }
    }
}
