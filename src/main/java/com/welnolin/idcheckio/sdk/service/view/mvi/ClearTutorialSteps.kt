/*
 * Clears the tutorial update flag and swaps in a new, empty list of bottom-sheet steps.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

object ClearTutorialSteps : (SdkState) -> State {

    override fun invoke(state: SdkState): State {
        return state.tutorialState.copy(shouldUpdateTutorial = false,
                bottomSheetSteps = arrayListOf())
    }
}
