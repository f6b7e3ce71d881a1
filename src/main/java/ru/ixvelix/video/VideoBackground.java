/*
 * Plays an MP4 as an animated background by decoding it with JCodec on its own daemon thread. Each
 * frame is downscaled to at most 1280x720 and published through an AtomicReference that other
 * threads poll with latestFrame. extractBundledVideo first copies the classpath resource to a
 * temporary file, because the decoder reads from a file path; a null or missing path makes start a
 * no-op. Frames are paced at a fixed 30 per second regardless of the file's own rate. The video
 * replays from the start after a short pause until close clears running and interrupts the thread.
 */
package ru.ixvelix.video;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;

import ru.ixvelix.XMenuClient;

public final class VideoBackground implements AutoCloseable {
    /**
     * Integer division gives 33,333,333 ns per frame.
     */
    private static final long FRAME_INTERVAL_NANOS = 1_000_000_000L / 30L;
    private static final int MAX_WIDTH = 1280;
    private static final int MAX_HEIGHT = 720;

    private final Path videoFile;
    /**
     * Holds only the newest frame; frames that no reader fetched in time are simply replaced.
     */
    private final AtomicReference<BufferedImage> latestFrame = new AtomicReference<>();

    /**
     * Volatile because close writes it on the caller's thread while the decoder loop reads it.
     */
    private volatile boolean running;
    private Thread decoderThread;

    public VideoBackground(Path videoFile) {
        this.videoFile = videoFile;
    }

    /**
     * Returns null when the resource is missing or copying fails. Each call creates a new
     * temporary file, which is deleted when the JVM exits.
     */
    public static Path extractBundledVideo() {
        String resourcePath = "/assets/xmenu/video/background.mp4";
        try (InputStream input = VideoBackground.class.getResourceAsStream(resourcePath)) {
            if (input == null) {
                XMenuClient.LOGGER.warn(
                        "Bundled XMenu video is missing at {}. Using the static fallback background.",
                        resourcePath
                );
                return null;
            }

            Path temporaryVideo = Files.createTempFile("xmenu-background-", ".mp4");
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // file, and Files.copy would otherwise throw FileAlreadyExistsException.
            Files.copy(input, temporaryVideo, StandardCopyOption.REPLACE_EXISTING);
            temporaryVideo.toFile().deleteOnExit();
            return temporaryVideo;
        } catch (IOException exception) {
            XMenuClient.LOGGER.error("Could not extract the bundled XMenu background video.", exception);
            return null;
        }
    }

    public void start() {
        // Repeated calls while running are ignored. Since close resets running, start can run
        // again afterwards.
        if (this.running || this.videoFile == null || !Files.isRegularFile(this.videoFile)) {
            return;
        }

        this.running = true;
        this.decoderThread = new Thread(this::decodeLoop, "XMenu-MP4-Decoder");
        this.decoderThread.setDaemon(true);
        this.decoderThread.start();
    }

    public BufferedImage latestFrame() {
        return this.latestFrame.get();
    }

    private void decodeLoop() {
        while (this.running) {
            // The file is reopened on each pass of the outer loop, so every pass plays the video
            // once from the beginning.
            try (SeekableByteChannel channel = NIOUtils.readableChannel(this.videoFile.toFile())) {
                FrameGrab grab = FrameGrab.createFrameGrab(channel);
                long nextFrameAt = System.nanoTime();

                Picture picture;
                // getNativeFrame returns null at the end of the stream, which ends the current
                // pass.
                while (this.running && (picture = grab.getNativeFrame()) != null) {
                    BufferedImage frame = AWTUtil.toBufferedImage(picture);
                    this.latestFrame.set(scaleIfNeeded(frame));

                    // Deadlines build on a fixed schedule instead of sleeping a fixed time, so
                    // decode cost does not slow the rate. Example: a 10 ms decode leaves a sleep
                    // of about 23 ms.
                    nextFrameAt += FRAME_INTERVAL_NANOS;
                    long wait = nextFrameAt - System.nanoTime();
                    if (wait > 0L) {
                        TimeUnit.NANOSECONDS.sleep(wait);
                    } else if (wait < -250_000_000L) {
                        // Keep pace after a scheduling hiccup instead of hurrying for a large backlog.
                        nextFrameAt = System.nanoTime();
                    }
                }
            } catch (InterruptedException interrupted) {
                if (!this.running) {
                    Thread.currentThread().interrupt();
                    return;
                }
            } catch (Exception exception) {
                if (this.running) {
                    XMenuClient.LOGGER.error("Unable to decode XMenu background video: {}", this.videoFile, exception);
                }
                return;
            }

            if (!this.running) {
                return;
            }

            // Pause briefly before replaying the video from the start.
            try {
                TimeUnit.MILLISECONDS.sleep(250L);
            } catch (InterruptedException interrupted) {
                if (!this.running) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static BufferedImage scaleIfNeeded(BufferedImage source) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        double scale = Math.min(1.0D, Math.min((double) MAX_WIDTH / sourceWidth, (double) MAX_HEIGHT / sourceHeight));
        if (scale >= 1.0D) {
            return source;
        }

        int width = Math.max(1, (int) Math.round(sourceWidth * scale));
        int height = Math.max(1, (int) Math.round(sourceHeight * scale));
        // The target image is opaque RGB, so any alpha in the frame is dropped.
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.drawImage(source, 0, 0, width, height, null);
        graphics.dispose();
        return scaled;
    }

    @Override
    public void close() {
        this.running = false;
        if (this.decoderThread != null) {
            this.decoderThread.interrupt();
            try {
                this.decoderThread.join(500L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            this.decoderThread = null;
        }
        this.latestFrame.set(null);
    }
}
