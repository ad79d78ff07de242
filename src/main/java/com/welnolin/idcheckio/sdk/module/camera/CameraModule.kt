/*
 * Wraps one camera backend and drives it from message-handler messages. createInModule lists the
 * cameras and picks a backend: Camera1Service with Camera1AutoFocusService if Camera1 was already
 * chosen or any camera reports the legacy hardware level, otherwise Camera2Service with no
 * autofocus service. It installs the backend inside the CameraServiceInterceptor held by
 * cameraService. startInModule reports the camera list and sends the enabled cameras' parameters;
 * a later CAMERA_REQUEST opens the chosen camera, and START_VIDEO needs that camera already
 * started. Frames and responses from the backend go from firstCameraCallback to cameraInterceptor,
 * then to CameraModuleFinalCameraCallback and msgHandler.
 */
package com.welnolin.idcheckio.sdk.module.camera

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.media.Image
import android.media.MediaCodec

import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.Characteristics
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.bean.message.MsgType
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.handler.IAbstractMsgSender
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.interfaces.AvailableCamerasMsg
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface
import com.welnolin.idcheckio.sdk.interfaces.camera.Facing
import com.welnolin.idcheckio.sdk.module.AbstractModule
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.module.ui.IFinalResultListener
import com.welnolin.idcheckio.sdk.module.ui.IPreviewReadyListener
import com.welnolin.idcheckio.sdk.service.camera.AutoFocusService
import com.welnolin.idcheckio.sdk.service.camera.CameraHandler
import com.welnolin.idcheckio.sdk.service.camera.CameraService
import com.welnolin.idcheckio.sdk.service.camera.CameraType
import com.welnolin.idcheckio.sdk.service.camera.ICameraCallback
import com.welnolin.idcheckio.sdk.service.camera.ICameraException
import com.welnolin.idcheckio.sdk.service.camera.camera1.Camera1AutoFocusService
import com.welnolin.idcheckio.sdk.service.camera.camera1.Camera1Service
import com.welnolin.idcheckio.sdk.service.camera.camera2.Camera2Service
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.utils.CameraUtils
import com.welnolin.idcheckio.sdk.utils.ProtobufUtils
import com.welnolin.idcheckio.sdk.utils.Timer
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse

import java.nio.ByteBuffer

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope

/**
 * Camera module :
 * - Control camera in all the document types
 */
