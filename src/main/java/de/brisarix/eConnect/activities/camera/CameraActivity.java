package de.brisarix.eConnect.activities.camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import de.brisarix.eConnect.activities.BaseActivity;

/**
 * Base of the scanner screens. It runs a barcode detector over the back camera and reports every
 * detected barcode to onDetectionUpdate, a barcode lost from the picture to onMissing, and a tap
 * on the screen to onTap. Both detector callbacks come on the detector's thread. The subclass
 * sets its layout before calling super.onCreate; the camera picture is shown behind that layout.
 */
public abstract class CameraActivity extends BaseActivity {
    private static final String TAG = CameraActivity.class.getName();

    private static final int REQUEST_CODE_CAMERA = 201;

    private CameraSource cameraSource;
    /** Set while the preview surface exists. */
    private SurfaceHolder surfaceHolder;
    private GestureDetector gestureDetector;

    public abstract boolean onTap(float rawX, float rawY);

    public abstract void onDetectionUpdate(Barcode item);

    public abstract void onMissing();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(getApplicationContext()).build();
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(
                (MultiProcessor.Factory<Barcode>) barcode -> new BarcodeTracker()).build());
        if (!barcodeDetector.isOperational()) {
            // Google Play services fetch the detector on first use; until then nothing is found.
            Log.w(TAG, "onCreate: barcode detector is not operational yet");
        }
        cameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f)
                .setAutoFocusEnabled(true)
                .build();

        // The preview goes beneath the subclass's layout. The camera runs while the surface
        // exists, so it stops when the screen is left and starts again on return.
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                surfaceHolder = holder;
                startCameraSource();
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                surfaceHolder = null;
                cameraSource.stop();
            }
        });
        ViewGroup content = findViewById(android.R.id.content);
        content.addView(preview, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return onTap(e.getRawX(), e.getRawY());
            }
        });

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_CAMERA) {
            startCameraSource();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the camera source releases its detector too.
        cameraSource.release();
    }

    /**
     * Starts the camera once both the preview surface and the camera permission are there.
     */
    private void startCameraSource() {
        if (surfaceHolder == null
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            cameraSource.start(surfaceHolder);
        } catch (IOException e) {
            Log.e(TAG, "startCameraSource: camera could not be started", e);
        }
    }

    /**
     * Follows one barcode while it stays in the picture.
     */
    private class BarcodeTracker extends Tracker<Barcode> {
        @Override
        public void onNewItem(int id, Barcode item) {
            onDetectionUpdate(item);
        }

        @Override
        public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
            onDetectionUpdate(item);
        }

        @Override
        public void onMissing(Detector.Detections<Barcode> detections) {
            CameraActivity.this.onMissing();
        }
    }
}
