/*
 * Advances the tutorial one page past actualPage and recomputes the last-page flag, action and
 * button label.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

object NextTutorialPage : (SdkState) -> State {

    override fun invoke(state: SdkState): State {
        // With four entries and actualPage 2, page 3 becomes the last page, so the button turns to
        // the start label and HideTutorial.
        return state.tutorialState.copy(
                actualPage = state.tutorialState.actualPage + 1,
                isLastPage = state.tutorialState.actualPage + 1 == state.tutorialState.arrayTutorial.size - 1,
                tutorialAction = if (state.tutorialState.actualPage + 1 == state.tutorialState.arrayTutorial.size - 1) SdkAction.HideTutorial else SdkAction.NextPage,
                buttonText = if (state.tutorialState.actualPage + 1 == state.tutorialState.arrayTutorial.size - 1) R.string.idcheckio_sdk_tutorial_start else R.string.idcheckio_sdk_common_next)
    }
}
