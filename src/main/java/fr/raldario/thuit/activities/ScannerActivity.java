package fr.raldario.thuit.activities;

import android.os.Bundle;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import pl.tajchert.nammu.PermissionCallback;

/**
 * Base of the scanning screens: the camera view of id barcode_scanner decodes, continuously, the
 * formats named in the intent extra EXTRA_TYPES. Subclasses set their layout before onCreate (and
 * mBarcodeView, when their camera view has another id) and set reading while they handle a result.
 */
public abstract class ScannerActivity extends ThuitActivity implements BarcodeCallback {

    public static final String EXTRA_TYPES = "fr.raldario.thuit.activities.ScannerActivity.types";

    protected boolean reading;
    protected Collection<String> mType;
    protected CompoundBarcodeView mBarcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = getIntent().getStringArrayListExtra(EXTRA_TYPES);
        if (mType == null) {
            mType = new ArrayList<>();
        }
        List<BarcodeFormat> formats = new ArrayList<>();
        for (String type : mType) {
            formats.add(BarcodeFormat.valueOf(type));
        }
        if (mBarcodeView == null) {
            mBarcodeView = findViewById(R.id.barcode_scanner);
        }
        mBarcodeView.setDecoderFactory(new DefaultDecoderFactory(formats));
        mBarcodeView.decodeContinuous(this);
        PermissionRequest.checkCameraPermission(this, R.string.permission_label_camera_rationale_scan, new PermissionCallback() {
            @Override
            public void permissionGranted() {
            }

            @Override
            public void permissionRefused() {
                Toast.makeText(ScannerActivity.this, R.string.permission_error_camera, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBarcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBarcodeView.pause();
    }

    @Override
    public abstract void barcodeResult(BarcodeResult pResult);
}
