// Stand-in for CameraX's ImageProxy (a camera is a device): one luminance frame, upright.
package androidx.camera.core;

import java.nio.ByteBuffer;

public final class ImageProxy {
    private final int width;
    private final int height;
    private final PlaneProxy plane;
    private final Runnable onClose;
    private boolean closed;

    ImageProxy(int width, int height, PlaneProxy plane, Runnable onClose) {
        this.width = width;
        this.height = height;
        this.plane = plane;
        this.onClose = onClose;
    }

    public ImageInfo getImageInfo() {
        return new ImageInfo();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * There is only one plane here, with pixel stride 1 and rotation always 0, unlike a CameraX
     * YUV_420_888 image.
     */
    public PlaneProxy[] getPlanes() {
        return new PlaneProxy[] { plane };
    }

    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        onClose.run();
    }

    public static final class ImageInfo {
        public int getRotationDegrees() {
            return 0;
        }
    }

    public static final class PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride;

        PlaneProxy(ByteBuffer buffer, int rowStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public int getRowStride() {
            return rowStride;
        }

        public int getPixelStride() {
            return 1;
        }
    }
}
