package com.welnolin.idcheckio.sdk.service.view.mvi.state

import com.welnolin.idcheckio.sdk.service.view.mvi.State

/**
 * Represent the state of the torch
 * @param isFlashDisplayed : Boolean
 * @param isFlashPressed: Boolean
 */
data class TorchState(
    val isFlashDisplayed: Boolean = false,
    val isFlashPressed: Boolean = false,
    val isVisible: Boolean = false
) : State
