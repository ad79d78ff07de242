/*
 * Implements CameraService on the android.hardware.Camera API. The calls follow an order:
 * startCamera stores the characteristics and creates the view, then openCamera opens the numeric
 * id and answers with a CameraResponse carrying the horizontal field of view.
 * handleSetSurfaceTexture binds the preview and startPreview installs the frame callback. The core
 * paces preview frames: enableSendNextPreviewFrame arms a flag, and the next NV21 frame is sent
 * and disarms it. Pictures are sent as JPEG. Every video request is refused. Every parameter
 * change goes through updateParameters.
 */
package com.welnolin.idcheckio.sdk.service.camera.camera1

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import com.google.protobuf.ByteString
import com.welnolin.idcheckio.sdk.bean.Characteristics
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.interfaces.camera.Facing
import com.welnolin.idcheckio.sdk.module.ui.IFinalResultListener
import com.welnolin.idcheckio.sdk.service.camera.CameraHandler
import com.welnolin.idcheckio.sdk.service.camera.CameraService
import com.welnolin.idcheckio.sdk.service.camera.ICameraCallback
import com.welnolin.idcheckio.sdk.service.camera.ICameraException
import com.welnolin.idcheckio.sdk.service.camera.view.SurfaceViewRenderer
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.utils.Timer
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse

/**
 * Camera service for devices whose cameras are LEGACY: the android.hardware.Camera API, NV21
 * preview frames and JPEG pictures. It records no video.
 */
