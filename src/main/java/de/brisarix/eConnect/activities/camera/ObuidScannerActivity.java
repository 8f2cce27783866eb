/*
 * Scans codes with the camera and hands the first value that passes a CRC8 check back to the
 * calling activity. onCreate presets a cancelled result with an empty value, so leaving without a
 * valid scan reports a cancel. Each detection is checked in onDetectionUpdate. A valid one
 * triggers feedback, replaces the result with RESULT_OK and the raw value, and closes the screen.
 * When no code is seen, onMissing shows a hint text.
 */
package de.brisarix.eConnect.activities.camera;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;

import de.brisarix.eConnect.R;
import de.brisarix.eConnect.activities.AddNewBikeActivity;
import de.brisarix.eConnect.utils.CRC8;
import de.brisarix.eConnect.utils.barcodereader.ScanFeedBack;

public class ObuidScannerActivity extends CameraActivity {
    private static final String TAG = ObuidScannerActivity.class.getName();

    /**
     * Expected layout: six uppercase letters or digits, a semicolon, fifteen digits, a semicolon
     * and twenty digits.
     */
    public static final String CODE_PATTERN_OBU = "[A-Z0-9]{6};[0-9]{15};[0-9]{20}";

    private TextView previewView;
    private Handler updateHandler;

    @Override
    public boolean onTap(float rawX, float rawY) {
        return false;
    }

    @Override
    public void onCreate(Bundle icicle) {
        // The layout is set before super.onCreate, so it is already in place while the base
        // class's onCreate runs.
        setContentView(R.layout.activity_obu_id_scanner);
        super.onCreate(icicle);
        // The cancelled result with an empty value stays in effect until a valid scan overwrites
        // it, and it is what a back press delivers.
        Intent intent = new Intent();
        intent.putExtra(AddNewBikeActivity.Companion.getCAMERA_RESULT_VALUE(), "");
        setResult(RESULT_CANCELED, intent);
        Log.d(TAG, "onCreate: ");
        if (shouldAskPermissions()) {
            askPermissions();
        }
        this.previewView = findViewById(R.id.tv_iccid_preview);
        this.updateHandler = new Handler();
    }

    @Override
    public void onDetectionUpdate(Barcode item) {
        Log.d(TAG, "onDetectionUpdate: ");
        CRC8 crc8 = new CRC8();
        // Values that fail the CRC8 check are ignored without feedback, and scanning continues.
        if (crc8.isValidInput(item.rawValue)) {
            ScanFeedBack.givePositiveFeedback(this);
            Log.d(TAG, "onDetectionUpdate: successful");
            Intent intent = new Intent();
            intent.putExtra(AddNewBikeActivity.Companion.getCAMERA_RESULT_VALUE(), item.rawValue);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onMissing() {
        // The update is posted to the Handler created in onCreate, so the text change runs on that
        // thread's looper rather than the caller's.
        updateHandler.post(()-> previewView.setText(getString(R.string.scan_hint_no_code)));
    }

    protected boolean shouldAskPermissions() {
        return true;
    }

    protected void askPermissions() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        this.requestPermissions(permissions, 200);
    }

    @Override
    public void onBackPressed() {
        // Finishing keeps whichever result was last set, which is the cancelled one unless a scan
        // succeeded.
        finish();
    }
}
