/*
 * Client-side singleton that caches the cosmetic catalog sent by the server, the set of owned ids
 * and each item's asset revision, and installs downloaded asset packs into a cache folder under
 * the config directory. Session and catalog methods are synchronized and publish whole immutable
 * collections through volatile fields, so readers take a consistent snapshot without locking. An
 * asset pack is checked for size, SHA-256 and id, unpacked into a sibling ".incoming" folder,
 * stamped with a ".revision" marker and moved into the item's folder. hasAssets later compares
 * that marker with the revision from the most recent catalog, so a newer catalog revision makes a
 * stale install count as missing.
 */
package ru.ixvelix.cosmetics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;

/** Клиентский кэш каталога и owned-ids. */
public final class CosmeticCatalog {
    /**
     * Single shared instance; the constructor is private, so every caller works with this cache.
     */
    public static final CosmeticCatalog INSTANCE = new CosmeticCatalog();
    /**
     * Upper bound on the compressed pack, 8 MiB, checked before hashing.
     */
    private static final int MAX_PACK_BYTES = 8 * 1024 * 1024;
    /**
     * Upper bound on the decompressed bytes summed across all files of one pack, 16 MiB, which
     * stops a small archive from expanding without limit.
     */
    private static final int MAX_UNPACKED_BYTES = 16 * 1024 * 1024;
    /**
     * Cache root is config/xcore/cosmetics; every path read or written is normalized and must stay
     * under this root.
     */
    private final java.nio.file.Path cacheDirectory =
            FabricLoader.getInstance().getConfigDir().resolve("xcore").resolve("cosmetics");

    /**
     * These three fields only ever hold immutable copies and are replaced whole, so a reader that
     * grabs the reference sees either the old catalog or the new one, never a mix.
     */
    private volatile List<CosmeticEntry> entries = List.of();
    private volatile Set<String> ownedIds = Set.of();
    private volatile Map<String, String> assetRevisions = Map.of();
    /**
     * Concurrent set because installAssetPack is not synchronized and may run on another thread
     * while the UI polls isInstalling.
     */
    private final Set<String> installingAssets = ConcurrentHashMap.newKeySet();
    private volatile boolean loading;
    private volatile boolean serverCatalogReady;
    private volatile String status = "Ожидание данных от сервера";

    private CosmeticCatalog() {}

    public List<CosmeticEntry> getEntries() {
        return entries;
    }

    public List<CosmeticEntry> getOwnedEntries() {
        // Reads ownedIds once so that a catalog applied mid-stream cannot change the filter
        // partway through.
        Set<String> owned = ownedIds;
        return entries.stream().filter(entry -> owned.contains(entry.id())).toList();
    }

    /**
     * Linear scan of the current entries; a null or blank id returns null, and if ids repeat the
     * first match wins.
     */
    public CosmeticEntry findById(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        for (CosmeticEntry entry : entries) {
            if (entry.id().equals(id)) {
                return entry;
            }
        }
        return null;
    }

    public boolean isOwned(String id) {
        return id != null && ownedIds.contains(id);
    }

    public Set<String> getOwnedIds() {
        return ownedIds;
    }

    /**
     * An empty string means no known revision, which hasAssets treats as "file presence is
     * enough".
     */
    public String getAssetRevision(String id) {
        return assetRevisions.getOrDefault(id, "");
    }