@Suppress("DEPRECATION")
class Camera1Service(
    private val cameraException: ICameraException,
    private val callback: ICameraCallback,
    private val resultListener: IFinalResultListener,
    private val context: Context
) : CameraService {

    /**
     * Null until openCamera succeeds and again after stopCamera. The getter is public so
     * OneShotFocus can trigger autofocus.
     */
    var camera: Camera? = null
        private set
    private var characteristics: Characteristics? = null
    private var cameraView: SurfaceViewRenderer? = null
    /**
     * Set in startCamera before any camera is opened, so isStarted is true even if openCamera
     * later fails.
     */
    private var started = false
    /**
     * Written by whoever arms the next frame and read on the preview-callback thread; volatile
     * makes the write visible there.
     */
    @Volatile
    private var sendNextFrame = false
    var camera1AutoFocusService: Camera1AutoFocusService? = null

    /**
     * Returns one entry per camera id from 0 to n−1, or an empty list when there is no camera; it
     * never returns null. Any facing other than FRONT is mapped to BACK. Every entry is marked
     * LEGACY.
     */
    fun getAllCameraInfos(context: Context): List<Characteristics>? = (0 until Camera.getNumberOfCameras()).map { id ->
        val info = Camera.CameraInfo().also { Camera.getCameraInfo(id, it) }
        Characteristics(
            id = id.toString(),
            facing = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) Facing.FRONT else Facing.BACK,
            hardWareLevel = CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
        )
    }

    override fun isStarted(): Boolean = started

    override fun startCamera(characteristics: Characteristics, handler: CameraHandler) {
        this.characteristics = characteristics
        cameraView = SurfaceViewRenderer(context, handler)
        started = true
    }

    override fun openCamera() {
        // A missing or non-numeric id returns silently, with no response and no error callback.
        val id = characteristics?.id?.toIntOrNull() ?: return
        camera = try {
            // Camera.open throws a RuntimeException when the camera is busy or unavailable.
            // Whatever the cause, it is reported as ERROR_CAMERA_IN_USE.
            Camera.open(id)
        } catch (e: RuntimeException) {
            LoggingService.writeLog(TAG, "Cannot open camera $id", EnumLogLevel.ERROR, e)
            cameraException.onCameraError(CameraDevice.StateCallback.ERROR_CAMERA_IN_USE)
            return
        }
        // Sent only after a successful open, so the field of view is read from the opened camera.
        callback.sendCallbackMessage(ZmqProtobuf.CameraResponse.newBuilder().setOk(true).setHFov(currentHFov()).build())
    }

    override fun handleSetSurfaceTexture(st: SurfaceTexture) {
        // Does nothing if the camera is not open yet.
        camera?.setPreviewTexture(st)
    }

    override fun startPreview() {
        val camera = camera ?: return
        camera.setPreviewCallback { data, cam ->
            if (sendNextFrame) {
                sendNextFrame = false
                // The preview size is read from the camera's parameters for every sent frame.
                val size = cam.parameters.previewSize
                callback.sendPreview(data, size.width, size.height, ZmqProtobufResponse.eImageFormat.ImageFormat.NV21, Timer.getTime())
            }
        }
        camera.startPreview()
    }

    override fun stopPreview() {
        // The callback is removed before stopping, so no frame is sent while the preview stops.
        camera?.setPreviewCallback(null)
        camera?.stopPreview()
    }

    override fun stopCamera() {
        stopPreview()
        // Releasing and then nulling the camera makes later calls no-ops until the camera is
        // opened again.
        camera?.release()
        camera = null
        started = false
    }

    override fun enableSendNextPreviewFrame() {
        sendNextFrame = true
    }

    override fun takePicture(isManual: Boolean) {
        // No shutter or raw callbacks, only the JPEG callback. Does nothing without an open
        // camera.
        camera?.takePicture(null, null) { data, cam ->
            val size = cam.parameters.pictureSize
            callback.sendCallbackMessage(
                ZmqProtobufResponse.Image.newBuilder().setWidth(size.width).setHeight(size.height)
                    .setData(ByteString.copyFrom(data)).setFormat(ZmqProtobufResponse.eImageFormat.ImageFormat.JPEG).build()
            )
            // This API stops the preview after a picture, so it is restarted to keep frames
            // coming.
            cam.startPreview()
        }
    }

    /**
     * true locks auto white balance and false unlocks it. changeAutoExposure does the same for
     * exposure.
     */
    override fun changeWhiteBalance(toggle: Boolean) = updateParameters { autoWhiteBalanceLock = toggle }

    override fun changeAutoExposure(toggle: Boolean) = updateParameters { autoExposureLock = toggle }

    override fun startVideo(videoActionId: Int, withAudio: Boolean, streamingMode: Boolean) {
        // Always answers ok=false with the same videoActionId, so the caller gets a reply instead
        // of waiting.
        callback.sendCallbackMessage(
            ZmqProtobuf.StartAudioVideoCaptureResponse.newBuilder().setOk(false).setVideoActionId(videoActionId)
                .setTsStarted(Timer.getTime()).setReason("No video with Camera1").build()
        )
    }

    override fun stopVideo(videoActionId: Int?) {}

    override fun getCameraView(): SurfaceViewRenderer? = cameraView

    override fun resetSession() {
        // Restarts autofocus only when a Camera1AutoFocusService has been set; otherwise it does
        // nothing.
        camera1AutoFocusService?.startAutofocus()
    }

    /**
     * Returns 0.0 when no camera is open.
     */
    override fun currentHFov(): Double = camera?.parameters?.horizontalViewAngle?.toDouble() ?: 0.0

    /**
     * Torch mode keeps the flash lit until stopFlash sets it OFF.
     */
    override fun startFlash() = updateParameters { flashMode = Camera.Parameters.FLASH_MODE_TORCH }

    override fun stopFlash() = updateParameters { flashMode = Camera.Parameters.FLASH_MODE_OFF }

    private fun updateParameters(change: Camera.Parameters.() -> Unit) {
        val camera = camera ?: return
        try {
            // The parameters getter returns a copy, so changes take effect only when it is
            // assigned back. If the camera refuses a value, the RuntimeException is logged and the
            // old parameters stay.
            camera.parameters = camera.parameters.apply(change)
        } catch (e: RuntimeException) {
            LoggingService.writeLog(TAG, "Camera parameters refused", EnumLogLevel.WARN, e)
        }
    }

    private companion object {
        const val TAG = "Camera1Service"
    }
}
