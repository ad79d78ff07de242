/*
 * Lists every request the capture screen can receive as one closed set of actions, so a when over
 * SdkAction can be checked for exhaustiveness. Requests without data are singleton objects.
 * Requests with data are plain classes, not data classes, so two of them are equal only when they
 * are the same instance. Several classes add read-only getters that only rename or reshape their
 * payload for the handler. A few carry a Context and hold it for as long as the action is kept.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import android.content.Context
import android.graphics.Bitmap
import androidx.annotation.StringRes
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.Data
import com.welnolin.idcheckio.sdk.bean.Progress
import com.welnolin.idcheckio.sdk.bean.Quad
import com.welnolin.idcheckio.sdk.module.ui.command.Command
import com.welnolin.idcheckio.sdk.service.view.EnumMessageView
import com.welnolin.idcheckio.sdk.service.view.Tutorial
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse

/**
 * What the modules and the user ask of the capture screen; SdkViewModel handles each one.
 */
sealed class SdkAction {
    class SetCaptureParams(val captureParams: CaptureParams) : SdkAction()
    object ShowLogo : SdkAction()
    class ShowLoadingView(val simpleCircular: Boolean, val child: Any? = null, val titleId: Int? = null) : SdkAction()
    object HideLoadingView : SdkAction()
    object ShowMask : SdkAction()
    object HideMask : SdkAction()
    class UpdateMask(val quad: Quad, val title: String? = null, val subtitle: String? = null, val mrzMask: Boolean = false) : SdkAction()

    /**
     * progressPercent reads straight through to the Progress payload. totalInputTime is 10,000 ms
     * for every instance, whatever the progress.
     */
    class ShowVideoIdScanProgressTimer(val progress: Progress) : SdkAction() {
        val progressPercent: Int get() = progress.progression
        val totalInputTime: Long get() = VIDEO_ID_SCAN_INPUT_TIME_MS
    }

    class ShowDebugQuad(val quad: Quad) : SdkAction()
    object HideDebugQuad : SdkAction()
    object ShowFlash : SdkAction()
    object HideFlash : SdkAction()
    object SwitchFlash : SdkAction()
    object ShowManualButton : SdkAction()
    object HideManualButton : SdkAction()
    object ManualButtonClick : SdkAction()
    class ShowConfirmPopup(val data: Data, val context: Context) : SdkAction()
    object AcceptConfirmPopup : SdkAction()
    object DeclineConfirmPopup : SdkAction()

    /**
     * isSkipHidden is mandatorySide2 under another name: a mandatory second side hides the skip
     * choice.
     */
    class ShowSide2Popup(val mandatorySide2: Boolean, val context: Context) : SdkAction() {
        val isSkipHidden: Boolean get() = mandatorySide2
    }

    object AcceptSide2Popup : SdkAction()
    object DeclineSide2Popup : SdkAction()

    class ShowRetryPopup(val context: Context) : SdkAction() {
        /**
         * Retry is nested only for naming. It extends SdkAction directly, not ShowRetryPopup, so
         * it is dispatched as SdkAction.ShowRetryPopup.Retry and carries no Context.
         */
        object Retry : SdkAction()
    }

    object HidePopup : SdkAction()

    /**
     * Both getters read the EnumMessageView on every access, so the message id and top placement
     * always follow the constant passed in.
     */
    class ShowMessageView(val message: EnumMessageView) : SdkAction() {
        @get:StringRes
        val messageID: Int get() = message.messageId
        val forcePosition: Boolean get() = message.displayOnTop
    }

    object HideMessageView : SdkAction()
    object AddHexagoneTarget : SdkAction()
    class MoveHexagoneTarget(val quad: ZmqProtobufResponse.Mask) : SdkAction()
    object HideHexagoneTarget : SdkAction()
    object AddHexagoneFace : SdkAction()
    class MoveHexagoneFace(val quad: Quad, val faceOk: Boolean) : SdkAction()
    object HideHexagoneFace : SdkAction()
    object ShowCustomMask : SdkAction()
    object HideCustomMask : SdkAction()
    class CustomMessage(val uiCustom: ZmqProtobuf.UICustomMessage) : SdkAction()
    object ClearCustomMessage : SdkAction()
    object NextPage : SdkAction()
    object HideTutorial : SdkAction()
    object HideBottomSheet : SdkAction()

