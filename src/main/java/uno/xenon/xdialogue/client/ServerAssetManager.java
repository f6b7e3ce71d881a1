/*
 * Receives a server's asset set over JSON packets, keeps a per-server disk cache of PNG and audio
 * files, and registers PNGs as dynamic textures that dialogue code resolves through server: or
 * asset: references. Manifest packets are staged in the incoming fields and promoted to the active
 * manifest only when the end packet's server id, hash and entry count agree; applyManifest then
 * reuses verified cache files and queues the rest as waiting. Chunked transfers are joined,
 * written to the cache and registered, while tick drives timeouts, retries and recovery requests.
 * All state is static, and a sync ends in maybeReady or finishWithFallback.
 */
package uno.xenon.xdialogue.client;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;

import dev.xcore.client.consent.XCoreConsent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Client side of the server asset provider.
 * Files are cached per server on disk and PNGs are registered as dynamic textures;
 * raw bytes never enter Fabric's resource manager.
 */
public final class ServerAssetManager {
   /**
    * Per-file cap, checked both on manifest entries and on transfer begins; 32 * 1024 * 1024 is
    * 33,554,432 bytes.
    */
   private static final int MAX_ASSET_BYTES = 32 * 1024 * 1024;
   /**
    * Cap on the running sum of declared sizes: four 32 MiB entries total exactly 134,217,728 bytes
    * and pass, because the check is strictly greater, but any fifth entry fails.
    */
   private static final long MAX_TOTAL_BYTES = 128L * 1024L * 1024L;
   /**
    * Upper bound on the file count a manifest begin may announce.
    */
   private static final int MAX_ASSETS = 2048;
   /**
    * Width or height limit in pixels, checked against the PNG header before any decoding.
    */
   private static final int MAX_TEXTURE_DIMENSION = 8192;
   /**
    * With decoded chunks capped at 16,000 bytes, 8192 chunks could carry far more than
    * MAX_ASSET_BYTES, so the per-file size cap is the binding limit.
    */
   private static final int MAX_CHUNKS = 8192;
   /**
    * Compared with the number of entries in requestTimes, which counts both pending recovery
    * requests and pushes in progress.
    */
   private static final int MAX_CONCURRENT_DOWNLOADS = 2;
   /**
    * A waiting path whose last request or chunk is at least this old counts as one failed attempt
    * in tick.
    */
   private static final long REQUEST_TIMEOUT_MS = 5_000L;
   /**
    * Recovery requests start no earlier than 3.5 s after the sync began, leaving the server's own
    * push time to arrive.
    */
   private static final long RECOVERY_REQUEST_AFTER_MS = 3_500L;
   /**
    * After 180 s from the start of the sync, tick abandons it and falls back.
    */
   private static final long LOCAL_FALLBACK_AFTER_MS = 180_000L;
   /**
    * Failures are counted per path: the first and second re-request the file, and the third ends
    * the whole sync in fallback.
    */
   private static final int MAX_RETRIES = 3;

   /**
    * Staging map filled between manifest begin and end, keyed by normalized path with insertion
    * order kept.
    */
   private static final Map<String, ManifestEntry> incomingManifest = new LinkedHashMap<>();
   /**
    * Promoted manifest; it decides which transfers are accepted and which paths resolveAssetPath
    * will answer.
    */
   private static final Map<String, ManifestEntry> activeManifest = new LinkedHashMap<>();
   /**
    * Chunk assemblies in progress, created by an asset begin and removed at the asset end or on
    * retry.
    */
   private static final Map<String, Transfer> transfers = new HashMap<>();
   /**
    * Paths that are neither cached nor stored yet; sync is complete only when this is empty, and
    * linked order makes recovery requests follow manifest order.
    */
   private static final Set<String> waiting = new LinkedHashSet<>();
   /**
    * Kept so every texture this class registered can be released when a new manifest applies or on
    * reset.
    */
   private static final Set<Identifier> registeredTextures = new HashSet<>();
   /**
    * Decoded dimensions of registered server textures, read by textureWidth and textureHeight.
    */
   private static final Map<Identifier, TextureSize> textureSizes = new HashMap<>();
   private static final Map<String, Integer> retries = new HashMap<>();
   /**
    * Time of the last request or received packet per path; its size doubles as the active-download
    * count for MAX_CONCURRENT_DOWNLOADS.
    */
   private static final Map<String, Long> requestTimes = new HashMap<>();

