/*
 * Moves the tutorial to the page index carried by a ChangePage action and returns an updated copy
 * of the tutorial state.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

class ChangeTutorialPage(private val action: SdkAction) : (SdkState) -> State {

    override fun invoke(state: SdkState): State {
        // With three entries, newPage 2 yields HideTutorial and the start label, and lower pages
        // get NextPage. Any action other than ChangePage makes the cast throw.
        return state.tutorialState.copy(
                actualPage = (action as SdkAction.ChangePage).newPage,
                isLastPage = action.newPage == state.tutorialState.arrayTutorial.size - 1,
                tutorialAction = if (action.newPage == state.tutorialState.arrayTutorial.size - 1) SdkAction.HideTutorial else SdkAction.NextPage,
                buttonText = if (action.newPage == state.tutorialState.arrayTutorial.size - 1) R.string.idcheckio_sdk_tutorial_start else R.string.idcheckio_sdk_common_next)
    }
}
