/*
 * Forwards every CameraService call to a replaceable cameraService delegate, so callers can keep
 * one fixed object while the real service is set or cleared later. While the delegate is null,
 * commands do nothing, getCameraView returns null, isStarted returns false and currentHFov returns
 * 0.0. Each method is a single safe call on the delegate, so no state is held here apart from the
 * reference itself.
 */
package com.welnolin.idcheckio.sdk.module.camera

import android.graphics.SurfaceTexture

import com.welnolin.idcheckio.sdk.bean.Characteristics
import com.welnolin.idcheckio.sdk.service.camera.CameraHandler
import com.welnolin.idcheckio.sdk.service.camera.CameraService
import com.welnolin.idcheckio.sdk.service.camera.view.SurfaceViewRenderer

class CameraServiceInterceptor : CameraService {

    /**
     * Replacing this reroutes all later calls at once; the previous delegate is neither stopped
     * nor told, so any camera it opened stays as it is unless stopCamera was called on it first.
     */
    var cameraService : CameraService? = null

    override fun getCameraView(): SurfaceViewRenderer? {
        return cameraService?.getCameraView()
    }

    override fun handleSetSurfaceTexture(st: SurfaceTexture) {
        cameraService?.handleSetSurfaceTexture(st)
    }

    override fun startCamera(characteristics: Characteristics, handler: CameraHandler) {
        cameraService?.startCamera(characteristics, handler)
    }

    override fun stopCamera() {
        cameraService?.stopCamera()
    }

    override fun openCamera() {
        cameraService?.openCamera()
    }

    override fun startPreview() {
        cameraService?.startPreview()
    }

    override fun stopPreview() {
        cameraService?.stopPreview()
    }

    override fun changeWhiteBalance(toggle: Boolean) {
        cameraService?.changeWhiteBalance(toggle)
    }

    override fun changeAutoExposure(toggle: Boolean) {
        cameraService?.changeAutoExposure(toggle)
    }

    override fun startVideo(videoActionId: Int, withAudio: Boolean, streamingMode: Boolean) {
        cameraService?.startVideo(videoActionId, withAudio, streamingMode)
    }

    override fun stopVideo(videoActionId: Int?) {
        cameraService?.stopVideo(videoActionId)
    }

    override fun takePicture(isManual: Boolean) {
        cameraService?.takePicture(isManual)
    }

    override fun enableSendNextPreviewFrame() {
        cameraService?.enableSendNextPreviewFrame()
    }

    override fun startFlash() {
        cameraService?.startFlash()
    }

    override fun stopFlash() {
        cameraService?.stopFlash()
    }

    override fun isStarted(): Boolean {
        // A missing delegate reads as not started rather than throwing.
        return cameraService?.isStarted() ?: false
    }

    override fun currentHFov(): Double {
        // With no delegate the field of view reads as 0.0, which callers cannot tell apart from a
        // real zero value.
        return cameraService?.currentHFov() ?: 0.0
    }

    override fun resetSession() {
        cameraService?.resetSession()
    }
}
