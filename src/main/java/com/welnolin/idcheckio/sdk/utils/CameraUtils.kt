/*
 * Lists the device cameras through the Camera2 CameraManager, turning each id, in cameraIdList
 * order, into a Characteristics with its facing and hardware level. A CameraAccessException is
 * logged as a warning and makes the whole result null, so failure stays distinct from an empty
 * list.
 */
package com.welnolin.idcheckio.sdk.utils

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.welnolin.idcheckio.sdk.bean.Characteristics
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.interfaces.camera.Facing
import com.welnolin.idcheckio.sdk.service.log.LoggingService

object CameraUtils {

    /** The device cameras, or null when the camera service can't list them. */
    fun getAllCameraInfos(context: Context): List<Characteristics>? = try {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        manager.cameraIdList.map { id ->
            val characteristics = manager.getCameraCharacteristics(id)
            // Any lens facing other than front, external or unreported included, is recorded as
            // BACK. A missing hardware level counts as LEGACY.
            Characteristics(
                id = id,
                facing = if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) Facing.FRONT else Facing.BACK,
                hardWareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                    ?: CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
            )
        }
    } catch (e: CameraAccessException) {
        LoggingService.writeLog("CameraUtils", "Cannot list the cameras", EnumLogLevel.WARN, e)
        null
    }
}
