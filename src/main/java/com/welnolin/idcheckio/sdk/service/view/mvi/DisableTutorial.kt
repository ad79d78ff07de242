/*
 * Rewinds the tutorial to page 0, empties the bottom-sheet steps and sets the liveness tutorial
 * flag.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

object DisableTutorial : (SdkState) -> State {

    override fun invoke(state: SdkState): State {
        // With one tutorial entry, page 0 is the last page, giving HideTutorial and the start
        // label. More entries give NextPage and the next label.
        return state.tutorialState.copy(shouldDisplayTutorialLiveness = true,
                shouldUpdateTutorial = false,
                bottomSheetSteps = ArrayList(),
                actualPage = 0,
                isLastPage = state.tutorialState.arrayTutorial.size == 1,
                tutorialAction = if (state.tutorialState.arrayTutorial.size == 1) SdkAction.HideTutorial else SdkAction.NextPage,
                buttonText = if (state.tutorialState.arrayTutorial.size == 1) R.string.idcheckio_sdk_tutorial_start else R.string.idcheckio_sdk_common_next)
    }
}
