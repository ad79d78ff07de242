package com.welnolin.idcheckio.sdk.utils

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService

object PermissionsUtils {

    private const val TAG = "PermissionsUtils"
    /**
     * The same code is sent by checkAndRequestPermissions and expected by verifyPermissions.
     * Changing it in one place makes every result read as denied.
     */
    private const val REQUEST_ID_MULTIPLE_PERMISSIONS = 1

    /**
     * Verify permissions granted by user
     *
     * @param requestCode  request code to identify that allowed permissions comes from current method
     * @param permissions  list of requested permissions (by SDK)
     * @param grantResults list of results type permission according to granted ones
     * @return true if no permissions have been denied, false otherwise
     */

    fun verifyPermissions(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        // Check that all permissions have been granted
        var hasAllGranted = false
        // Any other request code leaves hasAllGranted false.
        when (requestCode) {
            REQUEST_ID_MULTIPLE_PERMISSIONS -> {
                // Permissions that weren't requested count as granted
                val perms = HashMap<String, Int>()
                // If only CAMERA was requested and granted, RECORD_AUDIO keeps this prefilled
                // value and the check passes.
                perms[Manifest.permission.CAMERA] = PackageManager.PERMISSION_GRANTED
                perms[Manifest.permission.RECORD_AUDIO] = PackageManager.PERMISSION_GRANTED

                // Fill with results
                if (grantResults.isNotEmpty()) {
                    for (i in permissions.indices) {
                        // Results are matched to permissions by index, so both arrays are expected
                        // to have the same length.
                        perms[permissions[i]] = grantResults[i]
                    }
                    if (perms[Manifest.permission.CAMERA] == PackageManager.PERMISSION_GRANTED
                        && perms[Manifest.permission.RECORD_AUDIO] == PackageManager.PERMISSION_GRANTED
                    ) {
                        LoggingService.writeLog(TAG, "Read phone state and camera services permission granted", EnumLogLevel.INFO)
                        // all permissions granted
                        hasAllGranted = true
                    } else if (perms[Manifest.permission.CAMERA] != PackageManager.PERMISSION_GRANTED) {
                        // Both refusal branches return false; they differ only in the log line.
                        LoggingService.writeLog(TAG, "Some permissions are not granted ask again ", EnumLogLevel.INFO)
                        hasAllGranted = false
                    } else { //perms[Manifest.permission.CAMERA] == PackageManager.PERMISSION_GRANTED
                        LoggingService.writeLog(TAG, "Record audio permission refused and camera permission granted", EnumLogLevel.INFO)
                        hasAllGranted = false
                    }
                } else {
                    hasAllGranted = false
                }
            }
        }
        return hasAllGranted
    }

    /**
     * Verify permissions needed by SDK to work, granted by user or ask new ones
     *
     * @param fragment fragment used to request permissions
     * @param enableAudioForLiveness whether the record audio permission is needed
     * @return true if no permissions need to be asked (because they have been already granted),
     * false otherwise : missing permissions are requested
     */
    fun checkAndRequestPermissions(fragment: Fragment, enableAudioForLiveness: Boolean): Boolean {
        // A fragment not attached to an activity cannot check or request anything, so false is
        // returned without any request.
        val context = fragment.activity ?: return false
        // init list of permissions depending on SDK need
        val cameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
        val audioRecordPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)

        // Fill list with unallowed permissions
        val listPermissionsNeeded = ArrayList<String>()
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }
        // RECORD_AUDIO is only requested when enableAudioForLiveness is set.
        if (enableAudioForLiveness && audioRecordPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO)
        }

        // If list is empty, permissions are already granted
        if (listPermissionsNeeded.isEmpty()) {
            return true
        }
        // If not empty, then request missing permissions
        val permitStringArray = listPermissionsNeeded.toTypedArray()
        // The answer arrives later through the fragment's onRequestPermissionsResult with this
        // request code.
        fragment.requestPermissions(permitStringArray, REQUEST_ID_MULTIPLE_PERMISSIONS)
        // False here means a request is pending, not that permissions were refused.
        return false
    }

}
