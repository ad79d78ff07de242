/*
 * Turns each SdkAction into a new SdkState by copying the affected sub-state through updateState,
 * and runs side effects by looking up a Command in commandList by its IEnumCommand key. The
 * lateinit fields (resources, appTheme, captureParams, viewSize, theme, dayNightTheme) must be
 * assigned before any action that reads them. Three private fields carry data from one action to a
 * later one. The stored QA step changes the mask border and its prompts, the stored cropped bitmap
 * feeds the tilt animation, and the stored eMRTD command waits until the bottom sheet is hidden.
 * Private helpers compute the hexagon reference square, popup layout params, custom-message slots
 * and bottom-sheet tip lists.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.welnolin.idcheckio.sdk.BuildConfig
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.CustomUiMessage
import com.welnolin.idcheckio.sdk.bean.DayNightTheme
import com.welnolin.idcheckio.sdk.bean.DebugMask
import com.welnolin.idcheckio.sdk.bean.EnumExtraParameters
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.EnumParameters
import com.welnolin.idcheckio.sdk.bean.Orientation
import com.welnolin.idcheckio.sdk.bean.PopupView
import com.welnolin.idcheckio.sdk.bean.Quad
import com.welnolin.idcheckio.sdk.bean.Theme
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.interfaces.camera.Size
import com.welnolin.idcheckio.sdk.module.ui.command.AcceptAdjustCrop
import com.welnolin.idcheckio.sdk.module.ui.command.Command
import com.welnolin.idcheckio.sdk.module.ui.command.ConfirmDialogClick
import com.welnolin.idcheckio.sdk.module.ui.command.CustomButtonClick
import com.welnolin.idcheckio.sdk.module.ui.command.EnumCommand
import com.welnolin.idcheckio.sdk.module.ui.command.EnumCommandInternal
import com.welnolin.idcheckio.sdk.module.ui.command.IEnumCommand
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.service.view.TiltingDocumentAnimator
import com.welnolin.idcheckio.sdk.service.view.Tutorial
import com.welnolin.idcheckio.sdk.service.view.Tutorial.Step
import com.welnolin.idcheckio.sdk.service.view.Tutorial.StepCategory
import com.welnolin.idcheckio.sdk.service.view.mvi.state.AdjustCropState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.CustomMaskState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.DebugQuadState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.DebugTextState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.DialogState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.DialogType
import com.welnolin.idcheckio.sdk.service.view.mvi.state.FaceCropState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.ImageCropState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.LoadingState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.ManualButtonState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.MaskState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.MessageViewState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.QaStepState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.RotationState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.TiltDocumentAnimationState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.TimerState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.TorchState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.TutorialState
import com.welnolin.idcheckio.sdk.utils.Timer
import com.welnolin.idcheckio.sdk.utils.ViewUtils
import com.welnolin.idcheckio.sdk.utils.allParents
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse
import kotlin.math.roundToInt

/**
 * Holds both the UI state and the routing of user and engine events to commands. Actions that draw
 * colours call the colour getters, which read theme, dayNightTheme, appTheme and resources, so
 * those must be set first or Kotlin throws UninitializedPropertyAccessException.
 */
internal class SdkViewModel : BaseViewModel() {
    companion object {
        /**
         * Tag for every LoggingService entry written by handle.
         */
        private const val TAG = "SdkViewModel"
    }

    init {
        // Seeds the base class with a default SdkState, so the first updateState has a state to
        // copy.
        init(SdkState())
    }

    /**
     * Commands the view model can execute, by identifier
     */
    val commandList: MutableMap<IEnumCommand, Command> = hashMapOf()
    /**
     * Used with appTheme by ViewUtils.getColorForId to resolve the day/night fallback colours.
     */
    lateinit var resources: Resources
    lateinit var appTheme: Resources.Theme
    /**
     * Assigned by SdkAction.SetCaptureParams. ShowManualButton reads ORIENTATION from it, so that
     * action must come later.
     */
    lateinit var captureParams: CaptureParams

    /**
     * VideoIdScan QA step and the cropped image shown in the tilt animation
     */
    private var videoIdScanStep: VideoIdScanQaStep? = null
    /**
     * Written by StoreCroppedBitmap and read when the X-axis tilt animation starts. If nothing was
     * stored, the animation gets a null bitmap.
     */
    private var tempCroppedImage: Bitmap? = null

    /** What the chip tips' button runs once it has hidden the sheet. */
    private var emrtdCommand: Command? = null

    /**
     * Screen size used by getHexagoneQuad to place the reference square for the hexagon target and
     * face overlays.
     */
    lateinit var viewSize: Size

    /**
     * Theme
     */
    lateinit var theme: Theme
    /**
     * Supplies colour resource ids used whenever the matching Theme colour is null.
     */
    lateinit var dayNightTheme: DayNightTheme

    /**
     * Theme color if set, otherwise the day/night theme default
     */
    private val borderColor get() = theme.borderColor ?: ViewUtils.getColorForId(dayNightTheme.borderColor, appTheme, resources)
    /**
     * Getters are evaluated on every access, so an action such as Redraw picks up whatever theme
     * is current at that moment.
     */
    internal val backgroundColor get() = theme.backgroundColor ?: ViewUtils.getColorForId(dayNightTheme.backgroundColor, appTheme, resources)
    /**
     * Always resolves the fixed popup white resource; theme has no effect on it.
     */
    internal val sdkBackgroundColor get() = ViewUtils.getColorForId(R.color.idcheckio_sdk_white_popup, appTheme, resources)
    /**
     * Primary colour used for buttons, tutorial sheets, the crop editor, the eMRTD sheet and the
     * confirmation popups.
     */
    internal val primaryColor get() = theme.primaryColor ?: ViewUtils.getColorForId(dayNightTheme.primaryColor, appTheme, resources)
    /**
     * Text colour for message views and popups, again taking theme first and the day/night
     * resource second.
     */
    internal val foregroundColor get() = theme.foregroundColor ?: ViewUtils.getColorForId(dayNightTheme.foregroundColor, appTheme, resources)

    /**
     * True from ShowVideoIdScanQaStep until HideVideoIdScanQaStep clears the step. ShowMask uses
     * it to allow guidance errors.
     */
    internal val isDoingVideoIdScan get() = videoIdScanStep != null

