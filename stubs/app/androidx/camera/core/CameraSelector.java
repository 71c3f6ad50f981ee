// Stand-in for CameraX's CameraSelector (a camera is a device): names the lens to bind.
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector("back");
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector("front");

    private final String lens;

    private CameraSelector(String lens) {
        this.lens = lens;
    }

    /**
     * getLens is not part of CameraX's CameraSelector.
     */
    public String getLens() {
        return lens;
    }
}
