/*
 * Runs WmScan's scan the way Android would. The page posts the call, the ScanActivity that
 * MainActivity starts is built from its intent and run against the stub camera, and its result
 * goes back until the page gets an answer. The properties camera.picture and camera.lenses choose
 * what the camera sees and which lenses exist.
 */
package com.nortetor.weiming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @After
    public void clearCamera() {
        // Clearing both properties brings back the stub's defaults, a grey scene and both lenses,
        // for the next test.
        System.clearProperty("camera.picture");
        System.clearProperty("camera.lenses");
    }

    @Test
    public void scanAnswersThePageWithTheCodesText() throws Exception {
        show(BarcodeFormat.QR_CODE, "https://weiming.example/shop/42");
        assertEquals("https://weiming.example/shop/42", scan(true, scan -> {}));
    }

    @Test
    public void theFrontCameraReadsA1dCodeWhenThereIsNoBackOne() throws Exception {
        show(BarcodeFormat.CODE_128, "WM-2026-0042");
        // With only a front lens, the scan is expected to fall back to it and still read the
        // CODE_128 code.
        System.setProperty("camera.lenses", "front");
        assertEquals("WM-2026-0042", scan(true, scan -> {}));
    }

    @Test
    public void deniedPermissionCloseBackAndNoCameraCancel() throws Exception {
        show(BarcodeFormat.QR_CODE, "never read");
        // The permission answer comes with request code 21, and a denial answers cancel.
        assertEquals("rejected cancel", scan(false, scan -> scan.onRequestPermissionsResult(
                21, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED })));
        // Without a picture the camera sees only grey, so the next scans read nothing and end only
        // by the close button or by back.
        System.clearProperty("camera.picture");
        assertEquals("rejected cancel", scan(true, scan -> scan.findViewById(R.id.close).performClick()));
        assertEquals("rejected cancel", scan(true, ScanActivity::onBackPressed));
        // An empty lens list leaves no camera to bind, which must also cancel.
        System.setProperty("camera.lenses", "");
        assertEquals("rejected cancel", scan(true, scan -> {}));
    }

    @Test
    public void theTorchSwitchesOnlyOnceACameraIsBound() {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        scan.findViewById(R.id.torch).performClick();
        // Before any camera is bound, the torch button logs nothing.
        assertTrue(ShadowLog.getLogsForTag("Camera").isEmpty());
        scan.onRequestPermissionsResult(21, new String[] { Manifest.permission.CAMERA },
                new int[] { PackageManager.PERMISSION_GRANTED });
        // Granting the permission and idling binds the camera, so the two clicks that follow turn
        // the torch on and then off.
        shadowOf(Looper.getMainLooper()).idle();
        scan.findViewById(R.id.torch).performClick();
        scan.findViewById(R.id.torch).performClick();
        assertEquals("torch on", ShadowLog.getLogsForTag("Camera").get(0).msg);
        assertEquals("torch off", ShadowLog.getLogsForTag("Camera").get(1).msg);
        scan.finish();
    }

    /** Puts a picture of the code before the camera. */
    private static void show(BarcodeFormat format, String text) throws Exception {
        // Encodes the text at 400 by 300 and paints set modules black and all other pixels white.
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, 400, 300);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
        }
        File file = File.createTempFile("code", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        // The stub ImageAnalysis reads this path when the camera starts.
        System.setProperty("camera.picture", file.getPath());
    }

    /** The page calls WmScan.scan; ScanActivity runs as Android runs it and hands its result back. */
    private static String scan(boolean granted, Consumer<ScanActivity> act) throws Exception {
        // The grant or denial is set before either activity starts, so ScanActivity sees it when
        // it is created.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Page page = new Page();
        page.post("WmScan", "scan", "{}");
        // Builds ScanActivity from the very intent MainActivity launched, so the result can be
        // matched to that launch.
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        ActivityController<ScanActivity> controller =
                Robolectric.buildActivity(ScanActivity.class, started.intent).setup();
        ScanActivity scan = controller.get();
        act.accept(scan);
        // Lets camera frames run for up to about ten seconds, or until ScanActivity finishes.
        for (int i = 0; i < 400 && !scan.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Hands ScanActivity's result code and intent back to MainActivity as the result of that
        // launch.
        shadowOf(page.activity).receiveResult(started.intent, shadowOf(scan).getResultCode(),
                shadowOf(scan).getResultIntent());
        // Destroying ScanActivity ends the stub's frames, which stop once their owner is
        // destroyed.
        controller.destroy();
        return Page.result(page.answer(), "text");
    }
}