   /**
    * Non-null only between a manifest begin and its end, which is also what makes maybeReady wait.
    */
   private static String incomingServerId;
   private static String incomingManifestHash;
   private static int incomingExpectedCount;
   private static long incomingDeclaredBytes;

   /**
    * Sanitized id of the promoted manifest's server; it selects the cache directory in cachePath.
    */
   private static String serverId;
   private static String manifestHash;
   /**
    * Hash of the manifest for which DialogueNetwork.assetReady reported success, so maybeReady
    * does not announce the same manifest twice.
    */
   private static String readySentManifest;

   /**
    * True whenever no sync is pending, including after a fallback; it starts true so nothing is
    * delayed before any manifest arrives.
    */
   private static boolean localReady = true;
   private static boolean manifestActive;
   private static long syncStartedAt;
   /**
    * Updated by every manifest entry, transfer packet and stored file; tick uses it to hold off
    * recovery requests while data is still flowing.
    */
   private static long lastProgressAt;

   private ServerAssetManager() {}

   /**
    * Does nothing until consent is accepted. Any exception from a handler, including a wrong JSON
    * type for a field, ends the whole sync through finishWithFallback rather than affecting only
    * one file.
    */
   public static void handlePacket(JsonObject packet) {
      if (!XCoreConsent.hasAccepted()) return;
      if (packet == null || !packet.has("type")) return;
      try {
         String type = packet.get("type").getAsString();
         switch (type) {
            case "ASSET_MANIFEST_BEGIN" -> handleManifestBegin(packet);
            case "ASSET_MANIFEST_ENTRY" -> handleManifestEntry(packet);
            case "ASSET_MANIFEST_END" -> handleManifestEnd(packet);
            case "ASSET_BEGIN" -> handleAssetBegin(packet);
            case "ASSET_CHUNK" -> handleAssetChunk(packet);
            case "ASSET_END" -> handleAssetEnd(packet);
            // A server-side error skips retries entirely and falls back at once, with the server's
            // reason if one is given.
            case "ASSET_SYNC_ERROR" -> finishWithFallback(packet.has("reason") ? packet.get("reason").getAsString() : "server rejected asset transfer");
            default -> {}
         }
      } catch (Exception ex) {
         finishWithFallback("invalid asset packet: " + ex.getMessage());
      }
   }

   /**
    * Clears transfer bookkeeping and marks the sync active before any entry arrives, so
    * shouldDelayDialogue turns true at once. The active manifest and its textures stay untouched
    * until the end packet; attempt and attempts only feed the log line.
    */
   private static void handleManifestBegin(JsonObject json) throws IOException {
      incomingServerId = sanitizeServerId(requiredString(json, "server-id"));
      incomingManifestHash = requireHash(requiredString(json, "manifest"));
      incomingExpectedCount = requiredInt(json, "count");
      // A negative count or one above MAX_ASSETS aborts the sync through handlePacket's catch.
      if (incomingExpectedCount < 0 || incomingExpectedCount > MAX_ASSETS) throw new IOException("invalid asset count");
      incomingManifest.clear();
      incomingDeclaredBytes = 0L;
      transfers.clear();
      waiting.clear();
      retries.clear();
      requestTimes.clear();
      readySentManifest = null;
      localReady = false;
      manifestActive = true;
      syncStartedAt = System.currentTimeMillis();
      lastProgressAt = syncStartedAt;
      int attempt = json.has("attempt") ? json.get("attempt").getAsInt() : 1;
      int attempts = json.has("attempts") ? json.get("attempts").getAsInt() : 1;
      System.out.println("[XDialogue] Asset manifest begin: " + incomingExpectedCount + " file(s), push " + attempt + "/" + attempts);
   }

