/*
 * Connects the SDK's message bus to its on-screen layer. Incoming messages of the RESULT,
 * BROADCAST and UI types, plus three NFC messages, reach onMsg, which casts each payload and turns
 * it into SdkAction dispatches on a shared SdkViewModel; a few go straight to ViewService. Going
 * the other way, the module measures the main view, lets the injected interceptor adjust the
 * result, and sends it to the message handler, or holds it until the module is started. The module
 * also keeps a two-message NFC start handshake and a countdown timer that drives the chip-reading
 * progress bar.
 */
package com.welnolin.idcheckio.sdk.module.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.os.CountDownTimer
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.welnolin.idcheckio.sdk.bean.Data
import com.welnolin.idcheckio.sdk.bean.DayNightTheme
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.Progress
import com.welnolin.idcheckio.sdk.bean.Quad
import com.welnolin.idcheckio.sdk.bean.Theme
import com.welnolin.idcheckio.sdk.bean.integrityCheck
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.bean.message.MsgType
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.component.IdcheckioView
import com.welnolin.idcheckio.sdk.handler.IAbstractMsgSender
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.interfaces.camera.Size
import com.welnolin.idcheckio.sdk.module.AbstractModule
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.module.Module
import com.welnolin.idcheckio.sdk.module.ui.command.Command
import com.welnolin.idcheckio.sdk.module.ui.command.IEnumCommand
import com.welnolin.idcheckio.sdk.module.ui.viewsizeinterceptor.IViewSizeInterceptor
import com.welnolin.idcheckio.sdk.service.camera.view.SurfaceViewRenderer
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.service.view.EnumMessageView
import com.welnolin.idcheckio.sdk.service.view.ViewService
import com.welnolin.idcheckio.sdk.service.view.mvi.SdkAction
import com.welnolin.idcheckio.sdk.service.view.mvi.SdkViewModel
import com.welnolin.idcheckio.sdk.service.view.mvi.VideoIdScanQaStep
import com.welnolin.idcheckio.sdk.utils.BatteryUtils
import com.welnolin.idcheckio.sdk.utils.Timer
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.AdjustCropRequest
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.CustomButton
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ShowColorSequence
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ShowDebug.ShowMask
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ShowDebug.ShowText
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ShowDialog
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ShowLivenessTutorial
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.UICustomMessage
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.FinalProcessingResults
import javax.inject.Inject

/**
 * UI module of the SDK. The constructor arguments are used only by the init block at the bottom of
 * the class, which builds the view model and the ViewService from them. The lifecycle hooks below
 * register listeners, flush any pending view size, and release the timer, view and camera.
 */
