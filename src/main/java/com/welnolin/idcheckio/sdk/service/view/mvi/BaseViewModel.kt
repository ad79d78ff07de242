/*
 * Keeps one SdkState snapshot and mirrors each of its slices into its own MutableLiveData, so
 * views can observe slices separately. init must run first: it sets the lateinit state and seeds
 * every LiveData. After that, changes go through updateState. There a handler maps the current
 * snapshot either to a whole new SdkState, whose replaced slices are published by reference
 * comparison, or to a single slice, which is published and copied into the snapshot. dispatch
 * hands each action and the current snapshot to the subclass's handle.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.welnolin.idcheckio.sdk.bean.PopupView

import com.welnolin.idcheckio.sdk.service.view.mvi.state.ActionState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.AdjustCropState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.CustomUiMessageState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.DataViewState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.DebugMaskState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.DebugState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.DebugTextState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.DialogState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.EmrtdState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.GlareAcquisitionState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.HexagoneFaceState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.HexagoneTargetState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.LoadingViewState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.LogoState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.ManualButtonState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.MaskState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.MessageViewState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.RotationState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.TiltDocumentAnimationState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.TimerState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.TorchState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.TutorialState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.CustomMaskState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.DebugQuadState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.FaceCropState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.ImageCropState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.LoadingState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.OneShotFocusState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.QaStepState

/**
 * Subclasses supply handle, and updateState fulfils StateUpdater as the only method shown that
 * changes state after init.
 */
abstract class BaseViewModel : ViewModel(), StateUpdater {
    /**
     * Reading this before init runs, through dispatch or updateState, throws
     * UninitializedPropertyAccessException. updateState replaces it with a new object rather than
     * changing it.
     */
    lateinit var state: SdkState

    /**
     * Each LiveData holds the SdkState property of the matching name, and init and updateState are
     * the writers shown here. The fields are public vars, so assigning a new LiveData after
     * observers attach leaves those observers on the old instance.
     */
    var logoLiveData = MutableLiveData<LogoState>()
    var maskLiveData = MutableLiveData<MaskState>()
    var debugLiveData = MutableLiveData<DebugState>()
    var torchLiveData = MutableLiveData<TorchState>()
    var manualButtonLiveData = MutableLiveData<ManualButtonState>()
    var dataViewLiveData = MutableLiveData<DataViewState>()
    var messageViewLiveData = MutableLiveData<MessageViewState>()
    var adjustCropLiveData = MutableLiveData<AdjustCropState>()
    var customUiMessageLiveData = MutableLiveData<CustomUiMessageState>()
    var hexagoneFaceLiveData = MutableLiveData<HexagoneFaceState>()
    var hexagoneTargetLiveData = MutableLiveData<HexagoneTargetState>()
    var loadingViewLiveData = MutableLiveData<LoadingViewState>()
    var tutorialLiveData = MutableLiveData<TutorialState>()
    var dialogLivaData = MutableLiveData<DialogState>()
    var actionLiveData = MutableLiveData<ActionState>()

    var debugMaskLiveData = MutableLiveData<DebugMaskState>()
    var debugTextLiveData = MutableLiveData<DebugTextState>()
    var emrtdLiveData = MutableLiveData<EmrtdState>()
    var timerLiveData = MutableLiveData<TimerState>()
    var tiltDocumentAnimationLiveData = MutableLiveData<TiltDocumentAnimationState>()
    var glareAcquisitionLiveData = MutableLiveData<GlareAcquisitionState>()
    var rotationLiveData = MutableLiveData<RotationState>()
    /**
     * Carries a plain Boolean read from isActionBarVisible rather than a state object.
     */
    var actionBarLiveData = MutableLiveData<Boolean>()
    var loadingLiveData = MutableLiveData<LoadingState>()
    var debugQuadLiveData = MutableLiveData<DebugQuadState>()
    /**
     * Carries state.popupState, typed as PopupView instead of a state class.
     */
    var popupLiveData = MutableLiveData<PopupView>()
    var imageCropLiveData = MutableLiveData<ImageCropState>()
    var faceCropLiveData = MutableLiveData<FaceCropState>()
    var customMaskLiveData = MutableLiveData<CustomMaskState>()
    var oneShotFocusLiveData = MutableLiveData<OneShotFocusState>()
    var qaStepLiveData = MutableLiveData<QaStepState>()


