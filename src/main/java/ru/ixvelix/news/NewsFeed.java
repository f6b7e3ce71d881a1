/*
 * Fetches a JSON news list over HTTP on a shared daemon thread pool, and downloads and downscales
 * each item's image only when asked. Callers poll refreshIfNeeded, or refreshNow to skip the
 * interval, and read getNews, isLoading and getErrorMessage, which the background task publishes
 * through volatile fields. A refresh sends conditional headers built from the last ETag and
 * Last-Modified values and keeps the current list on 304. Otherwise it parses at most 30 items and
 * reuses earlier NewsItem objects that match, so their loaded images survive. The loading flag and
 * lastFetchTime, guarded by the instance monitor, throttle requests to one every 30 s after
 * success and one every 10 s after failure.
 */
package ru.ixvelix.news;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

public final class NewsFeed {
    /**
     * Single shared instance; the constructor is private, so all callers share one feed state.
     */
    public static final NewsFeed INSTANCE = new NewsFeed();

    private static final URI NEWS_URI = URI.create("https://menu-news.example/news.json");
    /**
     * Minimum gap between a finished successful fetch and the next automatic one.
     */
    private static final long REFRESH_INTERVAL_MS = Duration.ofSeconds(30).toMillis();
    /**
     * After a failure, the finally block back-dates lastFetchTime so the interval check lets the
     * next attempt through after this shorter delay.
     */
    private static final long RETRY_INTERVAL_MS = Duration.ofSeconds(10).toMillis();
    /**
     * Once this many items are kept, later entries are skipped even if they are valid.
     */
    private static final int MAX_NEWS_ITEMS = 30;
    private static final int MAX_IMAGE_BYTES = 8 * 1024 * 1024;
    /**
     * Compared against width times height computed as a long, so a huge image cannot overflow int
     * and slip past the check.
     */
    private static final int MAX_IMAGE_PIXELS = 16_000_000;

    /**
     * Four daemon threads serve both feed refreshes and image downloads, so busy image downloads
     * can delay a refresh; daemon status keeps them from holding the JVM open.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "XMenu-News-IO");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Redirect.NORMAL follows redirects except from HTTPS to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(7))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Always replaced as a whole by an immutable list and never changed in place, so readers can
     * iterate it without locking.
     */
    private volatile List<NewsItem> news = List.of();
    private volatile boolean loading;
    /**
     * Null means no error. It is set to a fixed user-facing message on any failure and cleared
     * when a refresh starts or succeeds.
     */
    private volatile String errorMessage;
    /**
     * Zero means never fetched, which forces the next refreshIfNeeded to send a request.
     */
    private volatile long lastFetchTime;
    /**
     * Validators are taken only from the last full 2xx response; they are null when the server
     * sent none and are left unchanged on 304.
     */
    private volatile String etag;
    private volatile String lastModified;

    private NewsFeed() {
    }

    public List<NewsItem> getNews() {
        return this.news;
    }

