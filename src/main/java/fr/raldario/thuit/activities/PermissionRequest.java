package fr.raldario.thuit.activities;

import android.Manifest;
import android.app.Activity;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

/**
 * The permissions the screens ask for; the callback learns the user's answer.
 */
public final class PermissionRequest {

    private PermissionRequest() {
    }

    /**
     * Before Android Q, SampleRecordSync reads the device id, which needs the phone state.
     */
    public static void checkRecordSyncPermission(Activity pActivity, PermissionCallback pCallback) {
        Nammu.askForPermission(pActivity, Manifest.permission.READ_PHONE_STATE, pCallback);
    }

    public static void checkCallPermission(Activity pActivity, PermissionCallback pCallback) {
        Nammu.askForPermission(pActivity, Manifest.permission.CALL_PHONE, pCallback);
    }

    /**
     * After a first refusal the rationale is shown before asking again.
     */
    public static void checkCameraPermission(Activity pActivity, @StringRes int pRationale, PermissionCallback pCallback) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(pActivity, Manifest.permission.CAMERA)) {
            new AlertDialog.Builder(pActivity).setMessage(pRationale).setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (di, i) -> Nammu.askForPermission(pActivity, Manifest.permission.CAMERA, pCallback))
                    .show();
        } else {
            Nammu.askForPermission(pActivity, Manifest.permission.CAMERA, pCallback);
        }
    }
}
