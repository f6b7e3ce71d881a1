/*
 * Keeps a resource-pack archive cached under the Fabric config directory and applies it to the
 * client as a selected pack. start installs a valid cached archive right away. A single daemon
 * thread then fetches a JSON manifest, once at once and again a minute after each check ends. When
 * the manifest is newer, that thread downloads and verifies the archive, records it in a
 * properties state file and asks the client thread to install it. The volatile fields
 * activeArchive, installedArchive and activeVersion pass state between the updater thread, the
 * client thread and the registered repository source. Atomic flags keep start, checks and installs
 * from overlapping, and nothing starts or checks without accepted consent.
 */
package dev.xcore.client.resourcepack;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.xcore.client.consent.XCoreConsent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixvelix.mixin.PackRepositoryAccessor;

public final class XCoreResourcePackPreloader {
    private static final Logger LOGGER = LoggerFactory.getLogger("XCore/ResourcePack");
    private static final String MANIFEST_URL = "https://packs.example/xcore/resourcepack.json";
    private static final String PACK_ID = "xcore:mandatory_resourcepack";
    private static final String STATE_FILE_NAME = "resourcepack-state.properties";
    private static final String MINECRAFT_VERSION = "26.3";
    /**
     * Ceiling enforced by copyBounded while streaming, 250 × 1024 × 1024 = 262,144,000 bytes; a
     * larger download fails that attempt.
     */
    private static final long MAX_DOWNLOAD_BYTES = 250L * 1024L * 1024L;
    /**
     * Serves as both the initial delay and the delay between the end of one check and the start of
     * the next.
     */
    private static final long CHECK_INTERVAL_MINUTES = 1L;
    /**
     * Redirects are followed, so fetchManifest and downloadPack check the final response URI with
     * requireHttps again after each send.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Set once by the first start that passes the consent check; later start calls return without
     * doing anything.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);
    /**
     * A check that finds another one in progress returns at once; it is cleared in
     * checkForUpdates' finally block.
     */
    private static final AtomicBoolean CHECK_RUNNING = new AtomicBoolean(false);
    /**
     * Guards against adding the repository source more than once; the single source reads
     * activeArchive on every query, so it never needs replacing.
     */
    private static final AtomicBoolean SOURCE_REGISTERED = new AtomicBoolean(false);
    /**
     * At most one install is queued on the client thread at a time; every exit path of the queued
     * task clears it, including the async reload completion.
     */
    private static final AtomicBoolean INSTALL_RUNNING = new AtomicBoolean(false);
    /**
     * Daemon thread, so pending checks never keep the JVM alive on exit; one thread means
     * scheduled checks run one after another.
     */
    private static final ScheduledExecutorService CHECK_EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "XCore-ResourcePack-Updater");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Newest archive known to be valid; written by the updater thread, read by the client thread
     * and the repository source.
     */
    private static volatile Path activeArchive;
    /**
     * Archive whose resource reload last completed without error; compared with activeArchive to
     * decide whether another install is needed.
     */
    private static volatile Path installedArchive;
    /**
     * Empty means the version is unknown, which makes the next check treat any manifest version as
     * newer.
     */
    private static volatile String activeVersion = "";

    private XCoreResourcePackPreloader() {
    }

    public static void onClientStarted(Minecraft client) {
        start(client);
    }

    /**
     * The consent check comes before STARTED is set, so a call made before consent does not use up
     * the one-time start and a later call can still begin.
     */
    public static void start(Minecraft client) {
        if (!XCoreConsent.hasAccepted()) return;
        if (!STARTED.compareAndSet(false, true)) return;
        // Cache location is <config>/xcore/resourcepacks; it may not exist yet, and
        // checkForUpdates creates it.
        Path cacheDirectory = FabricLoader.getInstance().getConfigDir().resolve("xcore").resolve("resourcepacks");
        CachedPack cachedPack = findCachedPack(cacheDirectory);
        if (cachedPack != null) {
            activeArchive = cachedPack.archive();
            activeVersion = cachedPack.version();
            LOGGER.info("Found cached XCore resource pack {} (version: {}).",
                    cachedPack.archive().getFileName(),
                    activeVersion.isBlank() ? "unknown" : activeVersion);
            // A cached pack is applied without waiting for the network. Its version is empty when
            // it came from the fallback directory scan.
            installOnClientThread(client);
        } else {
            LOGGER.info("No cached XCore resource pack found; downloading the current version.");
        }

        // The first check runs immediately on the updater thread; the scheduled task below repeats
        // it after each interval.
        CHECK_EXECUTOR.execute(() -> checkForUpdates(client, cacheDirectory));
        CHECK_EXECUTOR.scheduleWithFixedDelay(() -> checkForUpdates(client, cacheDirectory),
                CHECK_INTERVAL_MINUTES,
                CHECK_INTERVAL_MINUTES,
                TimeUnit.MINUTES);
    }

    private static void checkForUpdates(Minecraft client, Path cacheDirectory) {
        // Consent is checked on every run, so scheduled checks do no work while consent is not
        // accepted.
        if (!XCoreConsent.hasAccepted()) return;
        if (!CHECK_RUNNING.compareAndSet(false, true)) return;

        try {
            Files.createDirectories(cacheDirectory);
            ResourcePackManifest manifest = fetchManifest();
            // A manifest without minecraftVersion defaults to the constant and passes. A present
            // but blank value does not match and is skipped.
            if (!manifest.minecraftVersion().equals(MINECRAFT_VERSION)) {
                LOGGER.warn("Resource pack {} targets Minecraft {}, but this XCore build targets {}; skipping.",
                        manifest.version(), manifest.minecraftVersion(), MINECRAFT_VERSION);
                return;
            }

            String currentVersion = activeVersion;
            // Example: manifest "1.10" against current "1.9" compares 10 with 9 numerically, so it
            // is newer and the update proceeds. "1.2" against "1.2.0" compares equal and counts as
            // up to date. A blank current version never takes this branch.
            if (!currentVersion.isBlank() && compareVersions(manifest.version(), currentVersion) <= 0) {
                LOGGER.debug("XCore resource pack is up to date ({}).", currentVersion);
                retryApplyIfNeeded(client);
                return;
            }

            // Covers a pack found by the fallback scan with no known version. If its file name
            // already carries the manifest's hash, only the version metadata is recorded and no
            // download happens.
            if (activeArchive != null && !manifest.sha256().isBlank()
                    && archiveHashFromName(activeArchive).equalsIgnoreCase(manifest.sha256())) {
                saveState(cacheDirectory, manifest.version(), manifest.sha256(), manifest.downloadUrl());
                activeVersion = manifest.version();
                LOGGER.info("XCore resource pack content already matches version {}; updated local version metadata.",
                        manifest.version());
                retryApplyIfNeeded(client);
                return;
            }

            // Returns a path named after the content hash, so identical content always lands on
            // the same path.
            Path downloaded = downloadPack(cacheDirectory, manifest);
            String hash = archiveHashFromName(downloaded);
            // State is saved before installing, so a restart finds this archive even if the
            // client-side apply fails.
            saveState(cacheDirectory, manifest.version(), hash, manifest.downloadUrl());
            // False when the download hashed to the archive already in use, for example a version
            // bump with unchanged content and no sha256 in the manifest.
            boolean contentChanged = activeArchive == null || !activeArchive.equals(downloaded);
            activeArchive = downloaded;
            activeVersion = manifest.version();

            if (contentChanged) {
                LOGGER.info("XCore resource pack {} downloaded successfully; applying it now.", manifest.version());
                if (!manifest.changelog().isBlank()) {
                    LOGGER.info("Resource-pack changelog: {}", manifest.changelog());
                }
                installOnClientThread(client);
            } else {
                LOGGER.info("XCore resource pack {} is already cached and applied.", manifest.version());
                retryApplyIfNeeded(client);
            }
        } catch (Exception exception) {
            LOGGER.warn("Could not check or update the XCore resource pack: {}", exception.getMessage());
            LOGGER.debug("Resource-pack updater error", exception);
            // Any failure leaves activeArchive as it was; the next scheduled run tries again from
            // the start.
            if (activeArchive == null) {
                LOGGER.error("The mandatory XCore resource pack is unavailable: there is no valid cached copy.");
            } else {
                LOGGER.warn("Keeping the last valid cached XCore resource pack.");
            }
        } finally {
            CHECK_RUNNING.set(false);
        }
    }

    private static ResourcePackManifest fetchManifest() throws Exception {
        // HTTPS is enforced three times: on the configured URL, on the final URI after redirects,
        // and on the manifest's downloadUrl.
        requireHttps(MANIFEST_URL);
        HttpRequest request = HttpRequest.newBuilder(URI.create(MANIFEST_URL))
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", "XCore-ResourcePack/1.0")
                .header("Accept", "application/json")
                .GET()
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        requireHttps(response.uri().toString());
        if (response.statusCode() != 200) {
            throw new IOException("Resource-pack manifest HTTP status: " + response.statusCode());
        }
        // The whole body is already in memory here; this rejects manifests over 1,048,576
        // characters before they are parsed.
        if (response.body().length() > 1024 * 1024) {
            throw new IOException("Resource-pack manifest is too large.");
        }
        JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
        String version = requiredString(json, "version");
        String downloadUrl = requiredString(json, "downloadUrl");
        String minecraftVersion = optionalString(json, "minecraftVersion", MINECRAFT_VERSION);
        // Lower-cased so comparisons and the 64-hex check below see one form. An empty value means
        // the download is accepted without a hash check.
        String sha256 = optionalString(json, "sha256", "").toLowerCase(Locale.ROOT);
        String changelog = optionalString(json, "changelog", "");
        if (!sha256.isBlank() && !sha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Manifest field 'sha256' must contain a 64-character SHA-256 hash.");
        }
        requireHttps(downloadUrl);
        return new ResourcePackManifest(version, minecraftVersion, downloadUrl, sha256, changelog);
    }

    /**
     * Up to three attempts, sleeping 2.5 s after the first failure and 5 s after the second. Each
     * attempt uses its own temporary file, which finally deletes; after a successful move nothing
     * remains at that path. The last failure is rethrown.
     */
    private static Path downloadPack(Path cacheDirectory, ResourcePackManifest manifest) throws Exception {
        Exception lastFailure = null;
        for (int attempt = 1; attempt <= 3; attempt++) {
            Path temporary = null;
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(manifest.downloadUrl()))
                        .timeout(Duration.ofMinutes(5))
                        .header("User-Agent", "XCore-ResourcePack/1.0")
                        .header("Accept", "application/zip, application/octet-stream")
                        .GET()
                        .build();
                HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
                requireHttps(response.uri().toString());
                if (response.statusCode() != 200) {
                    // The body stream is not read on this path, so it is closed to release the
                    // connection.
                    response.body().close();
                    throw new IOException("Resource-pack download HTTP status: " + response.statusCode());
                }

                temporary = Files.createTempFile(cacheDirectory, "resourcepack-", ".download");
                long size;
                try (InputStream input = response.body(); OutputStream output = Files.newOutputStream(temporary)) {
                    size = copyBounded(input, output, MAX_DOWNLOAD_BYTES);
                }
                // An empty body is rejected before ZIP parsing would fail on it less clearly.
                if (size <= 0) throw new IOException("Downloaded resource pack is empty.");
                validateResourcePack(temporary);
                String hash = sha256(temporary);
                // The hash is checked only when the manifest gave one; the file is always named by
                // the hash actually computed.
                if (!manifest.sha256().isBlank() && !hash.equalsIgnoreCase(manifest.sha256())) {
                    throw new SecurityException("Downloaded resource pack SHA-256 does not match resourcepack.json.");
                }

                Path destination = cacheDirectory.resolve("resourcepack-" + hash + ".zip");
                // Same content is already cached, so the existing copy is revalidated and touched.
                // The new modification time makes the fallback scan, which prefers the newest
                // file, pick it.
                if (Files.exists(destination)) {
                    validateResourcePack(destination);
                    Files.deleteIfExists(temporary);
                    Files.setLastModifiedTime(destination, FileTime.fromMillis(System.currentTimeMillis()));
                } else {
                    moveAtomically(temporary, destination);
                }
                return destination;
            } catch (Exception exception) {
                lastFailure = exception;
                LOGGER.warn("Resource pack download attempt {}/3 failed: {}", attempt, exception.getMessage());
                if (attempt < 3) Thread.sleep(2500L * attempt);
            } finally {
                if (temporary != null) {
                    Files.deleteIfExists(temporary);
                }
            }
        }
        if (lastFailure != null) {
            throw lastFailure;
        }
        throw new IOException("Resource pack download failed for an unknown reason.");
    }

    private static void retryApplyIfNeeded(Minecraft client) {
        Path archive = activeArchive;
        if (archive != null && !archive.equals(installedArchive)) {
            installOnClientThread(client);
        }
    }

    /**
     * The running total is checked before each chunk is written, so a chunk that crosses the limit
     * is never written. The caller's finally removes the partial temporary file. Returns the
     * number of bytes copied.
     */
    private static long copyBounded(InputStream input, OutputStream output, long limit) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > limit) {
                throw new IOException("Resource pack exceeds the " + limit + " byte limit.");
            }
            output.write(buffer, 0, read);
        }
        return total;
    }

    /**
     * Requires the archive to open as a ZIP with a root file entry named pack.mcmeta of at most 1
     * MiB. That entry is read in full, so corrupt compressed data fails here. The JSON inside is
     * not parsed, and Minecraft's own read can still reject it. A size of -1, meaning unknown,
     * passes the size check.
     */
    private static void validateResourcePack(Path archive) throws IOException {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            ZipEntry metadata = zip.getEntry("pack.mcmeta");
            if (metadata == null || metadata.isDirectory()) {
                throw new IOException("Invalid resource pack: pack.mcmeta must be in the ZIP root.");
            }
            if (metadata.getSize() > 1024 * 1024) {
                throw new IOException("Invalid resource pack: pack.mcmeta is too large.");
            }
            try (InputStream input = zip.getInputStream(metadata)) {
                input.readAllBytes();
            }
        } catch (ZipException exception) {
            throw new IOException("Downloaded file is not a valid ZIP resource pack.", exception);
        }
    }

    /**
     * Prefers the archive named by the state file's hash, together with the recorded version. If
     * that file is missing or invalid, the newest valid file matching the cache name pattern is
     * used with an empty version, so the next check treats the manifest as newer. Returns null
     * when the directory is absent or cannot be listed.
     */
    private static CachedPack findCachedPack(Path cacheDirectory) {
        if (!Files.isDirectory(cacheDirectory)) return null;
        Properties state = loadState(cacheDirectory);
        String stateHash = state.getProperty("sha256", "").trim().toLowerCase(Locale.ROOT);
        String stateVersion = state.getProperty("version", "").trim();
        if (stateHash.matches("[0-9a-f]{64}")) {
            Path preferred = cacheDirectory.resolve("resourcepack-" + stateHash + ".zip");
            if (Files.isRegularFile(preferred)) {
                try {
                    validateResourcePack(preferred);
                    return new CachedPack(preferred, stateVersion, stateHash);
                } catch (IOException exception) {
                    LOGGER.warn("Cached XCore resource pack referenced by state file is invalid; searching other cached copies.");
                }
            }
        }

        try (Stream<Path> files = Files.list(cacheDirectory)) {
            return files
                    .filter(path -> path.getFileName().toString().matches("resourcepack-[0-9a-f]{64}\\.zip"))
                    .filter(Files::isRegularFile)
                    .sorted(Comparator.comparingLong(XCoreResourcePackPreloader::lastModified).reversed())
                    .filter(path -> {
                        try {
                            validateResourcePack(path);
                            return true;
                        } catch (IOException ignored) {
                            return false;
                        }
                    })
                    .map(path -> new CachedPack(path, "", archiveHashFromName(path)))
                    .findFirst()
                    .orElse(null);
        } catch (IOException exception) {
            LOGGER.warn("Could not inspect the XCore resource-pack cache.", exception);
            return null;
        }
    }

    private static Properties loadState(Path cacheDirectory) {
        Properties properties = new Properties();
        Path stateFile = cacheDirectory.resolve(STATE_FILE_NAME);
        if (!Files.isRegularFile(stateFile)) return properties;
        try (BufferedReader reader = Files.newBufferedReader(stateFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException | IllegalArgumentException exception) {
            LOGGER.warn("Could not read XCore resource-pack version state; the remote manifest will be checked normally.", exception);
        }
        return properties;
    }

    /**
     * Writes to a .tmp sibling and then moves it over the real file, so where atomic moves are
     * supported a reader never sees a half-written state file.
     */
    private static void saveState(Path cacheDirectory, String version, String hash, String downloadUrl) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("version", version);
        properties.setProperty("sha256", hash);
        properties.setProperty("downloadUrl", downloadUrl);
        properties.setProperty("minecraftVersion", MINECRAFT_VERSION);
        Path stateFile = cacheDirectory.resolve(STATE_FILE_NAME);
        Path temporary = cacheDirectory.resolve(STATE_FILE_NAME + ".tmp");
        try (BufferedWriter writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
            properties.store(writer, "XCore resource-pack version state");
        }
        moveAtomically(temporary, stateFile);
    }

    /**
     * Times that cannot be read count as 0, which sorts those files last in the newest-first
     * order.
     */
    private static long lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ignored) {
            return 0L;
        }
    }

    /**
     * Streams the file in 32 KiB chunks and returns the digest as 64 lowercase hex characters, the
     * same form used in cache file names.
     */
    private static String sha256(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static String archiveHashFromName(Path archive) {
        String name = archive.getFileName().toString();
        if (name.matches("resourcepack-[0-9a-fA-F]{64}\\.zip")) {
            return name.substring("resourcepack-".length(), name.length() - ".zip".length()).toLowerCase(Locale.ROOT);
        }
        return "";
    }

    /**
     * Both moves replace an existing destination. The plain move is only a fallback for file
     * systems that reject atomic moves.
     */
    private static void moveAtomically(Path source, Path destination) throws IOException {
        try {
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The flag is taken on the calling thread; a call made while an install is pending returns.
     * The completion handler then rechecks activeArchive so that a newer archive is not missed.
     */
    private static void installOnClientThread(Minecraft client) {
        if (!INSTALL_RUNNING.compareAndSet(false, true)) return;
        client.execute(() -> {
            try {
                Path archive = activeArchive;
                // Thrown into the catch below, which clears the flag; the next check calls
                // retryApplyIfNeeded and tries again.
                if (archive == null || !Files.isRegularFile(archive)) {
                    throw new IOException("No prepared XCore resource-pack archive is available.");
                }
                // The archive is already applied, so the flag is cleared here because no reload
                // will run to clear it.
                if (archive.equals(installedArchive)) {
                    INSTALL_RUNNING.set(false);
                    return;
                }

                PackRepository repository = client.getResourcePackRepository();
                if (!SOURCE_REGISTERED.get()) {
                    // The source is queried on each repository reload and builds the pack from
                    // whatever activeArchive holds at that moment.
                    RepositorySource source = packConsumer -> {
                        Path currentArchive = activeArchive;
                        if (currentArchive == null || !Files.isRegularFile(currentArchive)) return;
                        PackLocationInfo location = new PackLocationInfo(
                                PACK_ID,
                                Component.literal("XCore — обязательный ресурспак"),
                                PackSource.BUILT_IN,
                                Optional.empty()
                        );
                        Pack.ResourcesSupplier resources = new FilePackResources.FileResourcesSupplier(currentArchive);
                        // The selection config marks the pack as required and pinned at the top
                        // position.
                        Pack pack = Pack.readMetaAndCreate(
                                location,
                                resources,
                                PackType.CLIENT_RESOURCES,
                                new PackSelectionConfig(true, Pack.Position.TOP, true)
                        );
                        // The game's own reloads call this source too, so an unreadable pack is
                        // left out rather than thrown; the install then reports it as not
                        // discovered.
                        if (pack == null) {
                            LOGGER.error("Minecraft could not read pack.mcmeta from the XCore resource pack.");
                            return;
                        }
                        packConsumer.accept(pack);
                    };
                    ((PackRepositoryAccessor) repository).xcore$getSources().add(source);
                    SOURCE_REGISTERED.set(true);
                }

                // The rescan must run first so the new source's pack is known before availability
                // is checked and selection changes.
                repository.reload();
                if (!repository.isAvailable(PACK_ID)) {
                    throw new IllegalStateException("The mandatory XCore resource pack was not discovered by Minecraft.");
                }
                // The pack is appended to the player's current selection, so other selected packs
                // are kept.
                List<String> selected = new ArrayList<>(repository.getSelectedIds());
                if (!selected.contains(PACK_ID)) {
                    selected.add(PACK_ID);
                }
                repository.setSelected(selected);
                // The reload is asynchronous. On success the applied archive is recorded. If the
                // updater swapped activeArchive meanwhile, its own install call was refused by the
                // flag, so another install is queued here.
                client.reloadResourcePacks().whenComplete((ignored, error) -> {
                    if (error != null) {
                        LOGGER.error("Failed to apply the mandatory XCore resource pack.", error);
                    } else {
                        installedArchive = archive;
                        LOGGER.info("Mandatory XCore resource pack version {} is applied and locked.", activeVersion);
                    }
                    INSTALL_RUNNING.set(false);
                    if (!archive.equals(activeArchive)) {
                        installOnClientThread(client);
                    }
                });
            } catch (Exception exception) {
                INSTALL_RUNNING.set(false);
                LOGGER.error("Could not register/apply the mandatory XCore resource pack.", exception);
            }
        });
    }

    /**
     * Splits on '.', '+' and '-', keeping empty pieces, and pads the shorter side with "0". A pair
     * of pieces is compared as numbers when both parse, otherwise as case-insensitive text.
     * Example: "1.2-beta" against "1.2" compares "beta" with "0" as text, and 'b' sorts after '0',
     * so the first counts as newer.
     */
    public static int compareVersions(String left, String right) {
        String[] a = left.split("[.+-]", -1);
        String[] b = right.split("[.+-]", -1);
        int length = Math.max(a.length, b.length);
        for (int i = 0; i < length; i++) {
            String av = i < a.length ? a[i] : "0";
            String bv = i < b.length ? b[i] : "0";
            int result;
            try {
                result = Long.compare(Long.parseLong(av), Long.parseLong(bv));
            } catch (NumberFormatException ignored) {
                result = av.compareToIgnoreCase(bv);
            }
            if (result != 0) return result;
        }
        return 0;
    }

    /**
     * The value must be present, non-null and primitive; numbers and booleans pass through
     * getAsString, so a version of 2 becomes "2". Trimmed, and blank values are rejected.
     */
    private static String requiredString(JsonObject json, String key) {
        if (!json.has(key) || json.get(key).isJsonNull() || !json.get(key).isJsonPrimitive()) {
            throw new IllegalArgumentException("Missing manifest field: " + key);
        }
        String value = json.get(key).getAsString().trim();
        if (value.isEmpty()) throw new IllegalArgumentException("Empty manifest field: " + key);
        return value;
    }

    /**
     * Only a missing or null field falls back. A present blank string is returned as "", and
     * arrays or objects are rejected.
     */
    private static String optionalString(JsonObject json, String key, String fallback) {
        if (!json.has(key) || json.get(key).isJsonNull()) return fallback;
        if (!json.get(key).isJsonPrimitive()) throw new IllegalArgumentException("Invalid manifest field: " + key);
        return json.get(key).getAsString().trim();
    }

    /**
     * The scheme match ignores case, and a host is required, so a URI without an authority fails.
     * URI.create itself throws IllegalArgumentException on malformed input.
     */
    private static void requireHttps(String value) {
        URI uri = URI.create(value);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            throw new IllegalArgumentException("Resource-pack URLs must use HTTPS: " + value);
        }
    }

    /**
     * Fields hold trimmed manifest values; sha256 is either empty or 64 lowercase hex characters
     * after fetchManifest's check.
     */
    private record ResourcePackManifest(String version,
                                        String minecraftVersion,
                                        String downloadUrl,
                                        String sha256,
                                        String changelog) {
    }

    /**
     * version is empty when the pack came from the directory scan rather than the state file.
     */
    private record CachedPack(Path archive, String version, String sha256) {
    }
}
