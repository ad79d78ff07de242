/*
 * Runs the back camera through the lifecycle. It opens the camera once permission is granted, or
 * in onResume when permission already exists, and releases it in onPause. The preview starts only
 * when both the camera and the surface exist. A tap shoots once at a time; onPictureTaken writes
 * the JPEG and then either sends it through FilterActivity under request 1 or returns it directly.
 * mFileName survives recreation, so the filter result can still return or delete the file.
 */
package fr.raldario.thuit.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.databinding.ActivityCameraBinding;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;
import pl.tajchert.nammu.PermissionCallback;

/**
 * Takes a photo with the back camera: a tap on the preview shoots, the button toggles the flash.
 * The picture is saved under getFilesDir(), goes through FilterActivity when the filter is enabled,
 * and its file name is returned under EXTRA_FILENAME (request 2 of AnalysisDmdivResultDialog and
 * AnalysisFragment, and the document screens). Back returns no result.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends ThuitActivity implements SurfaceHolder.Callback, Camera.PictureCallback {

    public static final String EXTRA_FILENAME = "fr.raldario.thuit.activities.CameraActivity.filename";
    public static final String EXTRA_FILTER_ENABLED = "fr.raldario.thuit.activities.CameraActivity.filterEnabled";
    public static final String EXTRA_FILTER = "fr.raldario.thuit.activities.CameraActivity.filter";
    public static final String EXTRA_SCALE = "fr.raldario.thuit.activities.CameraActivity.scale";

    private ActivityCameraBinding mBinding;
    private SurfaceHolder mHolder;
    /**
     * True between surfaceCreated and surfaceDestroyed. Both openCamera and surfaceCreated call
     * startPreview, and only the later of the two actually starts it.
     */
    private boolean mSurface;
    private Camera mCamera;
    /**
     * Not saved, so the flash resets to off when the activity is recreated. It is applied again
     * whenever the camera reopens.
     */
    private boolean mFlash;
    /**
     * Set while a capture runs, so repeated taps do not call takePicture before the callback
     * arrives.
     */
    private boolean mTaking;
    /**
     * Saved in onSaveInstanceState, so FilterActivity's result can return or delete the file after
     * recreation.
     */
    private String mFileName;

    public static Intent newInstance(Context context, boolean filterEnabled, FilterActivity.Filter filter, FilterActivity.Scale scale) {
        final Intent intent = new Intent(context, CameraActivity.class);
        intent.putExtra(EXTRA_FILTER_ENABLED, filterEnabled);
        intent.putExtra(EXTRA_FILTER, filter);
        intent.putExtra(EXTRA_SCALE, scale);
        return intent;
    }

    /**
     * A document's photo: the laboratory's prescription filter, a quarter of the size.
     */
    public static Intent newInstance(Context context, Environment environment) {
        // A null filter maps to ORIGINAL. Otherwise the enum is matched by name, and valueOf
        // throws IllegalArgumentException when FilterActivity.Filter lacks that name.
        final ThuitParamsBeans.PrescriptionFilter filter = environment.getParams().getPrescriptionFilter();
        return newInstance(context, true, filter == null ? FilterActivity.Filter.ORIGINAL : FilterActivity.Filter.valueOf(filter.name()),
                FilterActivity.Scale.SCALE4);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = ActivityCameraBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        if (savedInstanceState != null) {
            mFileName = savedInstanceState.getString(EXTRA_FILENAME);
        }
        final SurfaceView preview = new SurfaceView(this);
        mBinding.cameraPreview.addView(preview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mHolder = preview.getHolder();
        mHolder.addCallback(this);
        mBinding.cameraPreview.setOnClickListener(v -> takePicture());
        mBinding.cameraFlash.setOnClickListener(v -> {
            mFlash = !mFlash;
            setFlash();
        });
        // On refusal the screen closes. openCamera's early return makes it harmless when both this
        // callback and onResume open the camera.
        PermissionRequest.checkCameraPermission(this, R.string.permission_label_camera_rationale_photo, new PermissionCallback() {
            @Override
            public void permissionGranted() {
                openCamera();
            }

            @Override
            public void permissionRefused() {
                Toast.makeText(CameraActivity.this, R.string.permission_error_camera, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the permission may still be pending; in that case the callback above
        // opens the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Setting the field to null lets the next onResume open the camera again.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_FILENAME, mFileName);
    }

    /**
     * Opens the first back camera, turned like the screen; without one the screen closes.
     */
    private void openCamera() {
        // Guards against opening twice, and against opening after finish() has been called.
        if (mCamera != null || isFinishing()) {
            return;
        }
        final Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop stops at the first back camera that opens. If opening throws, the search stops
        // and the screen closes below.
        for (int id = 0; id < Camera.getNumberOfCameras() && mCamera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    mCamera = Camera.open(id);
                } catch (RuntimeException e) {
                    break;
                }
            }
        }
        if (mCamera == null) {
            Toast.makeText(this, R.string.camera_error_open, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // getRotation returns 0 to 3, so multiplying by 90 gives degrees. For a back sensor at 90:
        // in portrait (90 - 0 + 360) % 360 = 90, and at ROTATION_90 (90 - 90 + 360) % 360 = 0.
        final int rotation = (info.orientation - getWindowManager().getDefaultDisplay().getRotation() * 90 + 360) % 360;
        mCamera.setDisplayOrientation(rotation);
        final Camera.Parameters parameters = mCamera.getParameters();
        // Also sets the rotation for the captured JPEG, so the photo is turned like the preview.
        parameters.setRotation(rotation);
        mCamera.setParameters(parameters);
        final List<String> flashModes = parameters.getSupportedFlashModes();
        // The button is hidden when FLASH_MODE_ON is unsupported. setFlash then only updates its
        // alpha.
        mBinding.cameraFlash.setVisibility(flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_ON) ? View.VISIBLE : View.GONE);
        setFlash();
        startPreview();
    }

    private void setFlash() {
        // The alpha shows the on or off state: 1 when on, 0.4 when off.
        mBinding.cameraFlash.setAlpha(mFlash ? 1f : 0.4f);
        if (mCamera != null && mBinding.cameraFlash.getVisibility() == View.VISIBLE) {
            final Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(mFlash ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameters);
        }
    }

    private void startPreview() {
        if (mCamera != null && mSurface) {
            try {
                // setPreviewDisplay can throw IOException, which is shown as an open error.
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (IOException e) {
                Toast.makeText(this, R.string.camera_error_open, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void takePicture() {
        if (mCamera != null && !mTaking) {
            mTaking = true;
            // Only the JPEG callback is passed; the shutter and raw callbacks are null.
            mCamera.takePicture(null, null, this);
        }
    }

    /**
     * The JPEG the camera took, saved before it is filtered or returned.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Cleared first so that every failure path below allows another shot.
        mTaking = false;
        if (data == null || data.length == 0) {
            Toast.makeText(this, R.string.camera_error_picture, Toast.LENGTH_LONG).show();
            // The preview stops once a picture is taken, so it is restarted to allow a retry.
            startPreview();
            return;
        }
        // The name comes from the current time in milliseconds. openFileOutput writes the file
        // privately under getFilesDir().
        mFileName = "photo_" + System.currentTimeMillis() + ".jpg";
        try (FileOutputStream output = openFileOutput(mFileName, MODE_PRIVATE)) {
            output.write(data);
        } catch (IOException e) {
            Toast.makeText(this, R.string.camera_error_picture, Toast.LENGTH_LONG).show();
            startPreview();
            return;
        }
        // Defaults to false. The environment-based newInstance always sets it to true.
        if (getIntent().getBooleanExtra(EXTRA_FILTER_ENABLED, false)) {
            startActivityForResult(FilterActivity.newInstance(this, mFileName, (FilterActivity.Filter) getIntent().getSerializableExtra(EXTRA_FILTER),
                    (FilterActivity.Scale) getIntent().getSerializableExtra(EXTRA_SCALE)), 1);
        } else {
            returnPicture();
        }
    }

    /**
     * A picture refused in FilterActivity is deleted, and the preview is back for another one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive with no pending file are ignored.
        if (requestCode == 1 && mFileName != null) {
            if (resultCode == RESULT_OK) {
                returnPicture();
            } else {
                // The refused picture's file is removed and its name forgotten.
                deleteFile(mFileName);
                mFileName = null;
            }
        }
    }

    private void returnPicture() {
        // The caller receives only the file name, relative to getFilesDir().
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_FILENAME, mFileName));
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Once this is false, startPreview will not bind a destroyed holder until surfaceCreated
        // runs again.
        mSurface = false;
    }
}
