// Stand-in for CameraX's ProcessCameraProvider (a camera is a device). The lenses present are
// named by the system property camera.lenses, "back,front" unless set.
package androidx.camera.lifecycle;

import android.app.Activity;
import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ProcessCameraProvider {
    private final List<ImageAnalysis> bound = new ArrayList<>();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(new ProcessCameraProvider());
    }

    /**
     * Binding starts frames at once, whatever the owner's lifecycle state, and unbindAll stops
     * only analyses, whereas CameraX ties use cases to a LifecycleOwner.
     */
    public Camera bindToLifecycle(Activity owner, CameraSelector selector, Object... useCases) {
        List<String> lenses = Arrays.asList(System.getProperty("camera.lenses", "back,front").split(","));
        if (!lenses.contains(selector.getLens())) {
            throw new IllegalArgumentException("no " + selector.getLens() + " camera");
        }
        for (Object useCase : useCases) {
            if (useCase instanceof ImageAnalysis) {
                ((ImageAnalysis) useCase).start(owner);
                bound.add((ImageAnalysis) useCase);
            }
        }
        return new Camera();
    }

    public void unbindAll() {
        for (ImageAnalysis analysis : bound) analysis.stop();
        bound.clear();
    }
}
