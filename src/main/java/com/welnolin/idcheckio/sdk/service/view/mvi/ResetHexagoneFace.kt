/*
 * Hides the hexagone face and clears its UI update flag, keeping translation, scale and resources.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

object ResetHexagoneFace : (SdkState) -> State {

    override fun invoke(state: SdkState): State {
        return state.hexagoneFaceState.copy(shouldUpdateUi = false,
                shouldDisplayHexagoneFace = false)
    }
}
