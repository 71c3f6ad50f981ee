// Stand-in for CameraX's Preview (a camera is a device): draws nothing.
package androidx.camera.core;

public final class Preview {

    public interface SurfaceProvider {}

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }

    /**
     * Ignores the provider.
     */
    public void setSurfaceProvider(SurfaceProvider provider) {}
}
