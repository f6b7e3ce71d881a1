/*
 * Lets a screen pick a city avatar or banner image from disk and stream it to the server in
 * chunks. choose opens a file dialog on a background thread, checks the extension and size, and
 * reads the bytes. It then hands them to the client thread, which stores them as the single
 * pending upload and, for CREATE_ kinds, registers a local preview texture. tick must then be
 * called repeatedly: it sends a begin message once, a batch of Base64 chunks per call, and an end
 * message when all bytes are out. Previews stay registered in a static map until they are cleared
 * or reset.
 */
package echo.echotown.client.ui;

import com.mojang.blaze3d.platform.NativeImage;

import echo.echotown.client.EchoTownClient;
import echo.echotown.client.net.UiProtocol;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class ImageFileUploader {
    /**
     * Upper bound in bytes: 20 × 1024 × 1024 = 20,971,520. A file of exactly this size still
     * passes the check in choose.
     */
    private static final int MAX_BYTES = 20 * 1024 * 1024;
    /**
     * Raw bytes per chunk message; Base64 turns 18,000 bytes into 24,000 characters.
     */
    private static final int CHUNK_BYTES = 18_000;
    /**
     * With 18,000-byte chunks, one tick sends at most 144,000 bytes, so a 20 MiB file takes about
     * 146 ticks.
     */
    private static final int CHUNKS_PER_TICK = 8;

    /**
     * The single pending upload, or null when idle. It is assigned only on the client thread
     * through Minecraft.execute, and it is cleared by tick or reset.
     */
    private static Upload upload;
    /**
     * Set while the dialog thread runs, so a second click does not open another dialog; volatile
     * because the picker thread clears it.
     */
    private static volatile boolean pickerOpen;
    /**
     * Preview textures keyed by upper-case kind, such as CREATE_AVATAR.
     */
    private static final Map<String, Preview> PREVIEWS = new HashMap<>();

    private ImageFileUploader() {
    }

    /**
     * Returns at once; the dialog, file checks and read happen on a daemon thread, and errors
     * appear as toasts scheduled on the client thread. Picking again while an upload is pending is
     * refused, and a call while a dialog is open is ignored.
     */
    public static void choose(Screen parent, String kind) {
        if (upload != null) {
            showError(parent, "Уже выполняется загрузка изображения.");
            return;
        }
        if (pickerOpen)
            return;

        pickerOpen = true;
        Thread picker = new Thread(() -> {
            try {
                Path path = chooseNativePath(kind);
                // A null path means the user cancelled, which is not treated as an error.
                if (path == null)
                    return;
                if (!Files.isRegularFile(path)) {
                    showError(parent, "Выбранный файл не найден или недоступен.");
                    return;
                }
                if (!isSupportedImageName(path.getFileName().toString())) {
                    showError(parent, "Поддерживаются только PNG, JPG, JPEG и GIF.");
                    return;
                }
                long size = Files.size(path);
                // An empty file is rejected here, so a stored upload always holds at least one
                // byte.
                if (size <= 0 || size > MAX_BYTES) {
                    showError(parent, "Файл должен быть меньше 20 МБ.");
                    return;
                }
                byte[] bytes = Files.readAllBytes(path);
                // The bytes are handed to the client thread so that upload and PREVIEWS are only
                // touched there. The pending-upload check is repeated because another upload may
                // have started while the dialog was open.
                Minecraft.getInstance().execute(() -> {
                    if (upload != null) {
                        showError(parent, "Уже выполняется загрузка изображения.");
                        return;
                    }
                    String normalizedKind = kind.toUpperCase(Locale.ROOT);
                    // Only CREATE_ kinds get a local preview; a failed preview does not stop the
                    // upload being queued.
                    if (normalizedKind.startsWith("CREATE_"))
                        installPreview(normalizedKind, bytes);
                    upload = new Upload(normalizedKind, path.getFileName().toString(), bytes);
                });
            } catch (Throwable ex) {
                // The root cause is shown because chooseNativePath wraps several picker failures
                // into one exception.
                Throwable root = rootCause(ex);
                showError(parent, "Не удалось открыть проводник или прочитать файл: " + describe(root));
            } finally {
                // Cleared on every exit path, including cancel and errors, so choose can open a
                // dialog again.
                pickerOpen = false;
            }
        }, "EchoTown-NativeImagePicker");
        // A daemon thread, so a dialog still open at exit does not keep the JVM alive.
        picker.setDaemon(true);
        picker.start();
    }

    // Tries TinyFileDialogs first, then the Windows dialog via PowerShell, then AWT.
    private static Path chooseNativePath(String kind) throws Exception {
        String title = kind != null && kind.toUpperCase(Locale.ROOT).contains("AVATAR")
                ? "Выбрать аватарку города"
                : "Выбрать баннер города";

        // A null return from any picker means cancel and is passed straight back; only a thrown
        // failure moves on to the next picker.
        Throwable tinyFdFailure = null;
        try {
            return chooseWithTinyFd(title);
        } catch (Throwable ex) {
            tinyFdFailure = rootCause(ex);
        }

        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            try {
                return chooseWithWindowsPowerShell(title);
            } catch (Throwable powerShellFailure) {
                try {
                    return chooseWithAwt(title);
                } catch (Throwable awtFailure) {
                    // When every picker fails on Windows, the message lists the TinyFileDialogs,
                    // PowerShell and AWT failures in that order, and the last two are attached as
                    // suppressed exceptions.
                    Exception combined = new Exception("native picker: " + describe(tinyFdFailure)
                            + "; Windows picker: " + describe(rootCause(powerShellFailure))
                            + "; AWT fallback: " + describe(rootCause(awtFailure)));
                    combined.addSuppressed(powerShellFailure);
                    combined.addSuppressed(awtFailure);
                    throw combined;
                }
            }
        }

        try {
            return chooseWithAwt(title);
        } catch (Throwable awtFailure) {
            throw new Exception("native picker: " + describe(tinyFdFailure)
                    + "; AWT fallback: " + describe(rootCause(awtFailure)), awtFailure);
        }
    }

    /**
     * TinyFileDialogs is looked up by reflection, so a missing class throws ClassNotFoundException
     * and chooseNativePath moves to the next picker. The method is matched by its name, a String
     * return type and five parameters.
     */
    private static Path chooseWithTinyFd(String title) throws Exception {
        Class<?> clazz = Class.forName("org.lwjgl.util.tinyfd.TinyFileDialogs");
        Method openMethod = null;
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals("tinyfd_openFileDialog")
                    && method.getReturnType() == String.class
                    && method.getParameterCount() == 5) {
                openMethod = method;
                break;
            }
        }
        if (openMethod == null)
            throw new NoSuchMethodException("TinyFileDialogs.tinyfd_openFileDialog");
        try {
            // Arguments are the title, default path, filter patterns, filter description and
            // multi-select flag. No filter patterns are passed, so choose still checks the
            // extension afterwards.
            Object selected = openMethod.invoke(null, title, null, null, "PNG / JPG / JPEG / GIF", false);
            if (selected == null)
                return null;
            String value = selected.toString().trim();
            return value.isEmpty() ? null : Path.of(value);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof Exception exception)
                throw exception;
            if (cause instanceof Error error)
                throw error;
            throw ex;
        }
    }

    private static Path chooseWithWindowsPowerShell(String title) throws Exception {
        // The chosen path comes back through this temp file, written as UTF-8 without a byte order
        // mark, rather than through standard output, so non-ASCII paths are read back in a known
        // encoding.
        Path resultFile = Files.createTempFile("echotown-image-picker-", ".txt");
        try {
            // Both values are placed inside single-quoted PowerShell strings, so any quotes in
            // them are doubled by psQuote.
            String resultPath = psQuote(resultFile.toAbsolutePath().toString());
            String dialogTitle = psQuote(title);
            String script = "Add-Type -AssemblyName System.Windows.Forms; "
                    + "$d = New-Object System.Windows.Forms.OpenFileDialog; "
                    + "$d.Title = '" + dialogTitle + "'; "
                    + "$d.Filter = 'Изображения (*.png;*.jpg;*.jpeg;*.gif)|*.png;*.jpg;*.jpeg;*.gif|Все файлы (*.*)|*.*'; "
                    + "$d.Multiselect = $false; "
                    + "$d.CheckFileExists = $true; "
                    + "$d.CheckPathExists = $true; "
                    + "if ($d.ShowDialog() -eq [System.Windows.Forms.DialogResult]::OK) { [System.IO.File]::WriteAllText('"
                    + resultPath + "', $d.FileName, (New-Object System.Text.UTF8Encoding($false))) }";

            // -STA runs the script in a single-threaded apartment, which Windows Forms dialogs
            // need. -NoProfile and -NonInteractive keep profile scripts and prompts out.
            Process process = new ProcessBuilder("powershell.exe",
                    "-NoProfile",
                    "-NonInteractive",
                    "-STA",
                    "-Command",
                    script)
                    .redirectErrorStream(true)
                    .start();
            // Standard error is merged into the output and read to the end before waitFor, so the
            // process cannot block on a full pipe. The text is used only in the error message.
            byte[] output = process.getInputStream().readAllBytes();
            int exit = process.waitFor();
            if (exit != 0) {
                String details = new String(output, StandardCharsets.UTF_8).trim();
                throw new IllegalStateException("PowerShell exit " + exit
                        + (details.isEmpty() ? "" : ": " + shorten(details, 180)));
            }
            // On cancel the script writes nothing, the file stays empty, and null is returned.
            String selected = Files.readString(resultFile, StandardCharsets.UTF_8).trim();
            return selected.isEmpty() ? null : Path.of(selected);
        } finally {
            try {
                // Deletion failures are ignored so they cannot hide the result or the original
                // exception.
                Files.deleteIfExists(resultFile);
            } catch (Exception ignored) {
            }
        }
    }

    private static Path chooseWithAwt(String title) {
        FileDialog dialog = null;
        try {
            // A null owner frame makes a standalone dialog. Because FileDialog is modal,
            // setVisible blocks this thread until the dialog closes.
            dialog = new FileDialog((Frame) null, title, FileDialog.LOAD);
            dialog.setMultipleMode(false);
            // choose checks the extension again whatever this filter lets through.
            dialog.setFilenameFilter((dir, name) -> isSupportedImageName(name));
            dialog.setVisible(true);
            String file = dialog.getFile();
            String directory = dialog.getDirectory();
            // Either value is null when the dialog is cancelled.
            if (file == null || directory == null)
                return null;
            return new File(directory, file).toPath();
        } finally {
            if (dialog != null)
                dialog.dispose();
        }
    }

    // Escapes a value for use inside a single-quoted PowerShell string.
    private static String psQuote(String value) {
        // For example, it's becomes it''s, and null becomes an empty string.
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * Must run once per client tick while active() is true. Messages go out in order:
     * IMAGE_UPLOAD_BEGIN with the kind, byte length and encoded file name once, then
     * IMAGE_UPLOAD_CHUNK lines numbered from 0, then IMAGE_UPLOAD_END, after which the upload is
     * cleared.
     */
    public static void tick() {
        Upload current = upload;
        if (current == null)
            return;

        if (!current.started) {
            EchoTownClient.send("IMAGE_UPLOAD_BEGIN|" + current.kind + "|" + current.bytes.length
                    + "|" + UiProtocol.encodeValue(current.fileName));
            current.started = true;
        }

        // For example, a 50,000-byte file sends chunks 0, 1 and 2 of 18,000, 18,000 and 14,000
        // bytes in one tick, so begin, all chunks and end go out together.
        for (int sent = 0; sent < CHUNKS_PER_TICK && current.offset < current.bytes.length; sent++) {
            int to = Math.min(current.bytes.length, current.offset + CHUNK_BYTES);
            byte[] chunk = Arrays.copyOfRange(current.bytes, current.offset, to);
            EchoTownClient.send("IMAGE_UPLOAD_CHUNK|" + current.index + "|"
                    + Base64.getEncoder().encodeToString(chunk));
            current.offset = to;
            current.index++;
        }

        // Checked after the loop, so the end message follows the last chunk in the same tick.
        if (current.offset >= current.bytes.length) {
            EchoTownClient.send("IMAGE_UPLOAD_END");
            upload = null;
        }
    }

    /**
     * Drops any pending upload without sending an end message, and releases every preview texture
     * before clearing the map.
     */
    public static void reset() {
        upload = null;
        pickerOpen = false;
        PREVIEWS.values().forEach(ImageFileUploader::release);
        PREVIEWS.clear();
    }

    /**
     * Drops only the two create-screen previews; other kinds stay.
     */
    public static void clearCreatePreviews() {
        release(PREVIEWS.remove("CREATE_AVATAR"));
        release(PREVIEWS.remove("CREATE_BANNER"));
    }

    private static void release(Preview preview) {
        if (preview != null) Minecraft.getInstance().getTextureManager().release(preview.texture());
    }

    public static boolean hasPreview(String kind) {
        return kind != null && PREVIEWS.containsKey(kind.toUpperCase(Locale.ROOT));
    }

    /**
     * Without a preview it draws a placeholder: the square city placeholder when squareFallback is
     * set, otherwise the wide home-town image, passing each image's source size.
     */
    public static void drawPreview(GuiGraphicsExtractor g, String kind, int x, int y,
            int w, int h, boolean squareFallback) {
        Preview preview = kind == null ? null : PREVIEWS.get(kind.toUpperCase(Locale.ROOT));
        if (preview == null) {
            if (squareFallback)
                UiAssets.drawCover(g, UiAssets.CITY_PLACEHOLDER, x, y, w, h, 512, 512);
            else
                UiAssets.drawCover(g, UiAssets.HOME_TOWN, x, y, w, h, 768, 432);
            return;
        }
        UiAssets.drawCover(g, preview.texture(), x, y, w, h, preview.width(), preview.height());
    }

    private static void installPreview(String kind, byte[] bytes) {
        try {
            // A zero-sized image is closed and skipped; otherwise the image is handed to the
            // texture.
            NativeImage image = NativeImage.read(new ByteArrayInputStream(bytes));
            int width = image.getWidth();
            int height = image.getHeight();
            if (width < 1 || height < 1) {
                image.close();
                return;
            }
            // The nanoTime suffix gives each pick a new id, so the old texture can be released
            // after the new one is registered.
            Identifier id = Identifier.fromNamespaceAndPath("echotown",
                    "create_previews/" + kind.toLowerCase(Locale.ROOT) + "_" + System.nanoTime());
            DynamicTexture texture = new DynamicTexture(() -> "EchoTown create preview " + kind, image);
            Minecraft.getInstance().getTextureManager().register(id, texture);
            // The texture of an earlier pick of this kind is released.
            release(PREVIEWS.put(kind, new Preview(id, width, height)));
        } catch (Exception ex) {
            // Any read or register failure only shows this toast; the caller still queues the
            // upload.
            CustomToast.show("Предпросмотр", "Файл будет загружен, но локальный предпросмотр недоступен.", true);
        }
    }

    public static boolean active() {
        return upload != null;
    }

    public static boolean pickerOpen() {
        return pickerOpen;
    }

    /**
     * Share of bytes sent so far, rounded and clamped to 0–100; for example, 36,000 of 50,000
     * gives 72.
     */
    public static int progressPercent() {
        Upload current = upload;
        if (current == null || current.bytes.length == 0)
            return 0;
        return Math.max(0, Math.min(100, Math.round(current.offset * 100F / current.bytes.length)));
    }

    /**
     * A case-insensitive suffix check, so photo.JPG passes and photo.webp does not.
     */
    private static boolean isSupportedImageName(String name) {
        if (name == null)
            return false;
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif");
    }

    /**
     * The toast is always shown on the client thread, so this can be called from the picker
     * thread.
     */
    private static void showError(Screen parent, String message) {
        Minecraft.getInstance().execute(() -> CustomToast.show("Ошибка", message, true));
    }

    /**
     * Follows getCause to the deepest cause; the self-reference check stops at an exception that
     * names itself as its cause. A null input gives null.
     */
    private static Throwable rootCause(Throwable throwable) {
        if (throwable == null)
            return null;
        Throwable current = throwable;
        while (current.getCause() != null && current.getCause() != current)
            current = current.getCause();
        return current;
    }

    /**
     * Gives the simple class name, plus the message cut to 180 characters when the message is not
     * blank; null gives a generic text.
     */
    private static String describe(Throwable throwable) {
        if (throwable == null)
            return "неизвестная ошибка";
        String type = throwable.getClass().getSimpleName();
        String message = throwable.getMessage();
        if (message == null || message.isBlank())
            return type;
        return type + ": " + shorten(message, 180);
    }

    /**
     * Line breaks become spaces before cutting, so the text fits on one toast line.
     */
    private static String shorten(String value, int max) {
        if (value == null)
            return "";
        String oneLine = value.replace('\r', ' ').replace('\n', ' ').trim();
        return oneLine.length() <= max ? oneLine : oneLine.substring(0, max);
    }

    /**
     * State of the pending upload; tick advances it.
     */
    private static final class Upload {
        final String kind;
        final String fileName;
        final byte[] bytes;
        /**
         * True once the begin message has been sent; offset is the next byte to send and index the
         * next chunk number, both starting at 0.
         */
        boolean started;
        int offset;
        int index;

        Upload(String kind, String fileName, byte[] bytes) {
            this.kind = kind;
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    /**
     * The registered texture id plus the image's pixel size, used for drawing.
     */
    private record Preview(Identifier texture, int width, int height) {
    }
}
