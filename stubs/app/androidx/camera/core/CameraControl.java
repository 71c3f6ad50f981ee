// Stand-in for CameraX's CameraControl (a camera is a device): the lamp is a line in the log.
package androidx.camera.core;

import android.util.Log;

public final class CameraControl {

    /**
     * Returns nothing, whereas CameraX's enableTorch returns a ListenableFuture.
     */
    public void enableTorch(boolean torch) {
        Log.i("Camera", torch ? "torch on" : "torch off");
    }
}