    public boolean isInstalling(String id) {
        return installingAssets.contains(id);
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean hasServerCatalog() {
        return serverCatalogReady;
    }

    public String getStatus() {
        // While a request is in flight this fixed message hides whatever status was stored.
        return loading ? "Получение косметики с сервера..." : status;
    }

    /** Начинает новую сессию: прежние данные каталога сбрасываются. */
    public synchronized void beginServerSession() {
        // Clearing serverCatalogReady lets callers tell that the new session has not received a
        // catalog yet, even though old data is gone.
        entries = List.of();
        ownedIds = Set.of();
        assetRevisions = Map.of();
        loading = true;
        serverCatalogReady = false;
        status = "Запрашиваем каталог у XCosmetics...";
    }

    public synchronized void beginServerRefresh() {
        // Unlike beginServerSession, the current entries stay visible while the refresh is
        // pending.
        loading = true;
        status = "Обновление каталога косметики...";
    }

    public synchronized void setWaitingStatus(String message) {
        loading = false;
        // A null or blank message falls back to a default text; loading is cleared so getStatus
        // shows this message.
        status = message == null || message.isBlank() ? "Сервер не ответил" : message;
    }

    public synchronized void applyServerCatalog(JsonArray itemArray, JsonArray ownedArray) {
        // Parsing builds local collections first and publishes them only at the end, so readers
        // never observe a half-filled catalog.
        List<CosmeticEntry> parsed = new ArrayList<>();
        int invalidEntries = 0;
        int invalidOwnedIds = 0;
        if (itemArray != null) {
            for (JsonElement element : itemArray) {
                if (!element.isJsonObject()) {
                    continue;
                }
                try {
                    CosmeticEntry entry = CosmeticEntry.fromJson(element.getAsJsonObject());
                    // An id must look like "namespace:path" using lowercase letters, digits, '_',
                    // '.' and '-': "hats:top_hat" passes, "Hats:Top" and "hat" fail; entries with
                    // a blank name are also dropped.
                    if (!entry.id().matches("[a-z0-9_.-]+:[a-z0-9_.-]+") || entry.name().isBlank()) {
                        invalidEntries++;
                        continue;
                    }
                    parsed.add(entry);
                } catch (RuntimeException exception) {
                    invalidEntries++;
                }
            }
        }

        Set<String> owned = new HashSet<>();
        Map<String, String> revisions = new LinkedHashMap<>();
        // A second pass reads revisions straight from the raw JSON, so an item rejected above can
        // still keep a revision; an item without "id" throws and is skipped by the catch.
        for (JsonElement element : itemArray == null ? new JsonArray() : itemArray) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            try {
                String id = item.get("id").getAsString();
                String revision = item.has("asset_revision") ? item.get("asset_revision").getAsString() : "";
                if (!id.isBlank() && !revision.isBlank()) {
                    revisions.put(id, revision);
                }
            } catch (RuntimeException ignored) {
            }
        }
        if (ownedArray != null) {
            for (JsonElement element : ownedArray) {
                // Only primitive elements are considered; arrays or objects in the owned list are
                // skipped without being counted.
                if (element.isJsonPrimitive()) {
                    String id = element.getAsString();
                    if (id.matches("[a-z0-9_.-]+:[a-z0-9_.-]+")) {
                        owned.add(id);
                    } else {
                        invalidOwnedIds++;
                    }
                }
            }
        }

        // Owned ids are not checked against the parsed entries, so the owned count in the status
        // may exceed the number of listed items.
        entries = List.copyOf(parsed);
        ownedIds = Set.copyOf(owned);
        assetRevisions = Map.copyOf(revisions);
        loading = false;
        serverCatalogReady = true;
        // For example 12 parsed items and 3 owned ids give "Получено предметов: 12 • Доступно: 3".
        status = "Получено предметов: " + entries.size() + " • Доступно: " + ownedIds.size();
    }

    /** Применяет сохранённый локально снимок каталога. */
    public synchronized void restoreCachedCatalog(JsonArray itemArray, JsonArray ownedArray) {
        // Reuses the full server parsing, so a restored snapshot also sets serverCatalogReady;
        // only the status text differs afterwards.
        applyServerCatalog(itemArray, ownedArray);
        loading = false;
        status = "Загружен сохранённый каталог XSMP";
    }

    public boolean hasAssets(CosmeticEntry entry) {
        if (entry == null) {
            return false;
        }
        // All three files named by the entry must exist under the cache root before any revision
        // check.
        if (!exists(entry.configPath()) || !exists(entry.modelPath()) || !exists(entry.texturePath())) {
            return false;
        }
        String expectedRevision = assetRevisions.getOrDefault(entry.id(), "");
        if (expectedRevision.isBlank()) {
            return true; // Ревизия неизвестна — достаточно наличия файлов.
        }
        java.nio.file.Path itemDirectory = itemDirectory(entry.id());
        if (itemDirectory == null) {
            return false;
        }
        // The marker is the file installAssetPack writes; its trimmed content must equal the
        // catalog revision exactly, and a read error counts as missing assets.
        java.nio.file.Path marker = itemDirectory.resolve(".revision");
        try {
            return java.nio.file.Files.isRegularFile(marker)
                    && expectedRevision.equals(java.nio.file.Files.readString(marker, StandardCharsets.UTF_8).trim());
        } catch (IOException ignored) {
            return false;
        }
    }