    /**
     * Logs every action at VERBOSE level, then runs exactly one branch. Most branches replace one
     * sub-state; some also execute a command. A missing command key is ignored through the safe
     * call.
     */
    override fun handle(action: SdkAction, state: SdkState) {
        // The log line uses the action's toString, so data carried by an action appears in verbose
        // logs.
        LoggingService.writeLog(TAG, action.toString(), EnumLogLevel.VERBOSE)
        when (action) {
            is SdkAction.SetCaptureParams -> {
                // Replaces the stored params on each call.
                captureParams = action.captureParams
                // Compared to true so that a null or non-Boolean default counts as off. The flag
                // is only ever switched on here, never reset to false.
                if (captureParams.getExtraParameterOrDefault(EnumExtraParameters.CONFIRM_ABORT) == true) {
                    // NfcBackPressed later reads this flag to decide between asking for
                    // confirmation and leaving at once.
                    updateState { it.copy(actionState = it.actionState.copy(isConfirmAbortActivated = true)) }
                }
            }
            is SdkAction.ShowLogo -> updateState { it.copy(isActionBarVisible = true) }
            is SdkAction.ShowLoadingView -> updateState { s ->
                val showRadarAnim = action.child is Tutorial
                // The radar animation is enabled only when the child shown in the loading sheet is
                // a Tutorial.
                s.copy(
                    loadingState = s.loadingState.copy(
                        child = action.child,
                        titleId = action.titleId,
                        showRadarAnim = showRadarAnim,
                        isVisible = true
                    )
                )
            }
            is SdkAction.HideLoadingView -> updateState { it.copy(loadingState = LoadingState()) }
            is SdkAction.ShowMask -> updateState {
                // During the two flash steps the border is transparent. With no QA step (null) or
                // any other step, the theme border colour is used. For example, STEP1_FLASH_ON
                // gives Color.TRANSPARENT and STEP3_MANUAL gives borderColor.
                val maskBorderColor = videoIdScanStep?.let { step ->
                    when (step) {
                        // No border during flash animation
                        VideoIdScanQaStep.STEP1_FLASH_ON, VideoIdScanQaStep.STEP2_FLASH_OFF -> Color.TRANSPARENT
                        else -> borderColor
                    }
                } ?: run { borderColor }

                // Builds the new mask sub-state. Guidance errors are allowed whenever any QA step
                // is set, but the glare prompt is allowed only in STEP3_MANUAL.
                it.maskState.copy(
                    isVisible = true,
                    borderColor = maskBorderColor,
                    canShowGuidanceError = isDoingVideoIdScan,
                    canShowGlarePrompt = (videoIdScanStep == VideoIdScanQaStep.STEP3_MANUAL)
                )
            }
            is SdkAction.HideMask -> updateState { it.copy(maskState = MaskState()) }
            is SdkAction.UpdateMask -> updateState {
                // The same quad goes into both quad and debugQuad, so the debug outline follows
                // the live mask.
                it.copy(
                    maskState = it.maskState.copy(
                        quad = action.quad,
                        debugQuad = action.quad,
                        title = action.title,
                        subTitle = action.subtitle,
                        mrzMask = action.mrzMask
                    )
                )
            }
            is SdkAction.ShowVideoIdScanProgressTimer -> {
                // Starts from a fresh visible TimerState, which drops any earlier progress fields
                // before the next update fills them.
                updateState { it.copy(timerState = TimerState(isVisible = true)) }
                // Second update sets progress and total input time on top of the reset state, so
                // the two calls must stay in this order.
                updateState { it.copy(timerState = it.timerState.copy(timerProgress = action.progressPercent, totalTimeMillis = action.totalInputTime)) }
            }
            is SdkAction.ShowDebugQuad -> {
                // Shown only for a non-empty quad in a build whose BUILD_TYPE is "debug". In any
                // other build every ShowDebugQuad resets the overlay to hidden.
                if (!action.quad.isEmpty && BuildConfig.BUILD_TYPE == "debug") {
                    // show and update quad
                    updateState {
                        it.copy(
                            debugQuadState = it.debugQuadState.copy(
                                isVisible = true,
                                quad = action.quad
                            )
                        )
                    }
                } else {
                    // hide quad
                    updateState { it.copy(debugQuadState = DebugQuadState()) }
                }
            }
            is SdkAction.HideDebugQuad -> {
                // Resets to the default DebugQuadState, the same result as the hide branch of
                // ShowDebugQuad.
                updateState { it.copy(debugQuadState = DebugQuadState()) }
            }
            is SdkAction.ShowFlash -> {
                // Keeps isFlashPressed, so a torch the user had switched on is restored when the
                // button reappears.
                updateState { it.copy(torchState = it.torchState.copy(isVisible = true)) }
                // Reads the view model's current state property, not the state argument passed to
                // handle.
                if (this.state.torchState.isFlashPressed) {
                    // Restarts the torch only when the pressed flag survived; nothing happens if
                    // StartFlash is not registered.
                    commandList[EnumCommand.StartFlash]?.execute()
                }
            }
            is SdkAction.HideFlash -> {
                // Replacing with a default TorchState drops the pressed flag along with
                // visibility, and the torch is then stopped.
                updateState { it.copy(torchState = TorchState()) }
                commandList[EnumCommand.StopFlash]?.execute()
            }
            is SdkAction.SwitchFlash -> {
                // Toggles the pressed flag and runs the matching command, so the flag and the
                // torch switch together.
                if (this.state.torchState.isFlashPressed) {
                    updateState { it.copy(torchState = it.torchState.copy(isFlashPressed = false)) }
                    commandList[EnumCommand.StopFlash]?.execute()
                } else {
                    updateState { it.copy(torchState = it.torchState.copy(isFlashPressed = true)) }
                    commandList[EnumCommand.StartFlash]?.execute()
                }
            }
            is SdkAction.ShowManualButton -> updateState {
                // Precondition: the ORIENTATION parameter must be an Orientation instance,
                // otherwise the cast throws ClassCastException.
                it.manualButtonState.copy(
                    isVisible = true,
                    orientation = captureParams.getParameterOrDefault(EnumParameters.ORIENTATION) as Orientation
                )
            }
            is SdkAction.HideManualButton -> updateState { it.copy(manualButtonState = ManualButtonState()) }
            is SdkAction.ManualButtonClick -> commandList[EnumCommand.TakePicture]?.execute()
            is SdkAction.ShowConfirmPopup -> {
                // Chooses the popup in priority order. A known document type uses the extraction
                // result. Otherwise a crop result is shown with its image status as title, then a
                // source image with status OK. If none exists, the result is null. A null
                // confirmRequest throws through the not-null assertions.
                val popupView: PopupView? = if (action.data.confirmRequest!!.data.extractResult.document.classInfo.type != ZmqProtobufResponse.ClassInfo.DocumentType.UNKNOWN) {
                    ViewUtils.createPopupViewFromExtractedResult(action.data.confirmRequest!!.data.extractResult, action.context, primaryColor, foregroundColor)
                } else {
                    if (action.data.confirmRequest!!.data.hasCropResult()) {
                        val popupView = ViewUtils.createPopupViewFromCropResults(action.data.confirmRequest!!.data.cropResult.image, action.context, primaryColor, foregroundColor)
                        // Maps the crop image status to a title string; any status other than
                        // blur, glare or ok falls back to the unknown string.
                        val status: Int = when (action.data.confirmRequest!!.data.cropResult.imageStatus) {
                            ZmqProtobufResponse.SmartCropResult.ImageStatus.IMAGE_BLUR -> R.string.idcheckio_sdk_status_blur
                            ZmqProtobufResponse.SmartCropResult.ImageStatus.IMAGE_GLARE -> R.string.idcheckio_sdk_status_glare
                            ZmqProtobufResponse.SmartCropResult.ImageStatus.IMAGE_OK -> R.string.idcheckio_sdk_status_ok
                            else -> R.string.idcheckio_sdk_status_unknown
                        }
                        // Adds the status as a TITLE field whose value is a string resource id,
                        // not literal text.
                        popupView.fieldList.add(
                            PopupView.Field(
                                id = R.id.idcheckio_sdk_popup_title,
                                fieldsType = PopupView.FieldsType.TITLE,
                                value = status,
                                valueType = PopupView.ValueType.RESSOURCE
                            )
                        )
                        popupView
                    } else if (action.data.confirmRequest!!.data.hasSource()) {
                        // Source-only requests reuse the crop popup builder with the raw source
                        // and always report status OK.
                        val popupView = ViewUtils.createPopupViewFromCropResults(action.data.confirmRequest!!.data.source, action.context, primaryColor, foregroundColor)
                        popupView.fieldList.add(
                            PopupView.Field(
                                id = R.id.idcheckio_sdk_popup_title,
                                fieldsType = PopupView.FieldsType.TITLE,
                                value = R.string.idcheckio_sdk_status_ok,
                                valueType = PopupView.ValueType.RESSOURCE
                            )
                        )
                        popupView
                    } else {
                        // Reached when the request holds no known document, no crop result and no
                        // source.
                        LoggingService.writeLog(TAG, "Neither document or crop in confirmRequest", EnumLogLevel.DEBUG)
                        null
                    }
                }
                // A built popup is shown and waits for the user.
                popupView?.let {
                    updateState { it.copy(popupState = popupView) }
                }
                    ?: run {
                        // With nothing to show, the results are accepted at once so the flow does
                        // not stall.
                        commandList[EnumCommand.AcceptResults]?.execute()
                    }
            }
            is SdkAction.AcceptConfirmPopup -> {
                // An empty PopupView is the hidden state; it is set before AcceptResults runs.
                updateState { it.copy(popupState = PopupView()) }
                commandList[EnumCommand.AcceptResults]?.execute()
            }
            is SdkAction.DeclineConfirmPopup -> {
                updateState { it.copy(popupState = PopupView()) }
                // Same hide step as accept, followed by the decline command instead.
                commandList[EnumCommand.DeclineResults]?.execute()
            }
            is SdkAction.ShowSide2Popup -> {
                // Popup buttons hold SdkActions, so a tap comes back through handle as
                // AcceptSide2Popup or DeclineSide2Popup.
                val popupView = PopupView()
                popupView.popupId = R.layout.idcheckio_sdk_verso_view

                popupView.okButtonAction = SdkAction.AcceptSide2Popup
                popupView.koButtonAction = SdkAction.DeclineSide2Popup
                // Margins are computed in pixels from the density of the context the action
                // carries.
                popupView.cllp = createPopupLayoutParams(action.context.resources.displayMetrics.density)
                // Fields are added into the popup's list in place; action.isSkipHidden is passed
                // through to control the skip option.
                ViewUtils.createFieldsForVerso(popupView.fieldList, action.isSkipHidden, primaryColor, foregroundColor, action.context)
                updateState { it.copy(popupState = popupView) }
            }
            is SdkAction.AcceptSide2Popup -> {
                updateState { it.copy(popupState = PopupView()) }
                // Hides the popup, then starts the second-side scan.
                commandList[EnumCommand.ScanVerso]?.execute()
            }
            is SdkAction.DeclineSide2Popup -> {
                updateState { it.copy(popupState = PopupView()) }
                // Hides the popup, then skips the second side.
                commandList[EnumCommand.SkipVerso]?.execute()
            }
            is SdkAction.ShowRetryPopup -> {
                // Only the ok action is set; the retry view has no ko action.
                val popupView = PopupView()
                popupView.popupId = R.layout.idcheckio_sdk_retry_view
                popupView.okButtonAction = SdkAction.ShowRetryPopup.Retry
                popupView.cllp = createPopupLayoutParams(action.context.resources.displayMetrics.density)
                updateState { it.copy(popupState = popupView) }
            }
            is SdkAction.ShowRetryPopup.Retry -> {
                updateState { it.copy(popupState = PopupView()) }
                // The retry command runs only after the popup has been cleared.
                commandList[EnumCommand.ConfirmRetry]?.execute()
            }
            is SdkAction.HidePopup -> updateState { it.copy(popupState = PopupView()) }
            is SdkAction.ShowMessageView -> {
                // The text comes from appTheme.resources, and the background is the theme
                // background passed with alpha argument 90. forcePosition is copied from the
                // action.
                updateState {
                    it.copy(
                        messageViewState = it.messageViewState.copy(
                            isVisible = true,
                            message = appTheme.resources.getString(action.messageID),
                            backgroundColor = ViewUtils.getColorWithApha(backgroundColor, 90),
                            textColor = foregroundColor,
                            forcePosition = action.forcePosition
                        )
                    )
                }
            }
            is SdkAction.HideMessageView -> updateState { it.copy(messageViewState = MessageViewState()) }
            is SdkAction.AddHexagoneTarget -> {
                // Only makes the target visible; its offset and scale come from
                // MoveHexagoneTarget.
                updateState {
                    it.copy(
                        imageCropState = it.imageCropState.copy(
                            isVisible = true
                        )
                    )
                }
            }
            is SdkAction.MoveHexagoneTarget -> {
                // Offset and scale are measured against the square from getHexagoneQuad.
                val hexagoneQuad = getHexagoneQuad(viewSize)
                val quad = action.quad

                // Only leftTop and rightBottom are used, so the quad is treated as an axis-aligned
                // box. With a 1080x1920 view the square runs from (0,420) to (1080,1500). A quad
                // from (200,600) to (740,1140) gives scale 540/1080 = 0.5.
                val scale = (quad.rightBottom.x - quad.leftTop.x).toFloat() / (hexagoneQuad.rightBottom.x - hexagoneQuad.leftTop.x)
                // Horizontal centre offset. In the example, (200+740)/2 - (0+1080)/2 = 470 - 540 =
                // -70.
                val dx = (quad.leftTop.x + quad.rightBottom.x) / 2f - (hexagoneQuad.leftTop.x + hexagoneQuad.rightBottom.x) / 2f
                // Vertical centre offset. In the example, (600+1140)/2 - (420+1500)/2 = 870 - 960
                // = -90. A zero-width square gives an Infinity or NaN scale rather than an
                // exception, because this is Float division.
                val dy = (quad.leftTop.y + quad.rightBottom.y) / 2f - (hexagoneQuad.leftTop.y + hexagoneQuad.rightBottom.y) / 2f
                updateState { it.copy(imageCropState = it.imageCropState.copy(dx = dx, dy = dy, scale = scale)) }
            }
            is SdkAction.HideHexagoneTarget -> updateState { it.copy(imageCropState = ImageCropState()) }
            is SdkAction.AddHexagoneFace -> updateState {
                it.copy(
                    faceCropState = it.faceCropState.copy(
                        isVisible = true
                    )
                )
            }
            is SdkAction.MoveHexagoneFace -> {
                val quad: Quad = action.quad
                when {
                    // A degenerate quad, where both corners are equal, only turns the face overlay
                    // red and leaves its position unchanged.
                    quad.leftTop == quad.rightBottom -> updateState {
                        it.copy(
                            faceCropState = it.faceCropState.copy(color = Color.RED)
                        )
                    }
                    // A face reported as OK turns green; dx, dy and scale keep their previous
                    // values.
                    action.faceOk -> updateState {
                        it.copy(
                            faceCropState = it.faceCropState.copy(color = Color.GREEN)
                        )
                    }
                    else -> {
                        // Otherwise the overlay turns red and is moved and scaled with the same
                        // arithmetic as MoveHexagoneTarget.
                        val hexagoneQuad = getHexagoneQuad(viewSize)
                        val scale = (quad.rightBottom.x - quad.leftTop.x).toFloat() / (hexagoneQuad.rightBottom.x - hexagoneQuad.leftTop.x)
                        val dx = (quad.leftTop.x + quad.rightBottom.x) / 2f - (hexagoneQuad.leftTop.x + hexagoneQuad.rightBottom.x) / 2f
                        val dy = (quad.leftTop.y + quad.rightBottom.y) / 2f - (hexagoneQuad.leftTop.y + hexagoneQuad.rightBottom.y) / 2f
                        updateState { it.copy(faceCropState = it.faceCropState.copy(color = Color.RED, dx = dx, dy = dy, scale = scale)) }
                    }
                }
            }
            is SdkAction.HideHexagoneFace -> updateState { it.copy(faceCropState = FaceCropState()) }
            is SdkAction.ShowCustomMask -> updateState { it.copy(customMaskState = it.customMaskState.copy(isVisible = true)) }
            is SdkAction.HideCustomMask -> updateState { it.copy(customMaskState = CustomMaskState()) }
            is SdkAction.CustomMessage -> {
                // The list taken from the state argument is changed in place by
                // updateCustomMessageList, then written back.
                val messageList = state.customUiMessageState.messageList
                // True when every stored message is blank, which tells the view to clear the
                // custom text.
                val isClearedMessage = updateCustomMessageList(messageList, action.uiCustom)
                // The same list instance is stored again together with the clear flag.
                updateState { it.copy(customUiMessageState = it.customUiMessageState.copy(shouldClearCustomMessage = isClearedMessage, messageList = messageList)) }
            }
            is SdkAction.ClearCustomMessage -> updateState {
                // Clearing installs a new empty list and sets the clear flag.
                it.copy(
                    customUiMessageState = it.customUiMessageState.copy(
                        shouldClearCustomMessage = true,
                        messageList = mutableListOf()
                    )
                )
            }
            is SdkAction.NextPage -> updateState {
                // Advances by one with no upper bound; the view must cope with an index past
                // tutorialList.
                it.copy(
                    tutorialState = it.tutorialState.copy(
                        currentIndex = it.tutorialState.currentIndex + 1
                    )
                )
            }
            is SdkAction.HideTutorial -> {
                // Resets the tutorial state before SkipTutorial runs.
                updateState { it.copy(tutorialState = TutorialState()) }
                commandList[EnumCommandInternal.SkipTutorial]?.execute()
            }
            is SdkAction.HideBottomSheet -> {
                // Only the sheet's child is removed; the rest of the loading state is kept.
                updateState { it.copy(loadingState = it.loadingState.copy(child = null)) }
                // Uses the state argument, so it sees the flag as it was before this action.
                // Liveness tips do not skip the tutorial.
                if (!state.tutorialState.isLivenessTutorialDisplayed) {
                    commandList[EnumCommandInternal.SkipTutorial]?.execute()
                }
                // The field is cleared before the command executes, so the deferred eMRTD command
                // runs at most once even if the sheet is hidden again.
                emrtdCommand?.also { emrtdCommand = null }?.execute()
            }
            is SdkAction.ChangePage -> updateState {
                it.copy(
                    tutorialState = it.tutorialState.copy(
                        currentIndex = action.nextIndex
                    )
                )
            }
            is SdkAction.ShowTutorial -> {
                // Regular pages go into tutorials; error steps instead build a bottom-sheet list.
                // When several error codes appear, the last one replaces the earlier info.
                val tutorials: MutableList<Tutorial> = mutableListOf()
                var bottomSheetInfo = BottomSheetInfo()

                val tutorialId = action.tutorialId
                LoggingService.writeLog(TAG, "showTutorial($tutorialId)", EnumLogLevel.DEBUG)
                // "liveness-v2" expands to the face, colors and smile pages without being split.
                if (tutorialId == "liveness-v2") {
                    tutorials.addAll(arrayOf(Tutorial.Face, Tutorial.Colors, Tutorial.Smile))
                } else tutorialId.split("+").forEach { code ->
                    try {
                        // Codes for which Step.fromCode throws IllegalArgumentException land in
                        // the catch below; every other step that is not listed has no effect.
                        val step = Step.fromCode(code)
                        when (step) {
                            Step.FACE -> tutorials.add(Tutorial.Face)
                            Step.COLORS -> tutorials.add(Tutorial.Colors)
                            Step.SMILE -> tutorials.add(Tutorial.Smile)
                            Step.MOTION -> tutorials.add(Tutorial.Motion)
                            Step.SPEECH -> tutorials.add(Tutorial.Speech)
                            Step.DOC -> tutorials.add(Tutorial.VideoScanDoc)
                            Step.VIDEO_ID_SCAN -> tutorials.add(Tutorial.VideoScanVideo)
                            // Each error step passes its tips with the active tip at the index
                            // that buildBottomSheetInfo selects.
                            Step.MOTION_ERROR_GENERIC -> bottomSheetInfo = this.buildBottomSheetInfo(
                                step,
                                Tutorial.ErrorCenterFaceInactive,
                                Tutorial.ErrorTurnRightInactive,
                                Tutorial.ErrorTurtleInactive,
                                Tutorial.ErrorEyeInactive
                            )
                            Step.MOTION_ERROR_TOO_FAST -> bottomSheetInfo = this.buildBottomSheetInfo(
                                step,
                                Tutorial.ErrorTurtleActive,
                                Tutorial.ErrorCenterFaceInactive,
                                Tutorial.ErrorEyeInactive,
                                Tutorial.ErrorTurnRightInactive
                            )
                            Step.MOTION_ERROR_TOO_SLOW -> bottomSheetInfo = this.buildBottomSheetInfo(
                                step,
                                Tutorial.ErrorTurnRightActive,
                                Tutorial.ErrorCenterFaceInactive,
                                Tutorial.ErrorEyeInactive,
                                Tutorial.ErrorTurtleInactive
                            )
                            Step.MOTION_ERROR_NO_FACE -> bottomSheetInfo = this.buildBottomSheetInfo(
                                step,
                                Tutorial.ErrorCenterFaceActive,
                                Tutorial.ErrorEyeInactive,
                                Tutorial.ErrorTurnRightInactive,
                                Tutorial.ErrorTurtleInactive
                            )
                            Step.FACEMATCH_ERROR_TOO_MANY_FACES -> bottomSheetInfo = this.buildBottomSheetInfo(
                                step,
                                Tutorial.ErrorTooManyFacesActive,
                                Tutorial.ErrorCenterFaceInactive,
                                Tutorial.ErrorEyeInactive,
                                Tutorial.ErrorTurnRightInactive
                            )
                            Step.EMRTD_MOVE_SLOWLY -> bottomSheetInfo = this.buildBottomSheetInfo(
                                step,
                                Tutorial.ErrorMoveSlowlyActive,
                                Tutorial.ErrorKeepPhoneOnDocInactive
                            )
                            Step.EMRTD_KEEP_PHONE_ON_DOC -> bottomSheetInfo = this.buildBottomSheetInfo(
                                step,
                                Tutorial.ErrorMoveSlowlyInactive,
                                Tutorial.ErrorKeepPhoneOnDocActive
                            )
                        }
                    } catch (e: IllegalArgumentException) {
                        // The bad code is only logged; the rest of the id is still parsed.
                        LoggingService.writeLog(TAG, "showTutorial: No Step enum found for value '$code'", EnumLogLevel.DEBUG)
                    }
                }

                // No tutorials matched the id
                if (tutorials.isEmpty() && bottomSheetInfo.bottomSheetSteps.isEmpty()) {
                    // Nothing matched, so the tutorial is skipped and the method returns before
                    // any state changes.
                    LoggingService.writeLog(TAG, "showTutorial($tutorialId) => no steps matching this id, skipping tutorial", EnumLogLevel.WARN)
                    // SkipTutorial runs instead of showing an empty sheet.
                    commandList[EnumCommandInternal.SkipTutorial]?.execute()
                    return
                }
                // False only when the help flag is on and either a previous tip list exists or
                // this id gave no tips. With the flag on, no old list and new tips, it is true and
                // the sheet opens at index 1. With the flag off it is always true.
                val shouldNotNeedHelpButtonDisplayed: Boolean = !(bottomSheetInfo.shouldBottomSheetNeedHelpButtonDisplayed &&
                    (state.tutorialState.arrayBottomSheetTutorial.isNotEmpty() || bottomSheetInfo.bottomSheetSteps.isEmpty()))

                updateState {
                    // bottomSheetStep is the first tip only when there are no regular pages. Both
                    // the loading child and tutorialState receive this same object.
                    val tutorialState = it.tutorialState.copy(
                        currentIndex = if (shouldNotNeedHelpButtonDisplayed) 1 else 0,
                        tutorialList = tutorials,
                        isLivenessTutorialDisplayed = bottomSheetInfo.shouldBottomSheetNeedHelpButtonDisplayed,
                        bottomSheetStep = if (tutorials.isEmpty() && bottomSheetInfo.bottomSheetSteps.isNotEmpty()) bottomSheetInfo.bottomSheetSteps[0] else null,
                        selectedArrayBottomSheetTutorialStep = bottomSheetInfo.selectedBottomSheetStep,
                        arrayBottomSheetTutorial = bottomSheetInfo.bottomSheetSteps,
                        bottomSheetIntroText = bottomSheetInfo.bottomSheetIntroText,
                        color = primaryColor,
                        shouldNotNeedHelpButtonDisplayed = shouldNotNeedHelpButtonDisplayed
                    )
                    // The tutorial is shown inside a new loading sheet titled with the tips
                    // string, replacing any earlier loading state.
                    it.copy(
                        loadingState = LoadingState(
                            child = tutorialState,
                            titleId = R.string.idcheckio_sdk_title_tips
                        ),
                        tutorialState = tutorialState
                    )
                }
            }
            is SdkAction.SwitchToTutorial -> updateState { s ->
                s.copy(
                    tutorialState = s.tutorialState.copy(
                        isLivenessTutorialDisplayed = true,
                        arrayBottomSheetTutorial = listOf(),
                        bottomSheetSteps = mutableListOf(),
                        bottomSheetStep = null,
                        currentIndex = 1,
                        selectedArrayBottomSheetTutorialStep = null,
                        bottomSheetIntroText = null,
                        shouldNotNeedHelpButtonDisplayed = false
                    )
                )
            }
            is SdkAction.ShowDialog -> {
                // Protobuf dialog types map to local ones; any other value gives a null
                // dialogType.
                val dialogType: DialogType? = when (action.dialogData.dialogType) {
                    ZmqProtobuf.ShowDialog.Type.INFO -> DialogType.INFO
                    ZmqProtobuf.ShowDialog.Type.WARNING -> DialogType.WARNING
                    ZmqProtobuf.ShowDialog.Type.ERROR -> DialogType.ERROR
                    else -> null
                }
                updateState { s ->
                    s.copy(
                        dialogState = s.dialogState.copy(
                            isVisible = true,
                            title = action.dialogData.title,
                            message = action.dialogData.message,
                            documentErrorCode = action.dialogData.documentErrorCode,
                            button1Text = action.dialogData.button1Text,
                            button2Text = action.dialogData.button2Text,
                            dialogType = dialogType
                        )
                    )
                }
            }
            is SdkAction.DialogButtonClick -> {
                // Logs under the runtime class name, not TAG.
                LoggingService.writeLog(javaClass.simpleName, "SdkAction.DialogButtonClick(isStatusOK=${action.isStatusOK})", EnumLogLevel.DEBUG)
                (commandList[EnumCommandInternal.ConfirmDialogClick] as? ConfirmDialogClick)?.let {
                    // Runs only if the registered command really is a ConfirmDialogClick;
                    // otherwise nothing runs, but the dialog is still hidden below.
                    it.execute(action.isStatusOK, action.timestamp, action.errorMessage)
                }
                // Dialog state is reset after the click is handled, whatever the status.
                updateState { it.copy(dialogState = DialogState()) }
            }
            is SdkAction.ShowAdjustCrop -> {
                // Images with positive dimensions are decoded and opened in the crop editor.
                // Otherwise the mask corners are accepted as they are and the editor stays closed.
                if (action.image.width > 0 && action.image.height > 0) {
                    // The protobuf bytes are copied into an array for decodeByteArray.
                    val imageBytes = action.image.data.toByteArray()
                    val bitmap = BitmapFactory.Options().let { options ->
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888
                        // decodeByteArray returns null for data it cannot decode, and that null
                        // becomes the editor image.
                        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, options)
                    }
                    // A new AdjustCropState replaces any earlier one, carrying fidMask and the
                    // primary colour.
                    updateState {
                        it.copy(
                            adjustCropState = AdjustCropState(
                                isAdjustCropVisible = true,
                                fidMask = action.fidMask,
                                color = primaryColor,
                                image = bitmap
                            )
                        )
                    }
                } else {
                    (commandList[EnumCommand.AcceptAdjustCrop] as? AcceptAdjustCrop)?.let {
                        // Rebuilds a Quad from the four mask corners in the same order.
                        it.execute(
                            Quad(
                                leftTop = action.mask.leftTop,
                                leftBottom = action.mask.leftBottom,
                                rightTop = action.mask.rightTop,
                                rightBottom = action.mask.rightBottom
                            )
                        )
                    }
                    // Closes the editor even though it was never opened, so its state is
                    // consistently hidden.
                    updateState { it.copy(adjustCropState = AdjustCropState(isAdjustCropVisible = false)) }
                }
            }
            is SdkAction.AcceptAdjustCrop -> {
                (commandList[EnumCommand.AcceptAdjustCrop] as? AcceptAdjustCrop)?.let {
                    // Passes the user-adjusted quad to the command, if one of the right type is
                    // registered.
                    it.execute(action.quad)
                }
                // Editor closes after accepting, whatever the command did.
                updateState { it.copy(adjustCropState = AdjustCropState(isAdjustCropVisible = false)) }
            }
            is SdkAction.DeclineAdjustCrop -> {
                commandList[EnumCommand.DeclineAdjustCrop]?.execute()
                // Editor closes after the decline command runs.
                updateState { it.copy(adjustCropState = AdjustCropState(isAdjustCropVisible = false)) }
            }
            is SdkAction.ShowQuitConfirmation -> updateState { it.copy(dialogState = DialogState(isQuitConfirmationVisible = true)) }
            is SdkAction.HideQuitConfirmation -> updateState { it.copy(dialogState = DialogState(isQuitConfirmationVisible = false)) }
            is SdkAction.Back -> {
                // NFC_BACK is raised before the Back command, with no payload.
                Idcheckio.msgHandler.raiseMsg(EnumMsg.NFC_BACK, null)
                commandList[EnumCommandInternal.Back]?.execute()
            }
            is SdkAction.StartFocusOnTouch -> updateState {
                // Radar and metering indicator are switched on together and off together in
                // StopFocusOnTouch.
                it.copy(
                    maskState = it.maskState.copy(canShowRadar = true),
                    oneShotFocusState = it.oneShotFocusState.copy(isMeteringVisible = true)
                )
            }
            is SdkAction.StopFocusOnTouch -> updateState {
                it.copy(
                    maskState = it.maskState.copy(canShowRadar = false),
                    oneShotFocusState = it.oneShotFocusState.copy(isMeteringVisible = false)
                )
            }
            is SdkAction.OnClickFocus -> commandList[EnumCommandInternal.OneShotFocus]?.execute()
            is SdkAction.ShowCustomButton -> updateState {
                // Remembers the button id so that a click can report it to the command.
                it.copy(
                    customUiMessageState = it.customUiMessageState.copy(
                        isCustomButtonVisible = true,
                        customButtonId = action.id,
                        customButtonText = action.text
                    )
                )
            }
            is SdkAction.CustomButtonClick -> updateState {
                (commandList[EnumCommandInternal.CustomButtonClick] as? CustomButtonClick)?.execute(
                    it.customUiMessageState.customButtonId, Timer.getTime()
                )
                // The click command runs inside the update with the stored id and the current
                // time. The message area then stays visible only if messages exist, and the button
                // is hidden.
                it.customUiMessageState.copy(
                    isVisible = it.customUiMessageState.messageList.isNotEmpty(),
                    isCustomButtonVisible = false
                )
            }
            is SdkAction.UpdateDebugText -> {
                // Empty text becomes a null DebugTextState value rather than an empty string.
                if (action.text.isEmpty()) updateState { it.copy(debugTextState = DebugTextState(null)) }
                else updateState { it.copy(debugTextState = it.debugTextState.copy(text = action.text)) }
            }
            is SdkAction.UpdateDebugMask -> {
                // Changes the list held in the state argument, then stores it again.
                val debugMaskList = state.debugMaskState.debugMaskList
                val mask = debugMaskList.find { debugMask -> debugMask.id == action.id }
                if (mask != null) {
                    // Appends the updated copy, then removes the old entry, so an updated mask
                    // moves to the end. Color.parseColor throws IllegalArgumentException for
                    // colour strings it cannot parse.
                    debugMaskList.add(mask.copy(mask = action.mask, color = Color.parseColor(action.color)))
                    debugMaskList.remove(mask)
                } else {
                    // Unknown ids are appended as new masks.
                    debugMaskList.add(DebugMask(id = action.id, mask = action.mask, color = Color.parseColor(action.color)))
                }
                updateState { s ->
                    s.copy(debugMaskState = s.debugMaskState.copy(debugMaskList = debugMaskList))
                }
            }
            is SdkAction.ClearDebugMask -> {
                // Removes every mask with this id in place; an unknown id changes nothing.
                state.debugMaskState.debugMaskList.removeAll { it.id == action.id }
                // The list was already changed in place, so this update stores an unchanged copy
                // of the sub-state.
                updateState { s -> s.copy(debugMaskState = s.debugMaskState.copy()) }
            }
            is SdkAction.StartColors -> commandList[EnumCommandInternal.StartColors]?.execute()
            is SdkAction.EndColors -> commandList[EnumCommandInternal.EndColors]?.execute()
            is SdkAction.ShowEmrtdTutorial -> {
                // Kept until HideBottomSheet, which runs it once and clears it.
                emrtdCommand = action.command
                updateState {
                    // action.isSkipNotVisible is passed through to the eMRTD tips page, which is
                    // shown as the loading sheet's child.
                    val emrtdTutorial = Tutorial.Emrtd(action.isSkipNotVisible)
                    it.copy(
                        loadingState = LoadingState(
                            child = emrtdTutorial,
                            titleId = R.string.idcheckio_sdk_title_tips
                        ),
                        tutorialState = it.tutorialState.copy(color = primaryColor)
                    )
                }
            }
            is SdkAction.StartNfc -> updateState { it.copy(maskState = it.maskState.copy(nfcDisplay = true)) }
            is SdkAction.NfcFound -> updateState { it.copy(maskState = it.maskState.copy(nfcDisplay = false)) }
            is SdkAction.ShowEmrtdBottomSheet -> updateState {
                // Shows the eMRTD loading sheet in the primary colour; its progress comes from
                // UpdateEmrtdProgress.
                it.emrtdState.copy(
                    isLoadingVisible = true,
                    color = primaryColor
                )
            }
            is SdkAction.UpdateEmrtdProgress -> updateState {
                // Stores the file id, the total and the current position as given.
                it.copy(
                    emrtdState = it.emrtdState.copy(
                        id = action.id,
                        totalFiles = action.total,
                        currentPosition = action.position
                    )
                )
            }
            is SdkAction.HideEmrtdBottomSheet -> updateState {
                // Hiding the sheet also enables the radar.
                it.copy(
                    emrtdState = it.emrtdState.copy(
                        isLoadingVisible = false,
                        canShowRadar = true
                    )
                )
            }
            is SdkAction.NfcBackPressed -> {
                // With abort confirmation enabled, only the confirmation is shown; no message is
                // raised and no command runs.
                if (state.actionState.isConfirmAbortActivated) {
                    updateState { s -> s.copy(emrtdState = s.emrtdState.copy(showBackConfirmation = true)) }
                } else {
                    // Without confirmation, this does the same as SdkAction.Back.
                    Idcheckio.msgHandler.raiseMsg(EnumMsg.NFC_BACK, null)
                    commandList[EnumCommandInternal.Back]?.execute()
                }
            }
            is SdkAction.Redraw -> {
                // Applies the current theme colours again to each sub-state that stores one.
                updateState { it.maskState.copy(borderColor = borderColor) }
                updateState { it.copy(customUiMessageState = it.customUiMessageState.copy(customButtonColor = primaryColor)) }
                updateState {
                    it.messageViewState.copy(
                        textColor = foregroundColor,
                        backgroundColor = backgroundColor
                    )
                }
                updateState { it.adjustCropState.copy(color = primaryColor, borderColor = borderColor) }
                // Also sets isQrCode to true on the tutorial state; the eMRTD state gets the same
                // on the next call but one.
                updateState { it.tutorialState.copy(color = primaryColor, isQrCode = true) }
                // Image, face, tilt and QA states are reset to defaults, keeping only whether they
                // were visible.
                updateState { it.copy(imageCropState = ImageCropState(isVisible = it.imageCropState.isVisible)) }
                updateState { it.emrtdState.copy(color = primaryColor, isQrCode = true) }
                updateState { it.copy(faceCropState = FaceCropState(isVisible = it.faceCropState.isVisible)) }
                updateState { it.copy(tiltDocumentAnimationState = TiltDocumentAnimationState(isVisible = it.tiltDocumentAnimationState.isVisible)) }
                updateState { it.copy(qaStepState = QaStepState(isVisible = it.qaStepState.isVisible)) }
            }
            is SdkAction.StoreCroppedBitmap -> {
                // Only stored; it is used once the X-axis tilt animation starts.
                this.tempCroppedImage = action.croppedBitmap
            }
            is SdkAction.ShowVideoIdScanTiltDocumentXAxisAnimation -> {
                // Named as the stop, fade-out and redraw branches name them, so the view reads one set.
                updateState { it.tiltDocumentAnimationState.copy(isVisible = true, fadeOut = false, stopAtNextFrame = false, animationType = TiltingDocumentAnimator.AnimationType.AXIS_X, bitmap = this.tempCroppedImage) }
            }
            is SdkAction.StopVideoIdScanTiltDocumentAnimation -> {
                // Asks the animation to stop at its next frame rather than hiding it.
                updateState { it.copy(tiltDocumentAnimationState = it.tiltDocumentAnimationState.copy(stopAtNextFrame = true)) }
            }
            is SdkAction.FadeOutVideoIdScanTiltDocumentAnimation -> {
                // Only sets the fade-out flag; visibility stays as it is.
                updateState { it.copy(tiltDocumentAnimationState = it.tiltDocumentAnimationState.copy(fadeOut = true)) }
            }
            is SdkAction.ShowVideoIdScanQaStep -> {
                // Stored for ShowMask and isDoingVideoIdScan as well as shown.
                this.videoIdScanStep = action.step
                // A new QaStepState replaces the previous one entirely.
                updateState { it.copy(qaStepState = QaStepState(isVisible = true, message = action.message, step = action.step)) }
            }
            is SdkAction.HideVideoIdScanQaStep -> {
                // Clearing the step makes later ShowMask calls use the theme border and disables
                // guidance errors.
                this.videoIdScanStep = null
                // Keeps the message and step, changing only visibility.
                updateState {
                    it.copy(
                        qaStepState = it.qaStepState.copy(
                            isVisible = false
                        )
                    )
                }
            }
            is SdkAction.EnableRotation -> {
                // Turns rotation on with the orientation the action carries.
                updateState { it.copy(rotationState = it.rotationState.copy(isEnabled = true, orientation = action.orientation)) }
            }
            is SdkAction.DisableRotation -> {
                // Resets to a default RotationState with rotation disabled.
                updateState { it.copy(rotationState = RotationState(isEnabled = false)) }
            }
        }
    }

    /**
     * Builds WRAP_CONTENT constraint params for popups, with equal margins on all sides.
     */
    private fun createPopupLayoutParams(density: Float): ConstraintLayout.LayoutParams {
        val cllp = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Calls the allParents extension on the new params before margins are set.
        cllp.allParents()
        // 16 dp converted to pixels and rounded. For example, density 2.625 gives 42 and density 3
        // gives 48.
        val margin = (16 * density).roundToInt()
        cllp.setMargins(margin, margin, margin, margin)
        return cllp
    }

    /**
     * Returns a square centred in the view whose side is twice the smaller half-dimension. For
     * 1080x1920 that is half-side 540 and corners (0,420) to (1080,1500).
     */
    private fun getHexagoneQuad(viewSize: Size): Quad {
        val xCenter = viewSize.width / 2
        val yCenter = viewSize.height / 2

        val imgMinSize = 1f * minOf(xCenter, yCenter)

        // yi and ys are the top and bottom edges. xs is the left edge and xi is the right edge.
        val yi = yCenter - imgMinSize
        val ys = yCenter + imgMinSize
        val xi = xCenter + imgMinSize
        val xs = xCenter - imgMinSize

        return Quad(
            leftTop = Point(xs.roundToInt(), yi.roundToInt()),
            leftBottom = Point(xs.roundToInt(), ys.roundToInt()),
            rightTop = Point(xi.roundToInt(), yi.roundToInt()),
            rightBottom = Point(xi.roundToInt(), ys.roundToInt())
        )
    }

    /**
     * Each horizontal and vertical alignment pair owns one message. A match is replaced by a copy
     * with the new text and size, placed at the end of the list; otherwise a new message is added.
     * Returns true when no message has non-blank text.
     */
    private fun updateCustomMessageList(messageList: MutableList<CustomUiMessage>, uiCustom: ZmqProtobuf.UICustomMessage): Boolean {
        // Only the first match is replaced; text and font size change while alignment and view id
        // are kept.
        messageList.firstOrNull { it.hAlign == uiCustom.horizontal && it.vAlign == uiCustom.vertical }?.let { message ->
            messageList
                .add(
                    message.copy(
                        text = uiCustom.text,
                        fontSize = uiCustom.size
                    )
                )
                .also { messageList.remove(message) }
        } ?: run {
            // New messages get their text view id from getIdFromHV, which may be null.
            messageList.add(
                CustomUiMessage(
                    hAlign = uiCustom.horizontal,
                    vAlign = uiCustom.vertical,
                    idTextView = getIdFromHV(uiCustom.horizontal, uiCustom.vertical),
                    text = uiCustom.text,
                    fontSize = uiCustom.size
                )
            )
        }
        // Since the list is never empty here, true means every message, including the one just
        // set, is blank.
        return (messageList.firstOrNull { it.text.isNotBlank() } == null)
    }

    /**
     * Maps the 3x3 alignment grid to one text view id each. Any alignment value outside
     * LEFT/CENTER/RIGHT and TOP/MIDDLE/BOTTOM returns null.
     */
    private fun getIdFromHV(horizontalAlign: ZmqProtobuf.UICustomMessage.HorizontalAlign, verticalAlign: ZmqProtobuf.UICustomMessage.VerticalAlign): Int? {
        return when {
            horizontalAlign == ZmqProtobuf.UICustomMessage.HorizontalAlign.LEFT && verticalAlign == ZmqProtobuf.UICustomMessage.VerticalAlign.TOP -> R.id.custom_message_tv_left_top
            horizontalAlign == ZmqProtobuf.UICustomMessage.HorizontalAlign.LEFT && verticalAlign == ZmqProtobuf.UICustomMessage.VerticalAlign.MIDDLE -> R.id.custom_message_tv_left_middle
            horizontalAlign == ZmqProtobuf.UICustomMessage.HorizontalAlign.LEFT && verticalAlign == ZmqProtobuf.UICustomMessage.VerticalAlign.BOTTOM -> R.id.custom_message_tv_left_bottom
            horizontalAlign == ZmqProtobuf.UICustomMessage.HorizontalAlign.CENTER && verticalAlign == ZmqProtobuf.UICustomMessage.VerticalAlign.TOP -> R.id.custom_message_tv_center_top
            horizontalAlign == ZmqProtobuf.UICustomMessage.HorizontalAlign.CENTER && verticalAlign == ZmqProtobuf.UICustomMessage.VerticalAlign.MIDDLE -> R.id.custom_message_tv_center_middle
            horizontalAlign == ZmqProtobuf.UICustomMessage.HorizontalAlign.CENTER && verticalAlign == ZmqProtobuf.UICustomMessage.VerticalAlign.BOTTOM -> R.id.custom_message_tv_center_bottom
            horizontalAlign == ZmqProtobuf.UICustomMessage.HorizontalAlign.RIGHT && verticalAlign == ZmqProtobuf.UICustomMessage.VerticalAlign.TOP -> R.id.custom_message_tv_right_top
            horizontalAlign == ZmqProtobuf.UICustomMessage.HorizontalAlign.RIGHT && verticalAlign == ZmqProtobuf.UICustomMessage.VerticalAlign.MIDDLE -> R.id.custom_message_tv_right_middle
            horizontalAlign == ZmqProtobuf.UICustomMessage.HorizontalAlign.RIGHT && verticalAlign == ZmqProtobuf.UICustomMessage.VerticalAlign.BOTTOM -> R.id.custom_message_tv_right_bottom
            else -> null
        }
    }

    /*
     * Tutorial
     */
    private fun buildBottomSheetInfo(step: Step, vararg bottomSheetSteps: Tutorial): BottomSheetInfo {
        // The intro text depends on the step category. Only the EMRTD category switches off the
        // help button flag; other categories leave the intro text and flag unchanged.
        val info = BottomSheetInfo()
        when (step.stepCategory) {
            StepCategory.LIVENESS_ERROR -> info.bottomSheetIntroText = R.string.idcheckio_sdk_tutorial_tips_intro
            StepCategory.EMRTD -> {
                info.bottomSheetIntroText = R.string.idcheckio_sdk_tutorial_tips_nfc_intro
                info.shouldBottomSheetNeedHelpButtonDisplayed = false
            }
            else -> {}
        }
        // The index points at the active tip in the list each caller passes.
        // EMRTD_KEEP_PHONE_ON_DOC gives (MoveSlowlyInactive, KeepPhoneOnDocActive), so its index
        // is 1. MOTION_ERROR_GENERIC passes only inactive tips and gets null.
        info.selectedBottomSheetStep = when (step) {
            Step.MOTION_ERROR_TOO_FAST,
            Step.MOTION_ERROR_TOO_SLOW,
            Step.MOTION_ERROR_NO_FACE,
            Step.FACEMATCH_ERROR_TOO_MANY_FACES -> 0
            Step.EMRTD_MOVE_SLOWLY -> 0
            Step.EMRTD_KEEP_PHONE_ON_DOC -> 1
            else -> null
        }
        // Tips are kept in the order given, so the selected index matches the caller's argument
        // order.
        info.bottomSheetSteps.addAll(bottomSheetSteps)
        return info
    }
}