    /**
     * Initializes our LiveData given a `state`.
     */
    fun init(state: SdkState) {
        // Assigned before the LiveData are filled, so an observer already attached that reads
        // state during its synchronous callback sees this snapshot.
        this.state = state

        // setValue must run on the main thread and notifies active observers even when the new
        // value equals the held one, so calling init again republishes every slice.
        logoLiveData.value = state.logoState
        maskLiveData.value = state.maskState
        debugLiveData.value = state.debugState
        torchLiveData.value = state.torchState
        manualButtonLiveData.value = state.manualButtonState
        dataViewLiveData.value = state.dataViewState
        messageViewLiveData.value = state.messageViewState
        adjustCropLiveData.value = state.adjustCropState
        customUiMessageLiveData.value = state.customUiMessageState
        hexagoneFaceLiveData.value = state.hexagoneFaceState
        hexagoneTargetLiveData.value = state.hexagoneTargetState
        loadingViewLiveData.value = state.loadingViewState
        tutorialLiveData.value = state.tutorialState
        dialogLivaData.value = state.dialogState
        actionLiveData.value = state.actionState
        debugMaskLiveData.value = state.debugMaskState
        debugTextLiveData.value = state.debugTextState
        emrtdLiveData.value = state.emrtdState
        timerLiveData.value = state.timerState
        tiltDocumentAnimationLiveData.value =state.tiltDocumentAnimationState
        glareAcquisitionLiveData.value = state.glareAcquisitionState
        rotationLiveData.value = state.rotationState
        actionBarLiveData.value = state.isActionBarVisible
        loadingLiveData.value = state.loadingState
        debugQuadLiveData.value = state.debugQuadState
        popupLiveData.value = state.popupState
        imageCropLiveData.value = state.imageCropState
        faceCropLiveData.value = state.faceCropState
        customMaskLiveData.value = state.customMaskState
        oneShotFocusLiveData.value = state.oneShotFocusState
        qaStepLiveData.value = state.qaStepState
    }

    /** Sets [live] to [new] when the handler gave a new slice: copy() makes a new instance. */
    private fun <T> publish(live: MutableLiveData<T>, new: T, old: T) {
        // Uses a reference check, not equals. A copy() that keeps a slice keeps its reference and
        // skips the LiveData, while a rebuilt but equal slice is still published. Example:
        // it.copy(torchState = t2) with old torch t1 sets torchLiveData to t2 and leaves
        // maskLiveData and its observers untouched.
        if (new !== old) live.value = new
    }


