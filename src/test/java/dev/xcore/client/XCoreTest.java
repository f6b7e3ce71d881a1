/*
 * Runs the XCore client against a local web server. It checks the consent flow, the verify packet,
 * the main menu with its video, buttons and news, the resource-pack cache and the update toast.
 * Tests that change what is served copy the server's default folder into a per-test temporary
 * folder, replace one file and serve that folder. Background work is polled with await instead of
 * being read from a single command.
 */
package dev.xcore.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.Launch;
import host.WebServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XCoreTest extends ClientHost {
    /**
     * The reload line expected once the XCore pack is active: vanilla at the bottom and the XCore
     * pack on top, both required and fixed.
     */
    private static final String PACKS = "resource packs reloaded: [vanilla \"Minecraft\" required fixed bottom,"
            + " xcore:mandatory_resourcepack \"XCore\" required fixed top]\n";

    @TempDir
    Path web;

    @AfterEach
    void standInFiles() throws Exception {
        // Passes null to WebServer.serve after every test, following any serve(web) made by
        // serveWith.
        WebServer.serve(null);
    }

    private Function<String, String> start(boolean consent) throws Exception {
        // Consent is written before the start because the client reads it when it starts.
        if (consent) {
            giveConsent();
        }
        startClient();
        return client;
    }

    /**
     * Background work (downloads, video) takes its time: sleeps and reruns the command until its output holds the text, 15 s at most.
     * Work done while the client starts is in the first output, so a client awaited from its start is passed before its first command.
     */
    private static String await(Function<String, String> client, String command, String text) {
        String out = "";
        // 75 rounds of 200 ms make up the 15 s. The returned output is the last round's, which
        // lacks the text if time ran out; callers assert on that.
        for (int i = 0; i < 75 && !out.contains(text); i++) {
            out = client.apply("sleep 200") + client.apply(command);
        }
        return out;
    }

    /** Serves the stand-in files with one file replaced. */
    private void serveWith(String path, String content) throws Exception {
        Path root = WebServer.standInFolder();
        try (var files = Files.walk(root)) {
            // Copies every served file, keeping its relative path. Files.copy refuses existing
            // targets, so serveWith can run only once per test, into the fresh web folder.
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                Files.createDirectories(web.resolve(root.relativize(file)).getParent());
                Files.copy(file, web.resolve(root.relativize(file)));
            }
        }
        // The replacement overwrites the copy that was just made.
        Files.writeString(web.resolve(path), content);
        WebServer.serve(web);
    }

    @Test
    void joinSendsTheLoadedModIdsSortedAndCommaJoined() throws Exception {
        Files.createDirectories(gameDir.resolve("mods"));
        // Two files declare the same id, so the sent list must hold sodium once, sorted together
        // with the built-in mods.
        Files.writeString(gameDir.resolve("mods/a.json"), "{\"id\":\"sodium\",\"version\":\"1\"}");
        Files.writeString(gameDir.resolve("mods/b.json"), "{\"id\":\"sodium\",\"version\":\"1\"}");
        String out = start(false).apply("join");
        assertTrue(out.contains("SEND xcore:verify fabric-api,fabricloader,minecraft,sodium,xcore_client\n"), out);
    }

    @Test
    void acceptingSavesConsentStartsThePackAndOpensTheMainMenuWhereTheNextStartGoes() throws Exception {
        Function<String, String> client = start(false);
        // On the consent screen, accept lies at 100,210 and decline at 300,210.
        String accept = client.apply("click 100 210");
        assertTrue(accept.contains("screen: XMenuScreen \"XMenu\""), accept);
        assertTrue(Files.readString(gameDir.resolve("config/xcore/consent.properties")).contains("accepted=true"));
        // The reload can land in the click output or arrive later, so both places are tried.
        assertTrue(accept.contains(PACKS) || await(client, "", PACKS).contains(PACKS));

        // A second start on the same folder skips the consent screen and goes to the menu after
        // the pack reload.
        String next = Launch.start(gameDir).apply("");
        assertTrue(next.endsWith(PACKS + "screen: XMenuScreen \"XMenu\"\n"), next);
    }

    @Test
    void decliningQuitsWithoutSaving() throws Exception {
        String decline = start(false).apply("click 300 210");
        assertTrue(decline.startsWith("stopped\n"), decline);
        assertFalse(Files.exists(gameDir.resolve("config/xcore/consent.properties")));
    }

    @Test
    void theMainMenuPlaysTheVideoAndItsButtonsOpenTheirScreensJoinOrQuit() throws Exception {
        Function<String, String> client = start(true);
        // With a 960x540 window, the video frame is decoded at 64x36 and drawn stretched over the
        // whole screen.
        client.apply("size 960 540");
        String menu = await(client, "screen", "background_video");
        assertTrue(menu.contains("blit xmenu:dynamic/background_video 0,0 960x540 (64x36)"), menu);
        assertTrue(menu.contains("blit xmenu:textures/gui/logo.png"), menu);
        assertTrue(menu.contains("text \"Player\""), menu);
        assertTrue(menu.contains("widget CosmeticPreviewWidget"), menu);
        assertTrue(menu.contains("entity AvatarRenderState"), menu);

        // Key 256 is Escape, which the main menu leaves unhandled; key 257 further down is Enter,
        // which joins the server.
        assertTrue(client.apply("key 256").contains("not handled"));
        // The top buttons are at x 290 for the world list, 380 for multiplayer, 460 for options
        // and 520 for quit; Escape returns from each screen to the menu.
        assertTrue(client.apply("click 290 30").contains("screen: SelectWorldScreen"));
        assertTrue(client.apply("key 256").contains("screen: XMenuScreen"));
        assertTrue(client.apply("click 380 30").contains("screen: JoinMultiplayerScreen"));
        client.apply("key 256");
        assertTrue(client.apply("click 460 30").contains("screen: OptionsScreen"));
        client.apply("key 256");
        String join = client.apply("key 257");
        assertTrue(join.contains("joined play.server.example\nSEND xcore:verify"), join);
        assertTrue(client.apply("disconnect").contains("screen: XMenuScreen"));
        assertTrue(client.apply("click 520 30").contains("stopped\n"));
    }

    @Test
    void theFlashbackButtonClicksAndOpensTheReplayScreenWhoseEscapeComesBack() throws Exception {
        Files.createDirectories(gameDir.resolve("mods"));
        Files.writeString(gameDir.resolve("mods/flashback.json"), "{\"id\":\"flashback\",\"version\":\"1\"}");
        Function<String, String> client = start(true);
        // With a mod of id flashback installed, a Flashback button is drawn at 279,0, 43x58.
        assertTrue(client.apply("screen").contains("widget MainMenuTextButton 279,0 43x58 \"Flashback\""));
        String click = client.apply("click 290 20");
        // The click plays the button sound at pitch and volume 1 before the replay screen opens.
        assertTrue(click.contains("sound minecraft:ui.button.click pitch 1.00 volume 1.00\nscreen: SelectReplayScreen"), click);
        assertTrue(client.apply("key 256").contains("screen: XMenuScreen"));
    }

    @Test
    void leavingTheMainMenuForTheWorldListAndJoiningStopsItsVideo() throws Exception {
        // Decoder threads are matched by the name XMenu-MP4-Decoder; starting the menu must add
        // one that is not in this set.
        Set<Thread> before = decoders();
        Function<String, String> client = start(true);
        assertFalse(before.containsAll(decoders()));
        client.apply("click 290 30");
        client.apply("join");
        // After leaving for the world list and joining, every decoder thread still alive must have
        // existed before the start.
        assertTrue(before.containsAll(decoders()));
    }

    private static Set<Thread> decoders() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("XMenu-MP4-Decoder"))
                .collect(Collectors.toSet());
    }

    @Test
    void theNewsShowThreeCardsWithImagesAndScrollByWheelAndScrollbar() throws Exception {
        Function<String, String> client = start(true);
        // Waits until the third image is drawn; the cards sit 42 pixels apart, starting at y 121.
        String news = await(client, "screen", "news_2");
        assertTrue(news.contains("blit xmenu:dynamic/news_0 277,121 166x20 (16x9)\n  text \"Открытие сезона\" 284,146\n"
                + "  blit xmenu:dynamic/news_1 277,163 166x20 (16x9)\n  text \"Боевой пропуск\" 284,188\n"
                + "  blit xmenu:dynamic/news_2 277,205 166x20 (16x9)\n  text \"Технические работы\" 284,230\n"), news);

        // One wheel step of -1 moves the list by one card, so the second card's title moves from
        // 188 to 146.
        client.apply("scroll 300 150 -1");
        assertTrue(client.apply("screen").contains("text \"Боевой пропуск\" 284,146"));
        // Pressing and releasing at 452,235 on the scrollbar brings the third card to the top.
        client.apply("click 452 235");
        client.apply("release 452 235");
        assertTrue(client.apply("screen").contains("text \"Технические работы\" 284,146"));
    }

    @Test
    void aBrokenNewsFeedLeavesTheEmptyTextAndIsFetchedAgain() throws Exception {
        // A truncated JSON body makes the feed fail, so the empty-state text shows.
        serveWith("menu-news.example/news.json", "{\"news\": ");
        Function<String, String> client = start(true);
        assertTrue(await(client, "screen", "Новости временно").contains("text \"Новости временно недоступны\""));

        // Restores the served feed. The click at 330,20 leaves the menu and Escape returns to it,
        // after which the feed is expected to be fetched again.
        Files.copy(WebServer.standInFolder().resolve("menu-news.example/news.json"),
                web.resolve("menu-news.example/news.json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        client.apply("click 330 20");
        client.apply("key 256");
        assertTrue(await(client, "screen", "Открытие сезона").contains("text \"Открытие сезона\""));
    }

    @Test
    void theCachedPackIsUsedAtTheNextStartAndAWrongHashIsRefused() throws Exception {
        giveConsent();
        // The first start with consent downloads the pack, and the state file then records version
        // 1.0.0.
        assertTrue(await(Launch.start(gameDir), "", PACKS).contains(PACKS));
        Path state = gameDir.resolve("config/xcore/resourcepacks/resourcepack-state.properties");
        assertTrue(Files.readString(state).contains("version=1.0.0"));

        // The manifest now announces 1.0.1 with a sha256 that this test expects the client to
        // refuse.
        serveWith("packs.example/xcore/resourcepack.json", "{\"version\": \"1.0.1\", \"sha256\": \"" + "0".repeat(64)
                + "\", \"downloadUrl\": \"https://packs.example/xcore/resourcepack-1.0.0.zip\"}");
        Function<String, String> client = Launch.start(gameDir);
        // The cached 1.0.0 pack is applied during the start, before any download finishes.
        assertTrue(client.apply("").contains(PACKS));
        // No second reload follows within 1.5 s, and the state still names 1.0.0.
        assertFalse(client.apply("sleep 1500").contains("resource packs"));
        assertTrue(Files.readString(state).contains("version=1.0.0"));
    }

    @Test
    void aZipWithoutPackMcmetaIsRefused() throws Exception {
        serveWith("packs.example/xcore/resourcepack.json",
                "{\"version\": \"2\", \"downloadUrl\": \"https://packs.example/xcore/bare.zip\"}");
        // The archive holds only assets/readme.txt and no pack.mcmeta; it is written after
        // serveWith, inside the served folder.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(web.resolve("packs.example/xcore/bare.zip")))) {
            zip.putNextEntry(new ZipEntry("assets/readme.txt"));
        }
        // No reload follows, and no zip stays in the cache folder.
        assertFalse(start(true).apply("sleep 1000").contains("resource packs"));
        try (var cached = Files.list(gameDir.resolve("config/xcore/resourcepacks"))) {
            assertFalse(cached.anyMatch(path -> path.toString().endsWith(".zip")));
        }
    }

    @Test
    void aNewerPublishedClientIsToldAndTheSameOneIsNot() throws Exception {
        // When the published version equals the running 1.0.0, no toast appears.
        String same = start(true).apply("sleep 1500");
        assertFalse(same.contains("toast"), same);

        // 1.0.10 is greater than 1.0.0 in its last part, so the next start shows a toast naming
        // both versions.
        serveWith("packs.example/xcore/update.json", "{\"version\": \"1.0.10\"}");
        String newer = await(Launch.start(gameDir), "", "toast");
        assertTrue(newer.contains("toast \"Доступно обновление XCore\" \"Версия 1.0.10, у вас 1.0.0\"\n"), newer);
    }
}
