/*
 * Appends timestamped debug lines to logs/xcore-cosmetics-debug.log under the game directory and
 * echoes each line to standard output. The three level methods are synchronized on the class, so
 * lines written from different threads do not interleave. Two helpers build diagnostic text for
 * paths and resource names by listing suspicious code points as U+XXXX.
 */
package ru.ixvelix.cosmetics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Пишет отладочные сообщения косметики в отдельный файл и в стандартный вывод.
 */
public final class CosmeticDebugLog {
    /**
     * Local time with millisecond precision at the start of every line.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final Path LOG_FILE = FabricLoader.getInstance().getGameDir()
            .resolve("logs").resolve("xcore-cosmetics-debug.log");

    private CosmeticDebugLog() {}

    public static synchronized void info(String stage, String message) {
        write("INFO", stage, message, null);
    }

    public static synchronized void warn(String stage, String message) {
        write("WARN", stage, message, null);
    }

    public static synchronized void error(String stage, String message, Throwable error) {
        write("ERROR", stage, message, error);
    }

    /**
     * A line reads "[time] [LEVEL] [stage] message", a null message becomes empty, and a given
     * throwable's stack trace follows on the next lines.
     */
    private static void write(String level, String stage, String message, Throwable error) {
        StringBuilder line = new StringBuilder()
                .append('[').append(LocalDateTime.now().format(TIME)).append("] ")
                .append('[').append(level).append("] ")
                .append('[').append(stage).append("] ")
                .append(message == null ? "" : message);
        if (error != null) {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            line.append(System.lineSeparator()).append(trace);
        }
        line.append(System.lineSeparator());

        String output = line.toString();
        try {
            // The logs folder is created on each write if needed; file errors go to standard error
            // instead of being thrown, so logging never breaks the caller and the console copy is
            // still printed.
            Files.createDirectories(LOG_FILE.getParent());
            Files.writeString(LOG_FILE, output, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        } catch (Exception fileError) {
            System.err.println("[XCore-Cosmetics-Debug] Could not write debug file: " + fileError);
        }
        System.out.print("[XCore-Cosmetics-Debug] " + output);
    }

    public static String filePath() {
        return LOG_FILE.toAbsolutePath().toString();
    }

    /** Расшифровывает проблемные символы в пути, сохраняя исходное значение для ручной проверки. */
    public static String describePath(Path path) {
        if (path == null) {
            return "<null>";
        }
        // Walks by code point so a character outside the basic plane appears as one U+ entry
        // rather than two halves.
        String value = path.toAbsolutePath().normalize().toString();
        StringBuilder unusual = new StringBuilder();
        for (int offset = 0; offset < value.length(); ) {
            int codePoint = value.codePointAt(offset);
            // Anything outside printable ASCII 32..126 is listed, e.g. "é" shows as U+00E9.
            if (codePoint > 126 || codePoint < 32) {
                if (!unusual.isEmpty()) {
                    unusual.append(' ');
                }
                unusual.append(String.format("U+%04X", codePoint));
            }
            offset += Character.charCount(codePoint);
        }
        return value + (unusual.isEmpty() ? " [ASCII]" : " [non-ASCII/control: " + unusual + "]");
    }

    /** Отмечает символы, недопустимые в пути ResourceLocation. */
    public static String describeResourcePart(String value) {
        if (value == null) {
            return "<null>";
        }
        StringBuilder invalid = new StringBuilder();
        for (int offset = 0; offset < value.length(); ) {
            int codePoint = value.codePointAt(offset);
            // Allowed characters are lowercase a-z, digits, '/', '.', '_' and '-', so "Hat"
            // reports 'Hat' [INVALID: U+0048].
            boolean allowed = (codePoint >= 'a' && codePoint <= 'z')
                    || (codePoint >= '0' && codePoint <= '9') || codePoint == '/'
                    || codePoint == '.' || codePoint == '_' || codePoint == '-';
            if (!allowed) {
                if (!invalid.isEmpty()) {
                    invalid.append(' ');
                }
                invalid.append(String.format("U+%04X", codePoint));
            }
            offset += Character.charCount(codePoint);
        }
        return "'" + value + "'" + (invalid.isEmpty() ? " [valid]" : " [INVALID: " + invalid + "]");
    }
}
