/*
 * Holds the capture screen's state as small immutable data classes, each marked State. Their
 * default arguments describe the hidden or empty case, so SdkState can build every slice with no
 * arguments. A change is made by calling copy() on one slice and placing the result in a copy of
 * SdkState. copy() is shallow, so reference fields such as bitmaps, quads and the debug mask list
 * are shared between the old and the new state.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi.state

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import com.welnolin.idcheckio.sdk.bean.DebugMask
import com.welnolin.idcheckio.sdk.bean.Orientation
import com.welnolin.idcheckio.sdk.bean.Quad
import com.welnolin.idcheckio.sdk.service.view.mvi.State
import com.welnolin.idcheckio.sdk.service.view.mvi.VideoIdScanQaStep
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse

// Slices of the capture screen's state; each starts hidden.

data class ActionState(val isConfirmAbortActivated: Boolean = false) : State

/**
 * The colour fields default to 0, which as an ARGB int is fully transparent. image, source, mask
 * and fidMask default to null.
 */
data class AdjustCropState(
    val isAdjustCropVisible: Boolean = false,
    val fidMask: Quad? = null,
    val color: Int = 0,
    val image: Bitmap? = null,
    val borderColor: Int = 0,
    val shouldDisplayAdjustCrop: Boolean = false,
    val mask: ZmqProtobufResponse.Mask? = null,
    val buttonBackground: Int = 0,
    val source: Bitmap? = null
) : State

data class CustomMaskState(val isVisible: Boolean = false) : State

/**
 * The mutable list is shared by every copy of this slice. Changing it in place also changes states
 * already handed out, and they still compare equal.
 */
data class DebugMaskState(val debugMaskList: MutableList<DebugMask> = mutableListOf()) : State

data class DebugQuadState(val isVisible: Boolean = false, val quad: Quad? = null) : State

data class DebugState(val isVisible: Boolean = false) : State

data class DebugTextState(val text: String? = null) : State

enum class DialogType { INFO, WARNING, ERROR }

/**
 * Zero offsets and a scale of 1 leave the crop untransformed; the colour starts as Color.RED.
 */
data class FaceCropState(
    val isVisible: Boolean = false,
    val color: Int = Color.RED,
    val dx: Float = 0f,
    val dy: Float = 0f,
    val scale: Float = 1f
) : State

data class GlareAcquisitionState(val isVisible: Boolean = false) : State

data class HexagoneFaceState(
    val shouldUpdateUi: Boolean = false,
    val shouldDisplayHexagoneFace: Boolean = false,
    val translationX: Float = 0f,
    val translationY: Float = 0f,
    val scale: Float = 1f,
    val hexagoneFaceResId: Int = 0,
    val hexagoneFaceColorResId: Long = 0
) : State

data class HexagoneTargetState(val isVisible: Boolean = false) : State

data class ImageCropState(
    val isVisible: Boolean = false,
    val dx: Float = 0f,
    val dy: Float = 0f,
    val scale: Float = 1f
) : State

/** [child] is the tutorial (or tutorial state) shown in the loading view; [isVisible] shows the spinner alone. */
data class LoadingState(val child: Any? = null, val titleId: Int? = null, val showRadarAnim: Boolean = false, val isVisible: Boolean = false) : State

data class LoadingViewState(val isVisible: Boolean = false) : State

data class LogoState(val isVisible: Boolean = false) : State

data class ManualButtonState(val isVisible: Boolean = false, val orientation: Orientation = Orientation.PORTRAIT) : State

/**
 * MaskView draws the frame when isVisible is set or quad is non-null, and uses a centred
 * card-shaped frame when quad is null. A borderColor of 0 is transparent, so the default border
 * draws nothing.
 */
data class MaskState(
    val isVisible: Boolean = false,
    val borderColor: Int = 0,
    val canShowGuidanceError: Boolean = false,
    val canShowGlarePrompt: Boolean = false,
    val quad: Quad? = null,
    val debugQuad: Quad? = null,
    val title: String? = null,
    val subTitle: String? = null,
    val mrzMask: Boolean = false,
    val canShowRadar: Boolean = false,
    val nfcDisplay: Boolean = false
) : State

/** [forcePosition]: the message goes at the top of the screen. */
data class MessageViewState(
    val isVisible: Boolean = false,
    val message: String = "",
    val backgroundColor: Int = 0,
    val textColor: Int = 0,
    val forcePosition: Boolean = false
) : State

data class OneShotFocusState(val isMeteringVisible: Boolean = false) : State

data class QaStepState(val isVisible: Boolean = false, val message: Int? = null, val step: VideoIdScanQaStep? = null) : State

/**
 * The unspecified default leaves the choice of orientation to the system.
 */
data class RotationState(val isEnabled: Boolean = false, val orientation: Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) : State

data class TimerState(val isVisible: Boolean = false, val timerProgress: Int = 0, val totalTimeMillis: Long = 0) : State
