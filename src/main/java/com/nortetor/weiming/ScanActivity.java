/*
 * Shows a full-screen camera preview and tries to read a barcode or QR code from every analysis
 * frame, then returns the first non-empty text to the caller and closes. The camera permission is
 * checked or requested first, and a denial closes the screen. Once bound, frames go to analyze on
 * a single worker thread, where analyze takes the luminance plane, turns it upright and passes it
 * to decode. The found flag is shared between that thread and the result posted to the UI thread,
 * so at most one result is delivered. The torch button works only after binding has set camera.
 */
package com.nortetor.weiming;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** 位明全屏扫码页：CameraX 摄像头 + ZXing 解析。检测到码后解析、返回文本并关闭。 */
public class ScanActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions and checked again in onRequestPermissionsResult.
     */
    private static final int CAMERA_REQUEST = 21;
    /**
     * Stays null until binding succeeds on the main thread, so torch taps before then are ignored.
     */
    private Camera camera;
    /**
     * Set once, by the first frame that decodes non-empty text; every later frame is closed
     * without decoding.
     */
    private final AtomicBoolean found = new AtomicBoolean(false);
    private boolean torchOn = false;
    /**
     * A single thread, so analyze runs one frame at a time and the stateful reader is never used
     * by two frames at once.
     */
    private ExecutorService executor;
    /**
     * Reused for every frame; it is reset after each failed decode.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        executor = Executors.newSingleThreadExecutor();
        // TRY_HARDER spends more time on each frame, and POSSIBLE_FORMATS limits decoding to the
        // eleven formats listed.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(
                DecodeHintType.POSSIBLE_FORMATS,
                Arrays.asList(
                        BarcodeFormat.QR_CODE,
                        BarcodeFormat.EAN_13,
                        BarcodeFormat.EAN_8,
                        BarcodeFormat.CODE_128,
                        BarcodeFormat.CODE_39,
                        BarcodeFormat.CODE_93,
                        BarcodeFormat.UPC_A,
                        BarcodeFormat.UPC_E,
                        BarcodeFormat.ITF,
                        BarcodeFormat.CODABAR,
                        BarcodeFormat.DATA_MATRIX));
        // decodeWithState uses the hints set here, so they must be in place before the first frame
        // arrives.
        reader.setHints(hints);

        findViewById(R.id.close).setOnClickListener(v -> finish());

        findViewById(R.id.torch).setOnClickListener(v -> {
            // Returns before any frame is bound; otherwise it flips the remembered state and sends
            // the new value to the camera.
            if (camera == null) return;
            torchOn = !torchOn;
            camera.getCameraControl().enableTorch(torchOn);
        });

        // Starts the camera at once if access is already granted, otherwise waits for
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A different request code, an empty grantResults array (an interrupted request) or a
        // denial all close the screen.
        if (requestCode == CAMERA_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            finish();
        }
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        // The provider arrives asynchronously, and the listener runs on the main executor, where
        // CameraX lifecycle binding and view access take place.
        future.addListener(() -> {
            try {
                ProcessCameraProvider provider = future.get();
                PreviewView previewView = findViewById(R.id.preview);
                // 使用兼容模式（纹理视图）预览
                previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // KEEP_ONLY_LATEST drops frames that arrive while analyze is still busy, so
                // decoding never falls behind the preview; 1280×720 is a target, not a guaranteed
                // size.
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setOutputImageRotationEnabled(true)
                        .setTargetResolution(new Size(1280, 720))
                        .build();
                analysis.setAnalyzer(executor, this::analyze);

                // Clears any earlier binding so that preview and analysis can be bound again
                // without a conflict.
                provider.unbindAll();
                try {
                    // If the back camera throws, the front camera is tried; if that also throws,
                    // the outer catch closes the screen.
                    camera = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
                } catch (Exception backCamError) {
                    // 后置摄像头绑定失败时改用前置
                    camera = provider.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, preview, analysis);
                }
            } catch (Exception e) {
                finish();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Every path ends by closing the frame, including the early null-plane return, because CameraX
     * sends no further frames until the current one is closed.
     */
    private void analyze(ImageProxy image) {
        if (found.get()) {
            image.close();
            return;
        }
        try {
            int rotation = image.getImageInfo().getRotationDegrees();
            int w = image.getWidth();
            int h = image.getHeight();
            byte[] y = yPlane(image);
            if (y == null) return;
            // 按 rotation 把亮度矩阵转正后再交给 ZXing
            if (rotation == 90 || rotation == 270) {
                y = rotate(y, w, h, rotation);
                int t = w; w = h; h = t; // 旋转后宽高互换
            } else if (rotation == 180) {
                y = rotate(y, w, h, rotation);
            }
            // Throws when no code is found, which leads to the catch and then the finally.
            Result result = decode(y, w, h);
            String text = result.getText();
            // compareAndSet lets only the first successful frame post a result, and it also makes
            // later frames return at once.
            if (text != null && text.length() > 0 && found.compareAndSet(false, true)) {
                runOnUiThread(() -> {
                    Intent data = new Intent();
                    data.putExtra("text", text);
                    setResult(RESULT_OK, data);
                    finish();
                });
            }
        } catch (Exception ignored) {
            // NotFoundException 是常态，reset 后继续
            reader.reset();
        } finally {
            image.close();
        }
    }

    /**
     * Tries the HybridBinarizer first and, if that throws, resets the reader and tries the
     * GlobalHistogramBinarizer on the same source; if both fail, the second exception reaches the
     * caller.
     */
    private Result decode(byte[] y, int w, int h) throws Exception {
        // Uses the whole buffer as the crop, with no horizontal mirroring.
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(y, w, h, 0, 0, w, h, false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (Exception hybridFail) {
            reader.reset();
            return reader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
        }
    }

    /**
     * 180 degrees reverses the array, which flips both axes. For 90 degrees, source (row, col)
     * moves to (col, h-1-row) in an output h wide; for 270 it moves to (w-1-col, row). With w=4
     * and h=2, source index 0 lands at out[1] for 90 and at out[12] for 270.
     */
    private byte[] rotate(byte[] y, int w, int h, int rotation) {
        if (rotation == 180) {
            byte[] out = new byte[y.length];
            for (int i = 0; i < y.length; i++) out[i] = y[y.length - 1 - i];
            return out;
        }
        // 90 / 270：输出尺寸 w×h 互换变 h×w
        byte[] out = new byte[y.length];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int srcIdx = row * w + col;
                int dstRow = rotation == 90 ? col : (w - 1 - col);
                int dstCol = rotation == 90 ? (h - 1 - row) : row;
                out[dstRow * h + dstCol] = y[srcIdx];
            }
        }
        return out;
    }

    @Nullable
    private byte[] yPlane(ImageProxy image) {
        // Plane 0 is the luminance plane of the YUV frames that ImageAnalysis produces by default.
        ImageProxy.PlaneProxy plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int width = image.getWidth();
        int height = image.getHeight();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        byte[] out = new byte[width * height];
        // Reading starts from position 0 whatever earlier reads did.
        buffer.rewind();
        // Fast path for a tightly packed plane; it returns null if the buffer holds fewer than
        // width×height bytes.
        if (pixelStride == 1 && rowStride == width) {
            if (buffer.remaining() < out.length) return null;
            buffer.get(out, 0, out.length);
            return out;
        }
        // Stride-aware copy that drops row padding. With width 4, rowStride 8 and pixelStride 1,
        // row 1 col 2 is read from index 10. The absolute get leaves the buffer position
        // unchanged, and any index past the limit returns null.
        for (int row = 0; row < height; row++) {
            int rowOffset = row * rowStride;
            for (int col = 0; col < width; col++) {
                int index = rowOffset + col * pixelStride;
                if (index >= buffer.limit()) return null;
                out[row * width + col] = buffer.get(index);
            }
        }
        return out;
    }

    @Override
    protected void onDestroy() {
        // Accepts no new frames; a frame already running may still finish.
        if (executor != null) executor.shutdown();
        super.onDestroy();
    }
}
