/*
 * Checks how an image picked through the client's file dialog is turned into upload messages on
 * echotown:ui. A file is written under the game directory, and "pick" makes it the dialog's answer
 * before a click opens the dialog. Ticks then send a BEGIN line, Base64 chunks spread over several
 * ticks, and a closing END line. The tests also cover wrong types and sizes, a second upload
 * refused while one is running, and the create form's preview.
 */
package echo.echotown.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class ImageUploadTest extends EchoTownHost {
    private Path file(String name, byte[] bytes) throws Exception {
        // The file goes under gameDir so that the path handed to "pick" is a real file the client
        // can read.
        return Files.write(gameDir.resolve(name), bytes);
    }

    @Test
    void ownerProfileUploadsPickedFileInChunksOverTicks() throws Exception {
        byte[] bytes = new byte[150_000];
        // The last byte is made nonzero so the file does not end in zeros, and the final chunk's
        // Base64 check has real content to match.
        bytes[149_999] = 7;
        Path big = file("big.png", bytes);
        run(profile("OWNER", "", ""));
        // The click at 600,230 is the owner profile's banner button. The sleep gives the dialog
        // time to return before the next step.
        String picked = run("pick " + big, "click 600 230", "sleep 300");
        assertTrue(picked.contains("file dialog \"Выбрать баннер города\": " + big), picked);
        String first = run("tick");
        // Worked numbers: chunk 8 starts at byte 144000, so chunks are 18000 bytes, and 150000
        // bytes need 9 chunks numbered 0 to 8. The first tick sends BEGIN and chunks 0 to 7, and
        // no END yet.
        assertTrue(first.startsWith("SEND echotown:ui IMAGE_UPLOAD_BEGIN|BANNER|150000|" + b64("big.png") + "\n"), first);
        assertTrue(first.contains("IMAGE_UPLOAD_CHUNK|7|") && !first.contains("IMAGE_UPLOAD_CHUNK|8|") && !first.contains("IMAGE_UPLOAD_END"), first);
        String second = run("tick");
        // The second tick sends the last chunk, holding the remaining 6000 bytes, and then END.
        assertTrue(second.contains("IMAGE_UPLOAD_CHUNK|8|" + Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(bytes, 144_000, 150_000))
                + "\nSEND echotown:ui IMAGE_UPLOAD_END\n"), second);
        // Once END is sent the upload is over, so a further tick sends nothing.
        assertTrue(run("tick").isEmpty());
    }

    @Test
    void imageFormsChooseAvatarOrBannerAndSecondUploadWaits() throws Exception {
        Path png = file("a.png", Base64.getDecoder().decode(png(8, 8)));
        run(ui("FORM", "avatar", b64("Аватарка"), b64(""), "-"));
        run("pick " + png, "click 200 420", "sleep 300");
        // The image form opens before any tick has run, so the avatar upload is still queued and
        // its progress shows 0%.
        run(ui("FORM", "image", b64("Баннер"), b64(""), "", "url|" + b64("Ссылка") + "|" + b64("") + "|64"));
        assertTrue(run("screen").contains("text \"Передача файла: 0%\""));
        String second = run("pick " + png, "click 400 420", "sleep 300", "screen");
        assertTrue(second.contains("text \"Уже выполняется загрузка изображения.\""), second);
        // The first tick after all this sends the avatar upload queued earlier, not the banner
        // that was refused.
        assertTrue(run("tick").contains("IMAGE_UPLOAD_BEGIN|AVATAR|"));
    }

    @Test
    void textOrEmptyFileIsRefusedWithToastAndCancelSendsNothing() throws Exception {
        run(profile("OWNER", "", ""));
        // A .txt file is refused by its type, and the toast is shown instead of sending anything.
        String text = run("pick " + file("notes.txt", new byte[] {1}), "click 400 230", "sleep 300", "screen");
        assertTrue(text.contains("text \"Поддерживаются только PNG, JPG, JPEG и GIF.\""), text);
        // A zero-byte file fails the size check, so an empty file counts as out of range.
        String empty = run("pick " + file("empty.png", new byte[0]), "click 400 230", "sleep 300", "screen");
        assertTrue(empty.contains("text \"Файл должен быть меньше 20 МБ.\""), empty);
        // No pick was set up, so the dialog reports that it was cancelled and no SEND follows.
        String cancelled = run("click 400 230", "sleep 300", "tick");
        assertTrue(cancelled.contains("cancelled") && !cancelled.contains("SEND"), cancelled);
    }

    @Test
    void createFormShowsPickedImageAsPreview() throws Exception {
        run(ui("FORM", "create", b64("Новый город"), b64(""), "", "name|" + b64("Название") + "|" + b64("") + "|16"));
        run("pick " + file("c.png", Base64.getDecoder().decode(png(8, 8))), "click 200 340", "sleep 300");
        // The picked file is shown as a texture under create_previews, and its upload uses the
        // CREATE_AVATAR kind.
        assertTrue(run("screen").contains("blit echotown:create_previews/create_avatar_"));
        assertTrue(run("tick").contains("IMAGE_UPLOAD_BEGIN|CREATE_AVATAR|"));
    }
}