    public boolean isLoading() {
        return this.loading;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * The check-and-set runs under the lock, so concurrent callers start at most one request.
     * Example: a success stamped at t=100000 and a call at t=120000 give 20000 < 30000, so the
     * call returns.
     */
    public void refreshIfNeeded() {
        long now = System.currentTimeMillis();
        synchronized (this) {
            // The && binds tighter than ||, so the interval test applies only when a previous
            // fetch time exists.
            if (this.loading || this.lastFetchTime != 0L && now - this.lastFetchTime < REFRESH_INTERVAL_MS) {
                return;
            }
            this.loading = true;
            this.lastFetchTime = now;
            this.errorMessage = null;
        }
        this.submitRefresh();
    }

    /**
     * Zeroing lastFetchTime makes the interval test pass. It does nothing while a request is in
     * flight, and refreshIfNeeded repeats the loading check because the lock is released in
     * between.
     */
    public void refreshNow() {
        synchronized (this) {
            if (this.loading) {
                return;
            }
            this.lastFetchTime = 0L;
        }
        this.refreshIfNeeded();
    }

    private void submitRefresh() {
        IO.execute(() -> {
            boolean successfulRequest = false;
            try {
                HttpRequest.Builder builder = HttpRequest.newBuilder(NEWS_URI)
                        .timeout(Duration.ofSeconds(15))
                        .header("Accept", "application/json")
                        .header("Cache-Control", "no-cache")
                        .header("User-Agent", "XMenu/1.2 Minecraft-Client");
                // Each volatile field is read once, so the blank check and the header use the same
                // value.
                String currentEtag = this.etag;
                String currentLastModified = this.lastModified;
                if (currentEtag != null && !currentEtag.isBlank()) {
                    builder.header("If-None-Match", currentEtag);
                }
                if (currentLastModified != null && !currentLastModified.isBlank()) {
                    builder.header("If-Modified-Since", currentLastModified);
                }

                HttpResponse<String> response = HTTP.send(
                        builder.GET().build(),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)
                );
                // On 304 the existing list and validators are kept, and the result counts as a
                // success, so the next refresh waits the full 30 s.
                if (response.statusCode() == 304) {
                    this.errorMessage = null;
                    successfulRequest = true;
                    return;
                }
                // Any other non-2xx status goes to the catch block, which sets the error message
                // and leaves the old news in place.
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    throw new IllegalStateException("HTTP " + response.statusCode());
                }

                JsonElement rootElement = JsonParser.parseString(response.body());
                if (!rootElement.isJsonObject()) {
                    throw new IllegalStateException("The news document is not a JSON object");
                }

                // A missing key gives null here; a value that is not an array makes Gson throw,
                // and that also lands in the catch block.
                JsonArray array = rootElement.getAsJsonObject().getAsJsonArray("news");
                if (array == null) {
                    throw new IllegalStateException("The JSON document has no 'news' array");
                }

                List<NewsItem> parsed = new ArrayList<>();
                for (JsonElement element : array) {
                    // Non-object entries and everything after the 30th kept item are skipped; the
                    // loop still walks the rest of the array.
                    if (!element.isJsonObject() || parsed.size() >= MAX_NEWS_ITEMS) {
                        continue;
                    }
                    JsonObject object = element.getAsJsonObject();
                    String title = readString(object, "title");
                    String description = readString(object, "description");
                    String image = readString(object, "image");
                    // Entries with both text fields blank are dropped; a blank title alone is
                    // replaced by a fixed placeholder title.
                    if (title.isBlank() && description.isBlank()) {
                        continue;
                    }
                    parsed.add(new NewsItem(
                            title.isBlank() ? "Новость XSMP" : title,
                            description,
                            parseImageUri(image)
                    ));
                }

                // Matching items are reused, so downloaded images and imageRequested flags carry
                // over; the new list is published in one volatile write.
                this.news = reuseCachedItems(parsed, this.news);
                this.etag = response.headers().firstValue("ETag").orElse(null);
                this.lastModified = response.headers().firstValue("Last-Modified").orElse(null);
                this.errorMessage = null;
                successfulRequest = true;
            } catch (Exception exception) {
                this.errorMessage = "Не удалось загрузить новости";
            } finally {
                synchronized (this) {
                    this.loading = false;
                    long finishedAt = System.currentTimeMillis();
                    // Example: a failure finishing at t=50000 stores 50000-30000+10000=30000, so
                    // the interval test first passes at t=60000, 10 s later. A success is stamped
                    // with the finish time, not the start time.
                    this.lastFetchTime = successfulRequest ? finishedAt : finishedAt - REFRESH_INTERVAL_MS + RETRY_INTERVAL_MS;
                }
            }
        });
    }

    /**
     * For each parsed item, searches the previous list linearly for an item with equal title,
     * description and imageUri; the first match wins. Two identical parsed entries therefore map
     * to the same cached object. If either list is empty, it just returns an immutable copy of
     * parsed.
     */
    private static List<NewsItem> reuseCachedItems(List<NewsItem> parsed, List<NewsItem> previous) {
        if (parsed.isEmpty() || previous.isEmpty()) {
            return List.copyOf(parsed);
        }
        List<NewsItem> result = new ArrayList<>(parsed.size());
        for (NewsItem candidate : parsed) {
            NewsItem cached = null;
            for (NewsItem existing : previous) {
                if (candidate.title.equals(existing.title)
                        && candidate.description.equals(existing.description)
                        && Objects.equals(candidate.imageUri, existing.imageUri)) {
                    cached = existing;
                    break;
                }
            }
            result.add(cached == null ? candidate : cached);
        }
        return List.copyOf(result);
    }

    /**
     * Runs at most once per item, because compareAndSet lets only the first call through. The flag
     * is never reset, so a failed download is not retried. The result is published through the
     * item's volatile image or imageFailed field.
     */
    public void loadImage(NewsItem item) {
        if (item == null || item.imageUri == null || !item.imageRequested.compareAndSet(false, true)) {
            return;
        }
        IO.execute(() -> {
            try {
                HttpRequest request = HttpRequest.newBuilder(item.imageUri)
                        .timeout(Duration.ofSeconds(15))
                        .header("User-Agent", "XMenu/1.0 Minecraft-Client")
                        .GET()
                        .build();
                HttpResponse<byte[]> response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
                byte[] bytes = response.body();
                // Rejects non-2xx statuses and bodies that are empty or larger than 8 MiB.
                if (response.statusCode() < 200 || response.statusCode() >= 300
                        || bytes == null || bytes.length == 0 || bytes.length > MAX_IMAGE_BYTES) {
                    throw new IllegalStateException("News image request failed");
                }

                // ImageIO.read returns null when no installed reader recognizes the format. The
                // long product catches sizes such as 50000x50000 that would overflow int.
                BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
                if (decoded == null || decoded.getWidth() <= 0 || decoded.getHeight() <= 0
                        || (long) decoded.getWidth() * decoded.getHeight() > MAX_IMAGE_PIXELS) {
                    throw new IllegalStateException("Unsupported or oversized news image");
                }
                // Fits the image inside 960x540 while keeping its aspect ratio.
                item.image = scaleImage(decoded, 960, 540);
            } catch (Exception exception) {
                // On failure image stays null, and callers see imageFailed instead.
                item.imageFailed = true;
            }
        });
    }

    /**
     * Returns the trimmed text of a string, number or boolean value, and an empty string for a
     * missing key, a JSON null, an array or an object, so callers never get null.
     */
    private static String readString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) {
            return "";
        }
        try {
            return value.getAsString().trim();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private static URI parseImageUri(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            URI uri = URI.create(value.trim());
            String scheme = uri.getScheme();
            if (uri.getHost() == null || scheme == null
                    || (!scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("http"))) {
                return null;
            }
            return uri;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The scale is the smaller of the two ratios, capped at 1, so images are never enlarged.
     * Example: 4000x1000 gives min(0.24, 0.54)=0.24, which yields 960x240.
     */
    private static BufferedImage scaleImage(BufferedImage source, int maxWidth, int maxHeight) {
        double scale = Math.min(1.0D, Math.min(
                (double) maxWidth / source.getWidth(),
                (double) maxHeight / source.getHeight()
        ));
        if (scale >= 1.0D) {
            return source;
        }
        // The Math.max calls keep extreme shapes from reaching zero: 10000x1 scales by 0.096, its
        // height rounds to 0, and it becomes 1.
        int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
        // ARGB keeps any transparency in the source image.
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scaled.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics.drawImage(source, 0, 0, width, height, null);
        } finally {
            // Disposing in finally releases the graphics context even if drawImage throws.
            graphics.dispose();
        }
        return scaled;
    }

    /**
     * Items are compared by identity, since equals is not overridden, which is why
     * reuseCachedItems compares fields itself. A pool thread writes image and imageFailed while
     * other threads read them through volatile fields.
     */
    public static final class NewsItem {
        private final String title;
        private final String description;
        private final URI imageUri;
        private final AtomicBoolean imageRequested = new AtomicBoolean(false);
        private volatile BufferedImage image;
        private volatile boolean imageFailed;

        private NewsItem(String title, String description, URI imageUri) {
            this.title = title;
            this.description = description;
            this.imageUri = imageUri;
            // Items without an image URI start out marked failed, so callers can treat "no image"
            // and "failed image" the same way.
            this.imageFailed = imageUri == null;
        }

        public String title() {
            return this.title;
        }

        public String description() {
            return this.description;
        }

        public BufferedImage image() {
            return this.image;
        }

        public boolean imageFailed() {
            return this.imageFailed;
        }
    }
}
