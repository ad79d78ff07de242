/*
 * Clears only the liveness tutorial display flag. Pages, steps and button values stay unchanged.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

object ResetTutorial : (SdkState) -> State {

    override fun invoke(state: SdkState): State {
        return state.tutorialState.copy(shouldDisplayTutorialLiveness = false)
    }
}