   /**
    * Each entry must follow a begin and pass path and size checks. A repeated path replaces the
    * earlier entry but its size is still added to the total, and the map ends up smaller than the
    * number of entries sent, which the end check compares against count.
    */
   private static void handleManifestEntry(JsonObject json) throws IOException {
      if (incomingServerId == null || incomingManifestHash == null) throw new IOException("manifest entry before begin");
      String path = normalize(requiredString(json, "path"));
      String hash = requireHash(requiredString(json, "hash"));
      int size = requiredInt(json, "size");
      if (path == null || !supportedAsset(path)) throw new IOException("invalid asset path");
      if (size <= 0 || size > MAX_ASSET_BYTES) throw new IOException("invalid asset size");
      incomingDeclaredBytes += size;
      if (incomingDeclaredBytes > MAX_TOTAL_BYTES) throw new IOException("asset manifest exceeds total limit");
      incomingManifest.put(path, new ManifestEntry(path, hash, size));
      lastProgressAt = System.currentTimeMillis();
   }

   /**
    * Objects.equals lets an end without a begin fail cleanly: the incoming fields are null, while
    * sanitizeServerId never returns null.
    */
   private static void handleManifestEnd(JsonObject json) throws IOException {
      String endServerId = sanitizeServerId(requiredString(json, "server-id"));
      String endHash = requireHash(requiredString(json, "manifest"));
      if (!Objects.equals(incomingServerId, endServerId) || !Objects.equals(incomingManifestHash, endHash)) {
         throw new IOException("manifest identity mismatch");
      }
      if (incomingManifest.size() != incomingExpectedCount) {
         throw new IOException("incomplete asset manifest: " + incomingManifest.size() + "/" + incomingExpectedCount);
      }
      // Promotion copies the staged map and clears the incoming fields, so maybeReady is no longer
      // blocked by a pending manifest.
      serverId = incomingServerId;
      manifestHash = incomingManifestHash;
      activeManifest.clear();
      activeManifest.putAll(incomingManifest);
      incomingManifest.clear();
      incomingServerId = null;
      incomingManifestHash = null;
      incomingExpectedCount = 0;
      incomingDeclaredBytes = 0L;
      applyManifest();
   }

   /**
    * Textures from the previous manifest are released before anything is reused. A cached file is
    * kept only if its length equals the manifest size, the hash stored beside it equals the
    * manifest hash and it registers; otherwise it is deleted and queued for the server.
    */
   private static void applyManifest() {
      releaseRegisteredTextures();
      transfers.clear();
      waiting.clear();
      retries.clear();
      requestTimes.clear();
      readySentManifest = null;
      localReady = false;
      manifestActive = true;
      // Keeps the time set by the manifest begin so the 180 s fallback counts from the start of
      // the push; it is only filled in here when reset left it at zero.
      if (syncStartedAt == 0L) syncStartedAt = System.currentTimeMillis();
      lastProgressAt = System.currentTimeMillis();

      int cached = 0;
      for (ManifestEntry entry : activeManifest.values()) {
         Path file = cachePath(entry.path());
         boolean loaded = false;
         try {
            // A missing hash sidecar makes readString throw, which is caught and treated like a
            // mismatch, so the file is deleted and requested again.
            if (Files.isRegularFile(file) && Files.size(file) == entry.size()
                  && entry.hash().equals(Files.readString(file.resolveSibling(file.getFileName() + ".hash")))) {
               byte[] data = Files.readAllBytes(file);
               loaded = registerAsset(entry.path(), data);
            }
         } catch (Exception ex) {
            System.err.println("[XDialogue] Cached asset rejected: " + entry.path() + " (" + ex.getMessage() + ")");
         }
         if (loaded) {
            cached++;
         } else {
            // Deleting the rejected file keeps resolveAssetPath from returning stale bytes for a
            // path that is now in the manifest.
            try { Files.deleteIfExists(file); } catch (IOException ignored) {}
            waiting.add(entry.path());
         }
      }
      System.out.println("[XDialogue] Asset manifest ready: " + cached + " cached, " + waiting.size() + " awaiting server push");
      // With an empty manifest, or every file found in the cache, waiting is empty and readiness
      // is announced immediately.
      maybeReady();
   }

