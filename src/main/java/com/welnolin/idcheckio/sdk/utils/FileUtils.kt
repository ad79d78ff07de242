/*
 * Reads captured image files as raw bytes or Base64, and builds the device capabilities sent with
 * a document from the NFC hardware, the capture's integrity-check settings and the model name.
 * FileReader's Base64 read goes through getByteArrayFromPath, so a null path and a path that is
 * not a regular file fail the same way.
 */
package com.welnolin.idcheckio.sdk.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import com.welnolin.idcheckio.gateway.model.request.document.DeviceCapabilities
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.integrityCheck
import java.io.File

/** File helpers of the capture sequence (no member is used yet). */
interface IFileUtils

interface IFileReader {
    fun getByteArrayFromPath(path: String): ByteArray?
    fun getBase64FromPath(context: Context, path: String?): String
}

/** Reads the captured images from the app's files. */
class FileReader(private val context: Context) : IFileReader {

    /** The bytes of the file, or null when it is missing. */
    override fun getByteArrayFromPath(path: String): ByteArray? = File(path).takeIf { it.isFile }?.readBytes()

    override fun getBase64FromPath(context: Context, path: String?): String {
        // Both a null path and a missing file reach requireNotNull, which throws
        // IllegalArgumentException with the path in its message.
        val bytes = requireNotNull(path?.let { getByteArrayFromPath(it) }) { "No image at $path" }
        // NO_WRAP gives a single line with no breaks, e.g. 3 bytes encode to 4 characters.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}

interface IDeviceCapabilitiesBuilder {
    fun buildDeviceCapabilities(captureParams: CaptureParams): DeviceCapabilities
}

class DeviceCapabilitiesBuilder(private val context: Context) : IDeviceCapabilitiesBuilder {
    /**
     * NFC is reported only when the device has the NFC feature and the capture asks to read the
     * chip. A device with NFC but readEmrtd false reports false, and osVersion is the API level.
     */
    override fun buildDeviceCapabilities(captureParams: CaptureParams) = DeviceCapabilities(
        nfc = context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC) && captureParams.integrityCheck.readEmrtd,
        videoProof = captureParams.integrityCheck.videoProof,
        model = DeviceUtils.getModelName(),
        osVersion = Build.VERSION.SDK_INT
    )
}
