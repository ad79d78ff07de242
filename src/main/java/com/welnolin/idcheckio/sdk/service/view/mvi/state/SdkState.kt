package com.welnolin.idcheckio.sdk.service.view.mvi.state

import com.welnolin.idcheckio.sdk.bean.PopupView
import com.welnolin.idcheckio.sdk.service.view.mvi.State

/**
 * The whole state of the capture screen, one slice per part of it.
 */
data class SdkState(
    val logoState: LogoState = LogoState(),
    val maskState: MaskState = MaskState(),
    val debugState: DebugState = DebugState(),
    val torchState: TorchState = TorchState(),
    val manualButtonState: ManualButtonState = ManualButtonState(),
    val dataViewState: DataViewState = DataViewState(),
    val messageViewState: MessageViewState = MessageViewState(),
    val adjustCropState: AdjustCropState = AdjustCropState(),
    val customUiMessageState: CustomUiMessageState = CustomUiMessageState(),
    val hexagoneFaceState: HexagoneFaceState = HexagoneFaceState(),
    val hexagoneTargetState: HexagoneTargetState = HexagoneTargetState(),
    val loadingViewState: LoadingViewState = LoadingViewState(),
    val tutorialState: TutorialState = TutorialState(),
    val dialogState: DialogState = DialogState(),
    val actionState: ActionState = ActionState(),
    val debugMaskState: DebugMaskState = DebugMaskState(),
    val debugTextState: DebugTextState = DebugTextState(),
    val emrtdState: EmrtdState = EmrtdState(),
    val timerState: TimerState = TimerState(),
    val tiltDocumentAnimationState: TiltDocumentAnimationState = TiltDocumentAnimationState(),
    val glareAcquisitionState: GlareAcquisitionState = GlareAcquisitionState(),
    val rotationState: RotationState = RotationState(),
    val isActionBarVisible: Boolean = false,
    val loadingState: LoadingState = LoadingState(),
    val debugQuadState: DebugQuadState = DebugQuadState(),
    val popupState: PopupView = PopupView(),
    val imageCropState: ImageCropState = ImageCropState(),
    val faceCropState: FaceCropState = FaceCropState(),
    val customMaskState: CustomMaskState = CustomMaskState(),
    val oneShotFocusState: OneShotFocusState = OneShotFocusState(),
    val qaStepState: QaStepState = QaStepState()
) : State
