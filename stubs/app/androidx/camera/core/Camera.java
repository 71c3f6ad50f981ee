// Stand-in for CameraX's Camera (a camera is a device): a bound camera and its control.
package androidx.camera.core;

public final class Camera {
    /**
     * Offers only the control, whereas CameraX's Camera also gives getCameraInfo.
     */
    private final CameraControl control = new CameraControl();

    public CameraControl getCameraControl() {
        return control;
    }
}