class CameraModule(
    msgHandler: IMsgHandler,
    private val mContext: Context,
    private val iCameraException: ICameraException,
    private val resultListener: IFinalResultListener,
    private val sdkInteractionInterface: IdcheckioInteractionInterface,
    captureParamsExt: CaptureParams,
    private val lifecycleScope: CoroutineScope,
) : AbstractModule(msgHandler), IAbstractMsgSender, ICameraException {

    /**
     * Filled by the injection in the first init block and passed only to Camera2Service, so the
     * Camera1 path never uses it.
     */
    @Inject lateinit var focusIgnore: IFocusIgnore

    /**
     * Sits between the two callbacks: every backend event reaches finalCameraCallback only if this
     * interceptor passes it on.
     */
    @Inject lateinit var cameraInterceptor: ICameraInterceptor

    init {
        // Runs before createInModule can build a backend, so focusIgnore and cameraInterceptor are
        // set by the time either is read.
        Idcheckio.sdkAppComponent.inject(this)
    }

    /**
     * Null until createInModule fills it; startCamera and showCamera dereference it with !!, so
     * they throw if they run before createInModule.
     */
    private var cameras: List<Characteristics>? = null

    /**
     * Once set it is never cleared, so a second createInModule skips the camera listing and goes
     * straight to startCamera1.
     */
    private var isCamera1Used: Boolean = false

    /**
     * Computed once from toString() and used by finalCameraCallback as the sender name for
     * everything it forwards.
     */
    val moduleName: String by lazy { toString() }

    /**
     * Only the Camera1 path sets this; with Camera2 it stays null, so the autofocus messages in
     * onMsg do nothing.
     */
    private var autoFocusService: AutoFocusService? = null

    private val finalCameraCallback = CameraModuleFinalCameraCallback(msgHandler, this)

    /**
     * Handed to both backends as their output callback; each method passes the event plus
     * finalCameraCallback to cameraInterceptor instead of sending it itself.
     */
    private val firstCameraCallback: ICameraCallback =
        object : ICameraCallback {
            override fun sendPreview(
                byteArray: ByteArray,
                width: Int,
                height: Int,
                format: ZmqProtobufResponse.eImageFormat.ImageFormat,
                ts: Long,
            ) {
                cameraInterceptor.sendPreview(finalCameraCallback, byteArray, width, height, format, ts)
            }

            override fun sendNativePreview(image: Image) {
                cameraInterceptor.sendNativePreview(finalCameraCallback, image)
            }

            override fun sendCallbackMessage(msg: Any) {
                cameraInterceptor.sendCallbackMessage(finalCameraCallback, msg)
            }

            override fun sendVideoFragment(videoActionId: Int, byteBuf: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
                cameraInterceptor.sendVideoFragment(finalCameraCallback, videoActionId, byteBuf, bufferInfo)
            }
        }

    /**
     * Set by showCamera from the camera request and then changed in place by startVideo, which
     * assumes showCamera already filled it.
     */
    private var mCharacteristics: Characteristics? = null
    private var previewReadyListener: IPreviewReadyListener? = null
    private var mCameraHandler: CameraHandler = CameraHandler(this)

    /**
     * Stores the constructor's capture params before createInModule, which reads documentType to
     * pick autofocus and camera rules.
     */
    init {
        captureParams = captureParamsExt
        LoggingService.writeLog("CameraModule", "init: ${captureParams.documentType}", EnumLogLevel.DEBUG)
    }

    /**
     * Always a CameraServiceInterceptor, because the setter is private and never called; the casts
     * in createInModule and startCamera1 rely on this to swap the real backend in.
     */
    var cameraService: CameraService = CameraServiceInterceptor()
        private set

    override val currentModule: EnumModule get() = EnumModule.CAMERA

    /**
     * Listens to whole CAMERA and BROADCAST message types, plus LIVENESS_RESET as a single
     * message.
     */
    override fun connectInModule() {
        LoggingService.writeLog("CameraModule", "connect in Camera Module", EnumLogLevel.DEBUG)
        msgHandler.registerListenerForMsgType(this, MsgType.CAMERA)
        msgHandler.registerListenerForMsgType(this, MsgType.BROADCAST)
        msgHandler.registerListenerForMsgList(this, listOf(EnumMsg.LIVENESS_RESET), false)
    }

    /**
     * Mirrors connectInModule, removing the same three groups as explicit message lists.
     */
    override fun disconnectInModule() {
        msgHandler.removeListenerForMsgList(this, EnumMsg.groupBy(MsgType.CAMERA))
        msgHandler.removeListenerForMsgList(this, EnumMsg.groupBy(MsgType.BROADCAST))
        msgHandler.removeListenerForMsgList(this, listOf(EnumMsg.LIVENESS_RESET))
    }

    override fun createInModule() {
        if (isCamera1Used) {
            startCamera1()
        } else {
            cameras = CameraUtils.getAllCameraInfos(mContext)

            // Null when the listing is null, which the check below treats like no legacy camera.
            // Example: a legacy back camera and a full-level front camera gives true, so Camera1
            // drives both.
            val haveALegacyCamera = cameras?.any { it.hardWareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY }

            if (haveALegacyCamera == true) {
                isCamera1Used = true
                startCamera1()
            } else {
                (cameraService as CameraServiceInterceptor).cameraService = (
                    Camera2Service(
                        mContext,
                        lifecycleScope,
                        this,
                        firstCameraCallback,
                        captureParams.documentType,
                        focusIgnore,
                    )
                )
            }
        }
        // Runs after the backend choice, so on the Camera1 path it checks the list Camera1Service
        // produced.
        if (!checkIfOneCameraIsAvailable()) {
            LoggingService.writeLog("CameraModule", "No camera available", EnumLogLevel.INFO)
            // No camera available --> error
            resultListener.onSdkFailed(
                ErrorMsg(
                    IdcheckioError.NO_CAMERA,
                    null,
                    NO_CAMERA_MESSAGE,
                ),
                true,
            )
        }
    }

    private fun startCamera1() {
        Camera1Service(
            iCameraException,
            firstCameraCallback,
            resultListener,
            mContext,
        ).apply {
            // Replaces any list made by CameraUtils with the Camera1 service's own listing.
            cameras = getAllCameraInfos(mContext)
            (cameraService as CameraServiceInterceptor).cameraService = this
            autoFocusService = Camera1AutoFocusService(this, captureParams.documentType)
        }
    }

    override fun startInModule() {
        startCamera()
    }

    /**
     * Stops autofocus and drops the service before stopping the camera, so a later start does not
     * reuse the old autofocus object.
     */
    override fun destroyInModule() {
        autoFocusService?.let {
            it.stopAutoFocus()
            autoFocusService = null
        }
        cameraService.stopCamera()
    }

    /**
     * False when the list is null or empty. For LIVENESS and SELFIE a front camera is also needed:
     * a device with only a back camera gives false for SELFIE and true for any other document
     * type.
     */
    private fun checkIfOneCameraIsAvailable(): Boolean {
        // No camera
        cameras?.let {
            if (it.isEmpty()) {
                return false
            }
        } ?: return false

        // camera check based on document type
        return when (captureParams.documentType) {
            DocumentType.LIVENESS, DocumentType.SELFIE -> {
                // A front camera is needed in liveness and selfie
                cameras?.any { it.facing == Facing.FRONT } ?: false
            }
            else -> {
                true
            }
        }
    }

    /**
     * Receive messages from the message handler.
     * Choose action regarding the EnumMsg received and handle result
     */
    override fun onMsg(msg: EnumMsg, data: Any?) {
        // CAMERA_REQUEST, START_VIDEO and STOP_VIDEO cast data to their protobuf type, so any
        // other payload throws ClassCastException.
        LoggingService.writeLog("CameraModule", "onMsg($msg)", EnumLogLevel.DEBUG)
        when (msg) {
            EnumMsg.START_PREVIEW -> {
                // Autofocus starts before the preview and is skipped when no autofocus service
                // exists.
                autoFocusService?.startAutofocus()
                cameraService.startPreview()
            }
            EnumMsg.STOP_PREVIEW -> cameraService.stopPreview()
            // Does not touch the camera; it only forwards a START_CAPTURE request through the
            // handler.
            EnumMsg.START_CAPTURE -> msgHandler.sendMessage(
                this.toString(),
                ZmqProtobuf.Request.newBuilder().setKind(ZmqProtobuf.Request.Kind.START_CAPTURE).build(),
            )
            EnumMsg.AUTOFOCUS_STATUS -> autoFocusService?.getAutoFocusStatus()
            EnumMsg.START_AUTOFOCUS -> autoFocusService?.startAutofocus()
            EnumMsg.STOP_AUTOFOCUS -> autoFocusService?.stopAutoFocus()
            EnumMsg.LOCK_AE -> cameraService.changeAutoExposure(true)
            EnumMsg.LOCK_AWB -> cameraService.changeWhiteBalance(true)
            EnumMsg.UNLOCK_AE -> cameraService.changeAutoExposure(false)
            EnumMsg.UNLOCK_AWB -> cameraService.changeWhiteBalance(false)
            EnumMsg.TAKE_PICTURE -> cameraService.takePicture(false)
            EnumMsg.SEND_PREVIEW_FRAME -> cameraService.enableSendNextPreviewFrame()
            EnumMsg.LIVENESS_RESET -> cameraService.resetSession()
            EnumMsg.CAMERA_REQUEST -> showCamera(data as ZmqProtobuf.CameraRequest)
            EnumMsg.START_VIDEO -> startVideo(data as ZmqProtobuf.StartAudioVideoCapture)
            EnumMsg.STOP_VIDEO -> stopVideo(data as ZmqProtobuf.StopAudioVideoCapture)
            EnumMsg.START_FLASH -> cameraService.startFlash()
            EnumMsg.STOP_FLASH -> {
                cameraService.stopFlash()
                // Only STOP_FLASH is acknowledged with an OK control response; START_FLASH sends
                // none.
                msgHandler.sendCtrlMsgResponse(this.toString(), EnumMsg.STOP_FLASH, ZmqProtobuf.Response.Status.OK)
            }
            else -> LoggingService.writeLog("CameraModule", "Unhandled msg: $msg", EnumLogLevel.DEBUG)
        }
    }

    /**
     * The client gets every listed camera, but only enabled ones are offered through the handler.
     * Example: three cameras with one disabled sends three to the client and parameters for two;
     * zero enabled reports NO_CAMERA.
     */
    private fun startCamera() {
        // Inform SDK Client
        LoggingService.writeLog("CameraModule", "startCamera() -> sending IdcheckioInteraction.UPDATE_CAMERA_LIST with ${cameras?.size ?: 0} cameras", EnumLogLevel.DEBUG)
        sdkInteractionInterface.onIdcheckioInteraction(
            IdcheckioInteraction.UPDATE_CAMERA_LIST,
            AvailableCamerasMsg(cameras!!.toMutableList()),
        )

        cameras?.filter { it.isEnabled }.also { enabledcameras ->
            LoggingService.writeLog("CameraModule", "startCamera() -> after IdcheckioInteraction.UPDATE_CAMERA_LIST we have ${enabledcameras?.size ?: 0} cameras", EnumLogLevel.DEBUG)
            if (enabledcameras != null && enabledcameras.isNotEmpty()) {
                // Send enabled cameras to SDK
                msgHandler.sendMessage(this.toString(), ProtobufUtils.characteristicsToCameraParameters(enabledcameras, mContext))
            } else {
                // Else report the failure
                resultListener.onSdkFailed(ErrorMsg(IdcheckioError.NO_CAMERA, null, NO_CAMERA_MESSAGE), true)
            }
        }
    }

    /**
     * On first use it picks the camera from the request, starts the backend, gives the UI the
     * camera view and then opens the camera. If the request matches no camera, nothing is started
     * and no response is sent.
     */
    private fun showCamera(cameraRequest: ZmqProtobuf.CameraRequest) {
        LoggingService.writeLog("CameraModule", "showCamera(cameraRequest.id=${cameraRequest.id})", EnumLogLevel.DEBUG)

        if (!cameraService.isStarted()) {
            mCharacteristics = ProtobufUtils.getCharacteristicFromCameraRequest(cameraRequest, cameras!!)

            mCharacteristics?.let {
                cameraService.startCamera(it, mCameraHandler)
                previewReadyListener?.onCameraReady(cameraService.getCameraView())
                cameraService.openCamera()
            }
        } else { // Camera already started
            LoggingService.writeLog("CameraModule", "showCamera(cameraRequest.id=${cameraRequest.id}) -> service started, sending back : CameraResponse.OK", EnumLogLevel.DEBUG)
            // A repeated request is answered at once with ok and the current horizontal field of
            // view, and the UI gets a null view.
            firstCameraCallback.sendCallbackMessage(ZmqProtobuf.CameraResponse.newBuilder().setOk(true).setHFov(cameraService.currentHFov()).build())
            previewReadyListener?.onCameraReady(null)
        }
    }

    private fun startVideo(startAV: ZmqProtobuf.StartAudioVideoCapture) {
        LoggingService.writeLog("CameraModule", "startVideo(videoActionId=${startAV.videoActionId}, fps=${startAV.fps}", EnumLogLevel.DEBUG)
        // Without a started camera it replies ok=false with the request's videoActionId, so the
        // sender can match the refusal.
        if (!cameraService.isStarted()) {
            LoggingService.writeLog("CameraModule", "startVideo on not started camera", EnumLogLevel.DEBUG)
            msgHandler.sendMessage(
                this.toString(),
                ZmqProtobuf.StartAudioVideoCaptureResponse.newBuilder()
                    .setOk(false)
                    .setTsStarted(Timer.getTime())
                    .setReason("Camera not started: missing CameraRequest?")
                    .setVideoActionId(startAV.videoActionId)
                    .build(),
            )
        } else {
            LoggingService.writeLog("CameraModule", "startVideo: TS -> ${Timer.getTime()}", EnumLogLevel.DEBUG)
            ProtobufUtils.getCharacteristicFromVideoRequest(startAV, mCharacteristics!!)
            // Marks the current characteristics as video capture before the backend starts
            // recording.
            mCharacteristics?.captureType = CameraType.VIDEO

            cameraService.startVideo(startAV.videoActionId, startAV.withAudio, startAV.stream)
        }
    }

    /**
     * Passes the id straight to the backend without checking that the camera or the video was
     * started.
     */
    private fun stopVideo(stopAV: ZmqProtobuf.StopAudioVideoCapture) {
        LoggingService.writeLog("CameraModule", "stopVideo(stopAV.videoActionId=${stopAV.videoActionId})", EnumLogLevel.DEBUG)
        cameraService.stopVideo(stopAV.videoActionId)
    }

    /**
     * Must be set before CAMERA_REQUEST, or showCamera has nobody to hand the camera view to.
     */
    fun linkToUI(previewReadyListener: IPreviewReadyListener) {
        this.previewReadyListener = previewReadyListener
    }

    /**
     * Releases resources first, then forwards the event to the constructor's listener, not to this
     * object.
     */
    override fun onCameraDisconnection() {
        LoggingService.writeLog("CameraModule", "onCameraDisconnection()", EnumLogLevel.DEBUG)
        destroyResources()
        iCameraException.onCameraDisconnection()
    }

    override fun onCameraError(error: Int) {
        LoggingService.writeLog("CameraModule", "onCameraError()", EnumLogLevel.DEBUG)
        destroyResources()
        // Reports the failure as a CameraResponse with ok=false and the error code in the reason
        // before forwarding the error.
        firstCameraCallback.sendCallbackMessage(ZmqProtobuf.CameraResponse.newBuilder().setOk(false).setReason("onCameraError($error)").build())
        iCameraException.onCameraError(error)
    }

    fun handleSetSurfaceTexture(surfaceTexture: SurfaceTexture) {
        cameraService.handleSetSurfaceTexture(surfaceTexture)
    }

    private companion object {
        /**
         * Shared by both NO_CAMERA failures, when no camera fits the document type and when no
         * camera is enabled.
         */
        const val NO_CAMERA_MESSAGE = "No camera available for session"
    }
}
