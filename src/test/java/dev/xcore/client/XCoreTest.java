package dev.xcore.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.Launch;
import host.WebServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XCoreTest {
    @TempDir
    Path gameDir;
    @TempDir
    Path web;

    @AfterEach
    void standInFiles() throws Exception {
        WebServer.serve(null);
    }

    private Function<String, String> start(boolean consent) throws Exception {
        if (consent) {
            Files.createDirectories(gameDir.resolve("config/xcore"));
            Files.writeString(gameDir.resolve("config/xcore/consent.properties"), "accepted=true\n");
        }
        Function<String, String> client = Launch.start(gameDir);
        client.apply("");
        return client;
    }

    /** Serves the stand-in files with one file replaced. */
    private void serveWith(String path, String content) throws Exception {
        Path root = WebServer.standInFolder();
        try (var files = Files.walk(root)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                Files.createDirectories(web.resolve(root.relativize(file)).getParent());
                Files.copy(file, web.resolve(root.relativize(file)));
            }
        }
        Files.writeString(web.resolve(path), content);
        WebServer.serve(web);
    }

    @Test
    void joinSendsTheLoadedModIdsSortedAndCommaJoined() throws Exception {
        Files.createDirectories(gameDir.resolve("mods"));
        Files.writeString(gameDir.resolve("mods/a.json"), "{\"id\":\"sodium\",\"version\":\"1\"}");
        Files.writeString(gameDir.resolve("mods/b.json"), "{\"id\":\"sodium\",\"version\":\"1\"}");
        String out = start(false).apply("join");
        assertTrue(out.contains("SEND xcore:verify fabric-api,fabricloader,minecraft,sodium,xcore_client\n"), out);
    }

    @Test
    void theResourcePackIsCheckedCachedUsedAtTheNextStartAndKeptAgainstAWrongHash() throws Exception {
        String packs = "resource packs reloaded: [vanilla \"Minecraft\" required fixed bottom,"
                + " xcore:mandatory_resourcepack \"XCore\" required fixed top]\n";
        String first = start(true).apply("sleep 1500");
        assertTrue(first.endsWith(packs), first);
        Path state = gameDir.resolve("config/xcore/resourcepacks/resourcepack-state.properties");
        assertTrue(Files.readString(state).contains("version=1.0.0"));

        serveWith("packs.example/xcore/resourcepack.json", "{\"version\": \"1.0.1\", \"sha256\": \"" + "0".repeat(64)
                + "\", \"downloadUrl\": \"https://packs.example/xcore/resourcepack-1.0.0.zip\"}");
        Function<String, String> client = Launch.start(gameDir);
        assertTrue(client.apply("").endsWith(packs));
        assertFalse(client.apply("sleep 1500").contains("resource packs"));
        assertTrue(Files.readString(state).contains("version=1.0.0"));
    }

    @Test
    void aZipWithoutPackMcmetaIsRefused() throws Exception {
        serveWith("packs.example/xcore/resourcepack.json",
                "{\"version\": \"2\", \"downloadUrl\": \"https://packs.example/xcore/bare.zip\"}");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(web.resolve("packs.example/xcore/bare.zip")))) {
            zip.putNextEntry(new ZipEntry("assets/readme.txt"));
        }
        assertFalse(start(true).apply("sleep 1000").contains("resource packs"));
        try (var cached = Files.list(gameDir.resolve("config/xcore/resourcepacks"))) {
            assertFalse(cached.anyMatch(path -> path.toString().endsWith(".zip")));
        }
    }

    @Test
    void aNewerPublishedClientIsToldAndTheSameOneIsNot() throws Exception {
        String same = start(true).apply("sleep 1500");
        assertFalse(same.contains("toast"), same);

        serveWith("packs.example/xcore/update.json", "{\"version\": \"1.0.10\"}");
        String newer = start(true).apply("sleep 1500");
        assertTrue(newer.contains("toast \"Доступно обновление XCore\" \"Версия 1.0.10, у вас 1.0.0\"\n"), newer);
    }
}