    class ChangePage(val nextIndex: Int) : SdkAction() {
        val newPage: Int get() = nextIndex
    }

    class ShowTutorial(val tutorialId: String) : SdkAction()
    object SwitchToTutorial : SdkAction()
    class ShowDialog(val dialogData: ZmqProtobuf.ShowDialog) : SdkAction()
    class DialogButtonClick(val isStatusOK: Boolean, val timestamp: Long, val errorMessage: String?) : SdkAction()

    class ShowAdjustCrop(val mask: ZmqProtobufResponse.Mask, val image: ZmqProtobufResponse.Image, val context: Context) : SdkAction() {
        /**
         * Builds a new Quad on every read. It passes the corners in the order leftTop, leftBottom,
         * rightTop, rightBottom, the same order MaskView's default frame uses for its Quad.
         */
        val fidMask: Quad get() = Quad(mask.leftTop, mask.leftBottom, mask.rightTop, mask.rightBottom)
    }

    class AcceptAdjustCrop(val quad: Quad) : SdkAction()
    object DeclineAdjustCrop : SdkAction()
    object ShowQuitConfirmation : SdkAction()
    object HideQuitConfirmation : SdkAction()
    object Back : SdkAction()
    object StartFocusOnTouch : SdkAction()
    object StopFocusOnTouch : SdkAction()
    object OnClickFocus : SdkAction()

    class ShowCustomButton(val customButton: ZmqProtobuf.CustomButton) : SdkAction() {
        val id: Int get() = customButton.id
        val text: String get() = customButton.label
    }

    object CustomButtonClick : SdkAction()
    class UpdateDebugText(val text: String) : SdkAction()
    /**
     * id is the same key that ClearDebugMask carries. color is kept as a string here.
     */
    class UpdateDebugMask(val mask: Quad, val id: Int, val color: String) : SdkAction()
    class ClearDebugMask(val id: Int) : SdkAction()
    object StartColors : SdkAction()
    object EndColors : SdkAction()

    /** The eMRTD tutorial screens come in a chain the user can't skip. */
    class ShowEmrtdTutorial(val tutorial: Tutorial, val command: Command, @StringRes val buttonText: Int) : SdkAction() {
        val isSkipNotVisible: Boolean get() = true
    }

    object StartNfc : SdkAction()
    object NfcFound : SdkAction()
    object ShowEmrtdBottomSheet : SdkAction()

    /** Progress of the chip reading, in percent. */
    class UpdateEmrtdProgress(val progress: Int) : SdkAction() {
        /**
         * With id fixed at 0 and total at 100, position is the raw percent: a progress of 40 reads
         * as position 40 of 100.
         */
        val id: Int get() = 0
        val total: Int get() = 100
        val position: Int get() = progress
    }

    object HideEmrtdBottomSheet : SdkAction()
    object NfcBackPressed : SdkAction()
    class Redraw(val context: Context) : SdkAction()
    class StoreCroppedBitmap(val croppedBitmap: Bitmap?) : SdkAction()
    object ShowVideoIdScanTiltDocumentXAxisAnimation : SdkAction()
    object StopVideoIdScanTiltDocumentAnimation : SdkAction()
    object FadeOutVideoIdScanTiltDocumentAnimation : SdkAction()

    /**
     * message maps each step to its string resource. The when is an expression over the enum, so a
     * new VideoIdScanQaStep constant will not compile until it gets a string here.
     */
    class ShowVideoIdScanQaStep(val step: VideoIdScanQaStep) : SdkAction() {
        @get:StringRes
        val message: Int
            get() = when (step) {
                VideoIdScanQaStep.STEP1_FLASH_ON -> R.string.idcheckio_sdk_qa_flash_on
                VideoIdScanQaStep.STEP2_FLASH_OFF -> R.string.idcheckio_sdk_qa_flash_off
                VideoIdScanQaStep.STEP3_MANUAL -> R.string.idcheckio_sdk_qa_manual
            }
    }

    object HideVideoIdScanQaStep : SdkAction()
    class EnableRotation(val orientation: Int) : SdkAction()
    object DisableRotation : SdkAction()

    /**
     * The companion is private, yet the nested action classes can still reach it, which is how
     * ShowVideoIdScanProgressTimer reads the duration.
     */
    private companion object {
        /** Length of the video scan's document acquisition. */
        const val VIDEO_ID_SCAN_INPUT_TIME_MS = 10_000L
    }
}
