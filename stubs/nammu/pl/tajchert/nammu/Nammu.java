// Stand-in for pl.tajchert:nammu (not served): asks Android for a permission and calls back with
// the answer, which the activity hands over through onRequestPermissionsResult.
package pl.tajchert.nammu;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public final class Nammu {

    private static final SparseArray<PermissionCallback> CALLBACKS = new SparseArray<>();
    private static int sNextRequestCode = 100;

    private Nammu() {
    }

    public static void askForPermission(Activity pActivity, String pPermission, PermissionCallback pCallback) {
        if (ContextCompat.checkSelfPermission(pActivity, pPermission) == PackageManager.PERMISSION_GRANTED) {
            pCallback.permissionGranted();
            return;
        }
        int requestCode = sNextRequestCode++ & 0xff;
        CALLBACKS.put(requestCode, pCallback);
        ActivityCompat.requestPermissions(pActivity, new String[]{pPermission}, requestCode);
    }

    public static void onRequestPermissionsResult(int pRequestCode, String[] pPermissions, int[] pGrantResults) {
        PermissionCallback callback = CALLBACKS.get(pRequestCode);
        if (callback == null) {
            return;
        }
        CALLBACKS.remove(pRequestCode);
        boolean granted = pGrantResults.length > 0;
        for (int result : pGrantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.permissionGranted();
        } else {
            callback.permissionRefused();
        }
    }
}