    private boolean exists(String relativePath) {
        java.nio.file.Path path = resolveCachePath(relativePath);
        // Null from resolveCachePath, meaning a rejected path, is reported as not existing.
        return path != null && java.nio.file.Files.isRegularFile(path);
    }

    public java.nio.file.Path getCachedAsset(String relativePath) {
        java.nio.file.Path path = resolveCachePath(relativePath);
        // Returns null both for rejected paths and for files that are absent or not regular files.
        return path != null && java.nio.file.Files.isRegularFile(path) ? path : null;
    }

    /** Проверяет ZIP-пакет, распаковывает его во временную папку и затем переносит на место предмета. */
    public void installAssetPack(String id, byte[] zipBytes, String expectedSha256, String expectedRevision) throws IOException {
        // Null, empty or oversized packs are rejected before any hashing or disk work.
        if (zipBytes == null || zipBytes.length == 0 || zipBytes.length > MAX_PACK_BYTES) {
            throw new IOException("Недопустимый размер пакета косметики");
        }
        String actualSha256 = sha256(zipBytes);
        // The computed hash is lowercase hex, so comparing case-insensitively also accepts an
        // uppercase expected value; a null expected value never matches and throws.
        if (!actualSha256.equalsIgnoreCase(expectedSha256)) {
            throw new IOException("SHA-256 пакета не совпадает");
        }
        // Split limit 2 keeps any extra colon in the second part, so "a:b:c" yields "b:c" and
        // fails the pattern.
        String[] parts = id == null ? new String[0] : id.split(":", 2);
        if (parts.length != 2 || !parts[0].matches("[a-z0-9_.-]+") || !parts[1].matches("[a-z0-9_.-]+")) {
            throw new IOException("Некорректный ID косметики");
        }

        java.nio.file.Path itemDirectory = cacheDirectory.resolve("items").resolve(parts[0]).resolve(parts[1]).normalize();
        // After normalization the item folder must still sit under the cache root, e.g.
        // items/hats/top_hat.
        if (!itemDirectory.startsWith(cacheDirectory)) {
            throw new IOException("Недопустимый путь косметики");
        }
        // Staging folder next to the item, e.g. items/hats/top_hat.incoming, so unpacking never
        // touches the installed copy.
        java.nio.file.Path temporaryDirectory = itemDirectory.resolveSibling(itemDirectory.getFileName() + ".incoming");
        // Marks the id as installing for isInstalling until the finally block removes it, whether
        // the install succeeds or fails.
        installingAssets.add(id);
        boolean installed = false;
        try {
            // Clears any staging folder left behind by an earlier interrupted attempt.
            deleteDirectory(temporaryDirectory);
            java.nio.file.Files.createDirectories(temporaryDirectory);
            int unpacked = 0;
            int fileCount = 0;
            try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(
                    new java.io.ByteArrayInputStream(zipBytes), StandardCharsets.UTF_8)) {
                for (java.util.zip.ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    if (entry.isDirectory()) {
                        zip.closeEntry();
                        continue;
                    }
                    // Directory entries are not counted; the 65th file stops the install.
                    if (++fileCount > 64) {
                        throw new IOException("Слишком много файлов в пакете");
                    }
                    java.nio.file.Path relative = java.nio.file.Path.of(entry.getName()).normalize();
                    // Entry names that are absolute, climb out with a leading "..", or contain a
                    // backslash or colon are refused before any file is created.
                    if (relative.isAbsolute() || relative.startsWith("..") || entry.getName().contains("\\") || entry.getName().contains(":")) {
                        throw new IOException("Недопустимый путь внутри пакета");
                    }
                    java.nio.file.Path target = temporaryDirectory.resolve(relative).normalize();
                    // Second guard after resolving against the staging folder, in case
                    // normalization still leads outside it.
                    if (!target.startsWith(temporaryDirectory)) {
                        throw new IOException("Попытка выхода из папки косметики");
                    }
                    java.nio.file.Files.createDirectories(target.getParent());
                    try (OutputStream output = java.nio.file.Files.newOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        for (int read; (read = zip.read(buffer)) != -1; ) {
                            // The counter spans all files of the pack, not one file, and grows by
                            // decompressed bytes actually read.
                            unpacked += read;
                            if (unpacked > MAX_UNPACKED_BYTES) {
                                throw new IOException("Слишком большой распакованный пакет");
                            }
                            output.write(buffer, 0, read);
                        }
                    }
                    zip.closeEntry();
                }
            }
            // A pack is only accepted if cosmetic.json sits at its root.
            if (!java.nio.file.Files.isRegularFile(temporaryDirectory.resolve("cosmetic.json"))) {
                throw new IOException("В пакете отсутствует cosmetic.json");
            }
            // Revision choice: the explicit argument if non-blank, else the catalog's revision for
            // this id, else the pack's SHA-256; with no argument and no catalog revision the
            // marker holds the hash.
            String revision = expectedRevision == null || expectedRevision.isBlank()
                    ? assetRevisions.getOrDefault(id, expectedSha256) : expectedRevision;
            java.nio.file.Files.writeString(temporaryDirectory.resolve(".revision"), revision, StandardCharsets.UTF_8);
            // The old folder is deleted before the move, so for a short time the item has no files
            // and hasAssets returns false.
            deleteDirectory(itemDirectory);
            java.nio.file.Files.createDirectories(itemDirectory.getParent());
            try {
                // An atomic move is tried first and a plain move is used when the file system
                // cannot do it.
                java.nio.file.Files.move(temporaryDirectory, itemDirectory,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException ignored) {
                java.nio.file.Files.move(temporaryDirectory, itemDirectory);
            }
            installed = true;
        } finally {
            // The staging folder is deleted only on failure; on success it has already been moved.
            installingAssets.remove(id);
            if (!installed) {
                deleteDirectory(temporaryDirectory);
            }
        }
        // Ресурсы рендера освобождаются в основном потоке клиента.
        net.minecraft.client.Minecraft.getInstance().execute(CosmeticModelRenderer::releaseAll);
        // Written without the class lock, so it may race with session methods that also set
        // status.
        status = "Ресурсы загружены: " + id;
    }

