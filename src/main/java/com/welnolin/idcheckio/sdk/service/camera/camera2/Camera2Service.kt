/*
 * Drives one camera through the camera2 API for the SDK's core. startCamera only records the
 * chosen camera and its handler and makes the preview view. openCamera opens the device, and
 * startPreview runs once both the device and the view's texture exist, whichever comes second.
 * Each startPreview builds a new capture session over the preview texture, a YUV reader that hands
 * the core one frame per enableSendNextPreviewFrame call, the video encoder's surface while
 * recording, and a JPEG reader used only by takePicture. Later setting changes edit the shared
 * request builder and are sent again as the repeating request; starting or stopping video rebuilds
 * the whole session.
 */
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
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.view.Surface
import com.google.protobuf.ByteString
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
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse
import kotlin.math.atan
import kotlinx.coroutines.CoroutineScope

/**
 * Camera service on the camera2 API: a preview on the view's texture plus YUV frames for the
 * core, JPEG pictures, and H.264 video (no sound) sent to the core fragment by fragment.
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
    /**
     * YUV reader for the frames sent to the core; it is replaced on each startPreview and closed
     * by stopCamera.
     */
    private var frames: ImageReader? = null
    /**
     * JPEG reader at the camera's largest picture size; only takePicture's single capture targets
     * it.
     */
    private var stills: ImageReader? = null
    /**
     * Set only while a video is recorded; encoderSurface is the encoder's input, which
     * startPreview adds to the session.
     */
    private var encoder: MediaCodec? = null
    private var encoderSurface: Surface? = null
    /**
     * Builder of the repeating request: update edits it and repeat sends it. A new one is made on
     * each startPreview, so locks and torch set earlier do not carry over to a rebuilt session.
     */
    private var request: CaptureRequest.Builder? = null
    private var started = false
    /**
     * Written by whoever calls enableSendNextPreviewFrame and read on the handler thread by the
     * frame listener, hence volatile.
     */
    @Volatile
    private var sendNextFrame = false

    override fun isStarted(): Boolean = started

    /**
     * Opens nothing: it keeps the camera and the handler that later callbacks run on, and makes
     * the view whose texture will reach handleSetSurfaceTexture.
     */
    override fun startCamera(characteristics: Characteristics, handler: CameraHandler) {
        this.characteristics = characteristics
        this.handler = handler
        cameraView = SurfaceViewRenderer(context, handler)
        started = true
    }

    /**
     * Camera permission must already be granted; without characteristics nothing is opened.
     */
    @SuppressLint("MissingPermission")
    override fun openCamera() {
        val id = characteristics?.id ?: return
        manager.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                device = camera
                // The core hears that the camera is open, with its horizontal field of view,
                // before the preview is started.
                callback.sendCallbackMessage(ZmqProtobuf.CameraResponse.newBuilder().setOk(true).setHFov(currentHFov()).build())
                startPreview()
            }

            // On disconnection or error the device is closed and the exception listener is told;
            // nothing here opens it again.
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

    /**
     * If the camera is already open this starts the preview; otherwise openCamera's onOpened will.
     */
    override fun handleSetSurfaceTexture(st: SurfaceTexture) {
        texture = st
        startPreview()
    }

    /** Starts once both the camera and the view's texture are there; again when a video starts or stops. */
    override fun startPreview() {
        // Both early returns leave any running session alone: nothing is stopped until a device
        // and a texture are there.
        val camera = device ?: return
        val preview = Surface(texture ?: return)
        // The old session and both readers go first, because a device runs one session at a time
        // and their surfaces belong to it.
        stopPreview()
        frames?.close()
        stills?.close()
        val reader = ImageReader.newInstance(PREVIEW_WIDTH, PREVIEW_HEIGHT, ImageFormat.YUV_420_888, 2).apply {
            // acquireLatestImage drops older queued frames and use closes the image, so the two
            // buffers do not run out. A frame is passed on only if one was asked for, and clearing
            // the flag makes each request yield one frame.
            setOnImageAvailableListener({ r ->
                r.acquireLatestImage()?.use { image -> if (sendNextFrame) { sendNextFrame = false; callback.sendNativePreview(image) } }
            }, handler)
        }
        frames = reader
        // The largest picture the camera takes.
        val sizes = manager.getCameraCharacteristics(characteristics?.id ?: return).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // The JPEG size with the most pixels; if the map or the sizes are missing, 1920x1080 is
        // used.
        val picture = sizes?.getOutputSizes(ImageFormat.JPEG)?.maxByOrNull { it.width * it.height }
        val still = ImageReader.newInstance(picture?.width ?: PICTURE_WIDTH, picture?.height ?: PICTURE_HEIGHT, ImageFormat.JPEG, 1).apply {
            setOnImageAvailableListener({ r -> r.acquireLatestImage()?.use { sendPicture(it) } }, handler)
        }
        stills = still
        val targets = listOfNotNull(preview, reader.surface, encoderSurface)
        // RECORD template while recording, PREVIEW otherwise. The still surface is not a target,
        // so repeating frames never fill the JPEG reader.
        request = camera.createCaptureRequest(if (encoderSurface == null) CameraDevice.TEMPLATE_PREVIEW else CameraDevice.TEMPLATE_RECORD).apply {
            targets.forEach { addTarget(it) }
        }
        @Suppress("DEPRECATION")
        camera.createCaptureSession(targets + still.surface, object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {
                // The session exists only from here; an update made before this waits in the
                // builder and is sent by this repeat.
                session = s
                repeat()
            }

            // A session that cannot be configured is reported as a device error.
            override fun onConfigureFailed(s: CameraCaptureSession) {
                cameraException.onCameraError(CameraDevice.StateCallback.ERROR_CAMERA_DEVICE)
            }
        }, handler)
    }

    private fun repeat() {
        val builder = request ?: return
        session?.setRepeatingRequest(builder.build(), null, handler)
    }

    /**
     * With no builder yet the change is dropped; with a builder but no session it stays in the
     * builder until onConfigured.
     */
    private fun update(change: CaptureRequest.Builder.() -> Unit) {
        request?.change()
        repeat()
    }

    override fun stopPreview() {
        session?.close()
        session = null
    }

    /**
     * The recording ends first, while the device is still open; then the session, the readers and
     * the device are closed.
     */
    override fun stopCamera() {
        stopVideo()
        stopPreview()
        frames?.close()
        stills?.close()
        device?.close()
        device = null
        started = false
    }

    /**
     * Asks for exactly one more YUV frame; several calls before a frame arrives still give one
     * frame.
     */
    override fun enableSendNextPreviewFrame() {
        sendNextFrame = true
    }

    override fun takePicture(isManual: Boolean) {
        val camera = device ?: return
        val still = stills ?: return
        LoggingService.writeLog(TAG, "takePicture(manual=$isManual, $documentType)", EnumLogLevel.DEBUG)
        // One capture to the JPEG reader alone, whose listener passes the image to sendPicture.
        // Without an open device or a reader it does nothing.
        session?.capture(camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply { addTarget(still.surface) }.build(), null, handler)
    }

    /**
     * For JPEG the first plane holds the whole compressed picture; its bytes are copied before use
     * closes the image.
     */
    private fun sendPicture(image: Image) = callback.sendCallbackMessage(
        ZmqProtobufResponse.Image.newBuilder().setWidth(image.width).setHeight(image.height)
            .setData(ByteString.copyFrom(image.planes[0].buffer)).setFormat(ZmqProtobufResponse.eImageFormat.ImageFormat.JPEG).build()
    )

    override fun changeWhiteBalance(toggle: Boolean) = update { set(CaptureRequest.CONTROL_AWB_LOCK, toggle) }

    override fun changeAutoExposure(toggle: Boolean) = update { set(CaptureRequest.CONTROL_AE_LOCK, toggle) }

    /** Records the preview's frames in an H.264 encoder whose output goes to the core as it comes. */
    override fun startVideo(videoActionId: Int, withAudio: Boolean, streamingMode: Boolean) {
        val size = characteristics?.videoSize
        // A missing or non-positive rate gives 30; 29.97 becomes 29.
        val fps = characteristics?.videoFps?.toInt()?.takeIf { it > 0 } ?: 30
        // refusal is null on success, or the reason sent back to the core; a request with sound is
        // always refused.
        val refusal = when {
            withAudio -> "No sound recording"
            device == null || encoder != null -> "Camera not open or already recording"
            else -> try {
                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
                    // The callback is set before configure, so the codec runs in its asynchronous
                    // mode on the camera handler.
                    setCallback(object : MediaCodec.Callback() {
                        // Input comes through the input surface, not through buffers, so nothing
                        // is queued here.
                        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {}

                        override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
                            // Each encoded buffer goes to the core with its flags and timing, then
                            // is given back to the codec.
                            codec.getOutputBuffer(index)?.let { callback.sendVideoFragment(videoActionId, it, info) }
                            codec.releaseOutputBuffer(index, false)
                        }

                        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                            LoggingService.writeLog(TAG, "Video encoder failed", EnumLogLevel.ERROR, e)
                        }

                        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {}
                    }, handler)
                    val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, size?.width ?: PREVIEW_WIDTH, size?.height ?: PREVIEW_HEIGHT)
                    // Surface colour format, because frames reach the encoder through
                    // createInputSurface; one key frame per second at 4 Mbit/s.
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                    format.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BIT_RATE)
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                    configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    // The input surface has to be made after configure and before start.
                    encoderSurface = createInputSurface()
                    start()
                }
                // Rebuilds the session with the encoder surface as a target, under the RECORD
                // template.
                startPreview()
                null
            } catch (e: Exception) {
                LoggingService.writeLog(TAG, "No video encoder", EnumLogLevel.WARN, e)
                encoder?.release()
                encoder = null
                encoderSurface = null
                "No video encoder: ${e.message}"
            }
        }
        // Sent in every case; ok holds only when refusal is null, and the reason is then empty.
        callback.sendCallbackMessage(
            ZmqProtobuf.StartAudioVideoCaptureResponse.newBuilder().setOk(refusal == null).setVideoActionId(videoActionId)
                .setTsStarted(Timer.getTime()).setReason(refusal.orEmpty()).build()
        )
    }

    /** Ends the recording, and the preview goes on without it; the core is told when an action id is given. */
    override fun stopVideo(videoActionId: Int?) {
        // The fields are cleared before startPreview runs, so the rebuilt session leaves the
        // encoder surface out.
        val codec = encoder
        encoder = null
        encoderSurface = null
        codec?.run { stop(); release() }
        if (codec != null) startPreview()
        // Without an action id, as when stopCamera calls it, the core is not told; ok says whether
        // a recording was running.
        videoActionId?.let {
            callback.sendCallbackMessage(ZmqProtobuf.StopAudioVideoCaptureResponse.newBuilder().setVideoActionId(it).setOk(codec != null).build())
        }
    }

    override fun getCameraView(): SurfaceViewRenderer? = cameraView

    /**
     * Starts an autofocus scan through the repeating request.
     */
    override fun resetSession() = update { set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START) }

    /** Horizontal field of view in degrees, from the sensor width and the first focal length. */
    override fun currentHFov(): Double {
        // Returns 0.0 when the camera, the sensor width or the focal lengths are unknown.
        val id = characteristics?.id ?: return 0.0
        val camera = manager.getCameraCharacteristics(id)
        val width = camera.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)?.width ?: return 0.0
        val focal = camera.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull() ?: return 0.0
        // Both values are in millimetres: a sensor 6.4 mm wide with a 4 mm lens gives 2·atan(0.8)
        // ≈ 1.35 rad ≈ 77.3°.
        return Math.toDegrees(2 * atan(width / (2.0 * focal)))
    }

    override fun startFlash() = update { set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH) }

    override fun stopFlash() = update { set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF) }

    private companion object {
        const val TAG = "Camera2Service"
        /**
         * Size of the YUV frames, and of the video when the characteristics give no size.
         */
        const val PREVIEW_WIDTH = 1280
        const val PREVIEW_HEIGHT = 720
        const val PICTURE_WIDTH = 1920
        const val PICTURE_HEIGHT = 1080
        const val VIDEO_BIT_RATE = 4_000_000
    }
}
