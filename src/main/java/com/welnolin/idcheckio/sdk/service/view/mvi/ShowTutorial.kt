/*
 * Starts a tutorial on page 0 from new steps and bottom-sheet data, using the model's primary
 * colour. It either shows the liveness tutorial or updates the bottom sheet, never both, as the
 * constructor flag decides.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.Tutorial
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

internal class ShowTutorial(private val shouldBottomSheetBeDisplayed: Boolean,
                   private val bottomSheetInfo: BottomSheetInfo, private val model: SdkViewModel,
                   private val tutoSteps: ArrayList<Tutorial>) : (SdkState) -> State {

    override fun invoke(state: SdkState): State {
        // A true shouldBottomSheetBeDisplayed sets shouldUpdateTutorial and clears
        // shouldDisplayTutorialLiveness, and false does the reverse. With one step, page 0 is the
        // last page, giving HideTutorial and the start label; otherwise NextPage applies.
        return state.tutorialState.copy(shouldDisplayTutorialLiveness = !shouldBottomSheetBeDisplayed,
                shouldUpdateTutorial = shouldBottomSheetBeDisplayed,
                arrayTutorial = tutoSteps,
                bottomSheetSteps = bottomSheetInfo.bottomSheetSteps,
                selectedBottomSheetStep = bottomSheetInfo.selectedBottomSheetStep,
                shouldBottomSheetNeedHelpButtonDisplayed = bottomSheetInfo.shouldBottomSheetNeedHelpButtonDisplayed,
                bottomSheetIntroText = bottomSheetInfo.bottomSheetIntroText,
                actualPage = 0,
                isLastPage = tutoSteps.size == 1,
                tutorialAction = if (tutoSteps.size == 1) SdkAction.HideTutorial else SdkAction.NextPage,
                primaryColor = model.primaryColor,
                buttonText = if (tutoSteps.size == 1) R.string.idcheckio_sdk_tutorial_start else R.string.idcheckio_sdk_common_next)
    }
}