    private static void deleteDirectory(java.nio.file.Path directory) throws IOException {
        // A missing folder is a no-op, so callers can clear staging or item folders
        // unconditionally.
        if (!java.nio.file.Files.exists(directory)) {
            return;
        }
        try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(directory)) {
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted.
            for (java.nio.file.Path path : walk.sorted(java.util.Comparator.reverseOrder()).toList()) {
                java.nio.file.Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Same id validation as installAssetPack, but returns null instead of throwing so hasAssets
     * can simply report false.
     */
    private java.nio.file.Path itemDirectory(String id) {
        if (id == null) {
            return null;
        }
        String[] parts = id.split(":", 2);
        if (parts.length != 2 || !parts[0].matches("[a-z0-9_.-]+") || !parts[1].matches("[a-z0-9_.-]+")) {
            return null;
        }
        java.nio.file.Path result = cacheDirectory.resolve("items").resolve(parts[0]).resolve(parts[1]).normalize();
        return result.startsWith(cacheDirectory) ? result : null;
    }

    /** Файл принимается только внутри корня кэша; обычный абсолютный путь здесь не читается. */
    private java.nio.file.Path resolveCachePath(String relativePath) {
        // Rejects leading '/', backslashes, colons and any "..", so "models/hat.json" resolves
        // under the cache root while "../x" or "C:/x" return null.
        if (relativePath == null || relativePath.isBlank() || relativePath.startsWith("/")
                || relativePath.contains("\\") || relativePath.contains(":") || relativePath.contains("..")) {
            return null;
        }
        java.nio.file.Path result = cacheDirectory.resolve(relativePath).normalize();
        return result.startsWith(cacheDirectory) ? result : null;
    }

    private static String sha256(byte[] bytes) throws IOException {
        try {
            // Produces 64 lowercase hex characters; any failure of the digest is rethrown as
            // IOException.
            return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception exception) {
            throw new IOException("Не удалось вычислить SHA-256", exception);
        }
    }
}