   /**
    * Accepts a transfer only for an active manifest entry with the same hash and size; a path that
    * fails normalize finds no entry and is rejected. A second begin for the same path replaces the
    * earlier Transfer and discards its chunks.
    */
   private static void handleAssetBegin(JsonObject json) throws IOException {
      String path = normalize(requiredString(json, "path"));
      String hash = requireHash(requiredString(json, "hash"));
      int size = requiredInt(json, "size");
      int totalChunks = requiredInt(json, "chunks");
      ManifestEntry expected = activeManifest.get(path);
      if (expected == null || !expected.hash().equals(hash) || expected.size() != size) {
         throw new IOException("unexpected transfer " + path);
      }
      if (totalChunks <= 0 || totalChunks > MAX_CHUNKS || size <= 0 || size > MAX_ASSET_BYTES) {
         throw new IOException("invalid transfer metadata");
      }
      transfers.put(path, new Transfer(path, hash, size, totalChunks));
      // Starts the per-path timer, so tick can time this transfer out and it counts against the
      // concurrency limit.
      requestTimes.put(path, System.currentTimeMillis());
      lastProgressAt = System.currentTimeMillis();
      System.out.println("[XDialogue] Receiving server asset: " + path + " (" + totalChunks + " chunk(s))");
   }

   /**
    * The chunk must match the open transfer's hash and chunk count. Every accepted chunk refreshes
    * the path's timer, so a transfer times out only after 5 s without any chunk.
    */
   private static void handleAssetChunk(JsonObject json) throws IOException {
      String path = normalize(requiredString(json, "path"));
      String hash = requireHash(requiredString(json, "hash"));
      int index = requiredInt(json, "index");
      int totalChunks = requiredInt(json, "chunks");
      String encoded = requiredString(json, "data");
      byte[] bytes;
      try {
         bytes = Base64.getDecoder().decode(encoded);
      } catch (IllegalArgumentException ex) {
         throw new IOException("invalid base64 chunk");
      }
      // The limit applies to decoded bytes, after Base64 has been undone.
      if (bytes.length > 16_000) throw new IOException("asset chunk too large");
      Transfer transfer = transfers.get(path);
      if (transfer == null || !transfer.hash.equals(hash) || transfer.totalChunks != totalChunks) {
         throw new IOException("chunk without matching transfer");
      }
      if (index < 0 || index >= transfer.totalChunks) throw new IOException("invalid chunk index");
      transfer.put(index, bytes);
      requestTimes.put(path, System.currentTimeMillis());
      lastProgressAt = System.currentTimeMillis();
   }

