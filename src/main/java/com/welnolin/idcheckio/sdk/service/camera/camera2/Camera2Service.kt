package com.welnolin.idcheckio.sdk.service.camera.camera2

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.view.Surface
import com.welnolin.idcheckio.sdk.bean.Characteristics
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.module.camera.IFocusIgnore
import com.welnolin.idcheckio.sdk.service.camera.CameraHandler
import com.welnolin.idcheckio.sdk.service.camera.CameraService
import com.welnolin.idcheckio.sdk.service.camera.ICameraCallback
import com.welnolin.idcheckio.sdk.service.camera.ICameraException
import com.welnolin.idcheckio.sdk.service.camera.view.SurfaceViewRenderer
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.utils.Timer
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import kotlin.math.atan
import kotlinx.coroutines.CoroutineScope

/**
 * Camera service on the camera2 API: a preview on the view's texture plus YUV frames for the
 * core. Pictures and video are left to the capture sequence (issue 14); they are refused.
 */
class Camera2Service(
    private val context: Context,
    private val scope: CoroutineScope,
    private val cameraException: ICameraException,
    private val callback: ICameraCallback,
    private val documentType: DocumentType,
    private val focusIgnore: IFocusIgnore
) : CameraService {

    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private var characteristics: Characteristics? = null
    private var handler: CameraHandler? = null
    private var cameraView: SurfaceViewRenderer? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var texture: SurfaceTexture? = null
    private var frames: ImageReader? = null
    private var request: CaptureRequest.Builder? = null
    private var started = false
    @Volatile
    private var sendNextFrame = false

    override fun isStarted(): Boolean = started

    override fun startCamera(characteristics: Characteristics, handler: CameraHandler) {
        this.characteristics = characteristics
        this.handler = handler
        cameraView = SurfaceViewRenderer(context, handler)
        started = true
    }

    @SuppressLint("MissingPermission")
    override fun openCamera() {
        val id = characteristics?.id ?: return
        manager.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                device = camera
                callback.sendCallbackMessage(ZmqProtobuf.CameraResponse.newBuilder().setOk(true).setHFov(currentHFov()).build())
                startPreview()
            }

            override fun onDisconnected(camera: CameraDevice) {
                camera.close()
                cameraException.onCameraDisconnection()
            }

            override fun onError(camera: CameraDevice, error: Int) {
                camera.close()
                cameraException.onCameraError(error)
            }
        }, handler)
    }

    override fun handleSetSurfaceTexture(st: SurfaceTexture) {
        texture = st
        startPreview()
    }

    /** Starts once both the camera and the view's texture are there. */
    override fun startPreview() {
        val camera = device ?: return
        val preview = Surface(texture ?: return)
        val reader = ImageReader.newInstance(PREVIEW_WIDTH, PREVIEW_HEIGHT, ImageFormat.YUV_420_888, 2).apply {
            setOnImageAvailableListener({ r ->
                r.acquireLatestImage()?.use { image -> if (sendNextFrame) { sendNextFrame = false; callback.sendNativePreview(image) } }
            }, handler)
        }
        frames = reader
        request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
            addTarget(preview)
            addTarget(reader.surface)
        }
        @Suppress("DEPRECATION")
        camera.createCaptureSession(listOf(preview, reader.surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {
                session = s
                repeat()
            }

            override fun onConfigureFailed(s: CameraCaptureSession) {
                cameraException.onCameraError(4)
            }
        }, handler)
    }

    private fun repeat() {
        val builder = request ?: return
        session?.setRepeatingRequest(builder.build(), null, handler)
    }

    private fun update(change: CaptureRequest.Builder.() -> Unit) {
        request?.change()
        repeat()
    }

    override fun stopPreview() {
        session?.close()
        session = null
    }

    override fun stopCamera() {
        stopPreview()
        frames?.close()
        device?.close()
        device = null
        started = false
    }

    override fun enableSendNextPreviewFrame() {
        sendNextFrame = true
    }

    override fun takePicture(isManual: Boolean) {
        LoggingService.writeLog(TAG, "No picture on camera2 yet (manual=$isManual, $documentType)", EnumLogLevel.WARN)
    }

    override fun changeWhiteBalance(toggle: Boolean) = update { set(CaptureRequest.CONTROL_AWB_LOCK, toggle) }

    override fun changeAutoExposure(toggle: Boolean) = update { set(CaptureRequest.CONTROL_AE_LOCK, toggle) }

    override fun startVideo(videoActionId: Int, withAudio: Boolean, streamingMode: Boolean) {
        callback.sendCallbackMessage(
            ZmqProtobuf.StartAudioVideoCaptureResponse.newBuilder().setOk(false).setVideoActionId(videoActionId)
                .setTsStarted(Timer.getTime()).setReason("No video recording").build()
        )
    }

    override fun stopVideo(videoActionId: Int?) {}

    override fun getCameraView(): SurfaceViewRenderer? = cameraView

    override fun resetSession() = update { set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START) }

    /** Horizontal field of view in degrees, from the sensor width and the first focal length. */
    override fun currentHFov(): Double {
        val id = characteristics?.id ?: return 0.0
        val camera = manager.getCameraCharacteristics(id)
        val width = camera.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)?.width ?: return 0.0
        val focal = camera.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull() ?: return 0.0
        return Math.toDegrees(2 * atan(width / (2.0 * focal)))
    }

    override fun startFlash() = update { set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH) }

    override fun stopFlash() = update { set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF) }

    private companion object {
        const val TAG = "Camera2Service"
        const val PREVIEW_WIDTH = 1280
        const val PREVIEW_HEIGHT = 720
    }
}