class UIModule(
        msgHandler: IMsgHandler,
        rootView: FrameLayout,
        private val context: Context,
        theme: Theme,
        idcheckioView: IdcheckioView,
        dayNightTheme: DayNightTheme
) : AbstractModule(msgHandler), Module, IPreviewReadyListener, IAbstractMsgSender, IViewSizeChanged {
    /**
     * Built last in init, once viewModel is set up, so it receives an already configured view
     * model together with the root layout and this module.
     */
    val viewService: ViewService
    /**
     * Obtained through ViewModelProvider from idcheckioView's sdkViewModelStore. Any code that
     * asks the same store for SdkViewModel gets this same instance, and the instance lives as long
     * as that store does, not as long as this module.
     */
    internal val viewModel: SdkViewModel
    /**
     * View size built while the module was not started. Each call to sendViewSize before start
     * replaces it, so only the latest size is kept. startInModule sends it and clears it, and
     * destroyInModule drops it.
     */
    var viewSize: ZmqProtobuf.ViewSize? = null
    /**
     * First half of the NFC start handshake in checkAndStartNfc. Nothing in this class resets it
     * to false. After the first START_NFC or NFC_READY_TO_START, every later one of these messages
     * starts NFC right away.
     */
    private var isNfcWaitingToStart = false // set once the first NFC start message has been received

    /**
     * Set by Idcheckio.sdkAppComponent.inject in init. sendViewSize reads it, so it has to be
     * injected before any size is sent; a read before injection throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var viewSizeInterceptor: IViewSizeInterceptor

    override fun createInModule() {}
    /**
     * Reports this module as EnumModule.UI.
     */
    override val currentModule: EnumModule get() {
        return EnumModule.UI
    }

    /**
     * Subscribes to whole message types. The three NFC messages are also subscribed one by one by
     * list, and disconnectInModule removes that same list.
     */
    override fun connectInModule() {
        LoggingService.writeLog(TAG, "Init UI Module", EnumLogLevel.INFO)
        msgHandler.registerListenerForMsgType(this, MsgType.RESULT)
        msgHandler.registerListenerForMsgType(this, MsgType.BROADCAST)
        msgHandler.registerListenerForMsgType(this, MsgType.UI)
        msgHandler.registerListenerForMsgList(this, listOf(
                EnumMsg.START_NFC,
                EnumMsg.NFC_READY_TO_START,
                EnumMsg.NFC_ERROR
        ), false)
    }


    /**
     * Removes listeners message by message, using each type's group from EnumMsg.groupBy, rather
     * than by type.
     */
    override fun disconnectInModule() {
        msgHandler.removeListenerForMsgList(this, EnumMsg.groupBy(MsgType.RESULT))
        msgHandler.removeListenerForMsgList(this, EnumMsg.groupBy(MsgType.BROADCAST))
        msgHandler.removeListenerForMsgList(this, EnumMsg.groupBy(MsgType.UI))
        msgHandler.removeListenerForMsgList(this, listOf(
                EnumMsg.START_NFC,
                EnumMsg.NFC_READY_TO_START,
                EnumMsg.NFC_ERROR
        ))
    }

    /**
     * Pushes the module's captureParams into the view model. It then sends the view size that was
     * built before start, if there is one.
     */
    override fun startInModule() {
        viewModel.dispatch(SdkAction.SetCaptureParams(captureParams))
        // Copied to a local so the nullable var can be smart-cast. Clearing it afterwards stops a
        // later start from sending it again.
        val pendingViewSize = viewSize
        if (pendingViewSize != null) {
            msgHandler.sendMessage(toString(), pendingViewSize)
            viewSize = null
        }
    }

    /**
     * Drops any pending size and cancels the eMRTD timer so no tick dispatches progress after
     * teardown. It then disables rotation and clears the view and the camera through ViewService.
     */
    override fun destroyInModule() {
        viewSize = null
        emrtdTimerFakeProgress?.cancel()
        viewModel.dispatch(SdkAction.DisableRotation)
        viewService.clearView(null)
        viewService.clearCamera()
    }

    /**
     * Sends the main view size and orientation to the message handler
     * and updates the view model with the new size.
     */
    override fun onViewUpdated(rotation: ZmqProtobuf.eRotation.Rotation) {
        // Sent as sendViewSize sends it: a MATCH_PARENT width as the measured size, through
        // viewSizeInterceptor, and kept until start. mainView must be non-null or this throws.
        sendViewSize(rotation)
    }

    /**
     * Maps ViewService's orientation in degrees to the protobuf rotation. Any value other than 0,
     * 90, 180 or 270 (for example 45) falls back to ROTATION_0.
     */
    private fun deviceRotation(): ZmqProtobuf.eRotation.Rotation = when (viewService.deviceOrientation) {
        0 -> ZmqProtobuf.eRotation.Rotation.ROTATION_0
        90 -> ZmqProtobuf.eRotation.Rotation.ROTATION_90
        180 -> ZmqProtobuf.eRotation.Rotation.ROTATION_180
        270 -> ZmqProtobuf.eRotation.Rotation.ROTATION_270
        else -> ZmqProtobuf.eRotation.Rotation.ROTATION_0
    }

    /**
     * Default rotation comes from the device orientation, which is what initView uses. The size is
     * stored in viewModel.viewSize before interception, while the message gets the interceptor's
     * builder, so the two can differ.
     */
    private fun sendViewSize(rotation: ZmqProtobuf.eRotation.Rotation = deviceRotation()) {
        val viewSizeBuilder = ZmqProtobuf.ViewSize.newBuilder()

        viewSizeBuilder.setOrientation(rotation)
        // Only the width decides the branch. When mainView has an explicit layout width, for
        // example 1080 by 1920, the message and the view model both get those layout-param values,
        // and Size(1080, 1920) is stored.
        if (viewService.mainView!!.layoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT) {
            viewSizeBuilder.setSize(ZmqProtobuf.Size
                    .newBuilder()
                    .setW(viewService.mainView!!.layoutParams.width)
                    .setH(viewService.mainView!!.layoutParams.height))

            val width = viewService.mainView!!.layoutParams.width
            val height = viewService.mainView!!.layoutParams.height
            viewModel.viewSize = Size(width, height)
            LoggingService.writeLog(TAG, "sendViewSize(rotation : " + rotation.name + ", width : " + viewService.mainView!!.layoutParams.width + ", height : " + viewService.mainView!!.layoutParams.height + ")", EnumLogLevel.DEBUG)
        } else {
            // When mainView has a MATCH_PARENT width, the size comes from rootView's measured
            // dimensions. On Android these are 0 until the view has been measured.
            viewSizeBuilder.setSize(ZmqProtobuf.Size
                    .newBuilder()
                    .setW(viewService.rootView!!.measuredWidth)
                    .setH(viewService.rootView.measuredHeight))

            val width = viewService.rootView.measuredWidth
            val height = viewService.rootView.measuredHeight
            viewModel.viewSize = Size(width, height)
            LoggingService.writeLog(TAG, "sendViewSize(rotation : " + rotation.name + ", width : " + viewService.rootView.measuredWidth + ", height : " + viewService.rootView.measuredHeight + ")", EnumLogLevel.DEBUG)
        }

        // The interceptor gets the filled builder and returns the builder that is actually used.
        // It may be the same builder or a changed one.
        val newViewSizeBuilder = viewSizeInterceptor.onViewSizeBuilderReceived(viewSizeBuilder)
        // isStarted comes from AbstractModule. Before start, the built message is parked in
        // viewSize rather than sent, and startInModule delivers it.
        if (isStarted) {
            msgHandler.sendMessage(toString(), newViewSizeBuilder.build())
        } else {
            viewSize = newViewSizeBuilder.build()
        }
    }

    /**
     * Initializes the view with the configuration orientation, then sends the size. sendViewSize
     * reads mainView's layout params, so it must come after viewService.initView.
     */
    fun initView() {
        LoggingService.writeLog(TAG, "Initializing view.", EnumLogLevel.DEBUG)
        viewService.initView(context.resources.configuration.orientation)
        sendViewSize()
    }

    /** PREVIEW LISTENER  */
    override fun onCameraReady(cameraView: SurfaceViewRenderer?) {
        // Hands the renderer, which may be null, to ViewService to place in the layout.
        viewService.addCameraViewToLayout(cameraView)
    }

    /////////////////////
    // Message Methods //
    /////////////////////
    private fun onCustomUiMessage(uiCustom: UICustomMessage) {
        // Logs the text of the custom message, then forwards the whole message to the view model.
        LoggingService.writeLog(TAG, "Receive UIMsg => UI_CUSTOM_MESSAGE : " + uiCustom.text, EnumLogLevel.DEBUG)
        viewModel.dispatch(SdkAction.CustomMessage(uiCustom))
    }

    private fun onClearCustomUiMessage() {
        LoggingService.writeLog(TAG, "Receive UIMsg => CLEAR_CUSTOM_MESSAGE", EnumLogLevel.DEBUG)
        viewModel.dispatch(SdkAction.ClearCustomMessage)
    }

    /**
     * Forwards the custom button message, including its label, to the view model.
     */
    private fun onCustomButton(customButton: CustomButton) {
        LoggingService.writeLog(TAG, "Receive UIMsg => CUSTOM_BUTTON : " + customButton.label, EnumLogLevel.DEBUG)
        viewModel.dispatch(SdkAction.ShowCustomButton(customButton))
    }

    /**
     * Unlike most handlers, the color sequence goes straight to ViewService rather than through
     * the view model. It passes this.toString(), the same sender string sendViewSize uses,
     * together with msgHandler.
     */
    private fun  onColor(colors: ShowColorSequence) {
        LoggingService.writeLog(TAG, "onColor: TS -> " + Timer.getTime(), EnumLogLevel.DEBUG)
        LoggingService.writeLog(TAG, "Receive UIMsg => SHOW_COLOR_SEQ : " + colors.colorsCount, EnumLogLevel.DEBUG)
        viewService.showColorsSeq(colors, this.toString(), msgHandler)
    }

    /**
     * Shows the quad as a debug overlay.
     */
    private fun showDebugQuad(quad: Quad) {
        LoggingService.writeLog(TAG, "Receive UIMsg => Quad : DEBUGCROPMASK", EnumLogLevel.DEBUG)
        viewModel.dispatch(SdkAction.ShowDebugQuad(quad))
    }

    /**
     * The first corner of the Quad gets whichever of leftTop and rightBottom has the smaller x,
     * and the fourth gets the other one; leftBottom and rightTop are passed as they are. Example:
     * leftTop.x 300 and rightBottom.x 100 puts rightBottom first and leftTop last. With equal x,
     * rightBottom goes first and leftTop last, so the two are never duplicated.
     */
    private fun onFaceLocation(face: ZmqProtobuf.FaceLocation) {
        val quad = Quad(
                if (face.wholeFace.leftTop.x < face.wholeFace.rightBottom.x) face.wholeFace.leftTop else face.wholeFace.rightBottom,
                face.wholeFace.leftBottom,
                face.wholeFace.rightTop,
                if (face.wholeFace.leftTop.x >= face.wholeFace.rightBottom.x) face.wholeFace.leftTop else face.wholeFace.rightBottom
        )
        // faceOK from the message becomes the isWithinTarget flag of the face hexagon.
        val isWithinTarget = face.faceOK
        viewModel.dispatch(SdkAction.MoveHexagoneFace(quad, isWithinTarget))
    }

    /**
     * The zoom factor is only logged; only livenessFaceTarget is dispatched, to move the target
     * hexagon.
     */
    private fun onCameraViewTransform(cameraViewTransform: ZmqProtobuf.CameraViewTransform) {
        LoggingService.writeLog(TAG, "onCameraViewTransform => " + cameraViewTransform.zoomFactor, EnumLogLevel.DEBUG)
        viewModel.dispatch(SdkAction.MoveHexagoneTarget(cameraViewTransform.livenessFaceTarget))
    }

    /**
     * Passes the crop mask and its source to the view model, along with the context for building
     * the view.
     */
    private fun onAdjustCrop(adjustCropRequest: AdjustCropRequest) {
        LoggingService.writeLog(TAG, "onAdjustCropRequest => Mask = " + adjustCropRequest.cropMask, EnumLogLevel.DEBUG)
        val cropMask = adjustCropRequest.cropMask
        val source = adjustCropRequest.source
        viewModel.dispatch(SdkAction.ShowAdjustCrop(cropMask, source, context))
    }

    /**
     * Shows the liveness tutorial whose id the message carries.
     */
    private fun onShowLivenessTutorial(tutorialRequest: ShowLivenessTutorial) {
        LoggingService.writeLog(TAG, "onShowLivenessTutorial => tutorial = '" + tutorialRequest.id + "'", EnumLogLevel.DEBUG)
        val id = tutorialRequest.id
        viewModel.dispatch(SdkAction.ShowTutorial(id))
    }

    /**
     * Forwards the whole dialog request, including its type and text, to the view model.
     */
    private fun onShowDialog(dialogRequest: ShowDialog) {
        LoggingService.writeLog(TAG, "onShowDialog => dialog = [" + dialogRequest.dialogType + "] " + dialogRequest.text, EnumLogLevel.DEBUG)
        viewModel.dispatch(SdkAction.ShowDialog(dialogRequest))
    }

    /**
     * Registers the command in both ViewService's and the view model's maps so both resolve the
     * same key. Setting an existing key replaces its command.
     */
    fun setCommand(enumCommand: IEnumCommand, command: Command) {
        viewService.commandList[enumCommand] = command
        viewModel.commandList[enumCommand] = command
    }

    /**
     * Removes the key from both maps, mirroring setCommand.
     */
    fun removeCommand(enumCommand: IEnumCommand) {
        viewService.commandList.remove(enumCommand)
        viewModel.commandList.remove(enumCommand)
    }

    /**
     * Starts NFC only on the second of START_NFC and NFC_READY_TO_START, in either order.
     * START_NFC first sets the flag, then NFC_READY_TO_START hides the loading view and starts
     * NFC. NFC_READY_TO_START first sets the flag and shows the loading view, then START_NFC hides
     * it and starts NFC.
     */
    private fun checkAndStartNfc(readyToStartNfc: Boolean = false) {
        if (isNfcWaitingToStart) {
            viewModel.dispatch(SdkAction.HideLoadingView)
            viewModel.dispatch(SdkAction.StartNfc)
        } else {
            isNfcWaitingToStart = true
            if (readyToStartNfc) viewModel.dispatch(SdkAction.ShowLoadingView(true))
        }
    }

    /**
     * Each branch casts data with as to the payload type it expects, so a null or wrongly typed
     * payload throws. Messages that have no branch are only logged.
     */
    override fun onMsg(msg: EnumMsg, data: Any?) {
        LoggingService.writeLog(TAG, "Receive Msg => $msg", EnumLogLevel.DEBUG)
        when (msg) {
            EnumMsg.PROCESSING_RESULT -> {
                // Acts only when integrity check is in video proof mode and at least one result
                // exists. Only results[0] is looked at.
                val mResult = data as FinalProcessingResults
                // In video proof, only the first result's cropped image is stored
                if (this.captureParams.integrityCheck.videoProof && mResult.resultsCount > 0) {
                    val croppedImage = mResult.getResults(0).cropResult
                    if (croppedImage != null) {
                        // decodeFile returns null when the file cannot be decoded, and that value
                        // is dispatched as it is.
                        val myBitmap = BitmapFactory.decodeFile(croppedImage.image.path)
                        viewModel.dispatch(SdkAction.StoreCroppedBitmap(myBitmap))
                    }
                }
            }
            // SHOW_LOADING, SHOW_INITIALIZATION_SPINNER and SHOW_SCANNER_ANIMATION all show the
            // simple circular loading view, and their hide messages share HideLoadingView.
            EnumMsg.SHOW_LOADING -> viewModel.dispatch(SdkAction.ShowLoadingView(simpleCircular = true))
            EnumMsg.HIDE_LOADING -> viewModel.dispatch(SdkAction.HideLoadingView)
            EnumMsg.COLOR -> {
                val colors = data as ShowColorSequence
                onColor(colors)
            }
            EnumMsg.CUSTOM_BUTTON -> {
                val customButton = data as CustomButton
                onCustomButton(customButton)
            }
            EnumMsg.CUSTOM_MESSAGE -> {
                val uiCustomMessage = data as UICustomMessage
                onCustomUiMessage(uiCustomMessage)
            }
            EnumMsg.CLEAR_CUSTOM_MESSAGE -> onClearCustomUiMessage()
            EnumMsg.DEBUG_QUAD -> {
                val quad = data as Quad
                showDebugQuad(quad)
            }
            EnumMsg.FACE_LOCATION -> {
                val face = data as ZmqProtobuf.FaceLocation
                onFaceLocation(face)
            }
            EnumMsg.CAMERA_VIEW_TRANSFORM -> {
                val cameraViewTransform = data as ZmqProtobuf.CameraViewTransform
                onCameraViewTransform(cameraViewTransform)
            }
            EnumMsg.ADJUST_CROP -> {
                val adjustCropRequest = data as AdjustCropRequest
                onAdjustCrop(adjustCropRequest)
            }
            EnumMsg.LIVENESS_TUTORIAL -> {
                val tutorialRequest = data as ShowLivenessTutorial
                onShowLivenessTutorial(tutorialRequest)
            }
            EnumMsg.DIALOG -> {
                val dialogRequest = data as ShowDialog
                onShowDialog(dialogRequest)
            }
            // The popup actions carry the context. The two verso prompts differ only in whether
            // side 2 is mandatory.
            EnumMsg.PROMPT_SCAN_VERSO_NON_SKIPABLE -> viewModel.dispatch(SdkAction.ShowSide2Popup(mandatorySide2 = true, context = context))
            EnumMsg.PROMPT_SCAN_VERSO_SKIPABLE -> viewModel.dispatch(SdkAction.ShowSide2Popup(mandatorySide2 = false, context = context))
            EnumMsg.PROMPT_RETRY -> viewModel.dispatch(SdkAction.ShowRetryPopup(context = context))
            EnumMsg.START_TOUCH_SCREEN -> viewModel.dispatch(SdkAction.StartFocusOnTouch)
            EnumMsg.STOP_TOUCH_SCREEN -> viewModel.dispatch(SdkAction.StopFocusOnTouch)
            // Starting colors checks the battery, shows the target and face hexagons and hides the
            // custom mask. It then marks colors as started in the view model and starts them in
            // ViewService. END_COLORS reverses each of these steps.
            EnumMsg.START_COLORS -> {
                BatteryUtils.monitorBatteryStatus(context)
                viewModel.dispatch(SdkAction.AddHexagoneTarget)
                viewModel.dispatch(SdkAction.AddHexagoneFace)
                viewModel.dispatch(SdkAction.HideCustomMask)
                viewModel.dispatch(SdkAction.StartColors)
                viewService.startColors()
            }
            EnumMsg.END_COLORS -> {
                BatteryUtils.monitorBatteryStatus(context)
                viewModel.dispatch(SdkAction.HideHexagoneTarget)
                viewModel.dispatch(SdkAction.HideHexagoneFace)
                viewModel.dispatch(SdkAction.ShowCustomMask)
                viewModel.dispatch(SdkAction.EndColors)
                viewService.resetColors()
            }
            EnumMsg.CLEAR -> viewModel.dispatch(SdkAction.HideMessageView)
            EnumMsg.DISPLAY_MOTION -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.DISPLAY_MOTION))
            // Restores the mask and hides both hexagons like END_COLORS, but without EndColors,
            // the battery check or resetting colors.
            EnumMsg.LIVENESS_RESET -> {
                viewModel.dispatch(SdkAction.ShowCustomMask)
                viewModel.dispatch(SdkAction.HideHexagoneFace)
                viewModel.dispatch(SdkAction.HideHexagoneTarget)
            }
            // Each liveness QA message shows its matching message view. The two head-turn messages
            // map to the MOTION_TURN_HEAD entries.
            EnumMsg.LIVENESS_QA_ACQUIRING_DATA -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_ACQUIRING_DATA))
            EnumMsg.LIVENESS_QA_TOO_BLUR -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_TOO_BLUR))
            EnumMsg.LIVENESS_QA_WRONG_EXPOSURE -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_WRONG_EXPOSURE))
            EnumMsg.LIVENESS_QA_EXPOSURE_SIDE -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_EXPOSURE_SIDE))
            EnumMsg.LIVENESS_QA_ROLLING_INTENSITY -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_ROLLING_INTENSITY))
            EnumMsg.LIVENESS_QA_FACE_DETECTION -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_FACE_DETECTION))
            EnumMsg.LIVENESS_QA_TOO_MANY_FACES -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_TOO_MANY_FACES))
            EnumMsg.LIVENESS_QA_FACE_TOO_SMALL -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_FACE_TOO_SMALL))
            EnumMsg.LIVENESS_QA_FACE_TOO_BIG -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_FACE_TOO_BIG))
            EnumMsg.LIVENESS_QA_NOT_CENTERED -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_NOT_CENTERED))
            EnumMsg.LIVENESS_QA_MOTION -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_MOTION))
            EnumMsg.LIVENESS_QA_MOTION_ABORT_TOOBIG -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_MOTION_ABORT_TOOBIG))
            EnumMsg.LIVENESS_QA_MOTION_ABORT_LOSTFACE -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_MOTION_ABORT_LOSTFACE))
            EnumMsg.LIVENESS_QA_MOTION_ABORT_TOOBLURY -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_MOTION_ABORT_TOOBLURY))
            EnumMsg.LIVENESS_QA_MOTION_ABORT_TRANSLATE -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_MOTION_ABORT_TRANSLATE))
            EnumMsg.LIVENESS_QA_TURN_HEAD_RIGHT -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_MOTION_TURN_HEAD_RIGHT))
            EnumMsg.LIVENESS_QA_TURN_HEAD_BACK -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_MOTION_TURN_HEAD_BACK))
            EnumMsg.LIVENESS_QA_SECURE_WAIT -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_SECURE_WAIT))
            EnumMsg.LIVENESS_QA_ENV_TOO_BRIGHT -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_ENV_TOO_BRIGHT))
            EnumMsg.LIVENESS_QA_SCREEN_BRIGHTNESS_TOO_LOW -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_SCREEN_BRIGHTNESS_TOO_LOW))
            EnumMsg.SHOW_FLASH -> viewModel.dispatch(SdkAction.ShowFlash)
            EnumMsg.HIDE_FLASH -> viewModel.dispatch(SdkAction.HideFlash)
            EnumMsg.OCR_SUCCEEDED_WITHOUT_MRZ_DOCUMENT -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.OCR_SUCCEEDED_WITHOUT_MRZ_DOCUMENT))
            EnumMsg.OCR_SUCCEEDED_WITHOUT_MRZ_THIS_SIDE -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.OCR_SUCCEEDED_WITHOUT_MRZ_THIS_SIDE))
            EnumMsg.SHOW_MANUAL_BUTTON -> viewModel.dispatch(SdkAction.ShowManualButton)
            EnumMsg.HIDE_MANUAL_BUTTON -> viewModel.dispatch(SdkAction.HideManualButton)
            EnumMsg.SHOW_ZOOM -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.SHOW_ZOOM))
            // Dispatches the generic HideMessageView, so any message view on screen is hidden, not
            // only the zoom one.
            EnumMsg.HIDE_ZOOM -> viewModel.dispatch(SdkAction.HideMessageView)
            EnumMsg.IMAGE_BLUR -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.IMAGE_BLUR))
            EnumMsg.IMAGE_GLARE -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.IMAGE_GLARE))
            EnumMsg.IMAGE_OK -> {} // no UI action
            EnumMsg.FALCON_NETWORK_RECO_LATER_GENERIC -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.FALCON_NETWORK_RECO_LATER_GENERIC))
            EnumMsg.FALCON_NETWORK_RECO_LATER_SATURATED -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.FALCON_NETWORK_RECO_LATER_SATURATED))
            EnumMsg.FALCON_NETWORK_ABORTED_TOKEN -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.FALCON_NETWORK_ABORTED_TOKEN))
            EnumMsg.HIDE_CONFIRM -> viewModel.dispatch(SdkAction.HidePopup)
            EnumMsg.HIDE_MASK -> {
                viewModel.dispatch(SdkAction.HideMask)
                viewModel.dispatch(SdkAction.HideDebugQuad)
            }
            // OCR_FAILED shows the DISPLAY_MRZ view. OCR_CHECKSUM_KO below reuses the
            // OCR_SUCCEEDED_WITHOUT_MRZ_DOCUMENT view.
            EnumMsg.OCR_FAILED -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.DISPLAY_MRZ))
            EnumMsg.ENABLE_LOGO -> viewModel.dispatch(SdkAction.ShowLogo)
            EnumMsg.SHOW_INITIALIZATION_SPINNER -> viewModel.dispatch(SdkAction.ShowLoadingView(simpleCircular = true))
            EnumMsg.HIDE_INITIALIZATION_SPINNER -> viewModel.dispatch(SdkAction.HideLoadingView)
            EnumMsg.PICTURE_IN_PROGRESS -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.DISPLAY_APPERTURE))
            // Clears the mask and the message before showing the loading view.
            // HIDE_SCANNER_ANIMATION only hides the loading view and does not bring the mask back.
            EnumMsg.SHOW_SCANNER_ANIMATION -> {
                viewModel.dispatch(SdkAction.HideMask)
                viewModel.dispatch(SdkAction.HideMessageView)
                viewModel.dispatch(SdkAction.ShowLoadingView(simpleCircular = true))
            }
            EnumMsg.OCR_CHECKSUM_KO -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.OCR_SUCCEEDED_WITHOUT_MRZ_DOCUMENT))
            EnumMsg.OCR_BAD_DOCTYPE -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.REJECTED_DOCUMENT))
            EnumMsg.HIDE_SCANNER_ANIMATION -> viewModel.dispatch(SdkAction.HideLoadingView)
            EnumMsg.QUAD -> {
                val quadToUpdate = data as Quad
                LoggingService.writeLog(TAG, "Receive quad => $quadToUpdate", EnumLogLevel.DEBUG)
                // An empty quad falls back to the default mask; any other quad moves the mask to
                // its corners.
                if (quadToUpdate.isEmpty) {
                    viewModel.dispatch(SdkAction.ShowMask)
                } else {
                    viewModel.dispatch(SdkAction.UpdateMask(quadToUpdate))
                }
            }
            EnumMsg.DISPLAY_PROGRESS_BAR -> {
                // The Boolean payload is passed as ShowLoadingView's first argument.
                val displayCircularProgress = data as Boolean
                viewModel.dispatch(SdkAction.ShowLoadingView(displayCircularProgress))
            }
            EnumMsg.HIDE_PROGRESS_BAR -> viewModel.dispatch(SdkAction.HideLoadingView)
            EnumMsg.DATA -> {
                // The data to show is displayed in a confirmation popup.
                val dataToShow = data as Data
                viewModel.dispatch(SdkAction.ShowConfirmPopup(dataToShow, context))
            }
            EnumMsg.DEBUG_MASK -> {
                val maskRequest = data as ShowMask
                // The corners are passed in their message order without the x-based swap that
                // onFaceLocation applies. The mask id and color travel with them.
                val quad = Quad(maskRequest.m.leftTop, maskRequest.m.leftBottom, maskRequest.m.rightTop, maskRequest.m.rightBottom)
                viewModel.dispatch(SdkAction.UpdateDebugMask(quad, maskRequest.id, maskRequest.color))
            }
            EnumMsg.DEBUG_TEXT -> {
                val textRequest = data as ShowText
                viewModel.dispatch(SdkAction.UpdateDebugText(textRequest.text))
            }
            EnumMsg.START_NFC -> {
                checkAndStartNfc()
            }
            EnumMsg.NFC_READY_TO_START -> {
                checkAndStartNfc(true)
            }
            EnumMsg.NFC_RESULT -> {
                // 100 marks the read as complete before the bottom sheet is hidden. The timer is
                // cancelled first, so no later tick lowers it again.
                emrtdTimerFakeProgress?.cancel()
                viewModel.dispatch(SdkAction.UpdateEmrtdProgress(100))
                viewModel.dispatch(SdkAction.HideEmrtdBottomSheet)
            }
            EnumMsg.CHIP_FOUND -> {
                viewModel.dispatch(SdkAction.NfcFound)
                viewModel.dispatch(SdkAction.ShowEmrtdBottomSheet)

                // The timer ticks about once per second for 10 s, adding 1 to the progress and
                // stopping at 10. After 5 ticks the bar shows 5, and it never passes 10.
                // NFC_RESULT later sets it to 100. onFinish does nothing, so the last value stays.
                // The reference is kept so NFC_RESULT, NFC_ERROR, a new CHIP_FOUND and destroy can
                // cancel it.
                emrtdTimerFakeProgress?.cancel()
                // CountDownTimer posts its ticks through a Handler, so CHIP_FOUND has to be
                // handled on a thread that has a Looper. The ticks run on that thread.
                emrtdTimerFakeProgress = object : CountDownTimer(10000, 1000) {
                    var progress = 0
                    override fun onTick(millisUntilFinished: Long) {
                        if (progress != 10) {
                            progress++
                        }
                        viewModel.dispatch(SdkAction.UpdateEmrtdProgress(progress))
                    }

                    override fun onFinish() {}
                }.start()
            }
            // Forwards the back press during NFC to the view model.
            EnumMsg.NFC_BACK_PRESSED -> {
                viewModel.dispatch(SdkAction.NfcBackPressed)
            }
            // Stops the fake progress and hides the bottom sheet without setting progress to 100,
            // unlike NFC_RESULT. The cancelled timer stays referenced; cancelling it again later
            // has no effect.
            EnumMsg.NFC_ERROR -> {
                if (emrtdTimerFakeProgress != null) {
                    emrtdTimerFakeProgress?.cancel()
                }
                viewModel.dispatch(SdkAction.HideEmrtdBottomSheet)
            }
            // Video ID scan guidance. GET_DOCUMENT_CENTERED and DOCUMENT_LOST show the X-axis tilt
            // animation, the tilt, record-pending and without-QA messages fade it out, and
            // CAPTURE_FINISHED stops it.
            EnumMsg.VIDEOIDSCAN_DOCUMENT_NOT_FOUND -> showMessage(EnumMessageView.VIDEOIDSCAN_DOCUMENT_NOT_FOUND)
            EnumMsg.VIDEOIDSCAN_GET_DOCUMENT_CENTERED -> {
                showMessage(EnumMessageView.VIDEOIDSCAN_GET_DOCUMENT_CENTERED)
                viewModel.dispatch(SdkAction.ShowVideoIdScanTiltDocumentXAxisAnimation)
            }
            EnumMsg.VIDEOIDSCAN_GET_DOCUMENT_CLOSER -> showMessage(EnumMessageView.VIDEOIDSCAN_GET_DOCUMENT_CLOSER)
            EnumMsg.VIDEOIDSCAN_GET_DOCUMENT_FURTHER -> showMessage(EnumMessageView.VIDEOIDSCAN_GET_DOCUMENT_FURTHER)
            EnumMsg.VIDEOIDSCAN_TILT_DOCUMENT_HORIZONTALLY -> {
                showMessage(EnumMessageView.VIDEOIDSCAN_TILT_DOCUMENT_HORIZONTALLY)
                fadeOutTiltDocumentAnimation()
            }
            EnumMsg.VIDEOIDSCAN_TILT_DOCUMENT_VERTICALLY -> {
                showMessage(EnumMessageView.VIDEOIDSCAN_TILT_DOCUMENT_VERTICALLY)
                fadeOutTiltDocumentAnimation()
            }
            EnumMsg.VIDEOIDSCAN_RECORD_PENDING -> {
                showMessage(EnumMessageView.VIDEOIDSCAN_RECORD_PENDING)
                fadeOutTiltDocumentAnimation()
            }
            EnumMsg.VIDEOIDSCAN_DOCUMENT_LOST -> {
                showMessage(EnumMessageView.VIDEOIDSCAN_DOCUMENT_LOST)
                showTiltDocumentXAxisAnimation()
            }
            EnumMsg.VIDEOIDSCAN_DOC_ACQUISITION_PROGRESS -> {
                // The acquisition Progress is forwarded unchanged to drive the progress timer.
                val progress = data as Progress
                viewModel.dispatch(SdkAction.ShowVideoIdScanProgressTimer(progress))
            }
            EnumMsg.VIDEOIDSCAN_CAPTURE_FINISHED -> {
                // Ends the capture UI by stopping the tilt animation and hiding the mask, the
                // message and the QA step.
                stopTiltDocumentAnimation()
                viewModel.dispatch(SdkAction.HideMask)
                viewModel.dispatch(SdkAction.HideMessageView)
                viewModel.dispatch(SdkAction.HideVideoIdScanQaStep)
            }
            // QA steps follow the torch: on shows step 1 and off shows step 2.
            // VIDEOIDSCAN_CAPTURE_WITHOUT_QA shows the manual step 3, hides both hexagons and
            // fades out the tilt animation.
            EnumMsg.VIDEOIDSCAN_CAPTURE_TORCH_ON -> {
                viewModel.dispatch(SdkAction.ShowVideoIdScanQaStep(VideoIdScanQaStep.STEP1_FLASH_ON))
            }
            EnumMsg.VIDEOIDSCAN_CAPTURE_TORCH_OFF -> {
                viewModel.dispatch(SdkAction.ShowVideoIdScanQaStep(VideoIdScanQaStep.STEP2_FLASH_OFF))
            }
            EnumMsg.VIDEOIDSCAN_CAPTURE_WITHOUT_QA -> {
                viewModel.dispatch(SdkAction.ShowVideoIdScanQaStep(VideoIdScanQaStep.STEP3_MANUAL))
                viewModel.dispatch(SdkAction.HideHexagoneFace)
                viewModel.dispatch(SdkAction.HideHexagoneTarget)
                fadeOutTiltDocumentAnimation()
            }
            // The face-target and hold-position prompts dispatch ShowMessageView directly, which
            // is the same action showMessage builds.
            EnumMsg.VIDEOIDSCAN_PUT_FACE_IN_TARGET -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.VIDEOIDSCAN_PUT_FACE_IN_TARGET))
            EnumMsg.VIDEOIDSCAN_HOLD_POSITION -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.VIDEOIDSCAN_HOLD_POSITION))
            else -> LoggingService.writeLog(TAG, "Unhandled msg: $msg", EnumLogLevel.DEBUG)
        }
    }

    /**
     * Asks the view model to redraw, giving it the context.
     */
    fun redraw() {
        viewModel.dispatch(SdkAction.Redraw(context))
    }

    /**
     * Shows the animation of tilting the document on the X axis.
     */
    private fun showTiltDocumentXAxisAnimation() {
        viewModel.dispatch(SdkAction.ShowVideoIdScanTiltDocumentXAxisAnimation)
    }

    /**
     * Stops the tilt animation.
     */
    private fun stopTiltDocumentAnimation() {
        viewModel.dispatch(SdkAction.StopVideoIdScanTiltDocumentAnimation)
    }

    /**
     * Fades out the tilt animation.
     */
    private fun fadeOutTiltDocumentAnimation() {
        viewModel.dispatch(SdkAction.FadeOutVideoIdScanTiltDocumentAnimation)
    }

    /**
     * Shared by the video ID scan branches to show one message view.
     */
    private fun showMessage(message: EnumMessageView) {
        viewModel.dispatch(SdkAction.ShowMessageView(message))
    }

    // Emrtd Only
    var emrtdTimerFakeProgress: CountDownTimer? = null

    /**
     * Delegates to ViewService to clear its eMRTD observer.
     */
    fun clearEmrtdObserver() {
        viewService.clearEmrtdObserver()
    }

    companion object {
        private const val TAG = "UIModule"
    }

    /**
     * Runs after the property initializers above. Injection comes first so viewSizeInterceptor is
     * ready. The view model is then fetched and given the theme, day/night theme, resources and
     * app theme before ViewService is built with it.
     */
    init {
        LoggingService.writeLog(TAG, "Create UI Module", EnumLogLevel.INFO)
        Idcheckio.sdkAppComponent.inject(this)
        // An anonymous ViewModelStoreOwner wraps idcheckioView's store, so the provider reuses the
        // SdkViewModel already held there or creates one in that store.
        viewModel = ViewModelProvider(object : ViewModelStoreOwner { override val viewModelStore = idcheckioView.sdkViewModelStore }).get(SdkViewModel::class.java)
        viewModel.theme = theme
        viewModel.dayNightTheme = dayNightTheme
        viewModel.resources = context.resources
        viewModel.appTheme = context.theme
        viewService = ViewService(rootView, context, this, theme, viewModel, idcheckioView)
    }
}