    /**
     * Update the current state.
     */
    override fun updateState(handler: (currentState: SdkState) -> State) {

        // The handler receives this snapshot and returns a single slice or a whole SdkState.
        val currentState = state
        // The handler runs synchronously on the caller's thread. If it throws, nothing has been
        // assigned yet, so state and every LiveData stay as they were.
        val sdkState = handler.invoke(currentState)

        // There is no else branch, so a result whose type matches none of the cases is ignored and
        // neither state nor any LiveData changes. The slice branches end at RotationState, so
        // slices such as loadingState or qaStepState change only by returning a whole SdkState.
        when (sdkState) {
            // A whole new state: it is kept first, then each slice the handler replaced is published.
            is SdkState -> {
                // old is captured before the assignment because publish compares each new slice
                // with it. After the assignment, state already is sdkState and no slice would
                // differ.
                val old = state
                state = sdkState
                publish(logoLiveData, sdkState.logoState, old.logoState)
                publish(maskLiveData, sdkState.maskState, old.maskState)
                publish(debugLiveData, sdkState.debugState, old.debugState)
                publish(torchLiveData, sdkState.torchState, old.torchState)
                publish(manualButtonLiveData, sdkState.manualButtonState, old.manualButtonState)
                publish(dataViewLiveData, sdkState.dataViewState, old.dataViewState)
                publish(messageViewLiveData, sdkState.messageViewState, old.messageViewState)
                publish(adjustCropLiveData, sdkState.adjustCropState, old.adjustCropState)
                publish(customUiMessageLiveData, sdkState.customUiMessageState, old.customUiMessageState)
                publish(hexagoneFaceLiveData, sdkState.hexagoneFaceState, old.hexagoneFaceState)
                publish(hexagoneTargetLiveData, sdkState.hexagoneTargetState, old.hexagoneTargetState)
                publish(loadingViewLiveData, sdkState.loadingViewState, old.loadingViewState)
                publish(tutorialLiveData, sdkState.tutorialState, old.tutorialState)
                publish(dialogLivaData, sdkState.dialogState, old.dialogState)
                publish(actionLiveData, sdkState.actionState, old.actionState)
                publish(debugMaskLiveData, sdkState.debugMaskState, old.debugMaskState)
                publish(debugTextLiveData, sdkState.debugTextState, old.debugTextState)
                publish(emrtdLiveData, sdkState.emrtdState, old.emrtdState)
                publish(timerLiveData, sdkState.timerState, old.timerState)
                publish(tiltDocumentAnimationLiveData, sdkState.tiltDocumentAnimationState, old.tiltDocumentAnimationState)
                publish(glareAcquisitionLiveData, sdkState.glareAcquisitionState, old.glareAcquisitionState)
                publish(rotationLiveData, sdkState.rotationState, old.rotationState)
                publish(actionBarLiveData, sdkState.isActionBarVisible, old.isActionBarVisible)
                publish(loadingLiveData, sdkState.loadingState, old.loadingState)
                publish(debugQuadLiveData, sdkState.debugQuadState, old.debugQuadState)
                publish(popupLiveData, sdkState.popupState, old.popupState)
                publish(imageCropLiveData, sdkState.imageCropState, old.imageCropState)
                publish(faceCropLiveData, sdkState.faceCropState, old.faceCropState)
                publish(customMaskLiveData, sdkState.customMaskState, old.customMaskState)
                publish(oneShotFocusLiveData, sdkState.oneShotFocusState, old.oneShotFocusState)
                publish(qaStepLiveData, sdkState.qaStepState, old.qaStepState)
            }
            is LogoState -> {
                // In the single-slice path the LiveData is set before state is rebuilt, the
                // reverse of the SdkState branch. An observer reading state inside its callback
                // still finds the previous slice, and the value is published even when it is the
                // instance already held.
                logoLiveData.value = sdkState
                // copy() yields a new SdkState that shares every other slice reference, so a later
                // whole-state result built from it leaves those slices unpublished.
                state = state.copy(logoState = sdkState)
            }
            is MaskState -> {
                maskLiveData.value = sdkState
                state = state.copy(maskState = sdkState)
            }
            is DebugState -> {
                debugLiveData.value = sdkState
                state = state.copy(debugState = sdkState)
            }
            is TorchState -> {
                torchLiveData.value = sdkState
                state = state.copy(torchState = sdkState)
            }
            is ManualButtonState -> {
                manualButtonLiveData.value = sdkState
                state = state.copy(manualButtonState = sdkState)
            }
            is DataViewState -> {
                dataViewLiveData.value = sdkState
                state = state.copy(dataViewState = sdkState)
            }
            is MessageViewState -> {
                messageViewLiveData.value = sdkState
                state = state.copy(messageViewState = sdkState)
            }
            is AdjustCropState -> {
                adjustCropLiveData.value = sdkState
                state = state.copy(adjustCropState = sdkState)
            }
            is CustomUiMessageState -> {
                customUiMessageLiveData.value = sdkState
                state = state.copy(customUiMessageState = sdkState)
            }
            is HexagoneFaceState -> {
                hexagoneFaceLiveData.value = sdkState
                state = state.copy(hexagoneFaceState = sdkState)
            }
            is HexagoneTargetState -> {
                hexagoneTargetLiveData.value = sdkState
                state = state.copy(hexagoneTargetState = sdkState)
            }
            is LoadingViewState -> {
                loadingViewLiveData.value = sdkState
                state = state.copy(loadingViewState = sdkState)
            }
            is TutorialState -> {
                tutorialLiveData.value = sdkState
                state = state.copy(tutorialState = sdkState)
            }
            is DialogState -> {
                dialogLivaData.value = sdkState
                state = state.copy(dialogState = sdkState)
            }
            is ActionState -> {
                actionLiveData.value = sdkState
                state = state.copy(actionState = sdkState)
            }
            is DebugMaskState -> {
                debugMaskLiveData.value = sdkState
                state = state.copy(debugMaskState = sdkState)
            }
            is DebugTextState -> {
                debugTextLiveData.value = sdkState
                state = state.copy(debugTextState = sdkState)
            }
            is EmrtdState -> {
                emrtdLiveData.value = sdkState
                state = state.copy(emrtdState = sdkState)
            }
            is TimerState -> {
                timerLiveData.value = sdkState
                state = state.copy(timerState = sdkState)
            }
            is TiltDocumentAnimationState -> {
                tiltDocumentAnimationLiveData.value = sdkState
                state = state.copy(tiltDocumentAnimationState = sdkState)
            }
            is GlareAcquisitionState -> {
                glareAcquisitionLiveData.value = sdkState
                state = state.copy(glareAcquisitionState = sdkState)
            }
            is RotationState -> {
                rotationLiveData.value = sdkState
                state = state.copy(rotationState = sdkState)
            }
        }
    }

    /**
     * Handle a user action.
     */
    protected abstract fun handle(action: SdkAction, state: SdkState)

    /**
     * Dispatch a user action to the ViewModel.
     */
    fun dispatch(action: SdkAction) {
        // handle receives the snapshot current at dispatch time. Because updateState assigns a new
        // object to state instead of changing this one, the argument does not reflect updates made
        // while handle runs.
        handle(action, state)
    }
}