   /**
    * The transfer is removed before any check, so every failed end restarts the file through
    * retry; a path outside the active manifest gives retry a null entry, which it ignores.
    */
   private static void handleAssetEnd(JsonObject json) throws IOException {
      String path = normalize(requiredString(json, "path"));
      String hash = requireHash(requiredString(json, "hash"));
      Transfer transfer = transfers.remove(path);
      if (transfer == null || !transfer.hash.equals(hash)) {
         retry(activeManifest.get(path), "asset end without transfer");
         return;
      }
      // join yields null when any chunk is missing or the byte total differs from the declared
      // size, and that is treated as a size mismatch.
      byte[] data = transfer.join();
      ManifestEntry expected = activeManifest.get(path);
      if (expected == null || data == null || data.length != expected.size()) {
         retry(expected, "asset size mismatch");
         return;
      }
      try {
         Path file = cachePath(path);
         Files.createDirectories(file.getParent());
         // Writing to a .tmp sibling and moving it means the cache path never holds a partly
         // written file; where an atomic move is unsupported, a plain replace is used.
         Path temp = file.resolveSibling(file.getFileName() + ".tmp");
         Files.write(temp, data, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
         try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
         } catch (AtomicMoveNotSupportedException ex) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
         }
         // The sidecar is written after the data, so a failure here leaves a file that
         // applyManifest rejects on the next manifest.
         Files.writeString(file.resolveSibling(file.getFileName() + ".hash"), expected.hash());
         if (!registerAsset(path, data)) {
            Files.deleteIfExists(file);
            retry(expected, "asset registration failed");
            return;
         }
         // Only a stored and registered file leaves waiting; clearing its retry count and timer
         // frees a download slot.
         waiting.remove(path);
         retries.remove(path);
         requestTimes.remove(path);
         lastProgressAt = System.currentTimeMillis();
         System.out.println("[XDialogue] Server asset ready: " + path + " (" + data.length + " bytes)");
         maybeReady();
      } catch (Exception ex) {
         retry(expected, "store failed: " + ex.getMessage());
      }
   }

   /**
    * PNGs must decode into textures, while audio is accepted by extension alone and needs no
    * registration; any other extension is refused.
    */
   private static boolean registerAsset(String path, byte[] data) {
      return path.endsWith(".png") ? registerTexture(path, data) : supportedAudio(path);
   }

   /**
    * The header is checked before decoding, so an image claiming 10000 x 10 pixels is refused
    * without being decoded. Any earlier texture under the same id is released first, and the
    * decoded size must match the header exactly.
    */
   private static boolean registerTexture(String path, byte[] data) {
      NativeImage image = null;
      DynamicTexture texture = null;
      try {
         TextureSize header = pngSize(data);
         if (header == null || header.width() <= 0 || header.height() <= 0
               || header.width() > MAX_TEXTURE_DIMENSION || header.height() > MAX_TEXTURE_DIMENSION) {
            throw new IOException("PNG dimensions are invalid");
         }
         Identifier id = textureId(path);
         Minecraft mc = Minecraft.getInstance();
         try { mc.getTextureManager().release(id); } catch (Exception ignored) {}
         registeredTextures.remove(id);
         textureSizes.remove(id);
         image = NativeImage.read(new ByteArrayInputStream(data));
         int width = image.getWidth();
         int height = image.getHeight();
         if (width != header.width() || height != header.height()) throw new IOException("PNG header/decode dimension mismatch");
         texture = new DynamicTexture(() -> "XDialogue server asset " + path, image);
         // From here the texture holds the image, so the catch closes only the texture and never
         // the image a second time.
         image = null;
         mc.getTextureManager().register(id, texture);
         registeredTextures.add(id);
         textureSizes.put(id, new TextureSize(width, height));
         return true;
      } catch (Exception ex) {
         if (texture != null) {
            try { texture.close(); } catch (Exception ignored) {}
         } else if (image != null) {
            try { image.close(); } catch (Exception ignored) {}
         }
         System.err.println("[XDialogue] Invalid PNG asset " + path + ": " + ex.getMessage());
         return false;
      }
   }

   /**
    * Ignored once sync has finished or fallen back. Counting goes 1 and 2, each re-requesting the
    * file, then 3, which is not below MAX_RETRIES and falls back. Clearing the transfer and timer
    * frees the path's slot.
    */
   private static void retry(ManifestEntry entry, String reason) {
      if (entry == null || localReady) return;
      int attempt = retries.merge(entry.path(), 1, Integer::sum);
      transfers.remove(entry.path());
      requestTimes.remove(entry.path());
      waiting.add(entry.path());
      if (attempt < MAX_RETRIES) {
         System.err.println("[XDialogue] Asset retry " + entry.path() + " (" + attempt + "/" + MAX_RETRIES + "): " + reason);
         request(entry);
      } else {
         finishWithFallback("failed to receive " + entry.path() + " after " + MAX_RETRIES + " attempts: " + reason);
      }
   }

   /**
    * Fills free download slots with waiting paths that have neither a request nor a transfer open.
    * With one request outstanding and three paths waiting, only one new request is sent, and a
    * request only uses a slot when DialogueNetwork reports it sent.
    */
   private static void pumpRecoveryRequests() {
      if (localReady || waiting.isEmpty()) return;
      int active = requestTimes.size();
      if (active >= MAX_CONCURRENT_DOWNLOADS) return;
      for (String path : List.copyOf(waiting)) {
         if (active >= MAX_CONCURRENT_DOWNLOADS) break;
         if (requestTimes.containsKey(path) || transfers.containsKey(path)) continue;
         ManifestEntry entry = activeManifest.get(path);
         if (entry != null && request(entry)) active++;
      }
   }

   /**
    * The timer starts only for a request that was actually sent; unsent ones stay waiting for a
    * later pump.
    */
   private static boolean request(ManifestEntry entry) {
      if (entry == null || localReady) return false;
      boolean sent = DialogueNetwork.assetRequest(entry.path(), entry.hash());
      if (sent) {
         requestTimes.put(entry.path(), System.currentTimeMillis());
         System.out.println("[XDialogue] Recovery request for server asset: " + entry.path());
      }
      return sent;
   }

   /**
    * Runs only while a promoted manifest is still syncing. Timeouts are handled first, then
    * recovery requests, then the global fallback. With a sync started at t=0 and the last chunk at
    * t=2.5 s, nothing is requested at t=3 s, but at t=4 s both conditions hold and pump runs.
    */
   public static void tick() {
      if (!manifestActive || localReady || serverId == null || manifestHash == null) return;
      if (waiting.isEmpty()) {
         maybeReady();
         return;
      }
      long now = System.currentTimeMillis();
      for (String path : List.copyOf(waiting)) {
         Long last = requestTimes.get(path);
         if (last != null && now - last >= REQUEST_TIMEOUT_MS) {
            // A timeout counts as a failed attempt, same as a bad transfer.
            retry(activeManifest.get(path), transfers.containsKey(path) ? "transfer timed out" : "recovery request timed out");
         }
      }
      if (now - syncStartedAt >= RECOVERY_REQUEST_AFTER_MS && now - lastProgressAt >= 1_000L) pumpRecoveryRequests();
      if (now - syncStartedAt >= LOCAL_FALLBACK_AFTER_MS) {
         finishWithFallback("asset sync timeout; missing: " + String.join(", ", waiting));
      }
   }

   private static void maybeReady() {
      // Not while a newer manifest is still being received.
      if (serverId == null || manifestHash == null || incomingManifestHash != null || !waiting.isEmpty()) return;
      // Returns only when this manifest was both completed locally and confirmed to the server;
      // otherwise the controllers are notified and assetReady is sent again.
      if (localReady && manifestHash.equals(readySentManifest)) return;
      localReady = true;
      manifestActive = false;
      System.out.println("[XDialogue] Server assets synchronized locally.");
      DialogueController.onAssetsReady();
      ReplicController.onAssetsReady();
      if (DialogueNetwork.assetReady(serverId, manifestHash)) readySentManifest = manifestHash;
   }

   /**
    * Runs at most once per sync because of the localReady check. Waiting paths and the active
    * manifest are kept, so textures already registered stay usable, and the controllers are
    * notified the same way as on success. serverId and manifestHash are null if this happens
    * before any manifest end.
    */
   private static void finishWithFallback(String reason) {
      if (localReady) return;
      localReady = true;
      manifestActive = false;
      transfers.clear();
      requestTimes.clear();
      System.err.println("[XDialogue] Asset sync fallback: " + reason);
      DialogueNetwork.assetError(serverId, manifestHash, reason);
      DialogueController.onAssetsReady();
      ReplicController.onAssetsReady();
   }

   /**
    * True from a manifest begin until sync completes or falls back.
    */
   public static boolean shouldDelayDialogue() {
      return manifestActive && !localReady;
   }

   /**
    * server: and asset: references map into the xdialogue_server namespace when registered;
    * otherwise known file names fall back to built-in textures, and anything else returns the
    * unregistered id. For example, an unregistered server:gui/button.png becomes
    * xdialogue:textures/gui/button.png. A prefixed reference whose path fails normalize falls
    * through to generic parsing, with the prefix as namespace.
    */
   public static Identifier resolveTextureIdentifier(String configured) {
      if (configured != null && (configured.startsWith("server:") || configured.startsWith("asset:"))) {
         int colon = configured.indexOf(':');
         String path = normalize(configured.substring(colon + 1));
         if (path != null) {
            Identifier id = textureId(path);
            if (registeredTextures.contains(id)) return id;
            Identifier fallback = builtinFallback(path);
            return fallback != null ? fallback : id;
         }
      }
      int colon = configured == null ? -1 : configured.indexOf(':');
      if (configured == null || configured.isBlank()) return Identifier.fromNamespaceAndPath("xdialogue", "textures/gui/dialogue_panel.png");
      return colon < 0
            ? Identifier.withDefaultNamespace(configured)
            : Identifier.fromNamespaceAndPath(configured.substring(0, colon), configured.substring(colon + 1));
   }

   /**
    * Matches the file name only, ignoring directories, and accepts both the underscore and the
    * hyphen spelling.
    */
   private static Identifier builtinFallback(String path) {
      String name = path.substring(path.lastIndexOf('/') + 1);
      if (name.equals("dialogue_panel.png") || name.equals("dialogue-panel.png")) {
         return Identifier.fromNamespaceAndPath("xdialogue", "textures/gui/dialogue_panel.png");
      }
      if (name.equals("button_hover.png") || name.equals("button-hover.png")) {
         return Identifier.fromNamespaceAndPath("xdialogue", "textures/gui/button_hover.png");
      }
      if (name.equals("button.png")) return Identifier.fromNamespaceAndPath("xdialogue", "textures/gui/button.png");
      return null;
   }

   /**
    * Sizes are known only for textures registered here; other ids, including built-in fallbacks,
    * return the caller's fallback.
    */
   public static int textureWidth(Identifier id, int fallback) {
      TextureSize size = textureSizes.get(id);
      return size == null ? fallback : size.width();
   }

   public static int textureHeight(Identifier id, int fallback) {
      TextureSize size = textureSizes.get(id);
      return size == null ? fallback : size.height();
   }

   /**
    * Unlike resolveTextureIdentifier this trims the input, and it returns a file only if the path
    * is in the current manifest and present on disk. cachePath can throw for an escaping path,
    * which becomes null here.
    */
   public static Path resolveAssetPath(String configured) {
      if (configured == null) return null;
      String raw = configured.trim();
      if (!raw.startsWith("server:") && !raw.startsWith("asset:")) return null;
      int colon = raw.indexOf(':');
      String path = normalize(raw.substring(colon + 1));
      if (path == null || !supportedAsset(path) || !activeManifest.containsKey(path)) return null;
      try {
         Path file = cachePath(path);
         return Files.isRegularFile(file) ? file : null;
      } catch (Exception ignored) {
         return null;
      }
   }

   /**
    * Drops anything up to the first colon and checks only the extension, not the manifest:
    * minecraft:sounds/x.ogg counts as audio.
    */
   public static boolean isAudioAsset(String configured) {
      if (configured == null) return false;
      int colon = configured.indexOf(':');
      String path = normalize(colon >= 0 ? configured.substring(colon + 1) : configured);
      return path != null && supportedAudio(path);
   }

   private static boolean supportedAsset(String path) {
      return path != null && (path.endsWith(".png") || supportedAudio(path));
   }

   private static boolean supportedAudio(String path) {
      return path != null && (path.endsWith(".mp3") || path.endsWith(".ogg") || path.endsWith(".wav"));
   }

   /**
    * Returns to the idle state, with localReady true so dialogue is not delayed; cached files on
    * disk are kept.
    */
   public static void reset() {
      releaseRegisteredTextures();
      incomingManifest.clear();
      activeManifest.clear();
      transfers.clear();
      waiting.clear();
      retries.clear();
      requestTimes.clear();
      readySentManifest = null;
      incomingServerId = null;
      incomingManifestHash = null;
      incomingExpectedCount = 0;
      incomingDeclaredBytes = 0L;
      serverId = null;
      manifestHash = null;
      localReady = true;
      manifestActive = false;
      syncStartedAt = 0L;
      lastProgressAt = 0L;
   }

   private static void releaseRegisteredTextures() {
      Minecraft mc = Minecraft.getInstance();
      for (Identifier id : registeredTextures) {
         try { mc.getTextureManager().release(id); } catch (Exception ignored) {}
      }
      registeredTextures.clear();
      textureSizes.clear();
   }

   private static Identifier textureId(String path) {
      return Identifier.fromNamespaceAndPath("xdialogue_server", path);
   }

   /**
    * Layout is <config>/xdialogue/assets-cache/<server>/<path>, using unknown when no manifest has
    * been promoted. Normalizing both paths and requiring the target to stay under root throws for
    * any path that would leave the server's directory.
    */
   private static Path cachePath(String path) {
      String safeServer = serverId == null ? "unknown" : sanitizeServerId(serverId);
      // An id made only of dots would name the cache directory itself or its parent.
      if (safeServer.matches("\\.+")) safeServer = safeServer.replace('.', '_');
      Path root = FabricLoader.getInstance().getConfigDir().resolve("xdialogue").resolve("assets-cache").resolve(safeServer).normalize();
      Path target = root.resolve(path).normalize();
      if (!target.startsWith(root)) throw new IllegalArgumentException("Unsafe asset cache path");
      return target;
   }

   /**
    * Reads the 8-byte PNG signature, the 4-byte chunk length, the IHDR chunk type, then width and
    * height as big-endian ints. Bytes 00 00 01 00 give 256; a set top bit gives a negative value,
    * which registerTexture rejects.
    */
   private static TextureSize pngSize(byte[] data) {
      if (data == null || data.length < 24) return null;
      byte[] sig = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
      for (int i = 0; i < sig.length; i++) if (data[i] != sig[i]) return null;
      if (data[12] != 'I' || data[13] != 'H' || data[14] != 'D' || data[15] != 'R') return null;
      int width = ((data[16] & 0xFF) << 24) | ((data[17] & 0xFF) << 16) | ((data[18] & 0xFF) << 8) | (data[19] & 0xFF);
      int height = ((data[20] & 0xFF) << 24) | ((data[21] & 0xFF) << 16) | ((data[22] & 0xFF) << 8) | (data[23] & 0xFF);
      return new TextureSize(width, height);
   }

   /**
    * Backslashes become slashes, then it trims, lowercases and strips leading slashes:
    * \Textures\Panel.PNG becomes textures/panel.png. It rejects .., colons, paths over 240
    * characters, characters outside the allowed set and empty segments such as a//b.
    */
   private static String normalize(String raw) {
      if (raw == null) return null;
      String path = raw.replace('\\', '/').trim().toLowerCase(Locale.ROOT);
      while (path.startsWith("/")) path = path.substring(1);
      if (path.isEmpty() || path.length() > 240 || path.contains("..") || path.contains(":")) return null;
      if (!path.matches("[a-z0-9/._-]+")) return null;
      for (String part : path.split("/")) {
         if (part.isBlank() || part.equals(".") || part.equals("..")) return null;
      }
      return path;
   }

   /**
    * Each character outside letters, digits, dot, underscore and hyphen becomes an underscore and
    * the result is cut to 96 characters: srv:1 becomes srv_1, and a blank result becomes unknown.
    */
   private static String sanitizeServerId(String raw) {
      if (raw == null) return "unknown";
      String safe = raw.replaceAll("[^A-Za-z0-9._-]", "_");
      return safe.isBlank() ? "unknown" : safe.substring(0, Math.min(96, safe.length()));
   }

   /**
    * Only presence is checked; the hash is compared as an opaque string and never recomputed from
    * file contents.
    */
   private static String requireHash(String hash) throws IOException {
      if (hash == null || hash.isBlank()) throw new IOException("missing transfer identifier");
      return hash;
   }

   private static String requiredString(JsonObject json, String key) throws IOException {
      if (!json.has(key) || json.get(key).isJsonNull()) throw new IOException("missing " + key);
      return json.get(key).getAsString();
   }

   /**
    * A non-numeric value makes getAsInt throw, which handlePacket turns into a fallback.
    */
   private static int requiredInt(JsonObject json, String key) throws IOException {
      if (!json.has(key) || json.get(key).isJsonNull()) throw new IOException("missing " + key);
      return json.get(key).getAsInt();
   }

   private record ManifestEntry(String path, String hash, int size) {}
   private record TextureSize(int width, int height) {}

   /**
    * One slot per chunk index; received counts filled slots and receivedBytes sums their lengths,
    * and join needs both to match.
    */
   private static final class Transfer {
      final String path;
      final String hash;
      final int size;
      final int totalChunks;
      final byte[][] chunks;
      int received;
      int receivedBytes;

      Transfer(String path, String hash, int size, int totalChunks) {
         this.path = path;
         this.hash = hash;
         this.size = size;
         this.totalChunks = totalChunks;
         this.chunks = new byte[totalChunks][];
      }

      /**
       * The first copy of an index wins and later ones are ignored. With a declared size of 100,
       * chunks of 60 and then 50 bytes make the second throw.
       */
      void put(int index, byte[] data) throws IOException {
         if (chunks[index] != null) return;
         if (receivedBytes + data.length > size) throw new IOException("asset exceeds declared size");
         chunks[index] = data;
         received++;
         receivedBytes += data.length;
      }

      /**
       * Returns null instead of throwing, so handleAssetEnd reports a size mismatch and retries
       * the file.
       */
      byte[] join() throws IOException {
         if (received != totalChunks || receivedBytes != size) return null;
         ByteArrayOutputStream out = new ByteArrayOutputStream(size);
         for (byte[] chunk : chunks) {
            if (chunk == null) return null;
            out.write(chunk);
         }
         return out.toByteArray();
      }
   }
}
