/*
 * onCreate marks a scan as open and listens for the preview surface. onResume asks for the camera
 * permission once, or opens the camera. The preview starts only when the camera is open and the
 * surface exists, so both openCamera and surfaceCreated call startPreview, and whichever comes
 * last starts it. Each preview frame is decoded, and the first success releases the camera and
 * returns the text. onPause always releases the camera and onResume opens it again.
 */
package com.draronex.appcore.thirdservice;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.draronex.appcore.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Barcode scanner started by the plugin for a result: the camera preview is decoded frame by
 * frame (ZXing) and the first code read is returned as RESULT_OK with extra "SCAN_RESULT".
 * Cancel or back return RESULT_CANCELED.
 */
public class ScanCodeActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * False while a scan is open, true once the user left it or a code was read. When the app is
     * brought back from an open scanner, MainActivity starts the scanner again.
     */
    public static boolean USER_CALL_EXIT = true;

    /**
     * Key of the decoded text in the RESULT_OK intent.
     */
    public static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";
    private static final int REQUEST_CAMERA = 1;

    private Camera camera;
    private Camera.Size previewSize;
    private SurfaceHolder surfaceHolder;
    private boolean surfaceReady;
    /**
     * The permission dialog pauses the activity and onResume runs again afterwards, so this flag
     * keeps a denial from showing the dialog over and over.
     */
    private boolean cameraPermissionRequested;
    private TextView tvHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_code);
        // Marks the scan as open until cancel() or a decoded frame sets the flag back.
        USER_CALL_EXIT = false;
        tvHint = findViewById(R.id.tv_scan_hint);
        SurfaceView preview = findViewById(R.id.sv_scan_preview);
        surfaceHolder = preview.getHolder();
        surfaceHolder.addCallback(this);
        findViewById(R.id.btn_scan_cancel).setOnClickListener(v -> cancel());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Below Android M the permission is granted at install, so the camera opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!cameraPermissionRequested) {
                cameraPermissionRequested = true;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
        } else {
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            // After a denial the screen stays open with the hint; the user leaves through cancel.
            tvHint.setText(R.string.scan_camera_unavailable);
        }
    }

    @Override
    protected void onPause() {
        // The camera is released whenever the activity leaves the foreground and reopened in
        // onResume.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    private void cancel() {
        USER_CALL_EXIT = true;
        setResult(RESULT_CANCELED);
        finish();
    }

    private void openCamera() {
        // Keeps the camera from being opened twice, for example by onResume and then by the
        // permission result.
        if (camera != null) return;
        try {
            // Camera.open() throws a RuntimeException when the camera is in use or cannot be
            // reached, and that case is treated like having no camera.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        // open() gives null on a device without a back camera.
        if (camera == null) {
            tvHint.setText(R.string.scan_camera_unavailable);
            return;
        }
        // The preview size is read once, and decode uses it as the frame's width and height.
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        startPreview();
    }

    private void startPreview() {
        if (camera == null || !surfaceReady) return;
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            tvHint.setText(R.string.scan_camera_unavailable);
        }
    }

    private void releaseCamera() {
        if (camera == null) return;
        // The callback is cleared before stopping, so onPreviewFrame is not called again for this
        // camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (previewSize == null) return;
        String text = decode(data, previewSize.width, previewSize.height);
        if (text == null) return;
        USER_CALL_EXIT = true;
        // The camera is released before finishing, so a later frame cannot produce a second
        // result.
        releaseCamera();
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_SCAN_RESULT, text));
        finish();
    }

    /**
     * Decodes one preview frame (NV21: its first width x height bytes are the luminance).
     *
     * @return the code's text, or null when the frame holds no readable code
     */
    static String decode(byte[] frame, int width, int height) {
        // The frame must hold at least the luminance plane: 640x480 needs 307200 bytes, while a
        // full NV21 frame of that size has 460800.
        if (frame == null || width <= 0 || height <= 0 || frame.length < width * height) return null;
        // The whole frame is scanned, without cropping or mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
        // A new reader with no hints tries every format it supports, on every frame.
        MultiFormatReader reader = new MultiFormatReader();
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If the camera is already open, this starts the preview.
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }
}
