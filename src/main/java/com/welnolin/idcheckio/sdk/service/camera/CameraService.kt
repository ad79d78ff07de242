/*
 * Declares the camera operations that implementations provide: opening, starting and stopping the
 * camera, preview, picture and video capture, white balance and exposure toggles, flash and field
 * of view.
 */
package com.welnolin.idcheckio.sdk.service.camera

import android.graphics.SurfaceTexture
import com.welnolin.idcheckio.sdk.bean.Characteristics
import com.welnolin.idcheckio.sdk.service.camera.view.SurfaceViewRenderer

interface CameraService {

    companion object {

        /**
         * An error code constant exposed through the interface's companion object.
         */
        const val BIND_SURFACE_TEXTURE_FAILED: Int = 10001

    }

    fun openCamera()

    fun isStarted(): Boolean

    fun startCamera(characteristics: Characteristics,
                    handler: CameraHandler)

    fun stopCamera()

    fun enableSendNextPreviewFrame()

    fun handleSetSurfaceTexture(st: SurfaceTexture)

    fun takePicture(isManual: Boolean)
    fun startPreview()

    fun stopPreview()

    fun changeWhiteBalance(toggle: Boolean)

    fun changeAutoExposure(toggle: Boolean)

    fun startVideo(videoActionId: Int, withAudio: Boolean, streamingMode: Boolean)

    /**
     * videoActionId defaults to null, so callers may stop video without naming an action.
     */
    fun stopVideo(videoActionId: Int? = null)

    fun getCameraView(): SurfaceViewRenderer?

    fun resetSession()

    fun currentHFov(): Double

    fun startFlash()

    fun stopFlash()
}
