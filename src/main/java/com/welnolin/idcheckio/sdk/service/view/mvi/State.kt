package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/** A slice of the screen state. */
interface State

interface StateUpdater {
    fun updateState(handler: (currentState: SdkState) -> State)
}

/** Steps of the video scan's quality checks. */
enum class VideoIdScanQaStep { STEP1_FLASH_ON, STEP2_FLASH_OFF, STEP3_MANUAL }
