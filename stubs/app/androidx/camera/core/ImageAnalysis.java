// Stand-in for CameraX's ImageAnalysis and the camera's sensor (a camera is a device). The camera
// sees the picture file named by the system property camera.picture, or a plain grey scene.
package androidx.camera.core;

import android.app.Activity;
import android.util.Size;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import javax.imageio.ImageIO;

public final class ImageAnalysis {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    /** About 30 frames a second. */
    private static final long FRAME_MILLIS = 33L;

    private Executor executor;
    private Analyzer analyzer;
    private volatile Activity owner;
    private byte[] scene;
    private int width;
    private int height;
    private int rowStride;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        /**
         * Every builder setting is ignored here, whereas CameraX applies them; frames take the
         * picture's own size, not the target resolution.
         */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public Builder setOutputImageRotationEnabled(boolean enabled) {
            return this;
        }

        public Builder setTargetResolution(Size size) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Starts the frames: each closed frame is followed by the next, until stop or onDestroy. */
    public void start(Activity owner) {
        String picture = System.getProperty("camera.picture");
        BufferedImage image;
        try {
            image = picture == null ? null : ImageIO.read(new File(picture));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        width = image == null ? 640 : image.getWidth();
        height = image == null ? 480 : image.getHeight();
        rowStride = (width + 63) / 64 * 64;
        // Each frame has a single luminance plane with rows padded to a multiple of 64, whereas
        // CameraX gives YUV_420_888 frames with three planes.
        scene = new byte[rowStride * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image == null ? 0x808080 : image.getRGB(x, y);
                int luma = (299 * (rgb >> 16 & 0xff) + 587 * (rgb >> 8 & 0xff) + 114 * (rgb & 0xff)) / 1000;
                scene[y * rowStride + x] = (byte) luma;
            }
        }
        this.owner = owner;
        nextFrame();
    }

    public void stop() {
        owner = null;
    }

    private void nextFrame() {
        Activity bound = owner;
        if (bound == null || bound.isDestroyed() || analyzer == null) return;
        ImageProxy frame = new ImageProxy(width, height,
                new ImageProxy.PlaneProxy(ByteBuffer.wrap(scene), rowStride), this::nextFrame);
        try {
            executor.execute(() -> {
                try {
                    Thread.sleep(FRAME_MILLIS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                analyzer.analyze(frame);
            });
        } catch (RejectedExecutionException e) {
            owner = null;
        }
    }
}
